/*
 * Extracts a product's name, first image and price from schema.org markup in an HTML page. It
 * tries two sources: JSON-LD script blocks via ldJson, and itemprop attributes via itemProp. parse
 * merges the two results with the Semigroup instance of Parser.Product. Neither reader uses the
 * url argument.
 */
package io.altetra.shopper.client.parser

import cats.syntax.all._
import org.http4s.Uri
import org.jsoup.nodes.Document
import scala.jdk.CollectionConverters._

object SchemaOrgParser extends Parser {
    override def parse(url: Uri, document: Document): Parser.Product =
        ldJson(document) |+| itemProp(document)

    /** Parse [[https://schema.org/Product]] from `script` tags
      * (`application/ld+json`)
      */
    def ldJson(document: Document): Parser.Product =
        // Scripts whose body is not valid JSON, or is not a JSON object, are dropped before
        // matching. collectFirstSome then keeps the first object that yields a product, and
        // orEmpty gives the Monoid's empty Product when none does.
        document
            .select("script[type=application/ld+json]")
            .dataNodes()
            .asScala
            .toList
            .mapFilter(node => io.circe.parser.parse(node.getWholeData).toOption.flatMap(_.asObject))
            .collectFirstSome { json =>
                // Only an exact string "Product" matches, so an array such as ["Product"] gives
                // None and the script is skipped.
                val productType = json("@type").flatMap(_.asString).filter(_ === "Product")

                // Takes a plain string, or the first element of an array when that element is a
                // string. Object-shaped images give None.
                val image = json("image")
                    .flatMap(
                        _.fold(
                            jsonNull = none,
                            jsonBoolean = _ => none,
                            jsonNumber = _ => none,
                            jsonString = _.some,
                            jsonArray = _.headOption.flatMap(_.asString),
                            jsonObject = _ => none
                        )
                    )

                // Takes a single offer object, or the first element of an array when it is an
                // object.
                val offer = json("offers")
                    .flatMap(
                        _.fold(
                            jsonNull = none,
                            jsonBoolean = _ => none,
                            jsonNumber = _ => none,
                            jsonString = _ => none,
                            jsonArray = _.headOption.flatMap(_.asObject),
                            jsonObject = _.some
                        )
                    )

                // lowPrice is used when price is missing or does not decode as BigDecimal.
                val price = offer
                    .flatMap(_("price"))
                    .flatMap(_.as[BigDecimal].toOption)
                    .orElse(offer.flatMap(_("lowPrice")).flatMap(_.as[BigDecimal].toOption))
                    .map { value =>
                        val currency = offer
                            .flatMap(_("priceCurrency"))
                            .flatMap(_.as[String].toOption)

                        Parser.Product.Price(value, currency)
                    }

                // Produces Some(product) only when productType matched.
                productType.as(
                    Parser.Product(
                        name = json("name").flatMap(_.asString),
                        image = image.flatMap(uri => Uri.fromString(uri).toOption),
                        price = price
                    )
                )
            }
            .orEmpty

    /** Parse [[https://schema.org/Product]] from HTML `itemprop` attributes
      */
    def itemProp(document: Document): Parser.Product = {
        // Reads the content attribute rather than the element text. A blank value becomes None.
        val name = Option(document.selectFirst("[itemprop=name]"))
            .map(_.attr("content").trim())
            .filter(_.nonEmpty)

        // Only img elements qualify, and the URI comes from their src attribute.
        val image = Option(document.selectFirst("img[itemprop=image]"))
            .map(_.attr("src").trim())
            .filter(_.nonEmpty)
            .flatMap(uri => Uri.fromString(uri).toOption)

        val price = Option(document.selectFirst("[itemprop=price]"))
            .map(_.attr("content").trim())
            .filter(_.nonEmpty)
            .orElse(
                Option(document.selectFirst("[itemprop=lowPrice]"))
                    .map(_.attr("content").trim())
                    .filter(_.nonEmpty)
            )
            .flatMap { value =>
                // A value such as "19.99" parses, while "19,99" throws NumberFormatException and
                // gives None.
                try BigDecimal(value).some
                catch { case _: NumberFormatException => none }
            }
            .map { value =>
                // No currency is read from itemprop markup.
                Parser.Product.Price(value, currency = none)
            }

        Parser.Product(name, image, price)
    }
}
