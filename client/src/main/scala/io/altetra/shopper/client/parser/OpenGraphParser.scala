/*
 * Reads a page's Open Graph title and image meta tags from the document head into a Product whose
 * price is always empty; a tag with an empty content attribute counts as missing.
 */
package io.altetra.shopper.client.parser

import cats.syntax.all._
import io.altetra.shopper.client.parser.Parser.Product
import org.http4s.Uri
import org.jsoup.nodes.Document

object OpenGraphParser extends Parser:
    override def parse(url: Uri, document: Document): Product =
        val head = document.head

        val title = Option(head.selectFirst("meta[property=og:title]"))
            .map(_.attr("content"))
            .filter(_.nonEmpty)

        // Image content that does not parse as a Uri is dropped as None rather than failing the
        // parse.
        val image = Option(head.selectFirst("meta[property=og:image]"))
            .map(_.attr("content"))
            .filter(_.nonEmpty)
            .flatMap(Uri.fromString(_).toOption)

        Product(title, image, none)
