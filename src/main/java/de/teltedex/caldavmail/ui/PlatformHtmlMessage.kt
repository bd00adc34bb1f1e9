/*
 * Turns untrusted email HTML into a standalone page for a platform web view, and derives reading
 * hints from it. safeEmailHtmlDocument is the main path. It strips active elements, event handlers
 * and script URLs, and rebuilds the body attributes. It then applies either the mobile reader
 * rewrites (fluid tables, capped large images, emptied remote sources) or the desktop ones (raised
 * minimum fonts, shrunk oversized widths, alt-text spans). Finally it drops remote references
 * outside the mail.invalid image prefix and wraps the result with a content security policy, a
 * viewport and layout CSS. emailLayoutWidthHint feeds the wide-layout decision, the viewport and
 * the zoom; the other functions count remote image domains, pick trust labels and check link
 * schemes, all as pure string functions.
 */
package de.teltedex.caldavmail.ui

import kotlin.math.ceil

/**
 * CSS pixels added on each side of a width hint, both in the zoom factor and in the fixed viewport
 * width; for example, a 600 hint gives a 624 viewport.
 */
internal const val MOBILE_MAIL_READER_MARGIN = 12

/**
 * Matches one attribute after whitespace. Group 1 is the name, and groups 2, 3 and 4 hold a
 * double-quoted, single-quoted or unquoted value. The value part is optional, so a bare attribute
 * still matches with no value group.
 */
internal val emailAttributePattern =
    Regex("""\s+([\w:-]+)(?:\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s"'=<>`]+)))?""")

/**
 * Group 1 is the prefix up to the number, either font-size: or the font shorthand up to its size,
 * and it must start at the beginning or after ; or {. Group 2 is the number and group 3 the unit.
 * The lookahead needs a slash, space, semicolon, bang, brace or the end after the unit.
 */
private val readerFontSize =
    Regex("""(?i)((?:^|[;{])\s*(?:font-size\s*:\s*|font\s*:\s*[^;{}]*?))(\d+(?:\.\d+)?)(px|pt|em|rem|%)(?=[/\s;!}]|$)""")

/**
 * Matches an absolute line height written either as a line-height declaration or after the slash
 * of the font shorthand, capturing the prefix, the number and a px or pt unit.
 */
private val readerAbsoluteLineHeight =
    Regex("""(?i)(\bline-height\s*:\s*|/)(\d+(?:\.\d+)?)(px|pt)(?=[\s;!}]|$)""")

/**
 * Matches the text just before each closing brace, which is the declaration block of a rule;
 * selectors and at-rule headers are followed by { and so are never matched.
 */
private val readerCssDeclarations = Regex("""[^{}]+(?=\})""")

/**
 * Any img with a src attribute counts as content at once. Otherwise comments, script, style, head
 * and title blocks and all tags are removed. Spacing entities become spaces and numeric character
 * references become a letter, so "<p>&nbsp;</p>" is empty while "<p>&#160;</p>" is not.
 */
internal fun emailHtmlHasRenderableContent(html: String): Boolean {
    if (html.isBlank()) return false
    if (Regex("""(?is)<img\b[^>]*\bsrc\s*=""").containsMatchIn(html)) return true
    var text = Regex("""(?is)<!--.*?-->""").replace(html, " ")
    // The backreference makes the block end only at the closing tag of the same element name.
    text = Regex("""(?is)<(script|style|head|title)\b[^>]*>.*?</\1\s*>""").replace(text, " ")
    text = Regex("""(?is)<[^>]+>""").replace(text, " ")
        .replace(Regex("""(?i)&(?:nbsp|zwnj|zwj|shy);"""), " ")
        .replace(Regex("""(?i)&#(?:x[0-9a-f]+|[0-9]+);"""), "x")
        .replace(Regex("""\s+"""), " ")
        .trim()
    return text.isNotEmpty()
}

/**
 * Result is a layout factor times a typography factor, clamped to 100..175. For example, a 600
 * hint gives (600+24)/360, capped at 1.45, and a 12px median gives 16/12 = 1.333; 145*1.333 rounds
 * to 193 and is clamped to 175. Without a wide layout and with a 14px median, the result is 114.
 */
internal fun emailTextZoomPercent(html: String): Int {
    // The layout factor stays 1.0 unless the message qualifies as a wide table layout with a width
    // hint.
    val layoutFactor = if (!shouldPreserveWideEmailLayout(html)) 1.0 else
        emailLayoutWidthHint(html)
            ?.let { referenceWidth -> ((referenceWidth + 2 * MOBILE_MAIL_READER_MARGIN) / 360.0).coerceIn(1.0, 1.45) }
            ?: 1.0
    val sizes = emailDeclaredFontSizesPx(html).sorted()
    // Takes the upper median at index size/2, so [10, 12, 14, 20] yields 14. With no declared
    // sizes, 16px is assumed and the factor becomes 1.
    val typicalPx = sizes.getOrNull(sizes.size / 2) ?: 16.0
    // Small type raises the zoom and large type lowers it, within 0.85..1.35. The final clamp
    // means the result never drops below 100 percent.
    val typographyFactor = (16.0 / typicalPx).coerceIn(0.85, 1.35)
    return kotlin.math.round(100 * layoutFactor * typographyFactor).toInt().coerceIn(100, 175)
}

/**
 * True when any style block, after its comments are removed, has a max-width or max-device-width
 * media query whose rules look ready for narrow screens.
 */
private fun emailHasMobileWidthRules(html: String): Boolean = Regex("""(?is)<style\b[^>]*>.*?</style\s*>""")
    .findAll(html)
    .any { style ->
        val css = style.value.replace(Regex("""(?s)/\*.*?\*/"""), "")
        // The match ends at the media block's opening brace, so the scan below starts inside it
        // with depth 1.
        Regex("""(?i)@media[^{}]*\(\s*max-(?:device-)?width\s*:\s*[0-9]+(?:\.[0-9]+)?(?:px|em|rem)\s*\)[^{]*\{""")
            .findAll(css)
            .any { media ->
                var depth = 1
                var index = media.range.last + 1
                val start = index
                // Counts nested braces until the block's matching brace. On unbalanced CSS the
                // loop stops at the end of the string instead.
                while (index < css.length && depth > 0) {
                    when (css[index++]) {
                        '{' -> depth++
                        '}' -> depth--
                    }
                }
                // index has already moved past the closing brace, so rules includes that brace.
                val rules = css.substring(start, index)
                val widths = Regex("""(?i)(?<![\w-])width\s*:\s*([0-9]+(?:\.[0-9]+)?)px""")
                    .findAll(rules)
                    .mapNotNull { it.groupValues[1].toDoubleOrNull() }
                    .toList()
                val hasFluidWidth = Regex(
                    """(?i)(?<![\w-])(?:max-)?width\s*:\s*(?:[0-9.]+%|auto|initial|inherit|unset|calc\(|min\(|max\(|clamp\()""",
                ).containsMatchIn(rules)
                // A query counts when it sets no pixel width of 400 or more, or any pixel width of
                // 360 or less, or a fluid value. "width:600px" alone fails, adding "width:320px"
                // passes, and a block with no widths passes.
                !widths.any { it >= 400.0 } || widths.any { it <= 360.0 } || hasFluidWidth
            }
    }

/**
 * Scans the whole HTML, style attributes included. It converts pt*4/3, em and rem *16 and percent
 * *0.16, so 9pt and 75% both give 12px.
 */
private fun emailDeclaredFontSizesPx(html: String): List<Double> {
    val cssSizes = Regex("""(?i)font-size\s*:\s*([0-9]+(?:\.[0-9]+)?)\s*(px|pt|em|rem|%)""")
        .findAll(html)
        .mapNotNull { match ->
            val value = match.groupValues[1].toDoubleOrNull() ?: return@mapNotNull null
            val px = when (match.groupValues[2].lowercase()) { "px" -> value; "pt" -> value * 4 / 3; "em", "rem" -> value * 16; "%" -> value * .16; else -> return@mapNotNull null }
            // Sizes outside 6..32px are dropped from the list used for the median.
            px.takeIf { it in 6.0..32.0 }
        }
    val legacySizes = Regex("""(?is)<font\b[^>]*\bsize\s*=\s*['"]?([1-7])""")
        .findAll(html)
        .mapNotNull { match -> when (match.groupValues[1].toIntOrNull()) { 1 -> 10.0; 2 -> 13.0; 3 -> 16.0; 4 -> 18.0; 5 -> 24.0; 6 -> 32.0; else -> null } }
    return (cssSizes + legacySizes).toList()
}

/**
 * Numeric sizes below 14px, 10.5pt, 0.875em or rem, or 87.5% are raised to that floor. Values at
 * or below the tolerance stay unchanged, so 12px becomes 14px while 3px and 16px stay.
 */
internal fun normalizeEmailMinimumFontSizes(html: String): String {
    // After the numeric pass, the keywords xx-small, x-small and small become 14px. Only two
    // groups exist, so "$114px" reads as group 1 followed by "14px".
    val smallLegacySizes = Regex("""(?i)(font-size\s*:\s*)(xx-small|x-small|small)(?=\s*[;}"'])""").replace(
        Regex("""(?i)(font-size\s*:\s*)([0-9]+(?:\.[0-9]+)?)(px|pt|em|rem|%)""").replace(html) { match ->
        val value = match.groupValues[2].toDoubleOrNull() ?: return@replace match.value
        val unit = match.groupValues[3].lowercase()
        val minimum = when (unit) {
            "px" -> 14.0
            "pt" -> 10.5
            "em", "rem" -> .875
            "%" -> 87.5
            else -> return@replace match.value
        }
        // Tolerances of 4px, 3pt, 0.25em or 25% separate near-zero sizes, which are kept, from
        // small readable ones, which are raised.
        val hiddenTolerance = when (unit) { "px" -> 4.0; "pt" -> 3.0; "em", "rem" -> .25; "%" -> 25.0; else -> 0.0 }
        if (value <= hiddenTolerance || value >= minimum) return@replace match.value
        match.groupValues[1] + formatCssNumber(minimum) + match.groupValues[3]
    },
        "$114px",
    )
    // Turns a legacy font size of 1 into 2. The pattern has one group, so "$12" is that group
    // followed by the digit 2.
    return Regex("""(?is)(<font\b[^>]*\bsize\s*=\s*['"]?)1(?=['"]?[^>]*>)""")
        .replace(smallLegacySizes, "$12")
}

/**
 * Whole numbers lose their decimal point and others lose trailing zeros: 14.0 gives "14" and 10.5
 * gives "10.5".
 */
private fun formatCssNumber(value: Double): String =
    if (value % 1.0 == 0.0) value.toInt().toString() else value.toString().trimEnd('0').trimEnd('.')


/**
 * Scales every numeric font-size by percent clamped to 80..150, rounded to three decimals. 13px at
 * 125 becomes 16.25px, and 100 returns the input unchanged.
 */
internal fun scaleEmailCssFontSizes(html: String, percent: Int): String {
    val factor = percent.coerceIn(80, 150) / 100.0
    if (factor == 1.0) return html
    return Regex("""(?i)(font-size\s*:\s*)([0-9]+(?:\.[0-9]+)?)(px|pt|em|rem|%)""").replace(html) { match ->
        val scaled =
            kotlin.math.round(match.groupValues[2].toDouble() * factor * 1000) / 1000
        match.groupValues[1] + formatCssNumber(scaled) + match.groupValues[3]
    }
}

/**
 * Raises small sizes in style blocks and style attributes to at least minimumPx in the rendered
 * page by wrapping them in CSS max(), keeping the original value as the other argument.
 */
internal fun enforceMobileMailFontFloor(document: String, minimumPx: Double): String {
    // em, rem and percent sizes are always wrapped unless they convert to 4px or less. px and pt
    // sizes are wrapped only below the minimum.
    fun adjustDeclarations(floor: String, css: String): String {
        var raised = false
        val adjusted = readerFontSize.replace(css) { match ->
            val value = match.groupValues[2].toDouble()
            val unit = match.groupValues[3]
            val pixels = when (unit.lowercase()) { "px" -> value; "pt" -> value * 4 / 3; "em", "rem" -> value * 16; "%" -> value * .16; else -> value }
            if (pixels <= 4.0 || ((unit.equals("px", true) || unit.equals("pt", true)) && pixels >= minimumPx)) match.value else {
                raised = true
                // With a floor of 14, "font-size:12px" becomes "font-size:max(14px, 12px)".
                match.groupValues[1] + "max($floor" + "px, " + match.groupValues[2] + unit + ")"
            }
        }
        // Once a size in this list was raised, absolute line heights in it become max(value,
        // 1.15em) and so grow with the raised font.
        return if (!raised) adjusted else readerAbsoluteLineHeight.replace(adjusted) { "${it.groupValues[1]}max(${it.groupValues[2]}${it.groupValues[3]}, 1.15em)" }
    }

    // Rounds the minimum up to one decimal, so 13.42 gives "13.5".
    val floor = formatCssNumber(ceil(minimumPx * 10) / 10)
    // Only declaration blocks inside each style element are rewritten; selectors and media headers
    // pass through unchanged.
    val stylesheets = Regex("""(?is)(<style\b[^>]*>)(.*?)(</style\s*>)""").replace(document) { match ->
        match.groupValues[1] + readerCssDeclarations.replace(match.groupValues[2]) { declaration ->
            adjustDeclarations(floor, declaration.value)
        } + match.groupValues[3]
    }
    // Matches each start tag while letting quoted values contain '>'. The style value must close
    // with the same quote it opened with.
    return Regex("""(?is)<[a-z][a-z0-9:-]*\b(?:[^>"']|"[^"]*"|'[^']*')*>""").replace(stylesheets) { element ->
        Regex("""(?is)(\s+style\s*=\s*)(["'])(.*?)\2""").replace(element.value) { attribute ->
            attribute.groupValues[1] + attribute.groupValues[2] +
                adjustDeclarations(floor, attribute.groupValues[3]) +
                attribute.groupValues[2]
        }
    }
}

/**
 * Adds decoding="async" to each img that has no decoding attribute, before "/>" or ">". For
 * example, "<img src="a.png">" becomes "<img src="a.png" decoding="async">".
 */
internal fun addAsyncEmailImageHints(html: String): String {
    return Regex("""(?is)<img\b[^>]*>""").replace(html) { imageMatch ->
        val image = imageMatch.value
        if (Regex("""(?i)\bdecoding\s*=""").containsMatchIn(image)) {
            image
        } else {
            val closingSize = if (image.endsWith("/>")) 2 else 1
            image.dropLast(closingSize) + " decoding=\"async\"" + image.takeLast(closingSize)
        }
    }
}

internal fun safeEmailHtmlDocument(
    html: String,
    allowExternalImages: Boolean,
    scalableWideLayout: Boolean = false,
    mobileReader: Boolean = false,
    autoLinkText: Boolean = true,
): String {
    // The wide layout is kept only when the caller asks for it and the message has table cells and
    // a 400..1200 width hint. In reader mode, none of its media queries may already adapt to
    // narrow screens.
    val preserveWideLayout =
        scalableWideLayout && shouldPreserveWideEmailLayout(html) &&
            (!mobileReader || !emailHasMobileWidthRules(html))
    // Image origins the policy allows: the mail.invalid host and data URIs.
    val imageSource = "https://mail.invalid data:"
    var safe = html.replace(Regex("(?is)<!doctype[^>]*>"), "")
    // Paired elements go first, together with their content, so their inner text does not remain.
    // The next step removes leftover opening, void or self-closing tags.
    safe = safe.replace(
        Regex("""(?is)<(script|iframe|object|embed|form|button|input|textarea|select|option|video|audio|canvas|svg|math)\b[^>]*>.*?</\1\s*>"""),
        "",
    )
    safe = safe.replace(
        Regex("""(?is)<(script|iframe|object|embed|form|button|input|textarea|select|option|video|audio|canvas|svg|math|meta|base|link)\b[^>]*?/?>"""),
        "",
    )
    // Removes inline event handler attributes in quoted or unquoted form.
    safe = safe.replace(Regex("""(?is)\s+on[a-z0-9_-]+\s*=\s*(?:"[^"]*"|'[^']*'|[^\s>]+)"""), "")
    safe = safe.replace(Regex("""(?is)\s+(?:srcdoc|action|formaction)\s*=\s*(?:"[^"]*"|'[^']*'|[^\s>]+)"""), "")
    // Replaces quoted href or src values that start with javascript: or vbscript: with "#".
    safe = safe.replace(
        Regex("""(?is)(href|src)\s*=\s*(["'])\s*(?:javascript|vbscript):.*?\2"""),
        "$1=\"#\"",
    )
    // The body tag is read from the original html before sanitizing. Only the five listed names
    // are copied, with their values re-escaped, so class="a&b" becomes class="a&amp;b".
    val bodyStartTag = Regex("""(?is)<body\b(?:[^"'>]|"[^"]*"|'[^']*')*>""").find(html)?.value.orEmpty()
    val bodyAttributes = emailTagAttributes(bodyStartTag).filterKeys { name ->
        name in setOf("class", "id", "yahoo", "dir", "lang")
    }.entries.joinToString(separator = "") { (name, value) ->
        " $name=\"${value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")}\""
    }
    safe = safe.replace(Regex("""(?is)<title\b[^>]*>.*?</title\s*>"""), "")
    // The html, head and body tags are removed and their contents kept; the wrapper below supplies
    // new ones.
    safe = safe.replace(Regex("""(?is)</?(html|head|body)\b[^>]*>"""), "")
    // Reader mode marks fluid tables before capping images. The desktop path raises tiny fonts
    // instead.
    if (mobileReader) safe = normalizeLargeEmailImages(normalizeFluidEmailTables(safe))
    if (!mobileReader) safe = normalizeEmailMinimumFontSizes(safe)
    safe = addAsyncEmailImageHints(safe)
    // Oversized widths are shrunk only on the desktop path when the wide layout is not kept.
    if (!preserveWideLayout && !mobileReader) safe = normalizeOversizedEmailWidths(safe)
    if (autoLinkText) safe = linkifyEmailText(safe)
    // Reader mode keeps blocked images as img tags without a source so they hold their space. The
    // desktop path turns them into alt-text spans or removes them.
    safe = if (mobileReader) preserveBlockedEmailImageGeometry(safe)
    else replaceBlockedRemoteImagesWithAltText(safe)

    // Drop remaining remote references that do not point at mail.invalid/_morga_image/.
    safe = safe.replace(
        Regex("""(?is)\s+(src|srcset|background)\s*=\s*([\"'])\s*https?://(?!mail\.invalid/_morga_image/).*?\2"""),
        "",
    )
    // Same as above for unquoted values.
    safe = safe.replace(
        Regex("""(?is)\s+(src|srcset|background)\s*=\s*https?://(?!mail\.invalid/_morga_image/)[^\s>]+"""),
        "",
    )
    // CSS url() references to other hosts become "none".
    safe = safe.replace(
        Regex("""(?is)url\(\s*(["']?)https?://(?!mail\.invalid/_morga_image/).*?\1\s*\)"""),
        "none",
    )
    // This covers URLs written with &quot; inside style attributes.
    safe = safe.replace(
        Regex("""(?is)url\(\s*&quot;https?://(?!mail\.invalid/_morga_image/)[^)]*&quot;\s*\)"""),
        "none",
    )
    // Removes remote @import rules up to the next semicolon.
    safe = safe.replace(Regex("""(?is)@import\s+(?:url\()?\s*["']?https?://.*?;"""), "")
    // Email styles move into the head ahead of the reader's own style block, so later reader rules
    // of equal specificity win.
    val emailStyles = Regex("""(?is)<style\b[^>]*>.*?</style\s*>""").findAll(safe).joinToString("\n") { it.value }
    safe = safe.replace(Regex("""(?is)<style\b[^>]*>.*?</style\s*>"""), "")

    // Scripts, fonts, media, frames, form targets and base changes are all blocked. Images load
    // only from imageSource, and only inline styles are allowed.
    val contentSecurityPolicy =
        "default-src 'none'; img-src $imageSource; style-src 'unsafe-inline'; font-src 'none'; media-src 'none'; frame-src 'none'; form-action 'none'; base-uri 'none'"
    // Takes the larger of the general hint (the smallest layout width) and, in reader mode, the
    // widest table width attribute in 400..1200. A hint of 600 and a 640 table give 640, so the
    // viewport is 664.
    val layoutWidthHint = if (!preserveWideLayout) null else listOfNotNull(
        emailLayoutWidthHint(html),
        if (mobileReader) Regex("""(?is)<table\b[^>]*>""").findAll(html)
            .mapNotNull { tag -> Regex("""(?i)\swidth\s*=\s*['"]?([0-9]{3,4})(?=['"\s>])""")
                .find(tag.value)?.groupValues?.get(1)?.toIntOrNull() }
            .filter { it in 400..1200 }
            .maxOrNull() else null,
    ).maxOrNull()
    val viewport =
        if (layoutWidthHint != null) {
            "width=${layoutWidthHint + 2 * MOBILE_MAIL_READER_MARGIN}, maximum-scale=5, user-scalable=yes"
        } else {
            "width=device-width, initial-scale=1, maximum-scale=5, user-scalable=yes"
        }
    // The wide stylesheet keeps the email's widths and lets the viewport scale the page. The
    // reader stylesheet caps blocks and fixes table layouts. The default stylesheet forces every
    // element to fit the width.
    val layoutStyles = if (preserveWideLayout) """
        html, body { display: block !important; visibility: visible !important; opacity: 1 !important; min-width: 0; margin: 0; padding: 0; background: #fff; color: #26383c; overflow-x: visible; }
        body { box-sizing: border-box; padding: 14px; font: 16px/1.55 system-ui, -apple-system, sans-serif; overflow-wrap: anywhere; word-break: break-word; }
        /* Padded newsletter links rely on the browser's content-box default. */
        :where(:not(a)), *::before, *::after { box-sizing: border-box; }
        img { height: auto; object-fit: contain; }
        img:not([src]) { visibility: hidden !important; }
        table { border-collapse: collapse; }
        pre { white-space: pre-wrap; }
    """.trimIndent() else if (mobileReader) """
        html, body { display: block !important; visibility: visible !important; opacity: 1 !important; min-width: 0 !important; margin: 0; padding: 0; background: #fff; color: #26383c; }
        body { --morga-reader-inline-padding: 14px; box-sizing: border-box; padding: var(--morga-reader-inline-padding); font: 16px/1.55 system-ui, -apple-system, sans-serif; overflow-wrap: anywhere; }
        table, div, section, img { max-width: 100% !important; }
        /* Some newsletters reverse their columns with direction: rtl. A fixed minimum
           on the left-to-right content then projects the text beyond the left edge. */
        @media (max-width: 600px) {
          :is(td, th):is([dir="rtl" i], [style*="direction:rtl" i], [style*="direction: rtl" i])
            :is(div, section):is([dir="ltr" i], [style*="direction:ltr" i], [style*="direction: ltr" i]) {
            min-inline-size: 0 !important;
          }
        }
        /* Let auto-layout cells reserve space for heading words before breaking them. */
        td > :is(h1, h2, h3, h4, h5, h6), th > :is(h1, h2, h3, h4, h5, h6) { overflow-wrap: break-word; }
        table[width="100%"] { table-layout: fixed; }
        /* A spanning first row can make fixed layout ignore the widths of later spacer cells.
           An image column can also collapse beside a text cell that claims the full width. */
        table[width="100%"] > tbody > tr > td[width]:not(:has(*)):is([style*="display:block" i], [style*="display: block" i]) {
          display: table-cell !important;
        }
        /* Spanning cells in later rows must also participate in column sizing. */
        table[width="100%"]:has(> :is(tbody, thead, tfoot) > tr > :is(td, th)[colspan]:not([colspan="1"])),
        table[width="100%"]:has(> tbody > tr > td[width]:is([style*="display:block" i], [style*="display: block" i]) + td[width="100%"]) {
          table-layout: auto !important;
        }
        /* Cap the declared width without redistributing its column to empty spacer cells. */
        table[width="100%"] > tbody > tr > :is(td, th)[width]:not([width$="%"]) {
          max-width: calc(100vw - 2 * var(--morga-reader-inline-padding));
        }
        /* Fixed-width wrappers can inherit an intrinsic width from images and nested data tables. */
        table[width]:not([width$="%"]) img[width][height] { height: auto !important; }
        table[width]:not([width$="%"]) table:not([width]):has(> tbody > tr > :is(td, th) + :is(td, th)) {
          width: 100%;
          table-layout: fixed;
        }
        /* A percentage max-width can collapse a linked thumbnail in an auto-sized cell. */
        td > a > img[width] { min-width: min(attr(width px, 0px), 20vw); }
        img { object-fit: contain; }
        pre { white-space: pre-wrap; }
    """.trimIndent() else """
        html, body { display: block !important; visibility: visible !important; opacity: 1 !important; width: 100% !important; min-width: 0 !important; max-width: 100% !important; margin: 0; padding: 0; background: #fff; color: #26383c; overflow-x: hidden !important; }
        body { box-sizing: border-box; padding: 14px; font: 16px/1.55 system-ui, -apple-system, sans-serif; overflow-wrap: anywhere; word-break: break-word; }
        *, *::before, *::after { min-width: 0 !important; max-width: 100% !important; }
        :where(:not(a)), *::before, *::after { box-sizing: border-box; }
        img { display: inline-block; max-width: 100% !important; height: auto !important; object-fit: contain; }
        img:not([src]), img[src=""] { display: none !important; width: 0 !important; height: 0 !important; }
        table { width: 100% !important; min-width: 0 !important; max-width: 100% !important; table-layout: fixed !important; border-collapse: collapse; }
        tbody, thead, tr, td, th { min-width: 0 !important; max-width: 100% !important; }
        td, th, div, p, pre { overflow-wrap: anywhere !important; word-break: break-word; }
        pre { white-space: pre-wrap; }
    """.trimIndent()
    // The reader path and the external-images mode give alt-text spans a plain style; otherwise
    // the spans get a boxed style with padding and a background.
    val blockedImageStyles = if (allowExternalImages || mobileReader) """
        .morga-blocked-image-alt { display: inline-block !important; color: #52666b !important; font: 13px/1.35 system-ui,-apple-system,sans-serif !important; overflow-wrap: anywhere !important; }
    """.trimIndent() else """
        .morga-blocked-image-alt { display: inline-block !important; margin: 4px 0 !important; padding: 4px 6px !important; color: #52666b !important; background: #f3f5f4 !important; border-radius: 4px !important; font: 13px/1.35 system-ui,-apple-system,sans-serif !important; overflow-wrap: anywhere !important; }
    """.trimIndent()

    // Email styles come before the reader style, and the copied body attributes go on the new body
    // tag.
    return """
        <!doctype html>
        <html><head>
        <meta charset="utf-8">
        <meta name="viewport" content="$viewport">
        <meta http-equiv="Content-Security-Policy" content="$contentSecurityPolicy">
        $emailStyles
        <style>
          :root { color-scheme: light; }
          $layoutStyles
          $blockedImageStyles
          .morga-blocked-image-alt-sized { box-sizing: border-box !important; max-width: 100% !important; margin: 0 !important; overflow: hidden !important; text-overflow: ellipsis !important; white-space: nowrap !important; vertical-align: middle; }
          :where(a) { color: #174e78; }
        </style>
        </head><body$bodyAttributes>$safe</body></html>
    """.trimIndent()
}

/**
 * Maps lowercase names to raw values. Bare attributes map to "", and a repeated name keeps its
 * last value. The tag name itself never matches because it has no leading whitespace.
 */
private fun emailTagAttributes(tag: String): Map<String, String> = buildMap {
    emailAttributePattern.findAll(tag).forEach { match ->
        val name = match.groupValues[1].lowercase()
        val value = match.groups[2]?.value ?: match.groups[3]?.value ?: match.groups[4]?.value ?: ""
        put(name, value)
    }
}

/**
 * Adds width="100%" to a table that has no width attribute but sets width:100% inline, so the
 * reader CSS keyed on table[width="100%"] applies to it. "max-width:100%" does not count.
 */
private fun normalizeFluidEmailTables(html: String): String = Regex("""(?is)<table\b(?:[^"'>]|"[^"]*"|'[^']*')*>""")
    .replace(html) { match ->
        val attributes = emailTagAttributes(match.value)
        val usesFluidWidth = Regex("""(?i)(?:^|;)\s*width\s*:\s*100%\s*(?:!important\s*)?(?:;|$)""")
            .containsMatchIn(attributes["style"].orEmpty())
        if (attributes.containsKey("width") || !usesFluidWidth) match.value
        else match.value.replaceFirst(Regex("""(?i)<table"""), """<table width="100%"""")
    }

/**
 * Handles an img whose width attribute is 400..10000 and whose style sets no width. For
 * width="600" style="border:0", the new style is "border:0;width:min(100%, 600px)
 * !important;height:auto !important". The value is escaped before being placed in double quotes.
 */
private fun normalizeLargeEmailImages(html: String): String = Regex("""(?is)<img\b(?:[^"'>]|"[^"]*"|'[^']*')*>""")
    .replace(html) { match ->
        val attributes = emailTagAttributes(match.value)
        val width = attributes["width"]?.trim()?.toIntOrNull()
        val style = attributes["style"].orEmpty()
        if (width == null || width !in 400..10000 ||
            Regex("""(?i)(?:^|;)\s*width\s*:""").containsMatchIn(style)
        ) return@replace match.value
        // Drop the original style attribute; its declarations are merged into the new one.
        val oldStyle = emailAttributePattern.findAll(match.value)
            .firstOrNull { it.groupValues[1].equals("style", ignoreCase = true) }
        // Removes the old style attribute with its leading whitespace. substring(4) then drops
        // "<img" so the new style comes first.
        val tag = oldStyle?.let { match.value.removeRange(it.range) } ?: match.value
        val responsive = "$style;width:min(100%, ${width}px) !important;height:auto !important"
            .replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
        "<img style=\"$responsive\"" + tag.substring(4)
    }

private fun preserveBlockedEmailImageGeometry(html: String): String =
    Regex("""(?is)<img\b[^>]*>""").replace(html) { match ->
        val tag = match.value
        // Only quoted src values are matched; unquoted remote sources are removed later in
        // safeEmailHtmlDocument.
        val source = Regex("""(?i)\s+src\s*=\s*(["'])(.*?)\1""").find(tag) ?: return@replace tag
        val url = source.groupValues[2].trim()
        if ((!url.startsWith("https://", ignoreCase = true) && !url.startsWith("http://", ignoreCase = true)) ||
            url.startsWith("https://mail.invalid/_morga_image/", ignoreCase = true)
        ) return@replace tag
        // Only the src attribute is blanked. Width, height and the other attributes stay, so the
        // image keeps its box.
        tag.replaceRange(source.range, """ src=""""")
    }

/**
 * Non-http sources and mail.invalid image URLs stay as they are. Other remote images are removed
 * when their alt text is empty; otherwise they become a span showing the alt text, sized like the
 * image when its size is known.
 */
internal fun replaceBlockedRemoteImagesWithAltText(html: String): String =
    Regex("""(?is)<img\b(?:[^"'>]|"[^"]*"|'[^']*')*>""").replace(html) { match ->
        val imageTag = match.value
        val attributes = emailTagAttributes(imageTag)
        val source = attributes["src"].orEmpty().trim()
        if (!source.startsWith("http://", ignoreCase = true) &&
            !source.startsWith("https://", ignoreCase = true)
        ) {
            imageTag
        } else if (source.startsWith("https://mail.invalid/_morga_image/", ignoreCase = true)) {
            imageTag
        } else {
            val alternativeText = attributes["alt"].orEmpty().trim()
            if (alternativeText.isEmpty()) {
                ""
            } else {
                val dimensions = listOf("width", "height").mapNotNull { property ->
                    blockedImageDimension(attributes, property)?.let { "$property:${it}!important" }
                }.joinToString(";")
                val safeAlternativeText = escapeBlockedImageAlt(alternativeText)
                if (dimensions.isEmpty()) {
                    """<span class="morga-blocked-image-alt">$safeAlternativeText</span>"""
                } else {
                    """<span class="morga-blocked-image-alt morga-blocked-image-alt-sized" style="$dimensions" title="${safeAlternativeText.replace("\"", "&quot;")}">$safeAlternativeText</span>"""
                }
            }
        }
    }

/**
 * Style values need an explicit px or % unit, while the HTML attribute may be a bare number read
 * as px. Zero or unparsable values are ignored. Given "width:50% !important;width:200px" and
 * width="300", the result is "50%".
 */
private fun blockedImageDimension(attributes: Map<String, String>, property: String): String? {
    fun dimension(value: String, css: Boolean): String? {
        val match = Regex("""(?i)^([0-9]+(?:\.[0-9]+)?)(px|%)?$""").matchEntire(value.trim()) ?: return null
        if (css && match.groupValues[2].isEmpty()) return null
        val number = match.groupValues[1].toDoubleOrNull() ?: return null
        if (!number.isFinite() || number <= 0.0) return null
        return match.groupValues[1] + (match.groupValues[2].lowercase().ifEmpty { "px" })
    }

    val styleDeclarations = attributes["style"].orEmpty().split(';').mapNotNull { declaration ->
        val parts = declaration.split(':', limit = 2)
        if (parts.size != 2 || !parts[0].trim().equals(property, ignoreCase = true)) return@mapNotNull null
        val priority = Regex("""(?i)\s*!important\s*$""")
        dimension(priority.replace(parts[1], ""), css = true)?.to(priority.containsMatchIn(parts[1]))
    }
    // The last !important declaration wins, then the last plain one, then the HTML attribute.
    return styleDeclarations.lastOrNull { it.second }?.first
        ?: styleDeclarations.lastOrNull()?.first
        ?: attributes[property]?.let { dimension(it, css = false) }
}

/**
 * Escapes only < and >. Quotes are escaped separately for the title, and & is kept so existing
 * entities still render.
 */
private fun escapeBlockedImageAlt(value: String): String = buildString(value.length) {
    value.forEach { character ->
        append(
            when (character) {
                '<' -> "&lt;"
                '>' -> "&gt;"
                else -> character
            },
        )
    }
}

/**
 * Applies three passes. CSS width, min-width or max-width values over 360px become 100% (min-
 * becomes 0). Width attributes of 3-4 digits over 360 on layout elements become 100%. Every
 * white-space:nowrap becomes normal.
 */
internal fun normalizeOversizedEmailWidths(html: String): String {
    return Regex("""(?i)(white-space\s*:\s*)nowrap(\s*!important)?""").replace(
        Regex("""(?is)(<(?:table|tbody|thead|tr|td|th|div|section)\b[^>]*?\bwidth\s*=\s*)(["']?)([0-9]{3,4})(?:px)?\2""").replace(
            Regex("""(?i)((?:min-|max-)?width\s*:\s*)([0-9]+(?:\.[0-9]+)?)px(\s*!important)?""").replace(html) { match ->
                val prefix = html.substring(maxOf(0, match.range.first - 24), match.range.first)
                // Looks up to 24 characters back. If the last non-space character there is '(',
                // the match sits in a condition such as "@media (max-width: 600px)" and is left
                // alone.
                if (prefix.lastOrNull { !it.isWhitespace() } == '(') return@replace match.value
                val width = match.groupValues[2].toDoubleOrNull() ?: return@replace match.value
                if (width <= 360.0) return@replace match.value
                val replacement = if (match.groupValues[1].trimStart().startsWith("min-", ignoreCase = true)) "0" else "100%"
                match.groupValues[1] + replacement + match.groupValues[3]
            },
        ) { match ->
            val width = match.groupValues[3].toIntOrNull() ?: return@replace match.value
            // For example, td width="600" becomes width="100%", and the original quote character
            // is kept.
            if (width <= 360) match.value else "${match.groupValues[1]}${match.groupValues[2]}100%${match.groupValues[2]}"
        },
        "$1normal$2",
    )
}

/**
 * Returns the smallest 3-4 digit width within 400..1200 from attributes or CSS, with img tags
 * ignored. A table width="640" with "max-width:600px" gives 600, while only width="320" gives
 * null.
 */
internal fun emailLayoutWidthHint(html: String): Int? {
    val layoutHtml = Regex("""(?is)<img\b[^>]*>""").replace(html, "")
    val attributeWidths =
        Regex("""(?is)\bwidth\s*=\s*['"]?([0-9]{3,4})""")
            .findAll(layoutHtml)
            .mapNotNull { it.groupValues[1].toIntOrNull() }
    val cssWidths =
        Regex("""(?is)(?:min-|max-)?width\s*:\s*([0-9]{3,4})px""")
            .findAll(layoutHtml)
            .mapNotNull { it.groupValues[1].toIntOrNull() }
    return (attributeWidths + cssWidths)
        .filter { it in 400..1200 }
        .minOrNull()
}

internal fun shouldPreserveWideEmailLayout(html: String): Boolean {
    if (emailLayoutWidthHint(html) == null) return false
    val tableCount = Regex("""(?i)<table(?:\s|>)""").findAll(html).count()
    val cellCount = Regex("""(?i)<td(?:\s|>)""").findAll(html).count()
    // A wide layout also needs at least one table tag and one td tag.
    return tableCount >= 1 && cellCount >= 1
}

internal fun isSafeExternalMailLink(url: String): Boolean {
    // The scheme is the text before the first colon, lowercased, so a URL without a colon yields
    // an empty scheme and false.
    val scheme = url.substringBefore(':', missingDelimiterValue = "").lowercase()
    return scheme in setOf("http", "https", "mailto")
}

internal fun containsRemoteImages(html: String): Boolean = remoteMailImageUrls(html).isNotEmpty()

/**
 * Counts remote image URLs per registrable domain. Providers are ordered by most references
 * first, then by domain name.
 */
internal fun remoteImageProviders(html: String): List<RemoteImageProvider> {
    // Blank input returns early. URLs with no usable host are skipped before counting.
    if (html.isBlank()) return emptyList()
    return remoteMailImageUrls(html)
        .mapNotNull { remoteImageHost(it)?.let(::registrableImageDomain) }
        .groupingBy { it }
        .eachCount()
        .map { RemoteImageProvider(it.key, it.value) }
        .sortedWith(compareByDescending<RemoteImageProvider> { it.artifactCount }.thenBy { it.domain })
}


/** Domains named by explicit-domain markers in the message HTML. */
internal fun explicitlyLoadedImageDomains(html: String): Set<String> =
    Regex("""(?i)<!--morga-remote-images:explicit-domain:([a-z0-9.-]+)-->""")
        .findAll(html)
        .map { match -> match.groupValues[1].lowercase() }
        .toSet()

/** Maps each explicitly loaded, not yet trusted domain to the label of its trust action. */
internal fun imageProviderActions(
    html: String,
    trusted: Set<String>,
    i18n: MorgaI18n,
): Map<String, String> = (explicitlyLoadedImageDomains(html) - trusted)
    .sorted()
    .associateWith { domain -> i18n.text("mail.trust_image_provider", mapOf("domain" to domain)) }

private fun remoteImageHost(url: String): String? {
    val authority = url
        .substringAfter("://", missingDelimiterValue = "")
        .substringBefore('/')
        .substringBefore('?')
        .substringBefore('#')
    if (authority.isBlank()) return null
    return authority
        .substringAfterLast('@')
        .substringBefore(':')
        .trim()
        .lowercase()
        .ifEmpty { null }
}

/** Conservatively returns the display provider domain without a Public Suffix List dependency. */
private fun registrableImageDomain(host: String): String {
    // Keeps the last two labels, or three when a two-letter top label follows a listed
    // second-level label. "a.b.example.co.uk" gives "example.co.uk", "cdn.news.example.com" gives
    // "example.com", and hosts with fewer than three labels are returned unchanged.
    val labels = host.split('.').filter { it.isNotBlank() }
    if (labels.size < 3) return host
    val commonSecondLevelSuffix = labels.last().length == 2 && labels[labels.size - 2] in setOf(
        "ac", "co", "com", "edu", "gov", "net", "org",
    )
    return labels.takeLast(if (commonSecondLevelSuffix) 3 else 2).joinToString(".")
}

/**
 * Shows the progress label only when the progress belongs to this button; for null progress or
 * another button, the idle label is returned.
 */
internal fun ReaderImageActionProgress?.buttonLabel(
    button: ReaderImageButton,
    idle: String,
): String = if (this?.action?.button == button) this.label else idle
