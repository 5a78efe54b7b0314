/*
 * Holds a third-party control panel definition that can be normalized, packed into a Bundle or
 * Parcel, and rebuilt from either form. hideHeader is a mutable field outside the constructor, so
 * copy() does not carry it; every copying helper sets it again afterwards. The Bundle form stores
 * hideHeader but the Parcel form does not, so a panel rebuilt from a Parcel starts with it false.
 * writeToParcel and CREATOR must keep the same field order.
 */
package com.obvimex.box.feature.notificationpopup.data.model

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * 第三方注册的控制面板定义。
 */
data class ThirdPartyControlPanel(
    val panelId: String,
    val title: String,
    val subtitle: String? = null,
    val iconUri: String? = null,
    val elements: List<ThirdPartyControlElement> = emptyList(),
    val schemaVersion: Int = 6,
    val metadata: Map<String, String> = emptyMap()
) : Parcelable {
    /** 面板级本地运行时覆盖；不写入 Parcel。 */
    var hideHeader: Boolean = false

    /**
     * Trims strings, caps the title at 60 and the subtitle at 120 characters, and turns blank
     * optional strings into null; a blank title becomes a default label and schemaVersion 0
     * becomes 1. Elements that normalize to null are dropped, and the first element per id is
     * kept. Deduplication runs before the 512 cap, so duplicates do not use up slots.
     */
    fun normalized(): ThirdPartyControlPanel = copy(
        schemaVersion = schemaVersion.coerceAtLeast(1),
        panelId = panelId.trim(),
        title = title.trim().take(MAX_TITLE_LENGTH).ifBlank { "第三方面板" },
        subtitle = subtitle?.trim()?.take(MAX_SUBTITLE_LENGTH)?.ifBlank { null },
        iconUri = iconUri?.trim()?.ifBlank { null },
        metadata = metadata.normalizedMetadata(),
        elements = elements
            .mapNotNull { it.normalized() }
            .distinctBy { it.id }
            .take(MAX_TOP_LEVEL_ELEMENT_COUNT)
    ).also {
        // copy() resets hideHeader to false, so the current value is copied back by hand.
        it.hideHeader = hideHeader
    }

    /** 覆盖运行时头部显示。 */
    fun withHiddenHeader(hidden: Boolean = true): ThirdPartyControlPanel = copy().also {
        it.hideHeader = hidden
    }

    /**
     * Swaps in the given elements without normalizing them and keeps the header override.
     */
    fun withElementsForSnapshot(snapshotElements: List<ThirdPartyControlElement>): ThirdPartyControlPanel = copy(
        elements = snapshotElements
    ).also {
        it.hideHeader = hideHeader
    }

    /**
     * Unlike writeToParcel, this form includes hideHeader, and it stores each element as its own
     * nested Bundle.
     */
    fun toBundle(): Bundle = Bundle().apply {
        putInt("schemaVersion", schemaVersion)
        putString("panelId", panelId)
        putString("title", title)
        putString("subtitle", subtitle)
        putString("iconUri", iconUri)
        putBoolean("hideHeader", hideHeader)
        putMetadata("metadata", metadata)
        putParcelableArrayList("elements", ArrayList(elements.map { it.toBundle() }))
    }

    companion object {
        private const val MAX_TITLE_LENGTH = 60
        private const val MAX_SUBTITLE_LENGTH = 120
        const val MAX_TOP_LEVEL_ELEMENT_COUNT = 512

        /**
         * Reads fields in the exact order writeToParcel writes them: four strings, the element
         * count and elements, schemaVersion, then the metadata count and key/value pairs.
         */
        @JvmField val CREATOR = object : Parcelable.Creator<ThirdPartyControlPanel> {
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(parcel: Parcel): ThirdPartyControlPanel = ThirdPartyControlPanel(
                panelId = parcel.readString()!!,
                title = parcel.readString()!!,
                subtitle = parcel.readString(),
                iconUri = parcel.readString(),
                elements = MutableList(readCount(parcel)) {
                    ThirdPartyControlElement.CREATOR.createFromParcel(parcel)
                },
                schemaVersion = parcel.readInt(),
                // Metadata is written as a count followed by key/value string pairs.
                metadata = LinkedHashMap<String?, String?>().apply {
                    repeat(readCount(parcel)) { put(parcel.readString(), parcel.readString()) }
                } as Map<String, String>
            )

            override fun newArray(size: Int): Array<ThirdPartyControlPanel?> = arrayOfNulls(size)
        }

        /** Every counted entry occupies at least one byte, so a count can never exceed the remaining data. */
        private fun readCount(parcel: Parcel): Int {
            val count = parcel.readInt()
            // For example, a count of 10 with 4 bytes left fails with IllegalArgumentException
            // before any list is allocated.
            require(count >= 0 && count <= parcel.dataAvail()) { "Invalid count in parcel: $count" }
            return count
        }

        /**
         * Missing keys fall back to schemaVersion 1, an empty id and an empty title. An element
         * whose parsing throws is skipped on its own, and the result is not normalized.
         */
        fun fromBundle(bundle: Bundle): ThirdPartyControlPanel {
            // The class loader is set before reading so the nested element Bundles can be
            // unparceled.
            bundle.classLoader = ThirdPartyControlPanel::class.java.classLoader
            @Suppress("DEPRECATION")
            val rawElements = bundle.getParcelableArrayList<Bundle>("elements").orEmpty()
            val parsedPanel = ThirdPartyControlPanel(
                schemaVersion = bundle.getInt("schemaVersion", 1),
                panelId = bundle.getString("panelId").orEmpty(),
                title = bundle.getString("title").orEmpty(),
                subtitle = bundle.getString("subtitle"),
                iconUri = bundle.getString("iconUri"),
                metadata = bundle.readMetadata("metadata"),
                elements = rawElements.mapNotNull { element ->
                    runCatching { ThirdPartyControlElement.fromBundle(element) }.getOrNull()
                }
            )
            // Set after construction because hideHeader is not a constructor parameter.
            parsedPanel.hideHeader = bundle.getBoolean("hideHeader", false)
            return parsedPanel
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(panelId)
        parcel.writeString(title)
        parcel.writeString(subtitle)
        parcel.writeString(iconUri)
        parcel.writeInt(elements.size)
        elements.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeInt(schemaVersion)
        parcel.writeInt(metadata.size)
        metadata.forEach { (key, value) ->
            parcel.writeString(key)
            parcel.writeString(value)
        }
    }
}
