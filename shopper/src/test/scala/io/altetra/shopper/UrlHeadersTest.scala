package io.altetra.shopper

import munit.FunSuite
import org.http4s.Headers
import org.http4s.implicits.uri

/**
 * Checks that UrlHeaders.default picks headers by host: hhv hosts get only gzip Accept-Encoding,
 * every other host gets BrowserHeaders.
 */
class UrlHeadersTest extends FunSuite {
  test("an hhv host gets only Accept-Encoding: gzip, any other host the browser headers") {
    assertEquals(UrlHeaders.default(uri"https://www.hhv.de/shop/item"), Headers(UrlHeaders.AcceptEncodingGzip))
    assertEquals(UrlHeaders.default(uri"https://www.example.com/item"), UrlHeaders.BrowserHeaders)
  }
}
