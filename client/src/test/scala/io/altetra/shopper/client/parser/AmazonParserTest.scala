package io.altetra.shopper.client.parser

import io.altetra.shopper.client.parser.Parser.Product.Price
import munit.FunSuite
import org.jsoup.Jsoup

/**
 * Tests AmazonParser.price on a bare centerCol holding a whole part and a £ symbol but no fraction
 * span.
 */
class AmazonParserTest extends FunSuite {
  private def price(whole: String) = AmazonParser(None).price(
    Jsoup.parse(s"""<div id="centerCol"><span class="a-price-whole">$whole</span><span class="a-price-symbol">£</span></div>""")
  )

  test("price: no fraction gives the whole number; thousands separators are dropped; other text gives none") {
    assertEquals(price("149"), Some(Price(149, Some("GBP"))))
    // 1.299 reads as 1299, because the dot is taken as a thousands separator.
    assertEquals(price("1.299"), Some(Price(1299, Some("GBP"))))
    assertEquals(price("n/a"), None)
  }
}
