/*
 * Wraps an http4s client so one call follows Location headers on 3xx responses and gunzips
 * successful gzip-encoded bodies. run hands the configured limit to submit, which sends the
 * request inside a Resource and, on a redirect, recurses through flatMap with the limit lowered by
 * one. Because each hop is nested with flatMap, every earlier response stays open until the final
 * Result's Resource is released. Any other status yields a Result pairing the last request sent
 * with its response.
 */
package io.altetra.shopper

import cats.MonadThrow
import cats.effect.Resource
import cats.effect.kernel.Sync
import cats.syntax.all.*
import fs2.compression.Compression
import org.http4s.Request
import org.http4s.Response
import org.http4s.Status
import org.http4s.client.Client
import org.http4s.headers.`Content-Encoding`
import org.http4s.headers.Location

/** This client will automatically follow redirects for you (up to a maximum
  * depth) and also decompress responses that are encoded via gzip.
  */
final class RedirectingClient[F[_]: MonadThrow](
    client: Client[F],
    compression: Compression[F]
)(redirects: Int) {
  def run(request: Request[F]): Resource[F, RedirectingClient.Result[F]] =
    submit(request, redirects)

  private def submit(
      request: Request[F],
      redirects: Int
  ): Resource[F, RedirectingClient.Result[F]] =
    // The request is always sent; the limit counts the redirects followed, so with 5 a sixth
    // redirect response fails, and with 0 none is followed.
    if (redirects < 0) {
      new IllegalStateException("Maximum amount of redirects exceeded")
        .raiseError[[A] =>> Resource[F, A], RedirectingClient.Result[F]]
    } else {
      client.run(request).flatMap { response =>
        response.status.responseClass match {
          case Status.Redirection =>
            response.headers.get[Location] match {
              case Some(Location(uri)) =>
                submit(request.withUri(request.uri.resolve(uri)), redirects - 1)
              // A 3xx response without a Location header is returned as a result, not raised.
              case None =>
                Resource.pure(
                  new RedirectingClient.Result[F](request, response)
                )
            }
          case Status.Successful =>
            response.headers.get[`Content-Encoding`] match {
              case Some(`Content-Encoding`(contentCoding))
                  if contentCoding.matches(org.http4s.ContentCoding.gzip) =>
                // Only the body is replaced: gunzip emits a GunzipResult whose content stream is
                // flattened into plain bytes, while the Content-Encoding header stays as received.
                new RedirectingClient.Result[F](
                  request,
                  response.withBodyStream(
                    response.body
                      .through(compression.gunzip())
                      .flatMap(_.content)
                  )
                ).pure[[A] =>> Resource[F, A]]
              case _ =>
                new RedirectingClient.Result[F](request, response)
                  .pure[[A] =>> Resource[F, A]]
            }
          // Client and server errors are handed back as results, not raised.
          case _ =>
            new RedirectingClient.Result[F](request, response)
              .pure[[A] =>> Resource[F, A]]
        }
      }
    }
}

object RedirectingClient {
  final class Result[F[_]](
      val request: Request[F],
      val response: Response[F]
  )

  def apply[F[_]: MonadThrow](
      client: Client[F],
      compression: Compression[F]
  )(redirects: Int): RedirectingClient[F] =
    new RedirectingClient[F](client, compression)(redirects)

  def default[F[_]: Sync](client: Client[F]): RedirectingClient[F] =
    RedirectingClient(client, Compression.forSync[F])(5)
}
