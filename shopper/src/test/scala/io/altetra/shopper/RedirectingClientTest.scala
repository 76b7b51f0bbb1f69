/*
 * Tests RedirectingClient over an in-memory client: relative redirects, a redirect without
 * Location, the redirect limit, and gzip bodies decoded on the way out. fetch reports the last
 * request's URI, the status and the body.
 */
package io.altetra.shopper

import cats.effect.IO
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import munit.CatsEffectSuite
import org.http4s.*
import org.http4s.client.Client
import org.http4s.headers.Location
import org.http4s.headers.`Content-Encoding`
import org.http4s.implicits.uri

class RedirectingClientTest extends CatsEffectSuite {
  private def gzip(text: String): Array[Byte] = {
    val bytes = new ByteArrayOutputStream()
    val out = new GZIPOutputStream(bytes)
    out.write(text.getBytes("UTF-8"))
    // Closing finishes the gzip stream, so the trailer is among the bytes before they are read.
    out.close()
    bytes.toByteArray
  }

  private val client = Client.fromHttpApp(HttpApp[IO] { request =>
    IO.pure(request.uri.path.renderString match {
      case "/start" => Response[IO](Status.Found).putHeaders(Location(uri"/page"))
      // /hop/n redirects to /hop/(n-1), so /hop/n takes n redirects to reach /hop/0.
      case s"/hop/$n" if n.toInt > 0 => Response[IO](Status.Found).putHeaders(Location(uri"/hop" / (n.toInt - 1).toString))
      case "/page" | "/hop/0" =>
        Response[IO]().withEntity(gzip("unzipped")).putHeaders(`Content-Encoding`(ContentCoding.gzip))
      // Any other path gives 301 with no Location, which the client returns as it is.
      case _ => Response[IO](Status.MovedPermanently)
    })
  })

  private def fetch(url: Uri) =
    RedirectingClient.default(client).run(Request[IO](uri = url)).use { result =>
      // The body is read inside use, while the response resource is still open.
      result.response.bodyText.compile.string.map((result.request.uri, result.response.status, _))
    }

  test("follows a relative Location to the last request and unzips its gzip body") {
    assertIO(fetch(uri"http://shop.test/start"), (uri"http://shop.test/page", Status.Ok, "unzipped"))
  }

  test("returns a redirect without Location as it is") {
    assertIO(fetch(uri"http://shop.test/moved"), (uri"http://shop.test/moved", Status.MovedPermanently, ""))
  }

  test("with limit N a chain of N redirects is followed, N + 1 fails, and limit 0 still sends the request") {
    def run(limit: Int, url: Uri) =
      RedirectingClient(client, fs2.compression.Compression[IO])(limit).run(Request[IO](uri = url)).use(r => IO(r.response.status))
    for {
      // /hop/4 needs four redirects, one past the limit of 3; with limit 0 a URL that needs no
      // redirect still gets 200.
      _ <- assertIO(run(3, uri"http://shop.test/hop/3"), Status.Ok)
      _ <- interceptMessageIO[IllegalStateException]("Maximum amount of redirects exceeded")(run(3, uri"http://shop.test/hop/4"))
      _ <- assertIO(run(0, uri"http://shop.test/page"), Status.Ok)
    } yield ()
  }
}
