/*
 * Holds only compile-time constants that a host and external panel providers must both agree on:
 * action strings, manifest metadata keys, intent extras, bundle keys, message ids, a request flag
 * and result codes. Because each is a const val, its value is copied into calling code at compile
 * time, so changing any string or number breaks clients built against the old value.
 */
package com.obvimex.box.api

/**
 * Third-party/host integration contract for external panels.
 *
 * This object only defines the public action names, metadata keys, intent extras, IPC message
 * ids and result codes. It contains no UI or business logic.
 */
object IcyControlPanelApi {
    /**
     * These three action strings share the icylivex namespace prefix, not the package name of this
     * object, so moving the object leaves them unchanged.
     */
    const val PROVIDER_DISCOVERY_ACTION = "com.obvimex.icylivex.action.DISCOVER_CONTROL_PANEL_PROVIDER"
    const val SERVICE_ACTION = "com.obvimex.icylivex.action.BIND_CONTROL_PANEL_API"
    const val ACTION_CONTROL_ELEMENT = "com.obvimex.icylivex.action.THIRD_PARTY_CONTROL_ELEMENT"

    /** @deprecated Use [PROVIDER_DISCOVERY_ACTION]. */
    @Deprecated("Use PROVIDER_DISCOVERY_ACTION")
    const val DISCOVERY_ACTION = PROVIDER_DISCOVERY_ACTION

    const val SCHEMA_VERSION = 6

    /**
     * The deprecated METADATA_ aliases below are equal to these strings, so code using either name
     * reads and writes the same metadata entry.
     */
    const val META_PANEL_ID = "com.obvimex.icylivex.metadata.PANEL_ID"
    const val META_PANEL_TITLE = "com.obvimex.icylivex.metadata.PANEL_TITLE"
    const val META_PANEL_SUBTITLE = "com.obvimex.icylivex.metadata.PANEL_SUBTITLE"
    const val META_PANEL_PROVIDER_VERSION = "com.obvimex.icylivex.metadata.PANEL_PROVIDER_VERSION"

    /** @deprecated Use [META_PANEL_ID]. */
    @Deprecated("Use META_PANEL_ID")
    const val METADATA_PANEL_ID = META_PANEL_ID
    /** @deprecated Use [META_PANEL_TITLE]. */
    @Deprecated("Use META_PANEL_TITLE")
    const val METADATA_PANEL_TITLE = META_PANEL_TITLE
    /** @deprecated Use [META_PANEL_SUBTITLE]. */
    @Deprecated("Use META_PANEL_SUBTITLE")
    const val METADATA_PANEL_SUBTITLE = META_PANEL_SUBTITLE
    /** @deprecated Use [META_PANEL_PROVIDER_VERSION]. */
    @Deprecated("Use META_PANEL_PROVIDER_VERSION")
    const val METADATA_PANEL_PROVIDER_VERSION = META_PANEL_PROVIDER_VERSION

    /**
     * Intent extras are fully qualified, while the bundle keys below are short, so EXTRA_PANEL_ID
     * and KEY_PANEL_ID, for example, are different strings and cannot be swapped.
     */
    const val EXTRA_ELEMENT_ID = "com.obvimex.icylivex.extra.ELEMENT_ID"
    const val EXTRA_ELEMENT_TYPE = "com.obvimex.icylivex.extra.ELEMENT_TYPE"
    const val EXTRA_PANEL_ID = "com.obvimex.icylivex.extra.PANEL_ID"
    const val EXTRA_OWNER_PACKAGE = "com.obvimex.icylivex.extra.OWNER_PACKAGE"
    const val EXTRA_VALUE = "com.obvimex.icylivex.extra.VALUE"
    const val EXTRA_CHECKED = "com.obvimex.icylivex.extra.CHECKED"
    const val EXTRA_SELECTED_OPTION_INDEX = "com.obvimex.icylivex.extra.SELECTED_OPTION_INDEX"
    const val EXTRA_INTERACTION_ID = "com.obvimex.icylivex.extra.INTERACTION_ID"
    const val EXTRA_DISPATCH_UPTIME_MS = "com.obvimex.icylivex.extra.DISPATCH_UPTIME_MS"

    /**
     * Plain keys such as "panel_id" differ from the matching extras, so pick the KEY_ form for
     * bundle payloads and the EXTRA_ form for intent extras.
     */
    const val KEY_OWNER_PACKAGE = "owner_package"
    const val KEY_PANEL = "panel"
    const val KEY_PANEL_BUNDLE = "panel_bundle"
    const val KEY_PANEL_BUNDLES = "panel_bundles"
    const val KEY_PANEL_ID = "panel_id"
    const val KEY_PANEL_IDS = "panel_ids"
    const val KEY_PANEL_JSON = "panel_json"

    /**
     * Message ids run from 0 to 4 with no gaps or repeats; a new message needs a value not already
     * listed here.
     */
    const val MSG_GET_CAPABILITIES = 0
    const val MSG_REGISTER_OR_UPDATE_PANEL = 1
    const val MSG_REMOVE_PANEL = 2
    const val MSG_REMOVE_ALL_PANELS = 3
    const val MSG_SYNC_PANELS = 4

    /**
     * Both "request_id" and "interaction_id" are separate from the extra of the same purpose,
     * which carries the full prefix.
     */
    const val KEY_REQUEST_ID = "request_id"
    const val KEY_REQUEST_FLAGS = "request_flags"
    const val KEY_CLIENT_UPTIME_MS = "client_uptime_ms"
    const val KEY_INTERACTION_ID = "interaction_id"
    const val KEY_SYNC_REVISION = "sync_revision"

    const val KEY_RESULT_CODE = "result_code"
    const val KEY_RESULT_MESSAGE = "result_message"
    const val KEY_RESULT_CHANGED = "result_changed"
    const val KEY_RESULT_REMOVED_IDS = "result_removed_ids"
    const val KEY_RESULT_REGISTERED_IDS = "result_registered_ids"
    const val KEY_RESULT_REVISION = "result_revision"
    const val KEY_RESULT_HOST_UPTIME_MS = "result_host_uptime_ms"
    const val KEY_RETRY_AFTER_MS = "retry_after_ms"

    /**
     * Capability keys drop the "capability" word from their string values, so
     * KEY_CAPABILITY_SCHEMA_VERSION is just "schema_version".
     */
    const val KEY_CAPABILITIES = "capabilities"
    const val KEY_CAPABILITY_SCHEMA_VERSION = "schema_version"
    const val KEY_CAPABILITY_FEATURES = "features"
    const val KEY_CAPABILITY_REQUEST_WINDOW_MS = "request_window_ms"
    const val KEY_CAPABILITY_REQUEST_WINDOW_POINTS = "request_window_points"
    const val KEY_CAPABILITY_MAX_PARCEL_BYTES = "max_parcel_bytes"
    const val KEY_CAPABILITY_MAX_SYNC_PANELS = "max_sync_panels"
    const val KEY_CAPABILITY_MAX_METADATA_ENTRIES = "max_metadata_entries"
    const val KEY_CAPABILITY_MAX_JSON_CHARS = "max_json_chars"
    const val KEY_CAPABILITY_MAX_PANELS_PER_APP = "max_panels_per_app"
    const val KEY_CAPABILITY_MAX_TOTAL_PANELS = "max_total_panels"
    const val KEY_CAPABILITY_MAX_ELEMENTS_PER_PANEL = "max_elements_per_panel"
    const val KEY_CAPABILITY_MAX_SYNC_REMOVALS = "max_sync_removals"

    /**
     * As the only flag defined, it takes the value 1, so a flags value holding just this flag
     * equals 1.
     */
    const val REQUEST_FLAG_INTERACTIVE = 1

    /**
     * RESULT_OK is 0 and every other code from 1 to 9 is distinct, so success can be tested as
     * code == RESULT_OK.
     */
    const val RESULT_OK = 0
    const val RESULT_INVALID_REQUEST = 1
    const val RESULT_UNAUTHORIZED = 2
    const val RESULT_INTERNAL_ERROR = 3
    const val RESULT_RATE_LIMITED = 4
    const val RESULT_PAYLOAD_TOO_LARGE = 5
    const val RESULT_PANEL_LIMIT_REACHED = 6
    const val RESULT_UNSUPPORTED_SCHEMA = 7
    const val RESULT_INVALID_ELEMENT = 8
    const val RESULT_STALE_REVISION = 9
}
