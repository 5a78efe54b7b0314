package com.obvimex.box.feature.wallpaper.ui

import android.media.SoundPool
import android.util.SparseArray
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.obvimex.box.core.controlpanel.MusicPadTonePlayer
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@Config(qualifiers = "w411dp-h3000dp")
@RunWith(RobolectricTestRunner::class)
class MusicPadConfigSectionTest {
    @get:Rule
    val composeRule = createComposeRule()

    /**
     * The player is one object per process whose SoundPool is built by the first preload, so the
     * test reaches that pool and tells it when the tapped note's sample has finished loading.
     */
    @Test
    fun tappedNotePlaysItsSampleOnceLoaded() {
        composeRule.setContent { ToolFeaturePage(ToolboxFeature.MUSIC_PAD) {} }
        pool()?.let { shadowOf(it).clearPlayed() }

        // Rows are 高音, 中音, 低音 with notes 1-7 each: the second "1" is mid_1.
        composeRule.onAllNodesWithText("1")[1].performClick()

        val path = waitFor { samplePath("mid_1") }
        val pool = pool()!!
        shadowOf(pool).notifyPathLoaded(path, true)
        waitFor { shadowOf(pool).wasPathPlayed(path).takeIf { it } }
        assertTrue(path.endsWith("music_pad_piano_v3/mid_1.wav"))
    }

    private fun pool(): SoundPool? = ReflectionHelpers.getField(MusicPadTonePlayer, "soundPool")

    private fun samplePath(noteId: String): String? {
        val pool = pool() ?: return null
        val soundIds: Map<String, Int> = ReflectionHelpers.getField(MusicPadTonePlayer, "soundIds")
        val soundId = synchronized(ReflectionHelpers.getField<Any>(MusicPadTonePlayer, "lock")) { soundIds[noteId] } ?: return null
        return ReflectionHelpers.getField<SparseArray<String>>(shadowOf(pool), "idToPaths")[soundId]
    }

    private fun <T : Any> waitFor(read: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            read()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
