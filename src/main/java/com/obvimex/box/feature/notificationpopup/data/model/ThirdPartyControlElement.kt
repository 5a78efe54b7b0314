/*
 * Models one node of a notification popup control layout as a tree: container nodes hold child
 * elements, and each node may carry a PendingIntent as its action. The node can be read from
 * untrusted input in two ways, a Bundle (toBundle and fromBundle) or a Parcel (writeToParcel and
 * Creator), and each writer must list its keys or fields in the same order or names its reader
 * expects. Neither reader cleans values, so callers run normalized on the result to trim strings,
 * clamp numbers and prune the tree. MAX_LAYOUT_DEPTH limits nesting on all three paths, and each
 * path handles a too-deep tree in its own way.
 */
package com.obvimex.box.feature.notificationpopup.data.model

import android.app.PendingIntent
import android.os.BadParcelableException
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * The constructor defaults match the fallbacks that fromBundle uses for missing keys, so a field
 * absent from a Bundle reads back as its default.
 */
data class ThirdPartyControlElement(
    val id: String,
    val type: ThirdPartyControlElementType,
    val title: String,
    val subtitle: String? = null,
    val valueText: String? = null,
    val checked: Boolean = false,
    val min: Int = 0,
    val max: Int = 100,
    val value: Int = 0,
    val options: List<String> = emptyList(),
    val selectedOptionIndex: Int = 0,
    val mediaUri: String? = null,
    val mediaMimeType: String? = null,
    val mediaAspectRatio: Float = DEFAULT_MEDIA_ASPECT_RATIO,
    val mediaLoop: Boolean = true,
    val mediaMuted: Boolean = true,
    val mediaContentDescription: String? = null,
    val children: List<ThirdPartyControlElement> = emptyList(),
    val surfaceStyle: ThirdPartyControlSurfaceStyle = ThirdPartyControlSurfaceStyle.AUTO,
    val weight: Float = 0f,
    val gapDp: Int = DEFAULT_GAP_DP,
    val paddingDp: Int = DEFAULT_PADDING_DP,
    val minHeightDp: Int = 0,
    val collapseAfterAction: Boolean = true,
    // Runtime only: travels by Parcel/Bundle, never into the Gson snapshots or panel_json.
    @Transient val action: PendingIntent? = null,
    val metadata: Map<String, String> = emptyMap(),
) : Parcelable {
    // Returns a trimmed, clamped copy, or null when the id is blank or the nesting is too deep.
    fun normalized(depth: Int = 0): ThirdPartyControlElement? {
        // The root is depth 0, so nodes at depths 0 to 4 survive. A node deeper than that returns
        // null, and its parent's mapNotNull drops it quietly, so the rest of the tree is kept.
        if (depth > MAX_LAYOUT_DEPTH) return null
        // ifBlank returns from normalized itself, so an id of only spaces rejects the whole node.
        // The id is trimmed before it is cut to 64 chars.
        val safeId = id.trim().take(MAX_ID_LENGTH).ifBlank { return null }
        // With min 50 and max 10, safeMin becomes 10 and safeMax stays 10, so coerceIn below gets
        // a valid range and value is pinned to 10.
        val safeMin = min.coerceAtMost(max)
        val safeMax = max.coerceAtLeast(safeMin)
        // Blank entries are removed after trimming and before the cap, so they don't count toward
        // the 6 options kept.
        val safeOptions = options
            .map { it.trim().take(MAX_OPTION_LENGTH) }
            .filter { it.isNotBlank() }
            .take(MAX_OPTIONS)
        // Layout and media types may keep an empty title. Any other type falls back to its id, so
        // a toggle with id "wifi" and a blank title shows "wifi".
        val safeTitle = if (type == ThirdPartyControlElementType.ROW ||
            type == ThirdPartyControlElementType.COLUMN ||
            type == ThirdPartyControlElementType.SPACER ||
            type == ThirdPartyControlElementType.IMAGE ||
            type == ThirdPartyControlElementType.VIDEO
        ) {
            title.trim().take(MAX_TITLE_LENGTH)
        } else {
            title.trim().take(MAX_TITLE_LENGTH).ifBlank { safeId }
        }
        val safeChildren = if (type == ThirdPartyControlElementType.ROW ||
            type == ThirdPartyControlElementType.COLUMN
        ) {
            // Children are normalized first, so distinctBy compares trimmed ids: "a " and "a"
            // collide, and the first one wins. The 512 cap applies after duplicates are removed.
            children.mapNotNull { it.normalized(depth + 1) }
                .distinctBy { it.id }
                .take(MAX_CHILDREN)
        } else {
            // Only ROW and COLUMN keep children. Any other type has its children discarded.
            emptyList()
        }
        // checked, mediaLoop, mediaMuted, surfaceStyle, collapseAfterAction and action pass
        // through unchanged. selectedOptionIndex is clamped to 0 when there are no options, which
        // avoids an empty range; with 3 options, an index of 7 becomes 2.
        return copy(
            id = safeId,
            title = safeTitle,
            subtitle = subtitle?.trim()?.take(MAX_SUBTITLE_LENGTH)?.takeIf { it.isNotBlank() },
            valueText = valueText?.trim()?.take(MAX_VALUE_LENGTH)?.takeIf { it.isNotBlank() },
            min = safeMin,
            max = safeMax,
            value = value.coerceIn(safeMin, safeMax),
            options = safeOptions,
            selectedOptionIndex = selectedOptionIndex.coerceIn(0, (safeOptions.size - 1).coerceAtLeast(0)),
            mediaUri = mediaUri?.trim()?.take(MAX_MEDIA_URI_LENGTH)?.takeIf { it.isNotBlank() },
            mediaMimeType = mediaMimeType?.trim()?.take(MAX_MEDIA_MIME_TYPE_LENGTH)?.takeIf { it.isNotBlank() },
            mediaAspectRatio = if (mediaAspectRatio.isFinite()) {
                // A finite ratio is clamped: 4.0 becomes 2.4 and 0.5 becomes 0.75. NaN or infinity
                // falls to the else branch.
                mediaAspectRatio.coerceIn(MIN_MEDIA_ASPECT_RATIO, MAX_MEDIA_ASPECT_RATIO)
            } else {
                DEFAULT_MEDIA_ASPECT_RATIO
            },
            mediaContentDescription = mediaContentDescription
                ?.trim()
                ?.take(MAX_MEDIA_DESCRIPTION_LENGTH)
                ?.takeIf { it.isNotBlank() },
            children = safeChildren,
            weight = if (weight.isFinite()) weight.coerceIn(0f, MAX_WEIGHT) else 0f,
            gapDp = gapDp.coerceIn(0, MAX_GAP_DP),
            paddingDp = paddingDp.coerceIn(0, MAX_PADDING_DP),
            minHeightDp = minHeightDp.coerceIn(0, MAX_MIN_HEIGHT_DP),
            metadata = metadata.normalizedMetadata(),
        )
    }

    // Copy of the whole tree with every action dropped.
    fun toSnapshot(): ThirdPartyControlElement = copy(
        children = children.map { child -> child.toSnapshot() },
        action = null,
    )

    /**
     * Enums are stored by name, and child nodes are nested as Bundles. Unlike toSnapshot, this
     * keeps the PendingIntent, so the Bundle can carry the action across processes.
     */
    fun toBundle(): Bundle = Bundle().apply {
        putString("id", id)
        putString("type", type.name)
        putString("title", title)
        putString("subtitle", subtitle)
        putString("valueText", valueText)
        putBoolean("checked", checked)
        putInt("min", min)
        putInt("max", max)
        putInt("value", value)
        // putStringArrayList needs an ArrayList, so the list is copied into one.
        putStringArrayList("options", ArrayList(options))
        putInt("selectedOptionIndex", selectedOptionIndex)
        putString("mediaUri", mediaUri)
        putString("mediaMimeType", mediaMimeType)
        putFloat("mediaAspectRatio", mediaAspectRatio)
        putBoolean("mediaLoop", mediaLoop)
        putBoolean("mediaMuted", mediaMuted)
        putString("mediaContentDescription", mediaContentDescription)
        putString("surfaceStyle", surfaceStyle.name)
        putFloat("weight", weight)
        putInt("gapDp", gapDp)
        putInt("paddingDp", paddingDp)
        putInt("minHeightDp", minHeightDp)
        putBoolean("collapseAfterAction", collapseAfterAction)
        // Writing has no depth cap. On reading, fromBundle ignores any children found at depth 4.
        putParcelableArrayList(
            "children",
            ArrayList(children.map { child -> child.toBundle() }),
        )
        putParcelable("action", action)
        putMetadata("metadata", metadata)
    }

    override fun describeContents(): Int = 0

    /**
     * Fields must be written in exactly the order createElement reads them. Booleans go out as
     * ints 1 or 0, and child nodes are written inline into the same parcel, not through
     * writeParcelable.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(type.name)
        parcel.writeString(title)
        parcel.writeString(subtitle)
        parcel.writeString(valueText)
        parcel.writeInt(if (checked) 1 else 0)
        parcel.writeInt(min)
        parcel.writeInt(max)
        parcel.writeInt(value)
        parcel.writeStringList(options)
        parcel.writeInt(selectedOptionIndex)
        parcel.writeString(mediaUri)
        parcel.writeString(mediaMimeType)
        parcel.writeFloat(mediaAspectRatio)
        parcel.writeInt(if (mediaLoop) 1 else 0)
        parcel.writeInt(if (mediaMuted) 1 else 0)
        parcel.writeString(mediaContentDescription)
        // The count prefix tells readCount how many child nodes to read back before surfaceStyle.
        parcel.writeInt(children.size)
        children.forEach { child -> child.writeToParcel(parcel, flags) }
        parcel.writeString(surfaceStyle.name)
        parcel.writeFloat(weight)
        parcel.writeInt(gapDp)
        parcel.writeInt(paddingDp)
        parcel.writeInt(minHeightDp)
        parcel.writeInt(if (collapseAfterAction) 1 else 0)
        // writeParcelable also records the class name, so the reader must pass a class loader to
        // readParcelable.
        parcel.writeParcelable(action, flags)
        // Metadata is written as a count followed by key and value pairs in the map's iteration
        // order, which the LinkedHashMap on the reading side keeps.
        parcel.writeInt(metadata.size)
        metadata.forEach { (key, value) ->
            parcel.writeString(key)
            parcel.writeString(value)
        }
    }

    companion object {
        /**
         * These defaults are public because the constructor and fromBundle both use them.
         */
        const val DEFAULT_GAP_DP = 8
        const val DEFAULT_PADDING_DP = 10
        const val DEFAULT_MEDIA_ASPECT_RATIO = 16f / 9f
        private const val MIN_MEDIA_ASPECT_RATIO = 0.75f
        private const val MAX_MEDIA_ASPECT_RATIO = 2.4f
        private const val MAX_ID_LENGTH = 64
        private const val MAX_TITLE_LENGTH = 64
        private const val MAX_SUBTITLE_LENGTH = 120
        private const val MAX_VALUE_LENGTH = 160
        private const val MAX_OPTION_LENGTH = 24
        private const val MAX_OPTIONS = 6
        private const val MAX_MEDIA_URI_LENGTH = 512
        private const val MAX_MEDIA_MIME_TYPE_LENGTH = 80
        private const val MAX_MEDIA_DESCRIPTION_LENGTH = 80
        /**
         * Only normalized applies this cap. The Bundle and Parcel readers accept any child count.
         */
        private const val MAX_CHILDREN = 512
        /**
         * normalized drops nodes deeper than 4, fromBundle stops reading children at depth 4, and
         * the Parcel reader throws past depth 4.
         */
        private const val MAX_LAYOUT_DEPTH = 4
        private const val MAX_WEIGHT = 6f
        private const val MAX_GAP_DP = 24
        private const val MAX_PADDING_DP = 32
        private const val MAX_MIN_HEIGHT_DP = 240

        @JvmField
        val CREATOR: Parcelable.Creator<ThirdPartyControlElement> = Creator()

        /**
         * Reads the action with the untyped getParcelable overload, which is deprecated, hence the
         * suppression.
         */
        @Suppress("DEPRECATION")
        private fun readPendingIntent(bundle: Bundle): PendingIntent? = bundle.getParcelable("action")
        /**
         * Starts the recursive read at depth 0.
         */
        fun fromBundle(bundle: Bundle): ThirdPartyControlElement = fromBundle(bundle, 0)

        private fun fromBundle(bundle: Bundle, depth: Int): ThirdPartyControlElement {
            // The loader is set before any get call so that the nested Bundles and the
            // PendingIntent unparcel with this class's loader.
            bundle.classLoader = ThirdPartyControlElement::class.java.classLoader
            // A missing or unknown type name falls back to INFO, and surfaceStyle falls back to
            // AUTO, instead of throwing as the Parcel path's valueOf does.
            val typeName = bundle.getString("type").orEmpty()
            val surfaceStyleName = bundle.getString("surfaceStyle").orEmpty()
            val childBundles = bundle.getParcelableArrayList<Bundle>("children").orEmpty()
            // No clamping or trimming happens here, so callers must run normalized on the result.
            return ThirdPartyControlElement(
                id = bundle.getString("id").orEmpty(),
                type = ThirdPartyControlElementType.entries.firstOrNull { it.name == typeName }
                    ?: ThirdPartyControlElementType.INFO,
                title = bundle.getString("title").orEmpty(),
                subtitle = bundle.getString("subtitle"),
                valueText = bundle.getString("valueText"),
                checked = bundle.getBoolean("checked", false),
                min = bundle.getInt("min", 0),
                max = bundle.getInt("max", 100),
                value = bundle.getInt("value", 0),
                options = bundle.getStringArrayList("options").orEmpty(),
                selectedOptionIndex = bundle.getInt("selectedOptionIndex", 0),
                mediaUri = bundle.getString("mediaUri"),
                mediaMimeType = bundle.getString("mediaMimeType"),
                mediaAspectRatio = bundle.getFloat("mediaAspectRatio", DEFAULT_MEDIA_ASPECT_RATIO),
                mediaLoop = bundle.getBoolean("mediaLoop", true),
                mediaMuted = bundle.getBoolean("mediaMuted", true),
                mediaContentDescription = bundle.getString("mediaContentDescription"),
                children = if (depth >= MAX_LAYOUT_DEPTH) {
                    // The deepest node read is depth 4, and any children it lists are skipped,
                    // with no exception.
                    emptyList()
                } else {
                    // A child Bundle that throws while being read is skipped, so its siblings
                    // still load.
                    childBundles.mapNotNull { childBundle ->
                        runCatching { fromBundle(childBundle, depth + 1) }.getOrNull()
                    }
                },
                surfaceStyle = ThirdPartyControlSurfaceStyle.entries.firstOrNull {
                    it.name == surfaceStyleName
                } ?: ThirdPartyControlSurfaceStyle.AUTO,
                weight = bundle.getFloat("weight", 0f),
                gapDp = bundle.getInt("gapDp", DEFAULT_GAP_DP),
                paddingDp = bundle.getInt("paddingDp", DEFAULT_PADDING_DP),
                minHeightDp = bundle.getInt("minHeightDp", 0),
                collapseAfterAction = bundle.getBoolean("collapseAfterAction", true),
                action = readPendingIntent(bundle),
                metadata = bundle.readMetadata("metadata"),
            )
        }
    }

    class Creator : Parcelable.Creator<ThirdPartyControlElement> {
        override fun createFromParcel(parcel: Parcel): ThirdPartyControlElement = createFromParcel(parcel, 0)

        /**
         * Rejects a negative count, or one larger than the bytes left in the parcel. With 200
         * bytes remaining, a count of 1000 throws before List or LinkedHashMap allocates for it.
         */
        private fun readCount(parcel: Parcel): Int {
            val count = parcel.readInt()
            if (count < 0 || count > parcel.dataAvail()) {
                throw BadParcelableException("Invalid element count: $count")
            }
            return count
        }

        private fun createFromParcel(parcel: Parcel, depth: Int): ThirdPartyControlElement {
            // Unlike the Bundle path, a tree that is too deep fails the whole read, because the
            // exception passes up through each parent's List builder.
            if (depth > MAX_LAYOUT_DEPTH) {
                throw BadParcelableException("Control layout nested too deeply")
            }
            return createElement(parcel, depth)
        }

        /**
         * Reads fields in writeToParcel order. The !! on id, type, title, options and surfaceStyle
         * throws when null was written there, and valueOf throws on an unknown enum name.
         */
        private fun createElement(parcel: Parcel, depth: Int): ThirdPartyControlElement = ThirdPartyControlElement(
            id = parcel.readString()!!,
            type = ThirdPartyControlElementType.valueOf(parcel.readString()!!),
            title = parcel.readString()!!,
            subtitle = parcel.readString(),
            valueText = parcel.readString(),
            checked = parcel.readInt() != 0,
            min = parcel.readInt(),
            max = parcel.readInt(),
            value = parcel.readInt(),
            options = parcel.createStringArrayList()!!,
            selectedOptionIndex = parcel.readInt(),
            mediaUri = parcel.readString(),
            mediaMimeType = parcel.readString(),
            mediaAspectRatio = parcel.readFloat(),
            mediaLoop = parcel.readInt() != 0,
            mediaMuted = parcel.readInt() != 0,
            mediaContentDescription = parcel.readString(),
            children = List(readCount(parcel)) {
                // Each child is read inline from the same parcel at the next depth, so the depth
                // check runs before every nested node.
                createFromParcel(parcel, depth + 1)
            },
            surfaceStyle = ThirdPartyControlSurfaceStyle.valueOf(parcel.readString()!!),
            weight = parcel.readFloat(),
            gapDp = parcel.readInt(),
            paddingDp = parcel.readInt(),
            minHeightDp = parcel.readInt(),
            collapseAfterAction = parcel.readInt() != 0,
            action = parcel.readParcelable(ThirdPartyControlElement::class.java.classLoader),
            metadata = run {
                // readString can return null, so the pairs are gathered into a nullable map and
                // cast at the end. A repeated key keeps its last value.
                val size = readCount(parcel)
                val map = LinkedHashMap<String?, String?>(size)
                repeat(size) {
                    map[parcel.readString()] = parcel.readString()
                }
                @Suppress("UNCHECKED_CAST")
                map as Map<String, String>
            },
        )

        /**
         * Required by Parcelable.Creator for typed array creation.
         */
        override fun newArray(size: Int): Array<ThirdPartyControlElement?> = arrayOfNulls(size)
    }
}
