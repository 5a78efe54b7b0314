/*
 * Builds the Android view tree for a control panel that another app registered, and turns taps,
 * slider releases and segment picks back into intents sent to that app.
 * createThirdPartyPanelControlPage looks the panel up in ThirdPartyControlPanelRegistry and then
 * picks one of three layouts: a plain element column for three fixed panel ids, a two-by-three
 * grid when the element tree holds exactly six leaves, or a scrolling column. The column layouts
 * recurse through createElementView, which picks a builder from the element type and from whether
 * the direct parent is a ROW or a COLUMN. Interactive builders check for an action, call
 * sendAction with the element's values (one of them overridden), then call
 * collapseAfterActionIfNeeded. Sizes, text colors, card backgrounds and collapsing all come from
 * the shared host.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Space
import android.widget.TextView
import android.widget.VideoView
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle
import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlItem
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlElement
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlElementType
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlSurfaceStyle
import com.obvimex.box.feature.notificationpopup.thirdparty.ThirdPartyControlPanelRegistry
import kotlin.text.Regex

/**
 * Every builder goes through host for the context, dp-to-pixel conversion, text colors, card
 * backgrounds and collapsing the popup. The class keeps no other state, so each call builds fresh
 * views from the element data it is given.
 */
internal class NotificationPopupThirdPartyPanels(
    private val host: NotificationPopupExtendedPanelsHost
) {

    /**
     * Returns one page for a popup item: a placeholder card when the registry has no matching
     * panel, otherwise the chosen panel body inside a padded music-card background.
     */
    fun createThirdPartyPanelControlPage(
        item: NotificationSystemControlItem,
        visualStyle: NotificationPopupVisualStyle
    ): View {
        // The lookup key is the owner package plus the panel id stored on the item. When nothing
        // matches, the method returns the host's reserved-panel placeholder with fixed messages
        // instead of failing, so an unmatched item still yields a page.
        val definition = ThirdPartyControlPanelRegistry.find(
            item.thirdPartyOwnerPackage,
            item.thirdPartyPanelId
        ) ?: return host.createReservedPanelPlaceholder(
            "第三方面板",
            "等待外设应用重新注册控制面板",
            visualStyle
        )
        // The three named panels skip grid detection and scrolling. Every other panel is tried as
        // a six-cell grid first; when extractSixGridRows returns null, the elements go into a
        // ScrollView column instead.
        val panelBody = when {
            // These panels use a fixed, non-scrolling column. With fillSingleElement, a panel
            // whose only top-level element is, for example, one COLUMN gives that element
            // MATCH_PARENT height so it fills the card.
            definition.panel.panelId == GALLERY_PANEL_ID ||
                definition.panel.panelId == AUDIO_TUNER_PANEL_ID ||
                definition.panel.panelId == COLOR_PICKER_PANEL_ID -> {
                createElementColumn(
                    ownerPackageName = definition.ownerPackageName,
                    panelId = definition.panel.panelId,
                    elements = definition.panel.elements,
                    visualStyle = visualStyle,
                    fillSingleElement = true
                )
            }
            else -> extractSixGridRows(definition.panel.elements)?.let { rows ->
                createSixGridPanel(
                    ownerPackageName = definition.ownerPackageName,
                    panelId = definition.panel.panelId,
                    rows = rows,
                    visualStyle = visualStyle
                )
            } ?: createScrollableElementColumn(
                ownerPackageName = definition.ownerPackageName,
                panelId = definition.panel.panelId,
                elements = definition.panel.elements,
                visualStyle = visualStyle,
                fillSingleElement = true
            )
        }
        // The outer card has 16dp padding on every side and gives the body MATCH_PARENT in both
        // directions, so the grid weights and the fill flags have the full card to divide.
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.VERTICAL
            background = host.createMusicCardBackground(visualStyle)
            setPadding(host.dp(16), host.dp(16), host.dp(16), host.dp(16))
            addView(panelBody, LinearLayout.LayoutParams(-1, -1))
        }
    }

    // Accepts two rows of three leaves or six loose leaves, optionally wrapped in a single column.
    private fun extractSixGridRows(
        elements: List<ThirdPartyControlElement>
    ): List<List<ThirdPartyControlElement>>? {
        // The shapes are tried in this order: a single COLUMN whose children are two three-leaf
        // ROWs, a single COLUMN with six leaf children, the top-level list as two ROWs, and the
        // top-level list as six leaves. The first non-null result wins. Example:
        // [COLUMN[ROW[a,b,c], ROW[d,e,f]]] yields [[a,b,c],[d,e,f]]. A seventh leaf makes every
        // shape fail, and the caller falls back to a scrolling column.
        val singleColumnRows = elements.singleOrNull()
            ?.takeIf { it.type == ThirdPartyControlElementType.COLUMN }
            ?.children
            ?.let(::asTwoRows)
            ?: elements.singleOrNull()
                ?.takeIf { it.type == ThirdPartyControlElementType.COLUMN }
                ?.children
                ?.let(::asSixLeafGrid)
        return singleColumnRows
            ?: asTwoRows(elements)
            ?: asSixLeafGrid(elements)
    }

    /**
     * Returns the children of exactly two ROW elements when each ROW has three leaf children,
     * otherwise null.
     */
    private fun asTwoRows(
        rows: List<ThirdPartyControlElement>
    ): List<List<ThirdPartyControlElement>>? {
        if (rows.size != 2) return null
        // mapNotNull is inline, so the return null inside the lambda exits asTwoRows itself. One
        // bad row therefore rejects both, and the size check below only ever sees two mapped rows.
        val mapped = rows.mapNotNull { row ->
            if (row.type != ThirdPartyControlElementType.ROW || row.children.size != 3) return null
            if (!row.children.all { it.isSixGridLeaf() }) return null
            row.children
        }
        return mapped.takeIf { it.size == 2 }
    }

    /**
     * Example: six leaves [a,b,c,d,e,f] are chunked(3) into [[a,b,c],[d,e,f]] in declaration
     * order. Any other count, or any container or spacer among them, gives null.
     */
    private fun asSixLeafGrid(
        elements: List<ThirdPartyControlElement>
    ): List<List<ThirdPartyControlElement>>? {
        if (elements.size != 6) return null
        if (!elements.all { it.isSixGridLeaf() }) return null
        return elements.chunked(3)
    }

    /**
     * Anything that is not a ROW, COLUMN or SPACER counts as a grid leaf, so sliders, images and
     * text also qualify. In the grid they are drawn only as a title plus the string from
     * gridCellValue, or as an icon cell.
     */
    private fun ThirdPartyControlElement.isSixGridLeaf(): Boolean {
        return type != ThirdPartyControlElementType.ROW &&
            type != ThirdPartyControlElementType.COLUMN &&
            type != ThirdPartyControlElementType.SPACER
    }

    /**
     * Lays out the two rows from extractSixGridRows as a vertical stack. Each cell is built by
     * createSixGridCell and the cells are joined by the shared grid-row helper.
     */
    private fun createSixGridPanel(
        ownerPackageName: String,
        panelId: String,
        rows: List<List<ThirdPartyControlElement>>,
        visualStyle: NotificationPopupVisualStyle
    ): View {
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.VERTICAL
            // weightSum 2 with each row at height 0 and weight 1 splits the height evenly. The
            // 12dp top margin on the second row is taken out before the split, so both rows still
            // get the same height.
            weightSum = 2f
            rows.forEachIndexed { index, rowElements ->
                val row = NotificationPopupDynamicCommonUi.createSystemPanelGridRow(
                    context,
                    rowElements.map { element ->
                        createSixGridCell(
                            ownerPackageName = ownerPackageName,
                            panelId = panelId,
                            element = element,
                            visualStyle = visualStyle
                        )
                    },
                    host::dp
                )
                addView(
                    row,
                    LinearLayout.LayoutParams(-1, 0, 1f).apply {
                        if (index > 0) topMargin = host.dp(12)
                    }
                )
            }
        }
    }

    /**
     * Builds one grid cell. A cell gets an icon layout when its id has the icon prefix and it has
     * media; every other cell gets the common text cell. A non-actionable element gets a null
     * click handler.
     */
    private fun createSixGridCell(
        ownerPackageName: String,
        panelId: String,
        element: ThirdPartyControlElement,
        visualStyle: NotificationPopupVisualStyle
    ): View {
        // Grid cells send with the element's current values; a toggle sends its flipped state, as
        // chips and action rows do.
        val onClick: (() -> Unit)? = if (canSendAction(element)) {
            {
                // Example: a TOGGLE with checked=false sends CHECKED=true, while a BUTTON sends
                // its stored checked value unchanged. value and selectedOptionIndex keep their
                // defaults from sendAction.
                val checked = if (element.type == ThirdPartyControlElementType.TOGGLE) !element.checked else element.checked
                sendAction(ownerPackageName, panelId, element, checked = checked)
                collapseAfterActionIfNeeded(element)
            }
        } else {
            null
        }

        // An icon cell needs both the id prefix and a non-blank mediaUri. Without an image it
        // falls through to the ordinary text cell, so it never shows an empty image box.
        if (isIconBeautyAppCell(element) && element.mediaUri.isNullOrBlank().not()) {
            return createIconBeautyGridCell(
                element = element,
                visualStyle = visualStyle,
                onClick = onClick
            )
        }

        // A blank title falls back to the element id, and the value line comes from gridCellValue.
        // The host methods are passed as references so the shared builder uses the same card
        // background, text colors and dp scale as the rest of this page.
        return NotificationPopupDynamicCommonUi.createSystemPanelGridCell(
            host.context,
            visualStyle,
            element.title.ifBlank { element.id },
            gridCellValue(element),
            onClick,
            host::createContentCardBackground,
            host::tertiaryTextColor,
            host::primaryTextColor,
            host::dp
        )
    }

    /**
     * Draws a 42dp image above a one-line bold label inside a content card. The card becomes
     * clickable and focusable only when onClick is non-null.
     */
    private fun createIconBeautyGridCell(
        element: ThirdPartyControlElement,
        visualStyle: NotificationPopupVisualStyle,
        onClick: (() -> Unit)?
    ): View {
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = host.createContentCardBackground(visualStyle)
            setPadding(host.dp(8), host.dp(7), host.dp(8), host.dp(7))
            if (onClick != null) {
                isClickable = true
                isFocusable = true
                setOnClickListener { onClick() }
            }

            addView(
                ImageView(context).apply {
                    contentDescription = element.mediaContentDescription ?: element.title
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    // The ImageView first resolves the URI itself. If that leaves no drawable, or
                    // throws, the bitmap is decoded through the content resolver instead. If that
                    // also throws, the image is cleared, so a broken URI gives an empty slot and
                    // no exception reaches the layout.
                    runCatching {
                        setImageURI(Uri.parse(element.mediaUri.orEmpty()))
                        if (drawable == null) {
                            decodeMediaBitmap(element.mediaUri.orEmpty())?.let { setImageBitmap(it) }
                        }
                    }.onFailure {
                        runCatching {
                            decodeMediaBitmap(element.mediaUri.orEmpty())?.let { setImageBitmap(it) }
                        }.onFailure {
                            setImageDrawable(null)
                        }
                    }
                },
                LinearLayout.LayoutParams(host.dp(42), host.dp(42))
            )
            addView(
                TextView(context).apply {
                    // The label shows the grid value string, not the title. The title only reaches
                    // the image's content description, as a fallback.
                    text = gridCellValue(element)
                    setTextColor(host.primaryTextColor(visualStyle))
                    textSize = 9.5f
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                    setSingleLine(true)
                    ellipsize = TextUtils.TruncateAt.END
                },
                LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin = host.dp(4)
                }
            )
        }
    }

    /**
     * A non-null valueText always wins, even when it is blank. Otherwise the type picks a
     * fallback. Example: a SEGMENTED element with options [Low, High] and index 1 gives High,
     * while index 5 or a blank option gives --; a METER with value 42 gives 42.
     */
    private fun gridCellValue(element: ThirdPartyControlElement): String {
        return element.valueText ?: when (element.type) {
            ThirdPartyControlElementType.TOGGLE -> if (element.checked) "ON" else "OFF"
            ThirdPartyControlElementType.BUTTON -> "RUN"
            ThirdPartyControlElementType.SEGMENTED -> element.options
                .getOrNull(element.selectedOptionIndex)
                ?.takeIf { it.isNotBlank() }
                ?: "--"
            ThirdPartyControlElementType.METER -> element.value.toString()
            ThirdPartyControlElementType.STATUS -> element.subtitle ?: "STATUS"
            ThirdPartyControlElementType.IMAGE -> element.subtitle ?: "IMAGE"
            ThirdPartyControlElementType.VIDEO -> element.subtitle ?: "VIDEO"
            ThirdPartyControlElementType.TEXT -> element.subtitle ?: "--"
            else -> "--"
        }
    }

    /**
     * Wraps createElementColumn in a ScrollView. The content is WRAP_CONTENT in height.
     * isFillViewport follows fillSingleElement, so short content can still be stretched to the
     * viewport height, and taller content scrolls.
     */
    private fun createScrollableElementColumn(
        ownerPackageName: String,
        panelId: String,
        elements: List<ThirdPartyControlElement>,
        visualStyle: NotificationPopupVisualStyle,
        fillSingleElement: Boolean = false
    ): View {
        val content = createElementColumn(
            ownerPackageName = ownerPackageName,
            panelId = panelId,
            elements = elements,
            visualStyle = visualStyle,
            fillSingleElement = fillSingleElement
        )
        return ScrollView(host.context).apply {
            isFillViewport = fillSingleElement
            // Over-scroll effects appear only when the content is taller than the viewport.
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            addView(content, FrameLayout.LayoutParams(-1, -2))
        }
    }

    /**
     * Stacks top-level elements vertically with an 8dp gap between them. Each element is built
     * with parentType null, so the ROW- and COLUMN-only variants never apply at this level: chips,
     * compact media and spacer sizes. A top-level SPACER has zero size.
     */
    private fun createElementColumn(
        ownerPackageName: String,
        panelId: String,
        elements: List<ThirdPartyControlElement>,
        visualStyle: NotificationPopupVisualStyle,
        fillSingleElement: Boolean = false
    ): View {
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.VERTICAL
            elements.forEachIndexed { index, element ->
                createElementView(
                    ownerPackageName = ownerPackageName,
                    panelId = panelId,
                    element = element,
                    visualStyle = visualStyle,
                    parentType = null
                ).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        if (fillSingleElement && elements.size == 1) {
                            LinearLayout.LayoutParams.MATCH_PARENT
                        } else {
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        }
                    ).apply {
                        if (index > 0) topMargin = host.dp(8)
                    }
                    addView(this)
                }
            }
        }
    }

    /**
     * Picks the builder for one element from its type and its direct parent's type. The when has
     * no else branch, so adding a ThirdPartyControlElementType value stops compilation until it
     * gets a case here.
     */
    private fun createElementView(
        ownerPackageName: String,
        panelId: String,
        element: ThirdPartyControlElement,
        visualStyle: NotificationPopupVisualStyle,
        parentType: ThirdPartyControlElementType?
    ): View {
        return when (element.type) {
            ThirdPartyControlElementType.TOGGLE,
            ThirdPartyControlElementType.BUTTON -> {
                // Inside a ROW, toggles and buttons become compact chips that can sit side by
                // side. Anywhere else they become full-width rows with a label column and a state
                // badge.
                if (parentType == ThirdPartyControlElementType.ROW) {
                    createActionChip(ownerPackageName, panelId, element, visualStyle)
                } else {
                    createActionRow(ownerPackageName, panelId, element, visualStyle)
                }
            }
            ThirdPartyControlElementType.SEGMENTED ->
                createSegmentedRow(ownerPackageName, panelId, element, visualStyle)
            ThirdPartyControlElementType.METER,
            ThirdPartyControlElementType.STATUS,
            ThirdPartyControlElementType.INFO -> {
                // METER, STATUS and INFO become centered chips inside a ROW and label-plus-value
                // rows elsewhere.
                if (parentType == ThirdPartyControlElementType.ROW) {
                    createInfoChip(element, visualStyle)
                } else {
                    createReadOnlyRow(element, visualStyle)
                }
            }
            // An image is compact inside a ROW. fillParent is set only for one of the three plain
            // image ids placed directly in a COLUMN, letting that image take the full height its
            // layout params allow.
            ThirdPartyControlElementType.IMAGE ->
                createImageRow(
                    element = element,
                    visualStyle = visualStyle,
                    compact = parentType == ThirdPartyControlElementType.ROW,
                    fillParent = parentType == ThirdPartyControlElementType.COLUMN && isPlainImagePanel(element)
                )
            ThirdPartyControlElementType.VIDEO ->
                createVideoRow(element, visualStyle, compact = parentType == ThirdPartyControlElementType.ROW)
            ThirdPartyControlElementType.TEXT ->
                createTextBlock(ownerPackageName, panelId, element, visualStyle, parentType == ThirdPartyControlElementType.ROW)
            // Containers recurse through createContainerLayout with their own orientation. Each
            // child then sees this container's type as parentType.
            ThirdPartyControlElementType.ROW ->
                createContainerLayout(ownerPackageName, panelId, element, visualStyle, LinearLayout.HORIZONTAL)
            ThirdPartyControlElementType.COLUMN ->
                createContainerLayout(ownerPackageName, panelId, element, visualStyle, LinearLayout.VERTICAL)
            ThirdPartyControlElementType.SPACER ->
                createSpacerView(element, parentType)
            ThirdPartyControlElementType.SLIDER ->
                createSliderRow(ownerPackageName, panelId, element, visualStyle)
        }
    }

    /**
     * Builds a ROW or COLUMN as a LinearLayout and adds each child through createElementView, with
     * gap and weight handled by childLayoutParams.
     */
    private fun createContainerLayout(
        ownerPackageName: String,
        panelId: String,
        element: ThirdPartyControlElement,
        visualStyle: NotificationPopupVisualStyle,
        orientation: Int
    ): View {
        // structural = true maps AUTO to NONE, so a container left on AUTO draws no card. Only an
        // explicit CARD adds a background.
        val surfaceStyle = resolveSurfaceStyle(element, structural = true)
        return LinearLayout(host.context).apply {
            this.orientation = orientation
            // Row content is centered in both directions; column content is start-aligned.
            gravity = if (orientation == LinearLayout.HORIZONTAL) Gravity.CENTER else Gravity.START
            // A minHeightDp of zero or less leaves no minimum, so the container wraps its
            // children.
            minimumHeight = if (element.minHeightDp > 0) host.dp(element.minHeightDp) else 0
            background = backgroundFor(surfaceStyle, visualStyle)
            // Containers only get padding when they draw a card or declare a surface style explicitly.
            val padding = if (surfaceStyle == ThirdPartyControlSurfaceStyle.CARD ||
                element.surfaceStyle != ThirdPartyControlSurfaceStyle.AUTO
            ) {
                // Example: a COLUMN with surfaceStyle NONE and paddingDp 12 gets 12dp of padding
                // but no background. The same COLUMN left on AUTO gets neither.
                host.dp(element.paddingDp)
            } else {
                0
            }
            setPadding(padding, padding, padding, padding)
            // Each child gets this container's type as parentType. The chip-or-row choice and the
            // spacer sizes depend only on the direct parent, not on outer ancestors.
            element.children.forEachIndexed { index, child ->
                createElementView(
                    ownerPackageName = ownerPackageName,
                    panelId = panelId,
                    element = child,
                    visualStyle = visualStyle,
                    parentType = element.type
                ).apply {
                    // The first child gets no leading gap; each later child gets gapDp on its
                    // leading edge.
                    layoutParams = childLayoutParams(orientation, child, index == 0, element.gapDp)
                    addView(this)
                }
            }
        }
    }

    /**
     * Example: in a ROW with gapDp 8, a second child with weight 1 gets width 0, height
     * MATCH_PARENT, weight 1 and an 8dp start margin. A weight-0 child wraps in both directions,
     * and its zero weight has no effect.
     */
    private fun childLayoutParams(
        orientation: Int,
        child: ThirdPartyControlElement,
        isFirst: Boolean,
        gapDp: Int
    ): LinearLayout.LayoutParams {
        val useWeight = child.weight > 0f
        val gap = if (isFirst) 0 else host.dp(gapDp)
        return if (orientation == LinearLayout.HORIZONTAL) {
            LinearLayout.LayoutParams(
                if (useWeight) 0 else LinearLayout.LayoutParams.WRAP_CONTENT,
                if (useWeight) LinearLayout.LayoutParams.MATCH_PARENT else LinearLayout.LayoutParams.WRAP_CONTENT,
                child.weight
            ).apply {
                if (!isFirst) marginStart = gap
            }
        } else {
            // In a COLUMN the width always matches the parent, and weight, when set, shares the
            // height through a 0 height.
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                if (useWeight) 0 else LinearLayout.LayoutParams.WRAP_CONTENT,
                child.weight
            ).apply {
                if (!isFirst) topMargin = gap
            }
        }
    }

    /**
     * minHeightDp sets the spacer's size in whichever direction its parent stacks, floored at 4dp.
     * Example: minHeightDp 0 in a COLUMN gives 4dp tall and 0 wide, in a ROW 4dp wide and 0 tall.
     * With any other parent, including the top level, both sizes are 0.
     */
    private fun createSpacerView(
        element: ThirdPartyControlElement,
        parentType: ThirdPartyControlElementType?
    ): View {
        return Space(host.context).apply {
            minimumHeight = if (parentType == ThirdPartyControlElementType.COLUMN) {
                host.dp(element.minHeightDp.coerceAtLeast(4))
            } else {
                0
            }
            minimumWidth = if (parentType == ThirdPartyControlElementType.ROW) {
                host.dp(element.minHeightDp.coerceAtLeast(4))
            } else {
                0
            }
        }
    }

    /**
     * Builds a text block of up to three lines: title, subtitle and valueText. compact is true
     * inside a ROW. The clock and compass ids get larger single-line type.
     */
    private fun createTextBlock(
        ownerPackageName: String,
        panelId: String,
        element: ThirdPartyControlElement,
        visualStyle: NotificationPopupVisualStyle,
        compact: Boolean
    ): View {
        val surfaceStyle = resolveSurfaceStyle(element)
        // TEXT is not among the types that canSendAction excludes, so a TEXT element with an
        // action becomes a tappable block.
        val actionable = canSendAction(element)
        val largeClock = isLargeClockDisplay(element)
        val compassHeading = isCompassHeading(element)
        // The branches are checked in order. A weighted TEXT inside a ROW stays start-aligned and
        // vertically centered even when it is the clock or compass, because that branch comes
        // first.
        val contentGravity = if (compact && element.weight > 0f) {
            Gravity.START or Gravity.CENTER_VERTICAL
        } else if (largeClock || compassHeading) {
            Gravity.CENTER
        } else if (compact) {
            Gravity.CENTER
        } else {
            Gravity.START
        }
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = contentGravity
            minimumHeight = if (element.minHeightDp > 0) host.dp(element.minHeightDp) else 0
            background = backgroundFor(surfaceStyle, visualStyle)
            // Compact blocks always get 10dp horizontal and 8dp vertical padding. Otherwise a NONE
            // surface gets 0 and any other surface uses paddingDp, the same rule as
            // applyLeafPadding.
            val padding = if (compact) host.dp(10) else when (surfaceStyle) {
                ThirdPartyControlSurfaceStyle.NONE -> 0
                else -> host.dp(element.paddingDp)
            }
            val vPadding = if (compact) host.dp(8) else when (surfaceStyle) {
                ThirdPartyControlSurfaceStyle.NONE -> 0
                else -> host.dp(element.paddingDp)
            }
            setPadding(padding, vPadding, padding, vPadding)
            isClickable = actionable
            isFocusable = actionable
            if (actionable) {
                setOnClickListener {
                    // A tap sends the element's stored values unchanged. Unlike toggles, a text
                    // block never flips checked.
                    sendAction(ownerPackageName, panelId, element)
                    collapseAfterActionIfNeeded(element)
                }
            }
            // The title is drawn only when it is non-blank. The subtitle and valueText below are
            // drawn whenever they are non-null, even if blank.
            if (!element.title.isNullOrBlank()) {
                addView(
                    TextView(context).apply {
                        text = element.title
                        setTextColor(host.primaryTextColor(visualStyle))
                        // Type size ladder for the title: clock 46sp, compass 28sp, compact
                        // 12.5sp, otherwise 14sp.
                        textSize = if (largeClock) 46f else if (compassHeading) 28f else if (compact) 12.5f else 14f
                        typeface = Typeface.DEFAULT_BOLD
                        this.gravity = contentGravity
                        maxLines = if (largeClock || compassHeading) 1 else if (compact) 2 else 3
                        ellipsize = TextUtils.TruncateAt.END
                    }
                )
            }
            element.subtitle?.let {
                addView(
                    TextView(context).apply {
                        text = it
                        setTextColor(host.secondaryTextColor(visualStyle))
                        textSize = if (largeClock) 14f else if (compassHeading) 13.5f else if (compact) 10f else 11.5f
                        this.gravity = contentGravity
                        maxLines = if (largeClock || compassHeading) 1 else if (compact) 2 else 4
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    LinearLayout.LayoutParams(-1, -2).apply {
                        // The subtitle's 2dp gap appears only when a title was drawn above it, so
                        // a block without a title starts flush.
                        if (!element.title.isNullOrBlank()) topMargin = host.dp(2)
                    }
                )
            }
            element.valueText?.let {
                addView(
                    TextView(context).apply {
                        text = it
                        setTextColor(host.primaryTextColor(visualStyle))
                        textSize = if (compact) 10.5f else 12f
                        this.gravity = contentGravity
                        maxLines = if (compact) 2 else 5
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    LinearLayout.LayoutParams(-1, -2).apply {
                        topMargin = host.dp(4)
                    }
                )
            }
        }
    }

    /**
     * Exact id match. Only an element with id clock_display gets the 46sp single-line clock
     * styling.
     */
    private fun isLargeClockDisplay(element: ThirdPartyControlElement): Boolean {
        return element.id == "clock_display"
    }

    private fun isCompassHeading(element: ThirdPartyControlElement): Boolean {
        return element.id == "compass_heading"
    }

    /**
     * These clock ids are one part of the compact chip set checked below.
     */
    private fun isClockActionChip(element: ThirdPartyControlElement): Boolean {
        return element.id == "clock_mode_stopwatch" ||
            element.id == "clock_primary_toggle" ||
            element.id == "clock_mode_countdown"
    }

    /**
     * Compact chips get a smaller minimum height (34dp instead of 54dp), less padding and 11sp
     * titles in createActionChip.
     */
    private fun isCompactActionChip(element: ThirdPartyControlElement): Boolean {
        return isClockActionChip(element) || element.id == "speed_test_run"
            || element.id == "color_picker_sample"
            || element.id == "color_picker_copy_all"
    }

    /**
     * Prefix match, so any id starting with the icon prefix counts, whatever follows it.
     */
    private fun isIconBeautyAppCell(element: ThirdPartyControlElement): Boolean {
        return element.id.startsWith(ICON_BEAUTY_APP_ID_PREFIX)
    }

    /**
     * Builds an image card with an optional title header. The three plain image ids drop the
     * header, the frame and the padding so the image shows unframed.
     */
    private fun createImageRow(
        element: ThirdPartyControlElement,
        visualStyle: NotificationPopupVisualStyle,
        compact: Boolean,
        fillParent: Boolean = false
    ): View {
        // A null or blank mediaUri returns a placeholder with a fixed message instead. The
        // placeholder uses the same header and mediaHeight, so the slot keeps its size.
        val mediaUri = element.mediaUri?.takeIf { it.isNotBlank() }
            ?: return createMediaPlaceholder(element, "图片资源未配置", visualStyle, compact)
        val surfaceStyle = resolveSurfaceStyle(element)
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.VERTICAL
            background = backgroundFor(surfaceStyle, visualStyle)
            applyLeafPadding(surfaceStyle, element, compact)
            // Plain image panels never show a header, even when a title or subtitle is set.
            if (!isPlainImagePanel(element)) addOptionalMediaHeader(element, visualStyle)
            ImageView(context).apply {
                contentDescription = element.mediaContentDescription ?: element.title
                // Plain images use FIT_CENTER on a transparent background with no padding, so the
                // whole image shows. Other images use CENTER_CROP inside a 1dp-inset glass frame.
                scaleType = if (isPlainImagePanel(element)) {
                    ImageView.ScaleType.FIT_CENTER
                } else {
                    ImageView.ScaleType.CENTER_CROP
                }
                if (isPlainImagePanel(element)) setBackgroundColor(Color.TRANSPARENT) else background = glassMediaBackground()
                setPadding(if (isPlainImagePanel(element)) 0 else host.dp(1), if (isPlainImagePanel(element)) 0 else host.dp(1), if (isPlainImagePanel(element)) 0 else host.dp(1), if (isPlainImagePanel(element)) 0 else host.dp(1))
                // clipToOutline clips the image to its background's outline, which gives framed
                // images the glass drawable's 18dp rounded corners.
                clipToOutline = true
                // This is the same three-step load as the icon cell: URI, then content-resolver
                // decode, then a cleared image if both fail.
                runCatching {
                    setImageURI(Uri.parse(mediaUri))
                    if (drawable == null) {
                        decodeMediaBitmap(mediaUri)?.let { setImageBitmap(it) }
                    }
                }.onFailure {
                    runCatching {
                        decodeMediaBitmap(mediaUri)?.let { setImageBitmap(it) }
                    }.onFailure {
                        setImageDrawable(null)
                    }
                }
                // Example: weight 1 with no visible header gives MATCH_PARENT height. With a
                // visible title the height becomes mediaHeight. fillParent forces MATCH_PARENT
                // either way.
                addView(
                    this,
                    LinearLayout.LayoutParams(
                        -1,
                        if (fillParent || (element.weight > 0f && !hasMediaHeader(element))) {
                            -1
                        } else {
                            mediaHeight(element, compact)
                        }
                    ).apply {
                        // The 8dp gap appears only when a header was actually added, which never
                        // happens for plain image panels.
                        topMargin = if (!isPlainImagePanel(element) && hasMediaHeader(element)) host.dp(8) else 0
                    }
                )
            }
        }
    }

    /**
     * Builds a video card. Playback starts by itself once the VideoView is prepared; mediaMuted
     * and mediaLoop take effect at that moment.
     */
    private fun createVideoRow(
        element: ThirdPartyControlElement,
        visualStyle: NotificationPopupVisualStyle,
        compact: Boolean
    ): View {
        val mediaUri = element.mediaUri?.takeIf { it.isNotBlank() }
            ?: return createMediaPlaceholder(element, "视频资源未配置", visualStyle, compact)
        val surfaceStyle = resolveSurfaceStyle(element)
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.VERTICAL
            background = backgroundFor(surfaceStyle, visualStyle)
            applyLeafPadding(surfaceStyle, element, compact)
            addOptionalMediaHeader(element, visualStyle)
            addView(
                FrameLayout(context).apply frame@{
                    setBackgroundColor(Color.TRANSPARENT)
                    val video = VideoView(context).apply {
                        setVideoURI(Uri.parse(mediaUri))
                        // Muting goes through setVolume(0, 0) inside runCatching, so a player that
                        // refuses the call still loops and starts.
                        setOnPreparedListener { player ->
                            if (element.mediaMuted) runCatching { player.setVolume(0f, 0f) }
                            player.isLooping = element.mediaLoop
                            start()
                        }
                        // On a playback error the VideoView is removed from its frame and replaced
                        // by fallback text. Returning true marks the error as handled, so
                        // VideoView does not run its own error handling.
                        setOnErrorListener { _, _, _ ->
                            this@frame.removeAllViews()
                            this@frame.addView(
                                mediaFallbackText("视频资源无法播放", visualStyle),
                                FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    Gravity.CENTER
                                )
                            )
                            true
                        }
                    }
                    addView(video, FrameLayout.LayoutParams(-1, -1))
                },
                LinearLayout.LayoutParams(-1, mediaHeight(element, compact)).apply {
                    topMargin = if (hasMediaHeader(element)) host.dp(8) else 0
                }
            )
        }
    }

    /**
     * Stands in for a media element with no URI. It has the same surface, padding, header and
     * mediaHeight as a real media row, with the message centered where the media would be.
     */
    private fun createMediaPlaceholder(
        element: ThirdPartyControlElement,
        message: String,
        visualStyle: NotificationPopupVisualStyle,
        compact: Boolean
    ): View {
        val surfaceStyle = resolveSurfaceStyle(element)
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.VERTICAL
            background = backgroundFor(surfaceStyle, visualStyle)
            applyLeafPadding(surfaceStyle, element, compact)
            addOptionalMediaHeader(element, visualStyle)
            addView(
                mediaFallbackText(message, visualStyle),
                LinearLayout.LayoutParams(-1, mediaHeight(element, compact)).apply {
                    topMargin = if (hasMediaHeader(element)) host.dp(8) else 0
                }
            )
        }
    }

    /**
     * Adds the title/subtitle column only when one of them has visible text.
     */
    private fun LinearLayout.addOptionalMediaHeader(
        element: ThirdPartyControlElement,
        visualStyle: NotificationPopupVisualStyle
    ) {
        if (!hasMediaHeader(element)) return
        addView(createTextColumn(element, visualStyle))
    }

    /**
     * A title made only of zero-width characters or whitespace counts as absent, so it neither
     * adds a header nor the 8dp gap below it.
     */
    private fun hasMediaHeader(element: ThirdPartyControlElement): Boolean {
        return hasVisibleText(element.title) || hasVisibleText(element.subtitle)
    }

    private fun isGalleryMosaicImage(element: ThirdPartyControlElement): Boolean {
        return element.id == GALLERY_MOSAIC_IMAGE_ID
    }

    private fun isPlainImagePanel(element: ThirdPartyControlElement): Boolean {
        return element.id == GALLERY_MOSAIC_IMAGE_ID ||
            element.id == BATTERY_CHART_IMAGE_ID ||
            element.id == AUDIO_TUNER_IMAGE_ID
    }

    /**
     * Opens the URI through the content resolver and closes the stream with use. It returns null
     * when the resolver gives no stream or BitmapFactory cannot decode the data. Exceptions from
     * opening propagate, and callers wrap this in runCatching.
     */
    private fun decodeMediaBitmap(mediaUri: String): Bitmap? {
        return host.context.contentResolver.openInputStream(Uri.parse(mediaUri))?.use { input ->
            BitmapFactory.decodeStream(input)
        }
    }

    // Zero-width characters don't count as visible text.
    private fun hasVisibleText(text: String?): Boolean {
        val normalized = text.orEmpty()
            .replace("\u200B", "")
            .replace("\u200C", "")
            .replace("\u200D", "")
            .replace("\u2060", "")
        return normalized.isNotBlank()
    }

    /**
     * The height is the default width divided by the aspect ratio, clamped. Example at
     * non-compact: 260dp / (16/9) ≈ 146dp, inside 96 to 220. Ratio 1 gives 260, clamped to 220.
     * Compact 16/9 gives 132 / 1.78 ≈ 74, raised to 84. A ratio of zero, a negative ratio, NaN or
     * infinity falls back to 16/9.
     */
    private fun mediaHeight(element: ThirdPartyControlElement, compact: Boolean): Int {
        val defaultWidth = host.dp(if (compact) 132 else 260)
        val ratio = element.mediaAspectRatio
            .takeIf { it.isFinite() && it > 0f }
            ?: (16f / 9f)
        return (defaultWidth / ratio)
            .toInt()
            .coerceIn(host.dp(if (compact) 84 else 96), host.dp(if (compact) 160 else 220))
    }

    /**
     * Centered secondary-color text of at most two lines, used for missing or unplayable media.
     */
    private fun mediaFallbackText(message: String, visualStyle: NotificationPopupVisualStyle): TextView {
        return TextView(host.context).apply {
            text = message
            setTextColor(host.secondaryTextColor(visualStyle))
            textSize = 12f
            gravity = Gravity.CENTER
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }
    }

    /**
     * A rounded 18dp frame with a faint white fill and a more opaque 1dp white stroke, drawn
     * behind non-plain images.
     */
    private fun glassMediaBackground(): Drawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = host.dp(18).toFloat()
            setColor(Color.argb(28, 255, 255, 255))
            setStroke(host.dp(1), Color.argb(150, 255, 255, 255))
        }
    }

    /**
     * Full-width read-only row: a weighted title/subtitle column on the left and a bold value on
     * the right.
     */
    private fun createReadOnlyRow(
        element: ThirdPartyControlElement,
        visualStyle: NotificationPopupVisualStyle
    ): View {
        val surfaceStyle = resolveSurfaceStyle(element)
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = if (element.minHeightDp > 0) host.dp(element.minHeightDp) else 0
            background = backgroundFor(surfaceStyle, visualStyle)
            applyLeafPadding(surfaceStyle, element, compact = false)
            addView(
                createTextColumn(element, visualStyle),
                LinearLayout.LayoutParams(0, -2, 1f)
            )
            addView(
                TextView(context).apply {
                    // valueText wins. Otherwise a METER shows its numeric value and STATUS or INFO
                    // show a fixed word.
                    text = element.valueText ?: when (element.type) {
                        ThirdPartyControlElementType.METER -> element.value.toString()
                        ThirdPartyControlElementType.STATUS -> "STATUS"
                        else -> "INFO"
                    }
                    setTextColor(host.primaryTextColor(visualStyle))
                    textSize = 12f
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    // The value gets its own small card only when the row draws a surface. With
                    // NONE it is bare text.
                    if (surfaceStyle != ThirdPartyControlSurfaceStyle.NONE) {
                        background = host.createContentCardBackground(visualStyle)
                        setPadding(host.dp(10), host.dp(6), host.dp(10), host.dp(6))
                    }
                }
            )
        }
    }

    /**
     * Read-only element inside a ROW: title above a larger value, centered, at least 78dp tall.
     */
    private fun createInfoChip(
        element: ThirdPartyControlElement,
        visualStyle: NotificationPopupVisualStyle
    ): View {
        // For INFO without valueText the title is also the value, so the same text shows on both
        // lines.
        val value = element.valueText ?: when (element.type) {
            ThirdPartyControlElementType.METER -> element.value.toString()
            ThirdPartyControlElementType.STATUS -> "STATUS"
            else -> element.title
        }
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            minimumHeight = host.dp(element.minHeightDp.coerceAtLeast(78))
            background = backgroundFor(resolveSurfaceStyle(element), visualStyle)
            setPadding(host.dp(12), host.dp(12), host.dp(12), host.dp(12))
            addView(
                TextView(context).apply {
                    text = element.title
                    setTextColor(host.secondaryTextColor(visualStyle))
                    textSize = 12f
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }
            )
            addView(
                TextView(context).apply {
                    text = value
                    setTextColor(host.primaryTextColor(visualStyle))
                    textSize = 16f
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                },
                LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin = host.dp(6)
                }
            )
        }
    }
    /**
     * Full-width row for a TOGGLE or BUTTON outside a ROW, with the label column on the left and a
     * state badge on the right.
     */
    private fun createActionRow(
        ownerPackageName: String,
        panelId: String,
        element: ThirdPartyControlElement,
        visualStyle: NotificationPopupVisualStyle
    ): View {
        val surfaceStyle = resolveSurfaceStyle(element)
        val actionable = canSendAction(element)
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = if (element.minHeightDp > 0) host.dp(element.minHeightDp) else 0
            background = backgroundFor(surfaceStyle, visualStyle)
            applyLeafPadding(surfaceStyle, element, compact = false)
            isClickable = actionable
            isFocusable = actionable
            // The listener is attached even when the row is not actionable, but it returns at once
            // in that case. A toggle sends the flipped state, for example checked=true sends
            // CHECKED=false.
            setOnClickListener {
                if (!actionable) return@setOnClickListener
                sendAction(
                    ownerPackageName = ownerPackageName,
                    panelId = panelId,
                    element = element,
                    checked = if (element.type == ThirdPartyControlElementType.TOGGLE) !element.checked else element.checked
                )
                collapseAfterActionIfNeeded(element)
            }
            addView(
                createTextColumn(element, visualStyle),
                LinearLayout.LayoutParams(0, -2, 1f)
            )
            addView(
                TextView(context).apply {
                    // A toggle always shows ON or OFF from checked and ignores valueText. A button
                    // shows valueText, or RUN when it is null.
                    text = when (element.type) {
                        ThirdPartyControlElementType.TOGGLE -> if (element.checked) "ON" else "OFF"
                        else -> element.valueText ?: "RUN"
                    }
                    setTextColor(host.primaryTextColor(visualStyle))
                    textSize = 12f
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                    if (surfaceStyle != ThirdPartyControlSurfaceStyle.NONE) {
                        background = host.createContentCardBackground(visualStyle)
                        setPadding(host.dp(10), host.dp(6), host.dp(10), host.dp(6))
                    }
                }
            )
        }
    }

    /**
     * Dispatch order: screenshot-toggle prefix, then remote-round prefix, then a color swatch
     * whose value parses, then the generic chip.
     */
    private fun createActionChip(
        ownerPackageName: String,
        panelId: String,
        element: ThirdPartyControlElement,
        visualStyle: NotificationPopupVisualStyle
    ): View {
        if (element.id.startsWith(SCREENSHOT_TOGGLE_ID_PREFIX)) {
            return createScreenshotPillToggle(ownerPackageName, panelId, element, visualStyle)
        }
        if (element.id.startsWith(REMOTE_ROUND_ID_PREFIX)) {
            return createRemoteRoundButton(ownerPackageName, panelId, element, visualStyle)
        }
        // A swatch id with an unparseable valueText returns null here and falls through to the
        // generic chip.
        colorPickerSwatchColor(element)?.let { swatchColor ->
            return createColorPickerSwatchChip(ownerPackageName, panelId, element, swatchColor)
        }
        val actionable = canSendAction(element)
        // The chip's second line is ON or OFF for toggles and valueText for buttons. A null or
        // blank value draws no second line.
        val value = if (element.type == ThirdPartyControlElementType.TOGGLE) {
            if (element.checked) "ON" else "OFF"
        } else {
            element.valueText
        }
        val compactChip = isCompactActionChip(element)
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Example: minHeightDp 0 gives 34dp for a compact chip and 54dp for others;
            // minHeightDp 70 gives 70dp for both.
            minimumHeight = host.dp(
                if (compactChip) element.minHeightDp.coerceAtLeast(34) else element.minHeightDp.coerceAtLeast(54)
            )
            // Only a checked toggle is emphasized. continuousAction is set for elements that do
            // not collapse the popup after acting, which gives them a brighter stroke.
            background = chipBackground(
                emphasized = element.type == ThirdPartyControlElementType.TOGGLE && element.checked,
                continuousAction = element.collapseAfterAction.not()
            )
            setPadding(
                host.dp(if (compactChip) 10 else 12),
                host.dp(if (compactChip) 6 else 10),
                host.dp(if (compactChip) 10 else 12),
                host.dp(if (compactChip) 6 else 10)
            )
            isClickable = actionable
            isFocusable = actionable
            setOnClickListener {
                if (!actionable) return@setOnClickListener
                sendAction(
                    ownerPackageName = ownerPackageName,
                    panelId = panelId,
                    element = element,
                    checked = if (element.type == ThirdPartyControlElementType.TOGGLE) !element.checked else element.checked
                )
                collapseAfterActionIfNeeded(element)
            }
            addView(
                TextView(context).apply {
                    text = element.title
                    setTextColor(host.primaryTextColor(visualStyle))
                    textSize = if (compactChip) 11f else 12f
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                }
            )
            value?.takeIf { it.isNotBlank() }?.let {
                addView(
                    TextView(context).apply {
                        text = it
                        setTextColor(host.secondaryTextColor(visualStyle))
                        textSize = 10f
                        gravity = Gravity.CENTER
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    LinearLayout.LayoutParams(-1, -2).apply {
                        topMargin = host.dp(2)
                    }
                )
            }
        }
    }

    /**
     * A switch-style pill for screenshot toggles: a 52x30dp track with a 24dp round thumb.
     */
    private fun createScreenshotPillToggle(
        ownerPackageName: String,
        panelId: String,
        element: ThirdPartyControlElement,
        visualStyle: NotificationPopupVisualStyle
    ): View {
        val actionable = canSendAction(element)
        val width = host.dp(52)
        val height = host.dp(30)
        // The thumb sits (30 - 24) / 2 = 3dp from the top and bottom, and the 3dp start and end
        // margins give the same inset at whichever end the thumb sits.
        val thumbSize = host.dp(24)

        return FrameLayout(host.context).apply {
            minimumWidth = width
            minimumHeight = height
            background = screenshotToggleTrackBackground(
                visualStyle = visualStyle,
                checked = element.checked,
                enabled = actionable
            )
            isClickable = actionable
            isFocusable = actionable
            // A non-actionable pill is dimmed to 56% opacity on top of its disabled track colors.
            alpha = if (actionable) 1f else 0.56f
            setOnClickListener {
                if (!actionable) return@setOnClickListener
                sendAction(
                    ownerPackageName = ownerPackageName,
                    panelId = panelId,
                    element = element,
                    checked = !element.checked
                )
                collapseAfterActionIfNeeded(element)
            }
            addView(
                View(context).apply {
                    background = screenshotToggleThumbBackground(
                        visualStyle = visualStyle,
                        checked = element.checked
                    )
                },
                FrameLayout.LayoutParams(
                    thumbSize,
                    thumbSize,
                    if (element.checked) Gravity.END or Gravity.CENTER_VERTICAL else Gravity.START or Gravity.CENTER_VERTICAL
                ).apply {
                    marginStart = host.dp(3)
                    marginEnd = host.dp(3)
                }
            )
        }
    }

    /**
     * Track colors: disabled wins over checked, so an inactive pill looks the same on or off. A
     * 999dp corner radius is far more than half the height, which rounds both ends fully.
     */
    private fun screenshotToggleTrackBackground(
        visualStyle: NotificationPopupVisualStyle,
        checked: Boolean,
        enabled: Boolean
    ): Drawable {
        // These whens cover every visual style with no else branch, so adding a style requires a
        // case here and in the other style-based color helpers.
        val fillColor = when (visualStyle) {
            NotificationPopupVisualStyle.CLASSIC -> when {
                !enabled -> Color.parseColor("#E5E7EB")
                checked -> Color.parseColor("#111111")
                else -> Color.parseColor("#D7DAE0")
            }
            NotificationPopupVisualStyle.LIQUID_GLASS,
            NotificationPopupVisualStyle.IRIDESCENT_GLASS -> when {
                !enabled -> Color.argb(18, 255, 255, 255)
                checked -> Color.argb(185, 255, 255, 255)
                else -> Color.argb(46, 255, 255, 255)
            }
        }
        val strokeColor = when (visualStyle) {
            NotificationPopupVisualStyle.CLASSIC -> Color.argb(24, 0, 0, 0)
            NotificationPopupVisualStyle.LIQUID_GLASS -> Color.argb(100, 255, 255, 255)
            NotificationPopupVisualStyle.IRIDESCENT_GLASS -> Color.argb(100, 255, 255, 255)
        }
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = host.dp(999).toFloat()
            setColor(fillColor)
            setStroke(host.dp(1), strokeColor)
        }
    }

    /**
     * In the glass styles a checked thumb turns dark to stand out against the bright checked
     * track. In CLASSIC the thumb stays white on the dark checked track.
     */
    private fun screenshotToggleThumbBackground(
        visualStyle: NotificationPopupVisualStyle,
        checked: Boolean
    ): Drawable {
        val fillColor = when (visualStyle) {
            NotificationPopupVisualStyle.CLASSIC -> Color.WHITE
            NotificationPopupVisualStyle.LIQUID_GLASS,
            NotificationPopupVisualStyle.IRIDESCENT_GLASS -> if (checked) Color.parseColor("#151515") else Color.WHITE
        }
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(fillColor)
            setStroke(host.dp(1), Color.argb(24, 0, 0, 0))
        }
    }

    /**
     * A 52dp circular button centered in a frame of at least 58dp height. An id ending in _power
     * gets the highlighted fill.
     */
    private fun createRemoteRoundButton(
        ownerPackageName: String,
        panelId: String,
        element: ThirdPartyControlElement,
        visualStyle: NotificationPopupVisualStyle
    ): View {
        val actionable = canSendAction(element)
        val isPower = element.id.endsWith("_power")
        return FrameLayout(host.context).apply {
            // The frame's minimum height is at least 58dp so the fixed 52dp circle fits with some
            // room.
            minimumHeight = host.dp(element.minHeightDp.coerceAtLeast(58))
            isClickable = actionable
            isFocusable = actionable
            // A non-actionable button is dimmed to 46% opacity and its click listener does
            // nothing.
            alpha = if (actionable) 1f else 0.46f
            setOnClickListener {
                if (!actionable) return@setOnClickListener
                sendAction(ownerPackageName, panelId, element)
                collapseAfterActionIfNeeded(element)
            }
            addView(
                TextView(context).apply {
                    text = element.title
                    setTextColor(remoteRoundButtonTextColor(visualStyle, actionable))
                    textSize = 10.5f
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(host.dp(5), host.dp(5), host.dp(5), host.dp(5))
                    background = remoteRoundButtonBackground(visualStyle, actionable, isPower)
                },
                FrameLayout.LayoutParams(host.dp(52), host.dp(52), Gravity.CENTER)
            )
        }
    }

    /**
     * Fill priority: disabled, then highlighted, then default. A disabled power button therefore
     * loses its red highlight.
     */
    private fun remoteRoundButtonBackground(
        visualStyle: NotificationPopupVisualStyle,
        enabled: Boolean,
        highlighted: Boolean
    ): Drawable {
        val fillColor = when (visualStyle) {
            NotificationPopupVisualStyle.CLASSIC -> when {
                !enabled -> Color.parseColor("#D9DCE2")
                highlighted -> Color.parseColor("#FF5A5F")
                else -> Color.parseColor("#111111")
            }
            NotificationPopupVisualStyle.LIQUID_GLASS,
            NotificationPopupVisualStyle.IRIDESCENT_GLASS -> when {
                !enabled -> Color.argb(18, 255, 255, 255)
                highlighted -> Color.argb(220, 255, 90, 95)
                else -> Color.argb(40, 255, 255, 255)
            }
        }
        val strokeColor = when (visualStyle) {
            NotificationPopupVisualStyle.CLASSIC -> Color.argb(22, 0, 0, 0)
            NotificationPopupVisualStyle.LIQUID_GLASS -> Color.argb(100, 255, 255, 255)
            NotificationPopupVisualStyle.IRIDESCENT_GLASS -> Color.argb(100, 255, 255, 255)
        }
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(fillColor)
            setStroke(host.dp(1), strokeColor)
        }
    }

    /**
     * Disabled text uses the secondary color. CLASSIC uses white against its dark fills, and the
     * glass styles use their primary text color.
     */
    private fun remoteRoundButtonTextColor(
        visualStyle: NotificationPopupVisualStyle,
        enabled: Boolean
    ): Int {
        if (!enabled) return host.secondaryTextColor(visualStyle)
        return when (visualStyle) {
            NotificationPopupVisualStyle.CLASSIC -> Color.WHITE
            NotificationPopupVisualStyle.LIQUID_GLASS,
            NotificationPopupVisualStyle.IRIDESCENT_GLASS -> host.primaryTextColor(visualStyle)
        }
    }

    /**
     * A chip painted in the parsed swatch color. The text switches between black and white by
     * luminance, with the title at alpha 210 and the value at full opacity.
     */
    private fun createColorPickerSwatchChip(
        ownerPackageName: String,
        panelId: String,
        element: ThirdPartyControlElement,
        swatchColor: Int
    ): View {
        val actionable = canSendAction(element)
        val textColor = readableTextColor(swatchColor)
        val secondaryColor = if (textColor == Color.WHITE) {
            Color.argb(210, 255, 255, 255)
        } else {
            Color.argb(210, 0, 0, 0)
        }
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            minimumHeight = host.dp(element.minHeightDp.coerceAtLeast(54))
            background = colorPickerSwatchBackground(swatchColor)
            setPadding(host.dp(8), host.dp(8), host.dp(8), host.dp(8))
            isClickable = actionable
            isFocusable = actionable
            setOnClickListener {
                if (!actionable) return@setOnClickListener
                sendAction(ownerPackageName, panelId, element)
                collapseAfterActionIfNeeded(element)
            }
            addView(
                View(context).apply {
                    background = colorPickerSwatchStripBackground(swatchColor)
                },
                LinearLayout.LayoutParams(-1, host.dp(8))
            )
            addView(
                TextView(context).apply {
                    text = element.title
                    setTextColor(secondaryColor)
                    textSize = 11f
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }
            )
            addView(
                TextView(context).apply {
                    // Shows the raw valueText in monospace, for example #ff8800 for a swatch value
                    // given without the hash.
                    text = element.valueText.orEmpty()
                    setTextColor(textColor)
                    textSize = 12f
                    typeface = Typeface.MONOSPACE
                    gravity = Gravity.CENTER
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                },
                LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin = host.dp(2)
                }
            )
        }
    }

    /**
     * Slider row: a header, then a SeekBar mapped onto the range from min to max.
     */
    private fun createSliderRow(
        ownerPackageName: String,
        panelId: String,
        element: ThirdPartyControlElement,
        visualStyle: NotificationPopupVisualStyle
    ): View {
        val surfaceStyle = resolveSurfaceStyle(element)
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.VERTICAL
            minimumHeight = if (element.minHeightDp > 0) host.dp(element.minHeightDp) else 0
            background = backgroundFor(surfaceStyle, visualStyle)
            applyLeafPadding(surfaceStyle, element, compact = false)
            addView(createHeaderRow(element, visualStyle))
            addView(
                SeekBar(context).apply {
                    // Without an action the SeekBar is disabled and no value is ever sent.
                    isEnabled = element.action != null
                    // SeekBar runs from 0, so the range is shifted by min. Example: min -10, max
                    // 10, value 5 gives max 20 and progress 15. When max equals min, max becomes 1
                    // and progress 0. A value below min clamps to 0.
                    max = (element.max - element.min).coerceAtLeast(1)
                    progress = (element.value - element.min).coerceIn(0, max)
                    setOnSeekBarChangeListener(
                        object : SeekBar.OnSeekBarChangeListener {
                            // Intermediate drag positions are ignored. Only the release in
                            // onStopTrackingTouch sends a value.
                            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = Unit

                            override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

                            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                                if (seekBar == null || element.action == null) return
                                // Maps progress back to the element range: with min -10 and
                                // progress 15, VALUE is 5. checked and the option index keep the
                                // element's stored values.
                                sendAction(
                                    ownerPackageName = ownerPackageName,
                                    panelId = panelId,
                                    element = element,
                                    value = element.min + seekBar.progress
                                )
                                collapseAfterActionIfNeeded(element)
                            }
                        }
                    )
                },
                LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin = host.dp(4)
                }
            )
        }
    }

    /**
     * Segmented row: a header, then one equal-width chip per option with a 6dp gap between them.
     */
    private fun createSegmentedRow(
        ownerPackageName: String,
        panelId: String,
        element: ThirdPartyControlElement,
        visualStyle: NotificationPopupVisualStyle
    ): View {
        val surfaceStyle = resolveSurfaceStyle(element)
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.VERTICAL
            minimumHeight = if (element.minHeightDp > 0) host.dp(element.minHeightDp) else 0
            background = backgroundFor(surfaceStyle, visualStyle)
            applyLeafPadding(surfaceStyle, element, compact = false)
            addView(createHeaderRow(element, visualStyle))
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    element.options.forEachIndexed { index, option ->
                        addView(
                            TextView(context).apply {
                                text = option
                                setTextColor(host.primaryTextColor(visualStyle))
                                textSize = 11f
                                // The selected option is bold and emphasized. A
                                // selectedOptionIndex outside the options marks none of them.
                                typeface = if (index == element.selectedOptionIndex) {
                                    Typeface.DEFAULT_BOLD
                                } else {
                                    Typeface.DEFAULT
                                }
                                gravity = Gravity.CENTER
                                maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                                background = chipBackground(
                                    emphasized = index == element.selectedOptionIndex,
                                    continuousAction = element.collapseAfterAction.not()
                                )
                                setPadding(host.dp(8), host.dp(7), host.dp(8), host.dp(7))
                                isClickable = true
                                // Without an action every option chip is disabled and its click
                                // listener returns at once.
                                isEnabled = element.action != null
                                setOnClickListener {
                                    if (element.action == null) return@setOnClickListener
                                    // Sends the tapped option's index; checked and value keep the
                                    // element's stored values. The selection shown in this view is
                                    // not changed here.
                                    sendAction(
                                        ownerPackageName = ownerPackageName,
                                        panelId = panelId,
                                        element = element,
                                        selectedOptionIndex = index
                                    )
                                    collapseAfterActionIfNeeded(element)
                                }
                            },
                            LinearLayout.LayoutParams(0, -2, 1f).apply {
                                if (index > 0) marginStart = host.dp(6)
                            }
                        )
                    }
                },
                LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin = host.dp(8)
                }
            )
        }
    }

    /**
     * A weighted title/subtitle column, with valueText in bold on the right when it is non-null.
     */
    private fun createHeaderRow(
        element: ThirdPartyControlElement,
        visualStyle: NotificationPopupVisualStyle
    ): View {
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(createTextColumn(element, visualStyle), LinearLayout.LayoutParams(0, -2, 1f))
            element.valueText?.let { value ->
                addView(
                    TextView(context).apply {
                        text = value
                        setTextColor(host.primaryTextColor(visualStyle))
                        textSize = 12f
                        typeface = Typeface.DEFAULT_BOLD
                    }
                )
            }
        }
    }

    /**
     * The title is drawn when non-blank and the subtitle when non-null; the 2dp gap appears only
     * when both are drawn.
     */
    private fun createTextColumn(
        element: ThirdPartyControlElement,
        visualStyle: NotificationPopupVisualStyle
    ): View {
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.VERTICAL
            if (!element.title.isNullOrBlank()) {
                addView(
                    TextView(context).apply {
                        text = element.title
                        setTextColor(host.primaryTextColor(visualStyle))
                        textSize = 13f
                        typeface = Typeface.DEFAULT_BOLD
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    }
                )
            }
            element.subtitle?.let { subtitle ->
                addView(
                    TextView(context).apply {
                        text = subtitle
                        setTextColor(host.secondaryTextColor(visualStyle))
                        textSize = 10.5f
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    LinearLayout.LayoutParams(-1, -2).apply {
                        topMargin = if (!element.title.isNullOrBlank()) host.dp(2) else 0
                    }
                )
            }
        }
    }
    /**
     * True only for an element with an action that is not media, spacer or a container. Read-only
     * and restored-snapshot elements are also excluded.
     */
    private fun canSendAction(element: ThirdPartyControlElement): Boolean {
        return element.action != null &&
            !element.isReadOnlyElement() &&
            element.type != ThirdPartyControlElementType.IMAGE &&
            element.type != ThirdPartyControlElementType.VIDEO &&
            element.type != ThirdPartyControlElementType.SPACER &&
            element.type != ThirdPartyControlElementType.ROW &&
            element.type != ThirdPartyControlElementType.COLUMN &&
            !element.isRestoredSnapshot()
    }

    /**
     * Sends the element's current state to its owner. Callers override just the value that
     * changed: checked for toggles, value for sliders, selectedOptionIndex for segments.
     */
    internal fun sendAction(
        ownerPackageName: String,
        panelId: String,
        element: ThirdPartyControlElement,
        checked: Boolean = element.checked,
        value: Int = element.value,
        selectedOptionIndex: Int = element.selectedOptionIndex
    ) {
        // An element without an action sends nothing.
        val action = element.action ?: return
        // The extras carry owner package, panel id, element id, element type name and all three
        // state values, so the receiver gets the whole state on every send.
        val intent = Intent("com.obvimex.icylivex.action.THIRD_PARTY_CONTROL_ELEMENT").apply {
            putExtra("com.obvimex.icylivex.extra.OWNER_PACKAGE", ownerPackageName)
            putExtra("com.obvimex.icylivex.extra.PANEL_ID", panelId)
            putExtra("com.obvimex.icylivex.extra.ELEMENT_ID", element.id)
            putExtra("com.obvimex.icylivex.extra.ELEMENT_TYPE", element.type.name)
            putExtra("com.obvimex.icylivex.extra.CHECKED", checked)
            putExtra("com.obvimex.icylivex.extra.VALUE", value)
            putExtra("com.obvimex.icylivex.extra.SELECTED_OPTION_INDEX", selectedOptionIndex)
        }
        // PendingIntent.send merges this intent into the owner's pending intent as fill-in data.
        // Any exception, including a cancelled PendingIntent, is caught here, so a tap never
        // throws into the click handler.
        runCatching {
            action.send(host.context, 0, intent)
        }.onFailure { error ->
            if (error is PendingIntent.CanceledException) return
        }
    }

    /**
     * Called after every send. Only elements with collapseAfterAction shrink the popup back to its
     * bar; other elements stay open for repeated use.
     */
    internal fun collapseAfterActionIfNeeded(element: ThirdPartyControlElement) {
        if (element.collapseAfterAction) {
            host.collapseToBar()
        }
    }

    /**
     * NONE draws nothing; AUTO and CARD both draw the host content card. Callers resolve AUTO
     * through resolveSurfaceStyle first.
     */
    private fun backgroundFor(
        surfaceStyle: ThirdPartyControlSurfaceStyle,
        visualStyle: NotificationPopupVisualStyle
    ): Drawable? {
        return when (surfaceStyle) {
            ThirdPartyControlSurfaceStyle.NONE -> null
            ThirdPartyControlSurfaceStyle.AUTO,
            ThirdPartyControlSurfaceStyle.CARD -> host.createContentCardBackground(visualStyle)
        }
    }

    /**
     * An explicit surface style is kept as is. AUTO becomes CARD for leaf elements and NONE for
     * containers, which is why plain ROWs and COLUMNs draw no background.
     */
    private fun resolveSurfaceStyle(
        element: ThirdPartyControlElement,
        structural: Boolean = false
    ): ThirdPartyControlSurfaceStyle {
        if (element.surfaceStyle != ThirdPartyControlSurfaceStyle.AUTO) return element.surfaceStyle
        return if (structural) ThirdPartyControlSurfaceStyle.NONE else ThirdPartyControlSurfaceStyle.CARD
    }

    /**
     * Example: compact gives 10dp horizontal and 8dp vertical padding whatever paddingDp says.
     * CARD with paddingDp 14 gives 14dp on all sides. NONE gives 0.
     */
    private fun View.applyLeafPadding(
        surfaceStyle: ThirdPartyControlSurfaceStyle,
        element: ThirdPartyControlElement,
        compact: Boolean
    ) {
        val padding = if (compact) host.dp(10) else when (surfaceStyle) {
            ThirdPartyControlSurfaceStyle.NONE -> 0
            else -> host.dp(element.paddingDp)
        }
        val vPadding = if (compact) host.dp(8) else when (surfaceStyle) {
            ThirdPartyControlSurfaceStyle.NONE -> 0
            else -> host.dp(element.paddingDp)
        }
        setPadding(padding, vPadding, padding, vPadding)
    }

    /**
     * Only ids with the swatch prefix are considered. Examples: "#FF8800" is used as is;
     * "#80FF8800" keeps its last six digits and becomes "#FF8800", dropping the alpha; "ff8800"
     * becomes "#ff8800". Anything else returns null.
     */
    private fun colorPickerSwatchColor(element: ThirdPartyControlElement): Int? {
        if (!element.id.startsWith(COLOR_PICKER_SWATCH_ID_PREFIX)) return null
        val rawValue = element.valueText?.trim().orEmpty()
        val normalized = when {
            COLOR_HEX_REGEX.matches(rawValue) -> rawValue
            COLOR_HEX_WITH_ALPHA_REGEX.matches(rawValue) -> "#${rawValue.takeLast(6)}"
            COLOR_HEX_NO_HASH_REGEX.matches(rawValue) -> "#$rawValue"
            else -> return null
        }
        // parseColor is wrapped so any value it rejects yields null instead of an exception.
        return runCatching { Color.parseColor(normalized) }.getOrNull()
    }

    /**
     * The stroke follows the text color: a light stroke on dark swatches and a dark stroke on
     * light ones, so the edge stays visible.
     */
    private fun colorPickerSwatchBackground(color: Int): Drawable {
        val textColor = readableTextColor(color)
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = host.dp(18).toFloat()
            setColor(color)
            setStroke(
                host.dp(1),
                if (textColor == Color.WHITE) Color.argb(120, 255, 255, 255) else Color.argb(90, 0, 0, 0)
            )
        }
    }

    private fun colorPickerSwatchStripBackground(color: Int): Drawable {
        val textColor = readableTextColor(color)
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = host.dp(6).toFloat()
            setColor(color)
            setStroke(
                host.dp(1),
                if (textColor == Color.WHITE) Color.argb(150, 255, 255, 255) else Color.argb(105, 0, 0, 0)
            )
        }
    }

    /**
     * Weighted luminance from 0 to 1. Example: white (255,255,255) gives 1.0 and black text; pure
     * red (255,0,0) gives 0.299 and white text; the cutoff is 0.58.
     */
    private fun readableTextColor(color: Int): Int {
        val luminance = (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255f
        return if (luminance > 0.58f) Color.BLACK else Color.WHITE
    }

    /**
     * Three tiers of white fill and stroke alpha: emphasized, then continuousAction, then default.
     * An emphasized chip therefore shows no continuousAction stroke.
     */
    private fun chipBackground(emphasized: Boolean, continuousAction: Boolean = false): Drawable {
        return host.createClassicCardBackground(
            when {
                emphasized -> Color.argb(34, 255, 255, 255)
                continuousAction -> Color.argb(30, 255, 255, 255)
                else -> Color.argb(18, 255, 255, 255)
            },
            when {
                emphasized -> Color.argb(76, 255, 255, 255)
                continuousAction -> Color.argb(96, 255, 255, 255)
                else -> Color.argb(34, 255, 255, 255)
            },
            18
        )
    }

    /**
     * True for STATUS, METER and INFO elements that have no action.
     */
    private fun ThirdPartyControlElement.isReadOnlyElement(): Boolean {
        return action == null && when (type) {
            ThirdPartyControlElementType.STATUS,
            ThirdPartyControlElementType.METER,
            ThirdPartyControlElementType.INFO -> true
            else -> false
        }
    }

    /**
     * An element with no action counts as a snapshot. A ROW or COLUMN counts only when every child
     * does too, and a container with no children counts because all() is true on an empty list.
     */
    private fun ThirdPartyControlElement.isRestoredSnapshot(): Boolean {
        if (action != null) return false
        return when (type) {
            ThirdPartyControlElementType.ROW,
            ThirdPartyControlElementType.COLUMN -> children.all { it.isRestoredSnapshot() }
            else -> true
        }
    }

    /**
     * Exact ids are compared with ==, and the prefixes with startsWith. Renaming an id in the
     * owning app's panel definition changes which builder draws it.
     */
    companion object {
        private const val GALLERY_PANEL_ID = "icybox_gallery"
        private const val AUDIO_TUNER_PANEL_ID = "icybox_audio_tuner"
        private const val COLOR_PICKER_PANEL_ID = "icybox_color_picker"
        private const val GALLERY_MOSAIC_IMAGE_ID = "gallery_mosaic_image"
        private const val BATTERY_CHART_IMAGE_ID = "battery_chart_image"
        private const val AUDIO_TUNER_IMAGE_ID = "audio_tuner_equalizer_image"
        private const val SCREENSHOT_TOGGLE_ID_PREFIX = "screenshot_frame_toggle_"
        private const val REMOTE_ROUND_ID_PREFIX = "remote_round_"
        private const val COLOR_PICKER_SWATCH_ID_PREFIX = "color_picker_swatch_"
        private const val ICON_BEAUTY_APP_ID_PREFIX = "icon_beauty_app_"
        /**
         * Regex.matches requires the whole string to match, so surrounding text or a wrong digit
         * count rejects the value. The caller trims the value first.
         */
        private val COLOR_HEX_REGEX = Regex("#[0-9A-Fa-f]{6}")
        private val COLOR_HEX_WITH_ALPHA_REGEX = Regex("#[0-9A-Fa-f]{8}")
        private val COLOR_HEX_NO_HASH_REGEX = Regex("[0-9A-Fa-f]{6}")
    }
}
