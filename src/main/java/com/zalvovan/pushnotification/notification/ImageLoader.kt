/*
 * Fills a payload's big-picture and large-icon bitmaps from web URLs or local file paths, then
 * runs a callback. Local paths are decoded immediately on the calling thread, with downsampling.
 * Each http(s) URL becomes a Callable, and a cached thread pool runs them together under a
 * 20-second limit. A load that fails leaves its bitmap unset and only logs a warning.
 */
package com.zalvovan.pushnotification.notification

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.zalvovan.pushnotification.PushNotificationPayload
import java.io.IOException
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ImageLoader {

    private val TAG = "ImageController"

    /**
     * A new loader, and so a new pool, is created for each worker run.
     */
    private val imageDownloadThreadPool = Executors.newCachedThreadPool()

    companion object {
        private const val IMAGE_SIZE_WIDTH = 1000
        private const val IMAGE_SIZE_HEIGHT = 400
    }

    fun setImageBitmapFromPayload(payload: PushNotificationPayload, listener: () -> Unit) {
        val callbacks = mutableListOf<Callable<Unit>>()

        if (payload.fileUrl.isNotEmpty()) {
            if (payload.fileUrl.contains("http://", ignoreCase = true) || payload.fileUrl.contains("https://", ignoreCase = true)) {
                callbacks.add(Callable {
                    val bitmap = downloadBitmap(payload.fileUrl)
                    if (bitmap == null) {
                        Log.w(TAG, "BigPictureBitmap download is fail : ${payload.fileUrl}")
                        return@Callable
                    }
                    payload.imageBitmap = bitmap
                })
            }else{
                val bitmap = loadBitmap(payload.fileUrl)
                if (bitmap != null) {
                    payload.imageBitmap = bitmap
                }else{
                    Log.w(TAG, "BigPictureBitmap load is fail : ${payload.fileUrl}")
                }
            }
        }
        if (payload.largeIconUrl.isNotEmpty()) {
            if (payload.largeIconUrl.contains("http://", ignoreCase = true) || payload.largeIconUrl.contains("https://", ignoreCase = true)) {
                callbacks.add(Callable {
                    val bitmap = downloadBitmap(payload.largeIconUrl)
                    if (bitmap == null) {
                        Log.w(TAG, "LargeIconUrl download is fail : ${payload.largeIconUrl}")
                        return@Callable
                    }
                    payload.largeIconBitmap = bitmap
                })
            }else{
                val bitmap = loadBitmap(payload.largeIconUrl)
                if (bitmap != null) {
                    payload.largeIconBitmap = bitmap
                }else{
                    Log.w(TAG, "LargeIconUrl load is fail : ${payload.largeIconUrl}")
                }
            }
        }
        // With nothing to download, the listener runs synchronously on the caller's thread before
        // this method returns.
        if (callbacks.isEmpty()){
            listener.invoke()
            return
        }
        // invokeAll is called from a task on the same pool; this does not stall because a cached
        // pool creates fresh threads for the Callables.
        imageDownloadThreadPool.execute {
            // Blocks until every download finishes or 20000 ms pass, cancelling the unfinished
            // ones; the listener then runs on this pool thread even if some bitmaps are still
            // missing.
            imageDownloadThreadPool.invokeAll(callbacks, 20000, TimeUnit.MILLISECONDS)
            listener.invoke()
        }
    }

    private fun downloadBitmap(imageUrl: String): Bitmap? {
        var bitmap: Bitmap? = null
        Log.d(TAG, "downloadBitmap: $imageUrl")
        try {
            val url = URL(imageUrl)
            val connection = url.openConnection()
            connection.doInput = true
            // Connecting and reading each time out after 15 seconds; an IOException is printed and
            // yields null, and decodeStream returns null for data it cannot decode.
            connection.readTimeout = 15000
            connection.connectTimeout = 15000
            connection.connect()

            bitmap = BitmapFactory.decodeStream(connection.getInputStream())
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return bitmap
    }

    private fun loadBitmap(imagePath: String): Bitmap? {
        Log.d(TAG, "loadBitmap: $imagePath")

        val options = BitmapFactory.Options().apply {
            this.inJustDecodeBounds = true
        }
        // First pass only reads the image bounds
        BitmapFactory.decodeFile(imagePath, options)
        options.inSampleSize = calculateInSampleSize(options)
        options.inJustDecodeBounds = false

        val bitmap = BitmapFactory.decodeFile(imagePath, options)
        return bitmap
    }

    /**
     * Halves until one more doubling would drop the halved dimensions below 1000x400. For
     * 4000x1600: the halves are 2000x800, the loop goes 1→2→4, and it stops at 800/4=200, so the
     * decode is 1000x400. For 1200x300: the half height 150 is already below 400, so the result
     * stays 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options): Int {
        var height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > IMAGE_SIZE_HEIGHT || width > IMAGE_SIZE_WIDTH) {
            height = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (height / inSampleSize >= IMAGE_SIZE_HEIGHT && halfWidth / inSampleSize >= IMAGE_SIZE_WIDTH) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }
}
