/*
 * Keeps the user's self-notify items as one JSON list in shared preferences and merges them on
 * read with the built-in items. A built-in is hidden when a stored item has the same id or when
 * its id is in the deleted-built-in set. Every call reads the stored list again and rewrites it
 * whole. saveItems, upsert, delete and restoreBuiltIns then reschedule all alarms through
 * IcySelfNotifyScheduler, while markTriggered only writes.
 */
package com.obvimex.box.feature.selfnotify

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvimex.box.core.common.SharedPreferencesManager
import java.lang.reflect.Type

object IcySelfNotifyRepository {
    private val gson = Gson()
    /**
     * Gson cannot recover the element type from the erased List class, so the TypeToken captures
     * List<IcySelfNotifyItem> for parsing.
     */
    private val itemListType: Type = object : TypeToken<List<IcySelfNotifyItem>>() {}.type

    /**
     * Stored items come first, then the built-ins they do not shadow. Example: stored ids {a, b1},
     * built-ins {b1, b2, b3} and deleted {b3} give a, the stored b1, then b2.
     */
    fun items(context: Context): List<IcySelfNotifyItem> {
        val prefs = SharedPreferencesManager.getInstance(context)
        val storedItems = storedItems(context)
        val storedIds = storedItems.map { it.id }.toSet()
        val deletedBuiltInIds = prefs.getSelfNotifyDeletedBuiltInIds()

        val builtInItems = IcySelfNotifyBuiltins.items()
            .filter { it.id !in storedIds && it.id !in deletedBuiltInIds }

        return (storedItems + builtInItems).map { it.normalized() }
    }

    fun restoreBuiltIns(context: Context) {
        val storedItems = storedItems(context)
            .filter { !IcySelfNotifyBuiltins.isBuiltInId(it.id) }
        SharedPreferencesManager.getInstance(context).setSelfNotifyDeletedBuiltInIds(emptySet())
        writeItems(context, storedItems)
        IcySelfNotifyScheduler.scheduleAll(context)
    }

    private fun storedItems(context: Context): List<IcySelfNotifyItem> {
        val prefs = SharedPreferencesManager.getInstance(context)
        // Malformed JSON or a null parse result becomes an empty list instead of an exception. A
        // blank preference reads as "[]".
        return runCatching {
            gson.fromJson<List<IcySelfNotifyItem>>(
                prefs.getSelfNotifyItemsJson().ifBlank { "[]" },
                itemListType
            )
        }.getOrNull().orEmpty().map { it.normalized() }
    }

    fun saveItems(context: Context, items: List<IcySelfNotifyItem>) {
        writeItems(context, items)
        IcySelfNotifyScheduler.scheduleAll(context)
    }

    fun upsert(context: Context, item: IcySelfNotifyItem) {
        val normalized = item.normalized()
        val prefs = SharedPreferencesManager.getInstance(context)
        if (IcySelfNotifyBuiltins.isBuiltInId(normalized.id)) {
            // Saving a built-in id removes it from the deleted set, so the id is no longer
            // recorded as deleted.
            prefs.setSelfNotifyDeletedBuiltInIds(prefs.getSelfNotifyDeletedBuiltInIds() - normalized.id)
        }
        val storedItems = storedItems(context)
        // The old entry with this id is replaced, and the new one moves to the end of the list.
        val next = storedItems.filterNot { it.id == normalized.id } + normalized
        saveItems(context, next)
    }

    fun delete(context: Context, itemId: String) {
        // Cancel first, because scheduleAll only visits items that still exist and would leave
        // this item's alarm set.
        IcySelfNotifyScheduler.cancel(context, itemId)
        val prefs = SharedPreferencesManager.getInstance(context)
        if (IcySelfNotifyBuiltins.isBuiltInId(itemId)) {
            // Recording the id stops items() from merging the default built-in back in.
            prefs.setSelfNotifyDeletedBuiltInIds(prefs.getSelfNotifyDeletedBuiltInIds() + itemId)
        }
        val storedItems = storedItems(context)
        val next = storedItems.filterNot { it.id == itemId }
        saveItems(context, next)
    }

    fun find(context: Context, itemId: String): IcySelfNotifyItem? {
        return items(context).firstOrNull { it.id == itemId }
    }

    /**
     * Only stored items get the timestamp. A built-in that has never been saved is left unchanged.
     * Nothing is rescheduled here.
     */
    fun markTriggered(context: Context, itemId: String, triggeredAtMillis: Long) {
        val storedItems = storedItems(context)
        if (storedItems.none { it.id == itemId }) {
            return
        }
        val next = storedItems.map { item ->
            if (item.id == itemId) {
                item.copy(lastTriggeredAtMillis = triggeredAtMillis)
            } else {
                item
            }
        }
        writeItems(context, next)
    }

    /**
     * Picks the smallest trigger time among items that have one, or returns null when none do.
     */
    fun nextTrigger(context: Context): IcySelfNotifyNextTrigger? {
        return items(context)
            .mapNotNull { item -> item.nextTriggerMillis()?.let { IcySelfNotifyNextTrigger(item, it) } }
            .minByOrNull { it.triggerAtMillis }
    }

    fun activeCount(context: Context): Int {
        // An item counts only if it is enabled and still has a next trigger time.
        return items(context).count { item -> item.enabled && item.nextTriggerMillis() != null }
    }

    private fun writeItems(context: Context, items: List<IcySelfNotifyItem>) {
        val prefs = SharedPreferencesManager.getInstance(context)
        // Items are normalized again here, so every write path stores normalized data.
        prefs.setSelfNotifyItemsJson(gson.toJson(items.map { it.normalized() }))
    }
}
