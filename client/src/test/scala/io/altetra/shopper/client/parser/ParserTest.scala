package io.altetra.shopper.client.parser

import cats.syntax.all.*
import io.altetra.shopper.client.parser.Parser.Product
import io.altetra.shopper.client.parser.Parser.Product.Price
import munit.FunSuite
import org.http4s.implicits.uri

/**
 * Checks the Product semigroup, which merges two parse results field by field.
 */
class ParserTest extends FunSuite {
  test("Product: the right name and image win; the left price stays only with a currency against none") {
    val left = Product(Some("left"), Some(uri"/left.jpg"), Some(Price(1, Some("EUR"))))
    // The right name wins, the left image stays because the right has none, and the left price
    // with EUR outlives the right price 2, which has no currency.
    assertEquals(
      left |+| Product(Some("right"), None, Some(Price(2, None))),
      Product(Some("right"), Some(uri"/left.jpg"), Some(Price(1, Some("EUR"))))
    )
    assertEquals(
      left |+| Product(None, Some(uri"/right.jpg"), Some(Price(2, Some("GBP")))),
      Product(Some("left"), Some(uri"/right.jpg"), Some(Price(2, Some("GBP"))))
    )
    // When neither side carries a currency, the right price wins.
    assertEquals((Product(None, None, Some(Price(1, None))) |+| Product(None, None, Some(Price(2, None)))).price, Some(Price(2, None)))
  }
}
