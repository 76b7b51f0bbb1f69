/*
 * Drives AmazonWishlistShopper through an in-memory http4s client that serves canned wishlist
 * pages, matched on the request URI once the wishlist prefix is stripped. A Ref counts every
 * request, so the tests can check how many pages were fetched. page renders one list page, pages
 * routes URIs to those pages, and load runs the shopper with image size 500 and pairs the
 * collected articles with the final request count.
 */
package io.altetra.shopper.amazon

import cats.effect.IO
import cats.effect.Ref
import cats.syntax.all.*
import io.altetra.shopper.*
import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8
import munit.CatsEffectSuite
import org.http4s.*
import org.http4s.client.Client
import org.http4s.client.UnexpectedStatus

class AmazonWishlistShopperTest extends CatsEffectSuite {
  private val wishlist = "http://www.amazon.de/hz/wishlist/ls/"

  /**
   * The next URL is percent-encoded into showMoreUrl, so the shopper has to decode it; end = true
   * adds the marker that stops paging.
   */
  private def page(items: String, next: String, end: Boolean = false) =
    s"""<ul id="g-items">$items</ul><input name="showMoreUrl" value="${URLEncoder.encode(next, UTF_8)}">
       |${if (end) """<div id="endOfListMarker"></div>""" else ""}""".stripMargin

  private def pages(requests: Ref[IO, Int]) = Client.fromHttpApp(HttpApp[IO] { request =>
    requests.updateAndGet(_ + 1).map { count =>
      // Loading .../ABC must first request ABC?viewType=list; the second page is reached only
      // through the first page's showMoreUrl.
      request.uri.renderString.stripPrefix(wishlist) match {
        case "ABC?viewType=list" =>
          Response[IO]().withEntity(page(
            """<li data-price="12.5"><h2><a href="/dp/A1">Book</a></h2><span class="g-comment-quote">for me</span>
              |<img src="https://img.test/a._SS135_.jpg"><span class="a-price-symbol">£</span></li>
              |<li data-price="-Infinity"><h2><a href="/dp/A2">Gone</a></h2></li>
              |<li data-price="3"><h2>No link</h2></li>""".stripMargin,
            "/hz/wishlist/ls/ABC?page=2"
          ))
        case "ABC?page=2" =>
          Response[IO]().withEntity(page("""<li data-price="7"><h2><a href="/dp/B1">Pen</a></h2></li>""", "/unserved", end = true))
        // Each LOOP page links to a new URL built from the running count, so paging never meets an
        // end marker.
        case s"LOOP$_" => Response[IO]().withEntity(page("", s"/hz/wishlist/ls/LOOP?page=$count"))
        case _ => Response[IO](Status.NotFound)
      }
    }
  })

  private def load(id: String, acceptLanguage: Option[String]) =
    Ref[IO].of(0).flatMap { requests =>
      AmazonWishlistShopper
        .default(pages(requests))(Some(500))
        .load(Url.unsafeFromString(wishlist + id), acceptLanguage)
        .compile
        .toList
        .product(requests.get)
    }

  // Two requests, not three: page 2 carries the end marker, so /unserved is never fetched. Gone
  // keeps its name but gets no price from -Infinity, the unlinked item yields nothing, and _SS135_
  // becomes _SS500_.
  test("follows showMoreUrl to the end marker and emits one article per linked item") {
    def url(value: String) = Url.unsafeFromString(value)
    def price(amount: String, currency: Currency) = Price(Price.Amount.fromBigDecimal(BigDecimal(amount)), currency)
    for {
      _ <- assertIO(
        load("ABC", Some("de-DE,de;q=0.9")),
        (
          List(
            Article(Some("Book"), Some("for me"), Some(url("https://img.test/a._SS500_.jpg")), Some(price("12.5", Currency.Gbp)), url("http://www.amazon.de/dp/A1")),
            Article(Some("Gone"), None, None, None, url("http://www.amazon.de/dp/A2")),
            Article(Some("Pen"), None, None, Some(price("7", Currency.Eur)), url("http://www.amazon.de/dp/B1"))
          ),
          2
        )
      )
      _ <- assertIO(load("ABC", None).map(_._1.last.price.map(_.show)), Some("7 USD"))
    } yield ()
  }

  test("a non-200 status fails the stream with UnexpectedStatus") {
    interceptIO[UnexpectedStatus](load("MISSING", None))
  }

  // No articles, and exactly 10 requests before paging gives up.
  test("a wishlist that never ends stops after 10 pages") {
    assertIO(load("LOOP", None), (Nil, 10))
  }
}
