/*
 * Builds a product record (name, image, price) from a fetched page, choosing the parser by the
 * URL's domain name. Each field is optional, and the Monoid merges two partial records field by
 * field. Pages whose domain name is "amazon" go to the Amazon parser alone; all others merge
 * schema.org and Open Graph results.
 */
package io.altetra.shopper.client.parser

import cats.Monoid
import cats.Semigroup
import cats.syntax.all._
import io.altetra.shopper.client.parser.Parser.Product
import io.altetra.shopper.client.parser.Parser.Product.Price
import io.altetra.shopper.domainName
import org.http4s.Uri
import org.jsoup.nodes.Document

abstract class Parser {
  def parse(url: Uri, document: Document): Product
}

object Parser {
  final case class Product(
      name: Option[String],
      image: Option[Uri],
      price: Option[Price]
  )

  object Product {
    val Empty: Product = Product(none, none, none)

    final case class Price(value: BigDecimal, currency: Option[String])

    object Price {
      given Semigroup[Price] with {
        // Keep the left price only when it has a currency and the right one does not
        override def combine(x: Price, y: Price): Price =
          if (x.currency.isDefined && y.currency.isEmpty) x else y
      }
    }

    given Monoid[Product] with {
      override def empty: Product = Empty

      override def combine(x: Product, y: Product): Product = Product(
        name = y.name.orElse(x.name),
        image = y.image.orElse(x.image),
        price = x.price |+| y.price
      )
    }
  }

  def default(imageSize: Option[Int]): Parser =
    new Parser {
      val amazon = AmazonParser(imageSize)

      override def parse(url: Uri, document: Document): Product =
        domainName(url) match {
          case Some("amazon") => amazon.parse(url, document)
          case Some(_) | None =>
            // Open Graph name and image win over schema.org's when set.
            SchemaOrgParser.parse(url, document) |+| OpenGraphParser
              .parse(url, document)
        }
    }
}
