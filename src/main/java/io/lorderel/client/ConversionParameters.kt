package io.lorderel.client

import java.time.Duration

/**
 * Conversion Parameters.
 *
 * @property storage Storage parameters. See [StorageParameter].
 * @property format See [PaperFormat].
 * @property pageRanges specify page ranges to include into document, e.g "1-2,3-4". If empty then all pages will be included.
 * @property allowErrorPage convert the page even though an invalid HTTP CODE returned.
 */
class ConversionParameters(
  var html: String? = null,
  var url: String? = null,
  override var cdn: Boolean? = null,
  override var storage: StorageParameter? = null,

  var landscape: Boolean? = null,
  var printBackground: Boolean? = null,
  var scale: Float? = null,
  var format: PaperFormat? = null,
  var paperWidth: String? = null,
  var paperHeight: String? = null,
  var margin: String? = null,
  var marginTop: String? = null,
  var marginRight: String? = null,
  var marginBottom: String? = null,
  var marginLeft: String? = null,
  var pageRanges: MutableList<String> = mutableListOf(),
  var headerTemplate: String? = null,
  var footerTemplate: String? = null,
  var preferCSSPageSize: Boolean? = null,
  var viewportWidth: Float? = null,
  var viewportHeight: Float? = null,
  var blockAds: Boolean? = null,
  var selector: String? = null,
  var waitForSelector: String? = null,
  var waitForSelectorTimeout: Duration? = null,
  var waitUntil: WaitUntil? = null,
  var waitUntilTimeout: Duration? = null,
  var delay: Duration? = null,
  var timeout: Duration? = null,
  var headers: MutableMap<String, Any> = mutableMapOf(),
  var emulateMedia: Media? = null,
  var ownerPassword: String? = null,
  var userPassword: String? = null,
  var allowErrorPage: Boolean? = null,
  var optimize: Boolean? = null
) : Parameters {

  /**
   * Secure the PDF if the conversion will return a PDF.
   */
  fun secure(owner: String? = null, user: String? = null) {
    // Both passwords are always overwritten, so calling secure() with no arguments clears them.
    this.ownerPassword = owner;
    this.userPassword = user;
  }

  /**
   * Paper width without unit
   */
  fun setPaperWidth(width: Int) {
    paperWidth = width.toString()
  }

  fun setPaperWidthPixel(width: Int) {
    // An Int gives e.g. "800px", with no decimal point.
    paperWidth = "${width}px"
  }

  fun setPaperWidthInch(width: Float) {
    // A Float always prints with a decimal point, e.g. 8.5f gives "8.5in" and 8f gives "8.0in".
    paperWidth = "${width}in"
  }

  fun setPaperWidthMillimeter(width: Float) {
    paperWidth = "${width}mm"
  }

  fun setPaperWidthCentimeter(width: Float) {
    paperWidth = "${width}cm"
  }

  /**
   * Paper height without unit
   */
  fun setPaperHeight(height: Int) {
    paperHeight = height.toString()
  }

  fun setPaperHeightPixel(height: Float) {
    // This takes a Float, so 600f gives "600.0px".
    paperHeight = "${height}px"
  }

  fun setPaperHeightInch(height: Float) {
    paperHeight = "${height}in"
  }

  fun setPaperHeightMillimeter(height: Float) {
    paperHeight = "${height}mm"
  }

  fun setPaperHeightCentimeter(height: Float) {
    paperHeight = "${height}cm"
  }

  /**
   * Margin without unit
   */
  fun setMargin(margin: Int) {
    // This sets the shorthand margin; the per-side margins are separate fields and are sent
    // alongside it.
    this.margin = margin.toString()
  }

  fun setMarginPixel(margin: Float) {
    this.margin = "${margin}px"
  }

  fun setMarginInch(margin: Float) {
    this.margin = "${margin}in"
  }

  fun setMarginMillimeter(margin: Float) {
    this.margin = "${margin}mm"
  }

  fun setMarginCentimeter(margin: Float) {
    this.margin = "${margin}cm"
  }

  /**
   * Set top margin without unit
   */
  fun setMarginTop(margin: Int) {
    this.marginTop = margin.toString()
  }

  fun setMarginTopPixel(margin: Float) {
    this.marginTop = "${margin}px"
  }

  fun setMarginTopInch(margin: Float) {
    this.marginTop = "${margin}in"
  }

  fun setMarginTopMillimeter(margin: Float) {
    this.marginTop = "${margin}mm"
  }

  fun setMarginTopCentimeter(margin: Float) {
    this.marginTop = "${margin}cm"
  }

  /**
   * Set right margin without unit
   */
  fun setMarginRight(margin: Int) {
    this.marginRight = margin.toString()
  }

  fun setMarginRightPixel(margin: Float) {
    this.marginRight = "${margin}px"
  }

  fun setMarginRightInch(margin: Float) {
    this.marginRight = "${margin}in"
  }

  fun setMarginRightMillimeter(margin: Float) {
    this.marginRight = "${margin}mm"
  }

  fun setMarginRightCentimeter(margin: Float) {
    this.marginRight = "${margin}cm"
  }

  /**
   * Set bottom margin without unit
   */
  fun setMarginBottom(margin: Int) {
    this.marginBottom = margin.toString()
  }

  fun setMarginBottomPixel(margin: Float) {
    this.marginBottom = "${margin}px"
  }

  fun setMarginBottomInch(margin: Float) {
    this.marginBottom = "${margin}in"
  }

  fun setMarginBottomMillimeter(margin: Float) {
    this.marginBottom = "${margin}mm"
  }

  fun setMarginBottomCentimeter(margin: Float) {
    this.marginBottom = "${margin}cm"
  }

  /**
   * Set left margin without unit
   */
  fun setMarginLeft(margin: Int) {
    this.marginLeft = margin.toString()
  }

  fun setMarginLeftPixel(margin: Float) {
    this.marginLeft = "${margin}px"
  }

  fun setMarginLeftInch(margin: Float) {
    this.marginLeft = "${margin}in"
  }

  fun setMarginLeftMillimeter(margin: Float) {
    this.marginLeft = "${margin}mm"
  }

  fun setMarginLeftCentimeter(margin: Float) {
    this.marginLeft = "${margin}cm"
  }

  /**
   * Wait until page loaded
   */
  fun waitUntilLoad() {
    // Replaces any earlier waitUntil choice, including one set by waitUntilDOM.
    waitUntil = WaitUntil.Load
  }

  /**
   * Wait until page DOM loaded
   */
  fun waitUntilDOM() {
    waitUntil = WaitUntil.DOM
  }

  /**
   * A fresh StorageParameter is built on every call and replaces any earlier one. The callback
   * runs before it is assigned, and a null callback leaves the defaults.
   */
  fun useStorage(configure: ((StorageParameter) -> Unit)?) {
    val param = StorageParameter()
    configure?.invoke(param)
    storage = param
  }

  /**
   * Passing false clears storage. Passing true installs a default StorageParameter and discards
   * any earlier configuration.
   */
  fun useStorage(use: Boolean = true) {
    if (use) {
      useStorage { }
    } else {
      storage = null
    }
  }

  /**
   * Merges into the existing headers rather than replacing them. A repeated key takes the new
   * value.
   */
  fun withHeaders(headers: Map<String, Any>) {
    this.headers.putAll(headers)
  }

  /**
   * Appended as given, with no parsing, so duplicates and order are kept.
   */
  fun addPageRange(range: String) {
    this.pageRanges.add(range)
  }

  override fun toMap(): Map<String, Any> {
    // Ranges are joined with commas, e.g. ["1-2", "5"] becomes "1-2,5". An empty list becomes null
    // and is then left out, which means all pages.
    val pageRanges = if (pageRanges.isNotEmpty()) pageRanges.joinToString(",") else null

    // Durations are sent as whole milliseconds, e.g. 1.5 s becomes 1500. Enum-like options are
    // sent as their toString() text. Unset options are dropped, so the request carries only the
    // fields that were given. The headers map is never null, so it is always sent, even when empty.
    return mapOf(
      "html" to html,
      "url" to url,
      "cdn" to cdn,
      "storage" to storage?.toMap(),
      "landscape" to landscape,
      "printBackground" to printBackground,
      "scale" to scale,
      "format" to format?.toString(),
      "paperWidth" to paperWidth,
      "paperHeight" to paperHeight,
      "margin" to margin,
      "marginTop" to marginTop,
      "marginRight" to marginRight,
      "marginBottom" to marginBottom,
      "marginLeft" to marginLeft,
      "pageRanges" to pageRanges,
      "headerTemplate" to headerTemplate,
      "footerTemplate" to footerTemplate,
      "preferCSSPageSize" to preferCSSPageSize,
      "viewportWidth" to viewportWidth,
      "viewportHeight" to viewportHeight,
      "blockAds" to blockAds,
      "selector" to selector,
      "waitForSelector" to waitForSelector,
      "waitForSelectorTimeout" to waitForSelectorTimeout?.toMillis(),
      "waitUntil" to waitUntil?.toString(),
      "waitUntilTimeout" to waitUntilTimeout?.toMillis(),
      "delay" to delay?.toMillis(),
      "timeout" to timeout?.toMillis(),
      "headers" to headers,
      "emulateMedia" to emulateMedia?.toString(),
      "ownerPassword" to ownerPassword,
      "userPassword" to userPassword,
      "allowErrorPage" to allowErrorPage,
      "optimize" to optimize
    ).filterValues { value -> value != null } as Map<String, Any>
  }
}
