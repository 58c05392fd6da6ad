/*
 * Turns a photo URI into JPEG bytes with the longest side capped at 1800 px and at most 5,000,000
 * bytes. API 28 and newer resize inside ImageDecoder, while older versions read bounds, subsample,
 * then scale.
 */
package ru.norledex.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build

import java.io.ByteArrayOutputStream

object HomeworkImageProcessor {
    // Decodes the photo, scales it so its longest side is at most 1800 px, and encodes it as JPEG.
    fun prepare(context: Context, uri: Uri): ByteArray {
        val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
                val maxSide = 1800
                val largest = maxOf(info.size.width, info.size.height)
                if (largest > maxSide) {
                    // Example: 4000×3000 gives ratio 0.45 and a 1800×1350 target, while smaller
                    // photos keep their size.
                    val ratio = maxSide.toFloat() / largest
                    decoder.setTargetSize((info.size.width * ratio).toInt(), (info.size.height * ratio).toInt())
                }
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            // Below API 28 the bounds are read first, the photo decodes subsampled by powers of two and
            // is then scaled to the same 1800 px limit.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The bounds pass fills only outWidth and outHeight, so the stream is opened again for
            // the real decode.
            context.contentResolver.openInputStream(uri).use { input -> BitmapFactory.decodeStream(input, null, options) }
            val largest = maxOf(options.outWidth, options.outHeight)
            options.inJustDecodeBounds = false
            options.inSampleSize = 1
            // Doubles while the result stays at least 1800 px: 5000 px stops at sample size 2,
            // giving about 2500 px for the final scale.
            while (largest / (options.inSampleSize * 2) >= 1800) options.inSampleSize *= 2
            val decoded = context.contentResolver.openInputStream(uri).use { input ->
                requireNotNull(BitmapFactory.decodeStream(input, null, options)) { "Не удалось прочитать фотографию" }
            }
            // A ratio of 1 or more means the decoded photo already fits and is returned unscaled.
            val ratio = 1800f / maxOf(decoded.width, decoded.height)
            if (ratio >= 1f) decoded else Bitmap.createScaledBitmap(
                decoded, (decoded.width * ratio).toInt(), (decoded.height * ratio).toInt(), true,
            ).also { decoded.recycle() }
        }
        return ByteArrayOutputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 86, output)
            // Freed right after compression, since the bytes already live in the output stream.
            bitmap.recycle()
            val bytes = output.toByteArray()
            // require throws IllegalArgumentException, so an oversized result reaches the caller
            // as that exception with this message.
            require(bytes.size <= 5_000_000) {
                "Фотография слишком большая. Попробуйте снять страницу ближе."
            }
            bytes
        }
    }
}
