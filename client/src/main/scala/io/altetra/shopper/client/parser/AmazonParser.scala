package io.altetra.shopper.client.parser

import cats.syntax.all._
import io.altetra.shopper.client.parser.Parser.Product
import io.altetra.shopper.client.parser.Parser.Product.Price
import io.altetra.shopper.currencyFromSymbol
import org.http4s.Uri
import org.jsoup.nodes.Document

import scala.jdk.CollectionConverters._

final class AmazonParser(imageSize: Option[Int]) extends Parser:
    override def parse(url: Uri, document: Document): Product =
        // Merges schema.org data, this page's own selectors and Open Graph tags with the Product
        // semigroup, in that order.
        SchemaOrgParser.parse(url, document) |+|
            Product(
                name = title(document),
                image = image(document),
                price = price(document)
            ) |+|
            OpenGraphParser.parse(url, document)

    /**
     * Parses the product title from the first text node of `#productTitle`.
     */
    def title(document: Document): Option[String] =
        // Only the element's first own text node is read, so text inside nested child elements is
        // ignored.
        Option(document.selectFirst("#productTitle"))
            .flatMap(_.textNodes.asScala.headOption)
            .map(_.text.trim())
            .filter(_.nonEmpty)

    /**
     * The image can currently be parsed from two different sources:
     *
     * 1. Try to parse `src` from `img#landingImage`
     * 2. Try to parse `src` from `img#imgBlkFront`
     *
     * The first source is preferred, but if it's not present the second source
     * is tried. If neither is present, no image can currently be parsed. The
     * size markers in the image URL are replaced by `imageSize` (if given) and
     * the quality marker is raised to 100.
     */
    def image(document: Document): Option[Uri] =
        Option(document.selectFirst("img#landingImage"))
            .orElse(Option(document.selectFirst("img#imgBlkFront")))
            .map(_.attr("src"))
            .filter(_.trim().nonEmpty)
            .map { value =>
                // Without imageSize only the quality marker changes. With size 500, "_SX300_"
                // becomes "_SX500_", and only the first match of each marker is replaced.
                imageSize
                    .fold(value) { size =>
                        value
                            .replaceFirst("_SX\\d+_", s"_SX${size}_")
                            .replaceFirst("_SY\\d+_", s"_SY${size}_")
                    }
                    .replaceFirst("_QL\\d+_", "_QL100_")
            }
            .flatMap(Uri.fromString(_).toOption)

    /**
     * Amazon provides their price in two parts. The integer part is denoted as
     * the "whole" part, whereas the decimal part is denoted as the "fraction"
     * part. For example, a price of 149.99€ is split into `149` (whole) and
     * `99` (fraction).
     */
    def price(document: Document): Option[Price] =
        for
            // Without a whole part there is no price. Thousands separators are dropped, so "1.299",
            // "1,299" and "1 299" give 1299; other text that isn't an integer yields none.
            whole <- Option(document.selectFirst("#centerCol .a-price-whole"))
                .orElse(Option(document.selectFirst("#tp-tool-tip-price-block .a-price-whole")))
                .flatMap(_.textNodes.asScala.headOption)
                .map(_.text.trim().replaceAll("[.,\\p{Zs}]", ""))
                .filter(_.nonEmpty)
                .flatMap(_.toIntOption)

            // A missing or unreadable fraction counts as zero, so "149" alone gives 149.
            fractional = Option(document.selectFirst("#centerCol .a-price-fraction"))
                .orElse(Option(document.selectFirst("#tp-tool-tip-price-block .a-price-fraction")))
                .map(_.text().trim())
                .filter(_.nonEmpty)
                .flatMap(_.toIntOption)
                .getOrElse(0)

            // The fraction is read as hundredths: 149 and 99 give 149.99, and a fraction of "5"
            // gives 149.05.
            value = BigDecimal(whole) + BigDecimal(fractional) / 100

            // An unknown or missing symbol leaves the currency empty, but the price is still
            // returned.
            currency = Option(document.selectFirst("#centerCol .a-price-symbol"))
                .orElse(Option(document.selectFirst("#tp-tool-tip-price-block .a-price-symbol")))
                .map(_.text.trim())
                .filter(_.nonEmpty)
                .flatMap(currencyFromSymbol)
                .map(_.toString())
        yield Price(value, currency)

object AmazonParser:
    def apply(imageSize: Option[Int]): AmazonParser = new AmazonParser(imageSize)
