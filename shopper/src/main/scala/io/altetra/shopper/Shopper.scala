package io.altetra.shopper

import cats.MonadThrow
import cats.syntax.all.*
import fs2.Stream
import org.http4s.Uri

/** Extracts product information from a given web URL
  */
abstract class Shopper[F[_]] {

  /** Load product information from a given [[Url]] representing a product
    * webpage
    *
    * The operation might yield one or multiple results
    */
  final def load(url: Url, acceptLanguage: Option[String])(using
      MonadThrow[F]
  ): Stream[F, Article] =
    // An unparsable URL fails the stream with the parse error before the other overload runs.
    Stream
      .eval(Uri.fromString(url.toString).liftTo[F])
      .flatMap(uri => load(uri, acceptLanguage))

  def load(url: Uri, acceptLanguage: Option[String]): Stream[F, Article]
}

object Shopper {
  /**
   * Ignores the accept language and emits at most one article.
   */
  def pure[F[_]](f: Uri => Option[Article]): Shopper[F] =
    (url: Uri, _: Option[String]) => Stream.fromOption[F](f(url))
}
