package io.altetra.shopper

import munit.FunSuite
import org.http4s.implicits.uri

/**
 * Tests the package-level helpers that derive domain names and guess currencies.
 */
class UtilsTest extends FunSuite {
  test("domainName drops subdomains and the public suffix, and gives none for an IP or localhost") {
    // For shop.example.co.uk the subdomain shop and the two-label suffix co.uk are both dropped,
    // leaving example.
    assertEquals(domainName(uri"https://shop.example.co.uk/item"), Some("example"))
    assertEquals(domainName(uri"http://127.0.0.1/item"), None)
    assertEquals(domainName(uri"http://localhost:8080/item"), None)
  }

  test("currencyFromAcceptLanguage takes the heaviest range, which needs a country") {
    assertEquals(currencyFromAcceptLanguage("de-DE,de;q=0.9"), Some(Currency.Eur))
    // en names no country, so no currency can be derived from it.
    assertEquals(currencyFromAcceptLanguage("en"), None)
  }

  test("currencyFromSymbol knows $ and €, and gives none for an unknown symbol") {
    assertEquals(currencyFromSymbol("$"), Some(Currency.Usd))
    assertEquals(currencyFromSymbol("€"), Some(Currency.Eur))
    assertEquals(currencyFromSymbol("#"), None)
  }
}
