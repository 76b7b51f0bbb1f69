/*
 * Scrapes a paged wishlist into a stream of Article values. load requests each page in list view
 * and parses its HTML with Jsoup on a blocking thread. It follows the decoded showMoreUrl link to
 * the next page until an end-of-list marker appears or no link remains, for at most ten pages.
 * extract turns each list item carrying a data-price attribute into an article, resolving links
 * against the page URL. The companion builds the shopper from a RedirectingClient, or from a plain
 * client with debug output dropped.
 */
package io.altetra.shopper.amazon

import cats.effect.Async
import cats.syntax.all.*
import fs2.Stream
import fs2.io.toInputStream
import io.circe.JsonObject
import io.circe.syntax.given
import io.altetra.shopper.Article
import io.altetra.shopper.Currency
import io.altetra.shopper.Price
import io.altetra.shopper.RedirectingClient
import io.altetra.shopper.Shopper
import io.altetra.shopper.Url
import io.altetra.shopper.UrlHeaders
import io.altetra.shopper.currencyFromAcceptLanguage
import io.altetra.shopper.currencyFromSymbol
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import org.http4s.Method
import org.http4s.Query
import org.http4s.Request
import org.http4s.Status
import org.http4s.Uri
import org.http4s.client.Client
import org.http4s.client.UnexpectedStatus
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import scala.jdk.CollectionConverters.given

final class AmazonWishlistShopper[F[_]](
    client: RedirectingClient[F],
    debug: (=> String, => JsonObject, Option[Throwable]) => F[Unit]
)(imageSize: Option[Int])(using F: Async[F]) extends Shopper[F]:
  override def load(url: Uri, acceptLanguage: Option[String]): Stream[F, Article] =
    Stream
      .unfoldLoopEval(url.withQueryParam("viewType", "list")): url =>
        val request = Request[F](Method.GET, url, headers = UrlHeaders.BrowserHeaders)

        debug(
          "Requesting wishlist data",
          JsonObject("url" := url.show.some, "headers" := request.headers.headers.map(_.toString)),
          none
        ) *> client
          .run(request)
          .use: result =>
            // Any other status raises UnexpectedStatus, which fails the whole stream.
            if result.response.status === Status.Ok then
              val body = result.response.body
                .through(toInputStream[F])
                .evalMap[F, Document]: input =>
                  F.blocking:
                    // Base URI without path, query and fragment, used to resolve relative links
                    val base = result.request.uri.copy(
                      path = Uri.Path.empty,
                      query = Query.empty,
                      fragment = none
                    )

                    // A null charset lets Jsoup detect the encoding from the document itself.
                    Jsoup.parse(input, null, base.show)
                .compile
                .lastOrError

              body
                .tupleLeft(result.request.uri)
            else UnexpectedStatus(result.response.status, result.request.method, result.request.uri).raiseError[F, (Uri, Document)]
          .flatMap: (url, document) =>
            // The hidden input holds a URL-encoded path, so it is decoded before parsing, and a
            // parse failure raises an error in F.
            val next = Option(document.selectFirst("input[name=showMoreUrl]"))
              .map(_.attr("value"))
              .map(value => URLDecoder.decode(value, StandardCharsets.UTF_8))
              .traverse(path => Uri.fromString(path).liftTo[F])
              .map(_.map(relative => url.resolve(relative)))

            val endMarker = Option(document.selectFirst("#endOfListMarker"))

            // With the end marker present, the next link is discarded even if it exists, so this
            // page is the last.
            next
              .map(_.filter(_ => endMarker.isEmpty))
              .tupleLeft((url, document))
      .take(10)
      .flatMap: (url, document) =>
        // Used only for prices whose symbol element is missing, empty or unrecognised, and
        // defaults to USD when Accept-Language gives no currency.
        val fallbackCurrency = acceptLanguage
          .flatMap(currencyFromAcceptLanguage)
          .getOrElse(Currency.Usd)

        Stream.emits(extract(url, document, fallbackCurrency))

  def extract(url: Uri, document: Document, fallbackCurrency: Currency): List[Article] = document
    .select("#g-items li[data-price]")
    .asScala
    .toList
    .mapFilter: element =>
      val title = Option(element.selectFirst("h2"))

      for
        // Shadows the page url: a missing h2 or anchor, a blank href or an unparsable href yields
        // None, which skips the item.
        url <- title
          .flatMap(element => Option(element.selectFirst("a")))
          .map(_.attr("href").trim)
          .filter(_.nonEmpty)
          .flatMap(Uri.fromString(_).toOption)
          .map(relative => url.resolve(relative))
      yield
        val name = title
          .map(_.text.trim)
          .filter(_.nonEmpty)

        val description = Option(element.selectFirst(".g-comment-quote"))
          .map(_.text.trim)
          .filter(_.nonEmpty)

        val image = Option(element.selectFirst("img"))
          .map(_.attr("src"))
          .map: url =>
            imageSize.fold(url): size =>
              // For example, a src containing "_SS40_" with size 200 becomes "_SS200_"; only the
              // first match changes, and a src without the pattern is left as is.
              url.replaceFirst("_SS\\d+_", s"_SS${size}_")
          .flatMap(Uri.fromString(_).toOption)

        // An empty or non-numeric data-price leaves the price as None, but the article is still
        // kept.
        val price = Some(element.attr("data-price"))
          .filter(_.nonEmpty)
          .flatMap: value =>
            try BigDecimal(value).some
            catch case _: NumberFormatException => none
          .map: amount =>
            val currency = Option(element.selectFirst(".a-price-symbol"))
              .map(_.text)
              .filter(_.nonEmpty)
              .flatMap(currencyFromSymbol)
              .getOrElse(fallbackCurrency)

            Price(Price.Amount.fromBigDecimal(amount), currency)

        Article(
          name = name,
          description = description,
          image = image.map(url => Url.unsafeFromString(url.show)),
          price = price,
          url = Url.unsafeFromString(url.show)
        )

object AmazonWishlistShopper:
  def apply[F[_]: Async](
      client: RedirectingClient[F],
      debug: (=> String, => JsonObject, Option[Throwable]) => F[Unit]
  )(imageSize: Option[Int]): Shopper[F] =
    new AmazonWishlistShopper(client, debug)(imageSize)

  def default[F[_]](client: Client[F])(imageSize: Option[Int])(using F: Async[F]): Shopper[F] =
    // This debug function does nothing.
    apply(RedirectingClient.default(client), (_, _, _) => F.unit)(imageSize)
