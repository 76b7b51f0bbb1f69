package io.altetra.shopper

/** An ISO 4217 currency code; `toString` gives the code, e.g. "EUR".
  */
final case class Currency private (code: String) {
  override def toString: String = code
}

object Currency {
  /** Throws an IllegalArgumentException for a code that java.util.Currency does not know.
    */
  def unsafeFromString(code: String): Currency =
    new Currency(java.util.Currency.getInstance(code).getCurrencyCode)

  val Usd: Currency = unsafeFromString("USD")
  val Eur: Currency = unsafeFromString("EUR")
  val Gbp: Currency = unsafeFromString("GBP")
  val Jpy: Currency = unsafeFromString("JPY")
}
