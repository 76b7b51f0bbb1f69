/*
 * Checks ClientShopper end to end against an in-memory http4s client that answers by request path
 * alone. /old redirects to /product, pages holds canned HTML for the other known paths, and
 * everything else is 404. load builds the default shopper over that client and collects the
 * streamed articles. The last test builds a shopper by hand so it can capture debug messages.
 */
package io.altetra.shopper.client

import cats.effect.IO
import cats.effect.Ref
import cats.syntax.all.*
import io.altetra.shopper.*
import io.altetra.shopper.client.parser.Parser
import munit.CatsEffectSuite
import org.http4s.*
import org.http4s.client.Client
import org.http4s.headers.Location
import org.http4s.implicits.uri

class ClientShopperTest extends CatsEffectSuite {
  /**
   * /product mixes Open Graph tags with ld+json, /dp/B01 uses Amazon's price spans, /plain has an
   * ld+json price without a currency, and /empty has nothing to extract.
   */
  private val pages = Map(
    "/product" -> """<html><head><meta property="og:title" content="Tea &amp;amp; Cake">
      <meta property="og:image" content="https://cdn.test/tea.jpg">
      <script type="application/ld+json">{"@type":"Product","name":"Tea","offers":{"price":"12.50","priceCurrency":"GBP"}}</script>
      </head></html>""",
    "/dp/B01" -> """<html><body><span id="productTitle"> Kettle </span>
      <img id="landingImage" src="https://img.test/I/k._AC_SX300_SY200_QL70_.jpg">
      <div id="centerCol"><span class="a-price-symbol">€</span>
      <span class="a-price-whole">149<span class="a-price-decimal">,</span></span><span class="a-price-fraction">99</span></div>
      </body></html>""",
    "/plain" -> """<script type="application/ld+json">{"@type":"Product","offers":{"price":3}}</script>""",
    "/empty" -> "<p>nothing here</p>"
  )

  private val client = Client.fromHttpApp(HttpApp[IO] { request =>
    IO.pure(request.uri.path.renderString match {
      case "/old" => Response[IO](Status.MovedPermanently).putHeaders(Location(uri"/product"))
      case path => pages.get(path).fold(Response[IO](Status.NotFound))(Response[IO]().withEntity(_))
    })
  })

  private def load(url: String, acceptLanguage: Option[String] = None, imageSize: Option[Int] = None) =
    ClientShopper.default(client)(imageSize).load(Url.unsafeFromString(url), acceptLanguage).compile.toList

  // The og:title is escaped twice, yet the expected name is fully unescaped; the name comes from
  // Open Graph rather than from the ld+json "Tea".
  test("a product page through a redirect: Open Graph name and image, ld+json price, the final URL") {
    assertIO(
      load("http://shop.test/old"),
      List(
        Article(
          Some("Tea & Cake"),
          None,
          Some(Url.unsafeFromString("https://cdn.test/tea.jpg")),
          Some(Price(Price.Amount.fromBigDecimal(BigDecimal("12.50")), Currency.Gbp)),
          Url.unsafeFromString("http://shop.test/product")
        )
      )
    )
  }

  test("an Amazon product page: title, whole + fraction + symbol price, resized image") {
    // The whole part 149, with its trailing decimal span, and the fraction 99 read as 149.99, and
    // € gives EUR. With size 500, SX300 and SY200 become 500 and QL70 becomes QL100.
    load("http://www.amazon.de/dp/B01", imageSize = Some(500)).map { articles =>
      assertEquals(articles.map(_.name), List(Some("Kettle")))
      assertEquals(articles.map(_.price.map(_.show)), List(Some("149.99 EUR")))
      assertEquals(articles.map(_.image.map(_.toString)), List(Some("https://img.test/I/k._AC_SX500_SY500_QL100_.jpg")))
    }
  }

  test("a page without a currency takes it from Accept-Language, else USD") {
    for {
      _ <- assertIO(load("http://shop.test/plain", Some("de-DE,de;q=0.9")).map(_.map(_.price.map(_.show))), List(Some("3 EUR")))
      _ <- assertIO(load("http://shop.test/plain").map(_.map(_.price.map(_.show))), List(Some("3 USD")))
    } yield ()
  }

  test("a non-success status gives nothing; an empty page only its URL, and the debug sink hears of it") {
    val url = Url.unsafeFromString("http://shop.test/empty")
    for {
      // A 404 yields no article at all, unlike /empty, which yields one with only its URL.
      _ <- assertIO(load("http://shop.test/missing"), Nil)
      messages <- Ref[IO].of(List.empty[String])
      // The fourth argument is the debug sink; only its message argument is recorded.
      shopper = ClientShopper[IO](
        RedirectingClient.default(client),
        UrlHeaders.default,
        Parser.default(None),
        (message, _, _) => messages.update(_ :+ message)
      )
      _ <- assertIO(shopper.load(url, None).compile.toList, List(Article(None, None, None, None, url)))
      _ <- assertIOBoolean(messages.get.map(_.contains("Failed to extract article data")))
    } yield ()
  }
}
