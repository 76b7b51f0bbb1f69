package io.altetra.shopper

import org.http4s.Uri

/** A URL that parses as an http4s [[Uri]]; `toString` gives it back as given.
  */
final case class Url private (value: String) {
  override def toString: String = value
}

object Url {
  def unsafeFromString(value: String): Url =
    Uri.fromString(value).fold(throw _, _ => new Url(value))
}
