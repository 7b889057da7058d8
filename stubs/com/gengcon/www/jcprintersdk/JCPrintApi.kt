// Stand-in for the printer SDK's JCPrintApi (no registry serves the SDK): it does the SDK's work
// against simulated printers instead of a radio. They are read from system properties at each scan
// or connect: jcprinter.bluetooth and jcprinter.wifi (name=address pairs, comma separated) and
// jcprinter.paper (WIDTHxHEIGHT in mm). Printer events are posted to the main looper, as a device's.
package com.gengcon.www.jcprintersdk

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.gengcon.www.jcprintersdk.bean.PrinterDevice
import com.gengcon.www.jcprintersdk.callback.Callback
import com.gengcon.www.jcprintersdk.callback.PrintCallback
import com.gengcon.www.jcprintersdk.callback.ScanCallback
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap

class JCPrintApi private constructor(private val callback: Callback) {
	private var debugLog = false
	private var scan: Any? = null
	@Volatile private var connected: String? = null
	private var totalQuantity = 0
	private var printCallback: PrintCallback? = null
	private var jobOpen = false
	private var printedPages = 0
	private var label = JSONObject()
	private var elements = JSONArray()

	/** Simulated printers need no setup. */
	fun init(application: Application) {}

	/** While on, each command sent to a printer is printed with its arguments. */
	fun setDebugLog(enabled: Boolean) {
		debugLog = enabled
	}

	fun scanBluetoothPrinter(seconds: Int, scanCallback: ScanCallback) = scan("bluetooth", seconds * 1000L, scanCallback)

	fun scanWifiPrinter(scanCallback: ScanCallback) = scan("wifi", 2000L, scanCallback)

	/** Ends a pending scan: nothing more comes from it. */
	fun stopScanPrinter(type: Int) {
		log("stopScanPrinter", type)
		scan = null
	}

	fun connectBluetoothPrinter(address: String): Int {
		log("connectBluetoothPrinter", address)
		return connect("bluetooth", address)
	}

	fun connectWifiPrinter(address: String, port: Int): Int {
		log("connectWifiPrinter", address, port)
		return connect("wifi", address)
	}

	/** 0 while connected. */
	fun isConnection(): Int = if (connected != null) 0 else -1

	fun close() {
		log("close")
		jobOpen = false
		if (connected == null) return
		connected = null
		post { callback.onDisConnect() }
	}

	fun configurationWifi(name: String, password: String): Int {
		log("configurationWifi", name)
		if (connected == null) return ERROR_NOT_CONNECTED
		return 0
	}

	/** The connected printer's paper, width and height in mm; null with none connected. */
	fun getPaperSize(): FloatArray? {
		if (connected == null) return null
		val paper = System.getProperty("jcprinter.paper") ?: return null
		return paper.split('x').map { it.trim().toFloat() }.toFloatArray()
	}

	fun setTotalPrintQuantity(quantity: Int) {
		totalQuantity = quantity
	}

	fun startPrintJob(density: Int, labelType: Int, printMode: Int, printCallback: PrintCallback) {
		log("startPrintJob", density, labelType, printMode)
		this.printCallback = printCallback
		if (connected == null) {
			post { printCallback.onError(ERROR_NOT_CONNECTED) }
			return
		}
		jobOpen = true
		printedPages = 0
		post { printCallback.onBufferFree(0, totalQuantity) }
	}

	/** Each content is one page of the open job. */
	fun commitData(contents: List<String>, configs: List<String>) {
		log("commitData", contents, configs)
		val printCallback = this.printCallback ?: return
		if (!jobOpen) {
			post { printCallback.onError(ERROR_NO_JOB) }
			return
		}
		contents.forEach { _ ->
			post {
				if (jobOpen) {
					printCallback.onBufferFree(0, totalQuantity)
					printCallback.onProgress(totalQuantity, ++printedPages, HashMap())
				}
			}
		}
	}

	fun cancelJob() {
		log("cancelJob")
		val cancelled = jobOpen
		jobOpen = false
		printCallback?.let { post { it.onCancelJob(cancelled) } }
	}

	fun endPrintJob() {
		log("endPrintJob")
		jobOpen = false
	}

	fun drawEmptyLabel(width: Float, height: Float, rotate: Int, fonts: List<String>) {
		elements = JSONArray()
		label = JSONObject().put("width", width).put("height", height).put("rotate", rotate).put("elements", elements)
	}

	fun drawLabelText(
		x: Float, y: Float, width: Float, height: Float, value: String, fontFamily: String, fontSize: Float,
		rotate: Int, textAlignHorizontal: Int, textAlignVertical: Int, lineMode: Int, letterSpace: Float,
		lineSpace: Float, fontStyle: BooleanArray
	) = element(
		"text", x, y, width, height, "value" to value, "fontFamily" to fontFamily, "fontSize" to fontSize,
		"rotate" to rotate, "textAlignHorizontal" to textAlignHorizontal, "textAlignVertical" to textAlignVertical,
		"lineMode" to lineMode, "letterSpace" to letterSpace, "lineSpace" to lineSpace, "fontStyle" to fontStyle
	)

	fun drawLabelBarCode(
		x: Float, y: Float, width: Float, height: Float, codeType: Int, value: String, fontSize: Float,
		rotate: Int, textHeight: Float, textPosition: Int
	) = element(
		"barCode", x, y, width, height, "codeType" to codeType, "value" to value, "fontSize" to fontSize,
		"rotate" to rotate, "textHeight" to textHeight, "textPosition" to textPosition
	)

	fun drawLabelQrCode(x: Float, y: Float, width: Float, height: Float, value: String, codeType: Int, rotate: Int) =
		element("qrCode", x, y, width, height, "value" to value, "codeType" to codeType, "rotate" to rotate)

	fun drawLabelLine(x: Float, y: Float, width: Float, height: Float, rotate: Int, lineType: Int, dashWidth: FloatArray) =
		element("line", x, y, width, height, "rotate" to rotate, "lineType" to lineType, "dashWidth" to dashWidth)

	fun drawLabelImage(
		imageData: String, x: Float, y: Float, width: Float, height: Float, rotate: Int,
		imageProcessingType: Int, imageProcessingValue: Int
	) = element(
		"image", x, y, width, height, "imageData" to imageData, "rotate" to rotate,
		"imageProcessingType" to imageProcessingType, "imageProcessingValue" to imageProcessingValue
	)

	fun drawLabelGraph(
		x: Float, y: Float, width: Float, height: Float, graphType: Int, rotate: Int, cornerRadius: Float,
		lineWidth: Float, lineType: Int, dashWidth: FloatArray
	) = element(
		"graph", x, y, width, height, "graphType" to graphType, "rotate" to rotate, "cornerRadius" to cornerRadius,
		"lineWidth" to lineWidth, "lineType" to lineType, "dashWidth" to dashWidth
	)

	/** The label drawn so far, as UTF-8 JSON. */
	fun generateLabelJson(): ByteArray = label.toString().toByteArray(Charsets.UTF_8)

	private fun element(type: String, x: Float, y: Float, width: Float, height: Float, vararg values: Pair<String, Any>) {
		elements.put(JSONObject(mapOf("type" to type, "x" to x, "y" to y, "width" to width, "height" to height, *values)))
	}

	private fun scan(kind: String, millis: Long, scanCallback: ScanCallback) {
		log("scan", kind)
		val token = Any()
		scan = token
		printers(kind).forEach { (name, address) -> post { if (scan === token) scanCallback.onScan(PrinterDevice(name, address)) } }
		post(millis) {
			if (scan === token) {
				scan = null
				scanCallback.onFinish()
			}
		}
	}

	private fun connect(kind: String, address: String): Int {
		if (printers(kind).none { it.second == address }) return ERROR_NOT_FOUND
		connected = address
		post { callback.onConnectSuccess(address, 0) }
		return 0
	}

	/** The simulated printers of one kind, as name to address. */
	private fun printers(kind: String): List<Pair<String, String>> =
		System.getProperty("jcprinter.$kind", "").split(',').filter { '=' in it }
			.map { it.substringBefore('=').trim() to it.substringAfter('=').trim() }

	private fun post(delayMillis: Long = 0, event: () -> Unit) {
		Handler(Looper.getMainLooper()).postDelayed(event, delayMillis)
	}

	private fun log(command: String, vararg args: Any?) {
		if (debugLog) println(listOf("JCPrintApi", command, *args).joinToString(" "))
	}

	companion object {
		private const val ERROR_NOT_FOUND = -1
		private const val ERROR_NOT_CONNECTED = -2
		private const val ERROR_NO_JOB = -4

		private var instance: JCPrintApi? = null

		/** The one instance; connection events go to the callback given first. */
		@JvmStatic
		fun getInstance(callback: Callback): JCPrintApi = instance ?: JCPrintApi(callback).also { instance = it }
	}
}
