/*
 * Reduces a URI host to its registrable name without the public suffix, and infers a Currency from
 * an Accept-Language header or a price symbol; parse and lookup failures become None rather than
 * exceptions.
 */
package io.altetra.shopper

import cats.syntax.all.*
import com.comcast.ip4s.Host
import com.comcast.ip4s.Hostname
import com.google.common.net.InternetDomainName
import org.http4s.Uri

import java.util.Locale
import java.util as ju
import scala.jdk.CollectionConverters.*

private[shopper] def domainName(url: Uri): Option[String] =
  url.host
    .flatMap(host => Host.fromString(host.value))
    .flatMap(host => domainName(host))

private[shopper] def domainName(host: Host): Option[String] =
  host match {
    case hostname: Hostname =>
      try {
        val topPrivateDomain = InternetDomainName
          .from(hostname.normalized.toString)
          .topPrivateDomain()
        val domainName = topPrivateDomain.toString

        Option(topPrivateDomain.publicSuffix()) match {
          case Some(suffix) =>
            // For shop.example.co.uk the top private domain is example.co.uk and the suffix is
            // co.uk, so this yields example.
            Some(domainName.substring(0, domainName.lastIndexOf(s".$suffix")))
          case None => Some(domainName)
        }
      } catch {
        // Guava throws for invalid names and for hosts under no public suffix, such as localhost.
        case _: RuntimeException => None
      }
    case _ => None
  }

private[shopper] def currencyFromAcceptLanguage(
    acceptLanguage: String
): Option[Currency] =
  try
    Locale.LanguageRange
      .parse(acceptLanguage)
      .asScala
      .toList
      .maxByOption(_.getWeight)
      .flatMap { range =>
        val locale = Locale.forLanguageTag(range.getRange)
        Option(ju.Currency.getInstance(locale))
      }
      .map(currency => Currency.unsafeFromString(currency.getCurrencyCode))
  catch {
    case _: IllegalArgumentException => None
  }

/**
 * Shared symbols are pinned first; any other symbol is matched against each JDK currency's symbol
 * in the default locale.
 */
private[shopper] def currencyFromSymbol(symbol: String): Option[Currency] =
  symbol match {
    // Manually fix symbol ambiguities
    case "$" => Currency.Usd.some
    case "£" => Currency.Gbp.some
    case "¥" => Currency.Jpy.some
    case "€" => Currency.Eur.some
    case _ =>
      ju.Currency.getAvailableCurrencies.asScala
        .find(_.getSymbol === symbol)
        .map(currency => Currency.unsafeFromString(currency.getCurrencyCode))
  }
