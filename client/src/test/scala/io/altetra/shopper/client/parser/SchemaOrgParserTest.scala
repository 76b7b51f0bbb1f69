package io.altetra.shopper.client.parser

import io.altetra.shopper.client.parser.Parser.Product
import io.altetra.shopper.client.parser.Parser.Product.Price
import munit.FunSuite
import org.http4s.implicits.uri
import org.jsoup.Jsoup

/**
 * Tests SchemaOrgParser's two sources: ld+json scripts and itemprop attributes.
 */
class SchemaOrgParserTest extends FunSuite {
  test("ld+json: only @type Product counts, the first offer, lowPrice without price; itemprop values") {
    // The BreadcrumbList script is skipped even though it has a name. From the Product, the parser
    // takes the first image of the array and the first offer, whose lowPrice 19.99 EUR stands in
    // for price, so the second offer's 5 is ignored.
    val ldJson = Jsoup.parse(
      """<script type="application/ld+json">{"@type":"BreadcrumbList","name":"Crumbs"}</script>
        |<script type="application/ld+json">{"@type":"Product","name":"Lamp","image":["https://cdn.test/lamp.jpg"],
        |"offers":[{"lowPrice":"19.99","priceCurrency":"EUR"},{"price":"5"}]}</script>""".stripMargin
    )
    assertEquals(
      SchemaOrgParser.ldJson(ldJson),
      Product(Some("Lamp"), Some(uri"https://cdn.test/lamp.jpg"), Some(Price(BigDecimal("19.99"), Some("EUR"))))
    )

    val itemProp = Jsoup.parse(
      """<meta itemprop="name" content="Desk"><img itemprop="image" src="https://cdn.test/desk.jpg">
        |<meta itemprop="price" content="120.00">""".stripMargin
    )
    // The itemprop name and price come from content and the image from src; the price has no
    // currency.
    assertEquals(
      SchemaOrgParser.parse(uri"https://shop.test/desk", itemProp),
      Product(Some("Desk"), Some(uri"https://cdn.test/desk.jpg"), Some(Price(BigDecimal("120.00"), None)))
    )
  }
}
