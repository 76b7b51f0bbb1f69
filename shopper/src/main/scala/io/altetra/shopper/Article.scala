package io.altetra.shopper

final case class Article(
    name: Option[String],
    description: Option[String],
    image: Option[Url],
    price: Option[Price],
    url: Url
) {
  /** True when nothing but the URL was extracted.
    */
  def isEmpty: Boolean =
    name.isEmpty && description.isEmpty && image.isEmpty && price.isEmpty
}
