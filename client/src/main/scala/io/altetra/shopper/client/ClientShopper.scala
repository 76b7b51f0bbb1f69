/*
 * Turns a product page URL into an Article by fetching the page, parsing its HTML and mapping the
 * parsed product into domain types. load sends a GET through the redirecting client, parses a
 * successful body with Jsoup and hands the document to extract. extract runs the page parser and
 * fills in currency fallbacks. Each step reports through the injected debug callback, and a failed
 * response yields an empty stream rather than an error.
 */
package io.altetra.shopper.client

import cats.effect._
import cats.syntax.all._
import fs2.Stream
import io.circe.JsonObject
import io.altetra.shopper._
import io.altetra.shopper.client.parser.Parser
import org.http4s.client.Client
import org.http4s.{Header, Headers, Method, Query, Request, Uri}
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.typelevel.ci._
import io.circe.syntax._
import org.jsoup.parser.{Parser => JsoupParser}

final class ClientShopper[F[_]](
    client: RedirectingClient[F],
    headers: UrlHeaders,
    parser: Parser,
    debug: (=> String, => JsonObject, Option[Throwable]) => F[Unit]
)(using F: Async[F])
    extends Shopper[F] {
  override def load(url: Uri, acceptLanguage: Option[String]): Stream[F, Article] = {
    // With no language given this is Headers.empty, so only the per-URL headers from headers(url)
    // are sent.
    val acceptHeaders = acceptLanguage
      .map(language => Header.Raw(ci"Accept-Language", language))
      .fold(Headers.empty)(Headers(_))

    val request = Request[F](Method.GET, url).withHeaders(headers(url) ++ acceptHeaders)

    Stream.exec(debug("Requesting website data", JsonObject("url" := url.show.some, "headers" := request.headers.headers.map(_.toString)), none)) ++
      Stream.resource(client.run(request)).flatMap { result =>
        if (result.response.status.isSuccess) {
          result.response.body.through(fs2.io.toInputStream).evalMap { input =>
            // Uses the final request URI after redirects, keeping only scheme and authority, so a
            // page at path /a/b with query x=1 resolves relative links against the site root.
            val base = result.request.uri.copy(path = Uri.Path.empty, query = Query.empty, fragment = none)
            // A null charset lets Jsoup detect the encoding; parsing reads the stream, so it runs
            // on the blocking pool.
            F.blocking(Jsoup.parse(input, null, base.show)).flatMap { document =>
              extract(result.request.uri, document, acceptLanguage).flatTap { article =>
                if (article.isEmpty) {
                  debug(
                    "Failed to extract article data",
                    JsonObject("url" := result.request.uri.show, "html" := document.toString.take(5000)),
                    none
                  )
                } else {
                  debug(
                    "Successfully extracted article",
                    JsonObject(
                      "name" := article.name,
                      "image" := article.image.map(_.toString),
                      "price" := article.price.map(_.show),
                      "url" := result.request.uri.show
                    ),
                    none
                  )
                }
              }
            }
          }
        } else {
          // A non-success status emits no Article, only the debug entry.
          Stream.exec(
            debug(
              "Failed to obtain website data",
              JsonObject("url" := result.request.uri.show, "status" := result.response.status.show),
              None
            )
          )
        }
      }
  }

  def extract(url: Uri, document: Document, acceptLanguage: Option[String]): F[Article] =
    // Parsing runs on the blocking pool like the HTML parse.
    F.blocking(parser.parse(url, document)).map { product =>
      val price = product.price.map { price =>
        // Currency comes from the page first, then from Accept-Language, else Usd; a price with no
        // currency and no language header ends up in Usd.
        val currency = price.currency
          .map(Currency.unsafeFromString)
          .orElse(acceptLanguage.flatMap(currencyFromAcceptLanguage))
          .getOrElse(Currency.Usd)

        Price(Price.Amount.fromBigDecimal(price.value), currency)
      }

      Article(
        name = product.name.map(JsoupParser.unescapeEntities(_, true)),
        description = none,
        image = product.image.map(image => Url.unsafeFromString(image.show)),
        price = price,
        url = Url.unsafeFromString(url.show)
      )
    }
}

object ClientShopper {
  def apply[F[_]: Async](
      client: RedirectingClient[F],
      headers: UrlHeaders,
      parser: Parser,
      debug: (=> String, => JsonObject, Option[Throwable]) => F[Unit]
  ): Shopper[F] = new ClientShopper[F](client, headers, parser, debug)

  def default[F[_]](client: Client[F])(imageSize: Option[Int])(using F: Async[F]): Shopper[F] =
    // The default wiring discards all debug output.
    apply(RedirectingClient.default(client), UrlHeaders.default, Parser.default(imageSize), (_, _, _) => F.unit)
}
