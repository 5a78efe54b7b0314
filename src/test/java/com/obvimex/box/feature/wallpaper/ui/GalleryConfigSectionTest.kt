/*
 * Covers importing photos into the gallery section and how a chosen display range is clamped.
 * photoUri writes a small PNG into the cache directory and returns its file URI. pick answers the
 * photo picker with those URIs packed into ClipData and waits for the import message. Each test
 * then checks IcyGalleryRepository for what was stored or selected.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.foundation.layout.Column
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.obvimex.box.feature.gallery.IcyGalleryRepository
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h3000dp")
@RunWith(RobolectricTestRunner::class)
class GalleryConfigSectionTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Writes an 8x8 ARGB image as PNG at quality 100. The name keeps each photo in its own file,
     * so "a", "b" and "c" count as three photos.
     */
    private fun photoUri(name: String): Uri {
        val file = File(composeRule.activity.cacheDir, "$name.png")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /**
     * The first URI starts the ClipData and the rest are added as extra items. An empty call would
     * make uris.first() throw. The method then waits up to 5 s for the import message whose count
     * equals uris.size, for example 2 for two photos.
     */
    private fun pick(vararg uris: Uri) {
        composeRule.onNodeWithText("挑选照片").performClick()
        composeRule.waitForIdle()
        val request = shadowOf(composeRule.activity).nextStartedActivityForResult
        val result = Intent().apply {
            clipData = android.content.ClipData.newRawUri("", uris.first()).also { clip ->
                uris.drop(1).forEach { clip.addItem(android.content.ClipData.Item(it)) }
            }
        }
        shadowOf(composeRule.activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        composeRule.waitUntil(5_000) { composeRule.onAllNodesWithText("已导入 ${uris.size} 张照片").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun pickedPhotosAreImportedAndShown() {
        composeRule.setContent { Column { ToolSection(ToolboxFeature.GALLERY) } }
        pick(photoUri("a"), photoUri("b"))

        assertEquals(2, IcyGalleryRepository.state(composeRule.activity).photos.size)
        composeRule.onNodeWithText("第 2 张 · 面板展示").assertExists()
    }

    @Test
    fun aRangeBeyondThePhotosIsPulledBackInside() {
        composeRule.setContent { Column { ToolSection(ToolboxFeature.GALLERY) } }
        pick(photoUri("a"), photoUri("b"), photoUri("c"))

        // The range 5 to 9 over 3 photos has both ends beyond the last photo. Both are pulled back
        // to 3, so the message reads 3 to 3 and exactly one photo is selected.
        composeRule.onNode(hasText("从第几张")).performTextClearance()
        composeRule.onNode(hasText("从第几张")).performTextInput("5")
        composeRule.onNode(hasText("到第几张")).performTextClearance()
        composeRule.onNode(hasText("到第几张")).performTextInput("9")
        composeRule.onNodeWithText("应用").performClick()

        composeRule.onNodeWithText("已展示第 3 到第 3 张").assertExists()
        assertEquals(1, IcyGalleryRepository.selectedPhotos(composeRule.activity).size)
    }
}
