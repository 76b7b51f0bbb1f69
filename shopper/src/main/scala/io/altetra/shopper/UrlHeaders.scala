package io.altetra.shopper

import org.http4s.Header
import org.http4s.Headers
import org.http4s.Uri
import org.typelevel.ci.*

/** Map a given URL to request headers
  *
  * This allows fine-grained control over the used request headers for each
  * individual URL.
  */
abstract class UrlHeaders {
  def apply(url: Uri): Headers
}

object UrlHeaders {
  /**
   * Pairs with RedirectingClient, which unzips gzip bodies of successful responses.
   */
  val AcceptEncodingGzip =
    Header.Raw(ci"Accept-Encoding", "gzip")

  val AcceptHtml =
    Header.Raw(ci"Accept", "text/html,application/xhtml+xml,application/xml;q=0.9")

  val UserAgentChrome = Header.Raw(
    ci"User-Agent",
    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/108.0.0.0 Safari/537.36"
  )

  val UserAgentGoogleBot = Header.Raw(
    ci"User-Agent",
    "Googlebot/2.1 (+http://www.google.com/bot.html)"
  )

  val BrowserHeaders = Headers(
    AcceptHtml,
    AcceptEncodingGzip,
    Header.Raw(ci"Accept-Language", "en-US,en;q=0.9"),
    UserAgentChrome
  )

  val GoogleBotHeaders =
    Headers(AcceptHtml, AcceptEncodingGzip, UserAgentGoogleBot)

  val default = new UrlHeaders {
    def apply(url: Uri): Headers =
      // Matches on the registrable name without its public suffix, so "hhv" covers the site under
      // any suffix. IP and unresolvable hosts get BrowserHeaders.
      domainName(url) match {
        case Some("hhv") =>
          // hhv only gets the gzip encoding header
          Headers(AcceptEncodingGzip)
        case _ => BrowserHeaders
      }
  }
}
