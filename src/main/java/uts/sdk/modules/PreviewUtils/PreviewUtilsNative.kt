/*
 * Renders print data into a preview image and returns it as one Base64 JPEG string, or an empty
 * string when rendering or decoding fails. generatePrintPreviewImage gets encoded image bytes from
 * the canvas API, decodes them to a Bitmap and passes it to bitmapToBase64 for re-encoding.
 */
package uts.sdk.modules.PreviewUtils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.niimbot.canvas.image.NBCanvasImage
import com.niimbot.canvas.image.NBCanvasImageApi
import io.dcloud.uts.console
import java.io.ByteArrayOutputStream
import java.io.IOException

internal object PreviewUtilsNative {
    fun test() {
        console.log("PreviewUtilsNative test fun run")
    }

    fun generatePrintPreviewImage(rotate: Int, printDataString: String): String {
        var imageBase64 = ""

        try {
            // Only rotate and printDataString come from the caller; every other argument is fixed
            // here.
            val image: NBCanvasImage = NBCanvasImageApi.nPrintDrawMargin(
                rotate, printDataString, 8f, 8f, true,
                floatArrayOf(0f, 0f, 0f, 0f), floatArrayOf(0f, 0f), intArrayOf()
            )
            if (image.data != null) {
                // decodeByteArray returns null for bytes it cannot decode, and bitmapToBase64 then
                // returns an empty string.
                val bImage = BitmapFactory.decodeByteArray(image.data, 0, image.data.size)
                imageBase64 = bitmapToBase64(bImage)
                // Base64.DEFAULT inserts line breaks, so they are stripped here to give one
                // continuous string.
                imageBase64 = imageBase64.replace("\r|\n".toRegex(), "")
                console.log("imageBase64")
                console.log(imageBase64)
            }
        } catch (e: Exception) {
            // 生成失败时返回空字符串
        }
        // Exceptions from rendering are swallowed, so callers get an empty string on failure.
        return imageBase64
    }

    private fun bitmapToBase64(bitmap: Bitmap?): String {
        if(bitmap == null)return ""
        var result = ""
        var byteArrayOutputStream: ByteArrayOutputStream? = null
        try {
            byteArrayOutputStream = ByteArrayOutputStream()
            // Encodes as JPEG at the highest quality; the JPEG format keeps no alpha channel.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
            byteArrayOutputStream.flush()
            result = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            //关闭流
            try {
                if (byteArrayOutputStream != null) byteArrayOutputStream.close()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
        return result
    }

    private fun byte2int(b: Byte): Int {
        return b.toInt() and 0x0ff
    }

}
