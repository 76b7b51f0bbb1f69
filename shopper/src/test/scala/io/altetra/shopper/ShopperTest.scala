/*
 * Checks that a Shopper.pure, built from a function of Uri to an optional article, is reached
 * through load with a Url.
 */
package io.altetra.shopper

import cats.effect.IO
import munit.CatsEffectSuite
import org.http4s.ParseFailure

class ShopperTest extends CatsEffectSuite {
  private val shopper = Shopper.pure[IO](uri => Some(Article(None, None, None, None, Url.unsafeFromString(uri.renderString))))

  test("load(Url) reaches the Uri overload; an unparsable URL is refused") {
    val url = Url.unsafeFromString("https://shop.test/item?id=1")
    assertIO(shopper.load(url, None).compile.toList, List(Article(None, None, None, None, url)))
    // The space makes Uri parsing fail, and unsafeFromString rethrows that ParseFailure.
    intercept[ParseFailure](Url.unsafeFromString("http://shop.test/a b"))
  }
}
