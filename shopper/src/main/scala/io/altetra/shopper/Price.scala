/*
 * Pairs an amount with a Currency; an Amount is built only through fromBigDecimal, and the Show
 * prints the amount, a space and the code.
 */
package io.altetra.shopper

import cats.Show

final case class Price(amount: Price.Amount, currency: Currency)

object Price {
  final case class Amount private (value: BigDecimal) {
    override def toString: String = value.toString
  }

  object Amount {
    def fromBigDecimal(value: BigDecimal): Amount = new Amount(value)
  }

  /** The amount and the currency code, e.g. "149.99 EUR".
    */
  given Show[Price] = Show.show(price => s"${price.amount} ${price.currency}")
}
