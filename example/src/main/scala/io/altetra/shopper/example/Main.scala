/*
 * Command-line entry point that picks ClientShopper or AmazonWishlistShopper by its first
 * argument. It runs the shopper over an Ember client that is held only for the run and prints each
 * article as it streams in.
 */
package io.altetra.shopper.example

import cats.effect.ExitCode
import cats.effect.IO
import cats.effect.IOApp
import io.altetra.shopper.Url
import io.altetra.shopper.amazon.AmazonWishlistShopper
import io.altetra.shopper.client.ClientShopper
import org.http4s.ember.client.EmberClientBuilder

/** Runs a shopper from the command line with a real HTTP client:
  * `client|wishlist URL [ACCEPT_LANGUAGE [IMAGE_SIZE]]`, one article a line.
  */
object Main extends IOApp {
  def run(args: List[String]): IO[ExitCode] =
    args match {
      case (kind @ ("client" | "wishlist")) :: url :: rest =>
        val acceptLanguage = rest.headOption
        // The image size comes third, so it can only be given after an Accept-Language.
        val imageSize = rest.lift(1).map(_.toInt)

        EmberClientBuilder.default[IO].build
          .use { client =>
            val shopper =
              if (kind == "client") ClientShopper.default(client)(imageSize)
              else AmazonWishlistShopper.default(client)(imageSize)

            shopper.load(Url.unsafeFromString(url), acceptLanguage).evalMap(IO.println).compile.drain
          }
          .as(ExitCode.Success)
      // A missing URL or an unknown kind prints the usage and exits with code 2.
      case _ =>
        IO.println("usage: client|wishlist URL [ACCEPT_LANGUAGE [IMAGE_SIZE]]").as(ExitCode(2))
    }
}
