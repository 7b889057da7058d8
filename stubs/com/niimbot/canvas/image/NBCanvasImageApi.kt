// Stand-in for the native label renderer (not served, and not rebuilt): it draws a white label of
// the label JSON's size with each element's box outlined in black, PNG-encoded.
package com.niimbot.canvas.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream

class NBCanvasImage(val data: ByteArray)

object NBCanvasImageApi {
	/** Draws at the given pixels a millimetre, turned by rotate; empty data for a label without a size. */
	@JvmStatic
	fun nPrintDrawMargin(
		rotate: Int, json: String, xPixelsPerMm: Float, yPixelsPerMm: Float, preview: Boolean,
		margins: FloatArray, offsets: FloatArray, colors: IntArray
	): NBCanvasImage {
		val label = JSONObject(json)
		val width = (label.optDouble("width", 0.0) * xPixelsPerMm).toInt()
		val height = (label.optDouble("height", 0.0) * yPixelsPerMm).toInt()
		if (width <= 0 || height <= 0) return NBCanvasImage(ByteArray(0))

		var bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
		val canvas = Canvas(bitmap)
		canvas.drawColor(Color.WHITE)
		val paint = Paint().apply { color = Color.BLACK; style = Paint.Style.STROKE }
		val elements = label.optJSONArray("elements") ?: JSONArray()
		for (i in 0 until elements.length()) {
			val box = elements.getJSONObject(i)
			val x = box.optDouble("x", 0.0).toFloat() * xPixelsPerMm
			val y = box.optDouble("y", 0.0).toFloat() * yPixelsPerMm
			canvas.drawRect(x, y, x + box.optDouble("width", 0.0).toFloat() * xPixelsPerMm,
				y + box.optDouble("height", 0.0).toFloat() * yPixelsPerMm, paint)
		}
		if (rotate % 360 != 0) {
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, Matrix().apply { postRotate(rotate.toFloat()) }, true)
		}
		val out = ByteArrayOutputStream()
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
		return NBCanvasImage(out.toByteArray())
	}
}
