/*
 * Takes one camera frame without a preview, turns it into an RGBA bitmap and returns
 * IcyEnvironmentColorPicker's result for it together with the bitmap. Panel callers first claim
 * the single slot with tryBeginPanelSample and then call sampleStarted, which runs the capture and
 * releases the slot in a finally block. The capture binds an ImageAnalysis use case to a lifecycle
 * owner, waits for the camera provider on the main thread, and handles frames on a separate
 * executor. It ends at the first frame, error or timeout.
 */
package com.obvimex.box.feature.colorpicker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object IcySilentCameraColorSampler {
    /**
     * Bounds the whole capture: permission check, provider start-up, binding and the first frame.
     * If it runs over, withTimeout cancels the wait, and the cancellation handler cleans up.
     */
    private const val CaptureTimeoutMs = 8_000L
    /**
     * Guards the check-and-set of sampling and the failure flag as one step. The fields stay
     * volatile so isSampling and hasPanelSampleFailure can read them without the lock.
     */
    private val sampleLock = Any()

    @Volatile
    private var sampling = false

    @Volatile
    private var lastPanelSampleFailed = false

    val isSampling: Boolean
        get() = sampling

    fun hasPanelSampleFailure(): Boolean = lastPanelSampleFailed

    /**
     * Returns false and changes nothing while a sample is already claimed, so only one caller
     * holds the slot between begin and finish. A successful claim clears the previous failure
     * flag.
     */
    fun tryBeginPanelSample(): Boolean {
        synchronized(sampleLock) {
            if (sampling) return false
            sampling = true
            lastPanelSampleFailed = false
            return true
        }
    }

    /**
     * Releases the slot and keeps the failure flag set until the next successful
     * tryBeginPanelSample.
     */
    fun markPanelSampleFailed() {
        synchronized(sampleLock) {
            sampling = false
            lastPanelSampleFailed = true
        }
    }

    /**
     * Expects a prior successful tryBeginPanelSample. The finally block releases the slot whether
     * the sample returns, throws or is cancelled, but it never sets the failure flag.
     */
    suspend fun sampleStarted(context: Context): IcySilentCameraColorSample {
        try {
            return sample(context)
        } finally {
            finishPanelSample()
        }
    }

    private fun finishPanelSample() {
        synchronized(sampleLock) {
            sampling = false
        }
    }

    suspend fun sample(context: Context): IcySilentCameraColorSample {
        val owner = OneShotLifecycleOwner()
        try {
            // LifecycleRegistry must be changed on the main thread. Stepping through CREATED,
            // STARTED and RESUMED makes the owner active before sample binds the camera to it.
            withContext(Dispatchers.Main.immediate) {
                owner.moveTo(Lifecycle.State.CREATED)
                owner.moveTo(Lifecycle.State.STARTED)
                owner.moveTo(Lifecycle.State.RESUMED)
            }
            return sample(context, owner)
        } finally {
            // Destroying the owner in finally lets CameraX drop the binding after success, failure
            // or timeout.
            withContext(Dispatchers.Main.immediate) {
                owner.moveTo(Lifecycle.State.DESTROYED)
            }
        }
    }

    suspend fun sample(
        context: Context,
        lifecycleOwner: LifecycleOwner
    ): IcySilentCameraColorSample = withTimeout(CaptureTimeoutMs) {
        // Every exit path resumes only while the continuation is active, because a timeout, a
        // cancellation or an earlier path may already have completed it.
        suspendCancellableCoroutine { continuation ->
            val appContext = context.applicationContext
            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                continuation.resumeWithException(SecurityException("缺少相机权限"))
                return@suspendCancellableCoroutine
            }

            val mainExecutor = ContextCompat.getMainExecutor(appContext)
            // Each call gets its own single-thread executor, so frames are analysed one after
            // another. cleanup shuts it down.
            val analysisExecutor = Executors.newSingleThreadExecutor()
            var cameraProvider: ProcessCameraProvider? = null
            var analysis: ImageAnalysis? = null

            // Unbinds the analysis use case on the main thread and stops the analysis executor.
            fun cleanup() {
                // cleanup can be called from the analyzer thread, the provider listener or the
                // cancellation handler, so it posts the unbind to the main thread. If provider or
                // analysis is still null, the unbind is skipped.
                mainExecutor.execute {
                    analysis?.let { useCase ->
                        cameraProvider?.unbind(useCase)
                    }
                    analysisExecutor.shutdown()
                }
            }

            val providerFuture = ProcessCameraProvider.getInstance(appContext)
            providerFuture.addListener({
                try {
                    val provider = providerFuture.get()
                    cameraProvider = provider
                    // Uses the back camera first and the front camera otherwise. A device with
                    // neither throws into the catch below, which resumes the caller with that
                    // error.
                    val cameraSelector = when {
                        provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) -> CameraSelector.DEFAULT_BACK_CAMERA
                        provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) -> CameraSelector.DEFAULT_FRONT_CAMERA
                        else -> throw IllegalStateException("当前设备没有可用摄像头")
                    }

                    // Asks for 640x480 and falls back to the nearest larger size, then the nearest
                    // smaller one.
                    val resolutionSelector = ResolutionSelector.Builder()
                        .setResolutionStrategy(
                            ResolutionStrategy(
                                Size(640, 480),
                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                            )
                        )
                        .build()

                    // KEEP_ONLY_LATEST drops stale frames. RGBA_8888 output gives the single
                    // four-bytes-per-pixel plane that toRgbaBitmap copies.
                    val imageAnalysis = ImageAnalysis.Builder()
                        .setResolutionSelector(resolutionSelector)
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                        .build()
                    analysis = imageAnalysis
                    imageAnalysis.setAnalyzer(
                        analysisExecutor,
                        OneShotAnalyzer(
                            onSample = { bitmap ->
                                val pickResult = IcyEnvironmentColorPicker.analyze(bitmap)
                                cleanup()
                                if (continuation.isActive) {
                                    // cleanup only posts the unbind, so the caller may be resumed
                                    // before the camera is actually released.
                                    continuation.resume(IcySilentCameraColorSample(pickResult, bitmap))
                                }
                            },
                            onError = { error ->
                                cleanup()
                                if (continuation.isActive) {
                                    continuation.resumeWithException(error)
                                }
                            }
                        )
                    )

                    // The analyzer is set before binding, so the first delivered frame reaches
                    // OneShotAnalyzer.
                    provider.bindToLifecycle(lifecycleOwner, cameraSelector, imageAnalysis)
                } catch (error: Throwable) {
                    cleanup()
                    if (continuation.isActive) {
                        continuation.resumeWithException(error)
                    }
                }
            }, mainExecutor)

            // Runs on timeout or caller cancellation, so the camera and executor are released even
            // when no frame ever arrives.
            continuation.invokeOnCancellation {
                cleanup()
            }
        }
    }

    private class OneShotAnalyzer(
        private val onSample: (Bitmap) -> Unit,
        private val onError: (Throwable) -> Unit
    ) : ImageAnalysis.Analyzer {
        @Volatile
        private var completed = false

        /**
         * Frames after the first are closed without processing. Each ImageProxy is closed on both
         * paths because CameraX delivers no further frames until it is.
         */
        override fun analyze(image: ImageProxy) {
            if (completed) {
                image.close()
                return
            }
            completed = true
            runCatching { image.toRgbaBitmap() }
                .onSuccess { bitmap ->
                    image.close()
                    onSample(bitmap)
                }
                .onFailure { error ->
                    image.close()
                    onError(error)
                }
        }
    }

    private fun ImageProxy.toRgbaBitmap(): Bitmap {
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val plane = planes.firstOrNull()
            ?: throw IllegalStateException("相机画面为空")
        val buffer = plane.buffer
        val rowBytes = width * 4
        // Rewinding makes the copy start at the first pixel even if the buffer position was moved
        // earlier. The bitmap takes rows back to back as width * 4 bytes per row, so rows with
        // padding beyond that are packed first; a 640x480 frame fills 1,228,800 bytes.
        buffer.rewind()
        if (plane.rowStride == rowBytes) {
            output.copyPixelsFromBuffer(buffer)
        } else {
            val packed = ByteBuffer.allocate(rowBytes * height)
            val row = ByteArray(rowBytes)
            for (y in 0 until height) {
                // Each row starts rowStride bytes after the previous one, and only its first width
                // * 4 bytes are taken. For example, width 640 with rowStride 2,624 reads 2,560
                // bytes from offset y * 2,624 and skips 64 padding bytes.
                buffer.position(y * plane.rowStride)
                buffer.get(row)
                packed.put(row)
            }
            // put left the position at the end, and copyPixelsFromBuffer reads from the current
            // position, so the packed buffer is rewound first.
            packed.rewind()
            output.copyPixelsFromBuffer(packed)
        }
        return output
    }

    /**
     * Exists only for one sample call. moveTo sets the state directly, and the registry dispatches
     * the lifecycle events in between.
     */
    private class OneShotLifecycleOwner : LifecycleOwner {
        private val registry = LifecycleRegistry(this)
        override val lifecycle: Lifecycle
            get() = registry

        fun moveTo(state: Lifecycle.State) {
            registry.currentState = state
        }
    }
}
