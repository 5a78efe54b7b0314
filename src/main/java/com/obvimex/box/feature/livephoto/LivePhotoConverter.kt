/*
 * Turns a picked video into a motion photo in the system gallery, and also reads video metadata
 * for display. convert checks the requested length, then works out the clip duration and output
 * size from source metadata. It transcodes the clip to an H.264/AAC MP4 in the cache directory and
 * builds a JPEG cover from a chosen image or a mid-clip frame. The cover goes through
 * MotionPhotoWriter.insertMotionPhotoXmp, and the tagged cover plus the MP4 bytes are written into
 * a pending MediaStore entry under DCIM/Camera, which is then published. Progress is reported as
 * 0.05, then 0.10–0.74 while transcoding, then 0.78, 0.86 and 1, and the temporary files are
 * deleted whether or not conversion succeeds.
 */
package com.obvimex.box.feature.livephoto

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer

import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * A missing key and text that doesn't parse both give null, so callers treat unparsable metadata
 * like absent metadata.
 */
private fun android.media.MediaMetadataRetriever.metadataInt(key: Int): Int? {
    return extractMetadata(key)?.toIntOrNull()
}

private fun android.media.MediaMetadataRetriever.metadataLong(key: Int): Long? {
    return extractMetadata(key)?.toLongOrNull()
}

private fun android.media.MediaMetadataRetriever.metadataFloat(key: Int): Float? {
    return extractMetadata(key)?.toFloatOrNull()
}

/**
 * The clip lengths, in seconds, that the page offers and the converter accepts.
 */
val livePhotoAllowedLengthSeconds = listOf(3, 5, 7, 10, 12, 15)

class LivePhotoConverter(private val context: Context) {
    private val appContext = context.applicationContext

    // Each field is null when its key is missing or unparsable, but a failing setDataSource
    // throws; loadVideoInfo turns that into a null info.
    suspend fun readInputInfo(sourceUri: Uri): LivePhotoInputInfo = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(appContext, sourceUri)
            LivePhotoInputInfo(
                width = retriever.metadataInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                height = retriever.metadataInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT),
                durationMs = retriever.metadataLong(MediaMetadataRetriever.METADATA_KEY_DURATION),
                frameRate = retriever.metadataFloat(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE),
                rotationDegrees = retriever.metadataInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            )
        } finally {
            // Released in finally so the native retriever is freed even when setDataSource throws.
            retriever.release()
        }
    }

    suspend fun convert(
        request: LivePhotoConversionRequest,
        onProgress: (Float) -> Unit = {}
    ): LivePhotoConversionResult = withContext(Dispatchers.IO) {
        // Any length outside livePhotoAllowedLengthSeconds fails here with
        // IllegalArgumentException, before any file or gallery entry is created.
        require(request.lengthSeconds in livePhotoAllowedLengthSeconds) {
            "实况长度只能选择 3、5、7、10、12、15 秒"
        }
        onProgress(0.05f)
        val outputDir = File(appContext.cacheDir, "live_photo").apply { mkdirs() }
        // Duration and size are resolved before transcoding because the clip window, the scale
        // effect, the cover frame time and the XMP timestamp all depend on them.
        val effectiveDurationMs = resolveEffectiveDurationMs(request)
        val targetSize = resolveTargetSize(request)
        // Built once per call, so the temporary .mp4 and .jpg and the final .MP.jpg share the same
        // millisecond-resolution stem.
        val baseName = "PXL_${LocalDateTime.now().format(pixelMotionPhotoNameFormatter)}"
        val videoFile = File(outputDir, "$baseName.mp4")
        val coverFile = File(outputDir, "$baseName.jpg")

        try {
            // The output frame rate comes from the preset, not from the source metadata.
            val frameRate = request.preset.frameRate
            transcodeVideo(
                request = request,
                effectiveDurationMs = effectiveDurationMs,
                targetSize = targetSize,
                frameRate = frameRate,
                outputFile = videoFile,
                onProgress = onProgress
            )

            onProgress(0.78f)
            // A cover image chosen by the user wins; without one, a frame from the middle of the
            // clip is used, scaled to the same target size.
            val coverBitmap = request.coverImageUri?.let { decodeCoverImage(it, targetSize) }
                ?: extractCoverFrame(request, targetSize, effectiveDurationMs)
            saveJpeg(coverBitmap, coverFile)
            // The bitmap is only needed until the JPEG is on disk, so it is recycled straight
            // away.
            coverBitmap.recycle()

            onProgress(0.86f)
            val coverBytes = coverFile.readBytes()
            val videoLength = videoFile.length()
            // An empty MP4 would give a motion photo with no video, so the call stops here before
            // any gallery entry exists.
            require(videoLength > 0L) { "视频转码结果为空" }
            // Timestamp is the clip midpoint in microseconds: a 5000 ms clip gives 5_000_000 / 2 =
            // 2_500_000.
            val presentationTimestampUs = effectiveDurationMs * 1_000L / 2
            val xmpCover = MotionPhotoWriter.insertMotionPhotoXmp(coverBytes, videoLength, presentationTimestampUs)
            val fileName = "$baseName.MP.jpg"
            // The entry is created pending, so it stays hidden from other apps until
            // publishMediaStoreImage clears the flag.
            val resultUri = createMediaStoreImage(fileName)
            try {
                // The motion photo is the XMP-tagged JPEG followed directly by the MP4 bytes.
                appContext.contentResolver.openOutputStream(resultUri, "w")?.use { coverOutput ->
                    coverOutput.write(xmpCover)
                    // Because the MP4 is written last, its byte length is also the distance from
                    // the video start to the end of the file, which is why motionPhotoOffset is
                    // videoLength.
                    videoFile.inputStream().use { videoInput -> videoInput.copyTo(coverOutput) }
                } ?: error("无法写入系统相册")
                // Publishing only after the full write means other apps never see a half-written
                // motion photo.
                publishMediaStoreImage(resultUri)
            } catch (error: Throwable) {
                // Any failure removes the pending gallery entry before rethrowing, so no broken
                // image is left in the gallery.
                appContext.contentResolver.delete(resultUri, null, null)
                throw error
            }

            onProgress(1f)
            LivePhotoConversionResult(
                outputUri = resultUri,
                displayName = fileName,
                motionPhotoOffset = videoLength,
                effectiveDurationMs = effectiveDurationMs,
                outputPreset = request.preset
            )
        } finally {
            // The temporary files are deleted on both success and failure; on success the data
            // already lives in the gallery entry.
            videoFile.delete()
            coverFile.delete()
        }
    }

    // Runs on Main so the Transformer is built, started, polled and cancelled on the same looper
    // thread that the progress Handler uses.
    private suspend fun transcodeVideo(
        request: LivePhotoConversionRequest,
        effectiveDurationMs: Long,
        targetSize: TargetSize,
        frameRate: Int,
        outputFile: File,
        onProgress: (Float) -> Unit
    ) = withContext(Dispatchers.Main) {
        // Clears any leftover file at this path before the export writes to it.
        if (outputFile.exists()) outputFile.delete()
        // Clip window in source time: a start of 2000 ms with a 5000 ms duration exports 2000–7000
        // ms.
        val clippingConfiguration = MediaItem.ClippingConfiguration.Builder()
            .setStartPositionMs(request.startPositionMs)
            .setEndPositionMs(request.startPositionMs + effectiveDurationMs)
            .build()
        val mediaItem = MediaItem.Builder()
            .setUri(request.sourceUri)
            .setClippingConfiguration(clippingConfiguration)
            .build()
        // There are no audio processors, and one video effect scales frames into targetSize while
        // keeping their aspect ratio.
        val effects = Effects(
            emptyList(),
            listOf(Presentation.createForWidthAndHeight(targetSize.width, targetSize.height, Presentation.LAYOUT_SCALE_TO_FIT))
        )
        val editedMediaItem = EditedMediaItem.Builder(mediaItem)
            .setEffects(effects)
            .setFrameRate(frameRate)
            .build()
        val transformer = Transformer.Builder(appContext)
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .build()

        // Suspends until the listener reports completion or an error, turning Transformer's
        // callbacks into a coroutine result.
        suspendCancellableCoroutine<Unit> { continuation ->
            val mainHandler = Handler(Looper.getMainLooper())
            val listener = object : Transformer.Listener {
                override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                    // The isActive guard stops a callback that arrives after cancellation from
                    // resuming an already finished continuation, which would throw.
                    if (continuation.isActive) continuation.resume(Unit)
                }

                override fun onError(
                    composition: Composition,
                    exportResult: ExportResult,
                    exportException: ExportException
                ) {
                    if (continuation.isActive) continuation.resumeWithException(exportException)
                }
            }
            transformer.addListener(listener)
            // start returns at once; the export runs asynchronously and reports back through the
            // listener.
            transformer.start(editedMediaItem, outputFile.absolutePath)

            val progressHolder = ProgressHolder()
            val progressRunnable = object : Runnable {
                override fun run() {
                    val state = transformer.getProgress(progressHolder)
                    if (state != Transformer.PROGRESS_STATE_NOT_STARTED &&
                        state != Transformer.PROGRESS_STATE_UNAVAILABLE
                    ) {
                        // Maps the Transformer's 0–100 percent onto 0.10–0.74 of overall progress:
                        // 50 gives 0.10 + 0.5 × 0.64 = 0.42.
                        onProgress(0.10f + progressHolder.progress / 100f * 0.64f)
                    }
                    // Polls every 250 ms and stops reposting once the continuation completes,
                    // fails or is cancelled.
                    if (continuation.isActive) mainHandler.postDelayed(this, 250)
                }
            }
            mainHandler.post(progressRunnable)
            // When the caller is cancelled, polling stops and the export is cancelled, so nothing
            // keeps writing to the output file.
            continuation.invokeOnCancellation {
                mainHandler.removeCallbacks(progressRunnable)
                transformer.cancel()
            }
        }
    }

    private fun extractCoverFrame(
        request: LivePhotoConversionRequest,
        targetSize: TargetSize,
        effectiveDurationMs: Long
    ): Bitmap {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(appContext, request.sourceUri)
            // Middle of the clip in source time, in microseconds: a start of 2000 ms with a 5000
            // ms duration gives (2000 + 2500) × 1000 = 4_500_000.
            val timeUs = (request.startPositionMs + effectiveDurationMs / 2) * 1_000L
            // CLOSEST_SYNC returns the nearest sync frame, which may not sit exactly at timeUs; if
            // that fails, the frame at the clip start is tried, and then the call errors.
            val frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: retriever.getFrameAtTime(request.startPositionMs * 1_000L)
                ?: error("无法提取视频封面帧")
            // The scaled copy is returned and the full-size frame is recycled at once to free its
            // memory.
            frame.scaleToFit(targetSize.width, targetSize.height).also { frame.recycle() }
        } finally {
            retriever.release()
        }
    }

    // Returns the smaller of the selected length and the time left after startPositionMs. For
    // example, with 10 s selected, a source of 8000 ms and a start of 3000 ms, the result is 5000
    // ms. An unknown source duration leaves only the selected length, and a start at or past the
    // end gives 0, which fails the require.
    private fun resolveEffectiveDurationMs(request: LivePhotoConversionRequest): Long {
        val selectedDurationMs = request.lengthSeconds * 1_000L
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(appContext, request.sourceUri)
            val sourceDurationMs = retriever.metadataLong(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val availableDurationMs = sourceDurationMs?.minus(request.startPositionMs)?.coerceAtLeast(0L)
            listOfNotNull(selectedDurationMs, availableDurationMs).min().also { durationMs ->
                require(durationMs > 0L) { "源视频时长不足，无法生成实况照片" }
            }
        } finally {
            retriever.release()
        }
    }

    // Compresses at quality 95 into memory, then writes the file in one call.
    private fun saveJpeg(bitmap: Bitmap, target: File) {
        ByteArrayOutputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output)
            target.writeBytes(output.toByteArray())
        }
    }

    private fun decodeCoverImage(uri: Uri, targetSize: TargetSize): Bitmap {
        val source = ImageDecoder.createSource(appContext.contentResolver, uri)
        val decoded = ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            decoder.isMutableRequired = false
        } ?: error("无法读取封面图片")
        return decoded.scaleToFit(targetSize.width, targetSize.height).also { decoded.recycle() }
    }

    private fun createMediaStoreImage(displayName: String): Uri {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // Saved under DCIM/Camera with a JPEG MIME type, so the file shows up among camera
            // photos.
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + "Camera")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        return appContext.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: error("无法创建相册文件")
    }

    // Clearing IS_PENDING is what makes the finished file visible to other apps.
    private fun publishMediaStoreImage(uri: Uri) {
        val values = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
        appContext.contentResolver.update(uri, values, null, null)
    }

    companion object {
        /**
         * Millisecond precision keeps names from two conversions in the same second apart.
         */
        private val pixelMotionPhotoNameFormatter =
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmssSSS")
    }

    // Fits the source's displayed aspect ratio inside the preset box, with even sides. A source
    // with unknown or non-positive dimensions takes the preset size as is; a square source gets a
    // square of the preset's shorter side. For example, a 1000x700 source with a 1920x1080 box has
    // a ratio of about 1.4286, which is below 1.778, so its height is 1080 and its width 1080 ×
    // 1.4286 ≈ 1543, evened to 1542.
    private fun resolveTargetSize(request: LivePhotoConversionRequest): TargetSize {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(appContext, request.sourceUri)
            val width = retriever.metadataInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            val height = retriever.metadataInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            val rotation = retriever.metadataInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) ?: 0
            if (width == null || height == null || width <= 0 || height <= 0) {
                // Returning from inside try still runs the finally block, so the retriever is
                // released.
                return TargetSize(request.preset.width, request.preset.height)
            }
            // At 90 or 270 degrees the stored width and height are swapped, giving the size as
            // displayed.
            val rotated = rotation == 90 || rotation == 270
            val sourceWidth = if (rotated) height else width
            val sourceHeight = if (rotated) width else height
            if (sourceWidth == sourceHeight) {
                val squareSize = min(request.preset.width, request.preset.height)
                return TargetSize(squareSize, squareSize)
            }

            // The preset is given in landscape order, so for portrait sources its sides are
            // swapped to make a portrait bounding box.
            val (maxWidth, maxHeight) = if (sourceHeight > sourceWidth) {
                request.preset.height to request.preset.width
            } else {
                request.preset.width to request.preset.height
            }
            val sourceRatio = sourceWidth.toDouble() / sourceHeight
            val targetRatio = maxWidth.toDouble() / maxHeight

            val targetWidth: Int
            val targetHeight: Int
            // A source wider than the box is limited by width and its height follows; otherwise
            // height is the limit and width follows.
            if (sourceRatio >= targetRatio) {
                targetWidth = maxWidth.toDouble().evenDimension(maxWidth)
                targetHeight = (maxWidth / sourceRatio).evenDimension(maxHeight)
            } else {
                targetWidth = (maxHeight * sourceRatio).evenDimension(maxWidth)
                targetHeight = maxHeight.toDouble().evenDimension(maxHeight)
            }
            TargetSize(targetWidth, targetHeight)
        } finally {
            retriever.release()
        }
    }

    // Centres the image in a black canvas of exactly the target size, keeping its aspect ratio.
    // For example, 1000x500 into 1920x1080 gives a scale of min(1.92, 2.16) = 1.92, so the image
    // is 1920x960 with a 60-pixel band above and below.
    private fun Bitmap.scaleToFit(targetWidth: Int, targetHeight: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        val scale = min(targetWidth.toFloat() / width, targetHeight.toFloat() / height)
        val scaledWidth = (width * scale).roundToInt()
        val scaledHeight = (height * scale).roundToInt()
        val left = (targetWidth - scaledWidth) / 2
        val top = (targetHeight - scaledHeight) / 2
        Canvas(bitmap).apply {
            drawColor(Color.BLACK)
            drawBitmap(this@scaleToFit, null, Rect(left, top, left + scaledWidth, top + scaledHeight), null)
        }
        return bitmap
    }

    // Rounds, clamps to between 2 and max, then drops an odd value by one, since 4:2:0 chroma
    // subsampling halves each side. For example, 1543.0 gives 1542 and 1.2 gives 2.
    private fun Double.evenDimension(max: Int): Int {
        val value = roundToInt().coerceIn(2, max)
        return if (value % 2 == 0) value else (value - 1).coerceAtLeast(2)
    }

    // Output size in pixels, shared by the transcoding effect, the cover frame and the chosen
    // cover image.
    private data class TargetSize(val width: Int, val height: Int)
}
