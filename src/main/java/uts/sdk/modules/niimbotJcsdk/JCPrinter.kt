/*
 * Wraps a label-printer SDK object, printerApi, for a script layer. Calls arrive as JSON-like
 * objects, their fields are read with defaults and converted to the numeric types the SDK takes,
 * and results go back as JSON objects built by JCResponse. Work that finishes later is tied
 * together through shared top-level state: pending callbacks for device scans, job start, data
 * commit and cancel, the found-device lists, the name filter, and the printed and total counts.
 * initSDK must run first, while an activity exists, because it also requests Bluetooth
 * permissions. A print goes through initDrawingBoard, the draw calls, then startJob and printData;
 * close answers any still-pending start or commit callback with a failure.
 */
package uts.sdk.modules.niimbotJcsdk

import android.app.Application
import android.os.Build

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals

import uts.sdk.modules.PreviewUtils.PreviewUtilsNative

open class JCPrinter {
	public fun initSDK(){
		// The app context here and the uni activity used by checkPermission are both
		// force-unwrapped, so calling this before they exist throws a NullPointerException.
		printerApi.init(UTSAndroid.getAppContext()!!.applicationContext as Application)
		
		checkPermission()
	}

	public fun enableDebugLog() {
		printerApi.setDebugLog(true)
	}

	public fun didReadPrintCountInfo(callback: (info: UTSJSONObject) -> Unit) {
		// Only one listener is kept, and each call replaces the previous one.
		gReadPrintCountCallback = callback
	}

	public fun didReadPrintErrorInfo(callback: (info: UTSJSONObject) -> Unit) {
		gReadPrintErrorCallback = callback
	}

	public fun configWifi(
		params: UTSJSONObject,
		callback: (info: UTSJSONObject) -> Unit
	) {
		val wifiName: String = params.getString("wifiName") ?: ""
		val wifiPwd: String = params.getString("wifiPwd") ?: ""
		// An empty or missing name fails without contacting the printer, while an empty password
		// is passed through as is.
		if (wifiName.length == 0) {
			callback(JCResponse.fail("Invalid WiFi name"))
			return
		}

		val code = printerApi.configurationWifi(wifiName, wifiPwd)
		// The raw SDK code is returned with the text, so a caller sees code -3 paired with "Not
		// support", and any other nonzero code paired with "Failed".
		val msg = when(code) {
			0 -> "Success"
			-3 -> "Not support"
			else -> "Failed"
		}
		callback(JCResponse.info(code, msg))
	}

	public fun getWifiDevices(callback: (devices: UTSArray<UTSJSONObject>) -> Unit) {
		// While a WiFi scan callback is still stored, a second call does not start a new scan; it
		// is answered at once with whatever devices the list holds so far.
		if (gGetWifiDeviceCallback != null) {
			callback(gWifiDeviceList)
			return
		}

		gWifiDeviceList = UTSArray()
		gGetWifiDeviceCallback = callback
		printerApi.scanWifiPrinter(JCSearchWifiCallback())
	}

	public fun getBluetoothDevices(
		callback: (devices: UTSArray<UTSJSONObject>) -> Unit
	) {
		getBluetoothDevicesWithName(_uO(), callback)
	}

	public fun getBluetoothDevicesWithName(
		params: UTSJSONObject,
		callback: (devices: UTSArray<UTSJSONObject>) -> Unit
	) {
		// A Bluetooth scan that is still waiting is ended here. Its caller gets the devices found
		// so far, the state is cleared and the scan is stopped, so only one caller waits at a
		// time.
		if (gGetBluetoothDeviceCallback != null) {
			gGetBluetoothDeviceCallback?.invoke(gDeviceList)
			gGetBluetoothDeviceCallback = null
			gDeviceList = UTSArray()
			printerApi.stopScanPrinter(0)
		}

		// gFilterNames
		var names: UTSArray<String>? = null
		val value = params.resolveKeyPath("name")
		// An array of strings is used as the filter as is. An array whose elements are all JSON
		// objects is round-tripped through JSON text to reach a string array. A non-array, a mixed
		// array or a missing key leaves an empty filter, and so does an empty array, because it
		// passes the first check.
		if (value is UTSArray<*>) {
			if (value.find { it !is String} == null) {
				names = value as UTSArray<String>
			} else if (value.find { it !is UTSJSONObject} == null) {
				val jsonStr = JSON.stringify(value)
				if (jsonStr != null) {
					val parsedNames = JSON.parse<UTSArray<String>?>(jsonStr)
					if (parsedNames != null) {
						names = parsedNames
					}
				}
			}
		}
		gFilterNames = names ?: UTSArray()

		gDeviceList = UTSArray()
		// The callback is stored before the scan starts, so a scan that finishes at once still
		// reaches this caller. Any earlier scan has already been stopped and answered above.
		gGetBluetoothDeviceCallback = callback
		printerApi.scanBluetoothPrinter(5, JCSearchBluetoothCallback())
	}

	public fun openPrinterByDevice(
		param: UTSJSONObject,
		callback: (info: UTSJSONObject) -> Unit
	) {
		val address = param.getString("address") ?: ""
		// A missing type counts as 0, which is Bluetooth, and a missing address becomes an empty
		// string that is still handed to the SDK.
		val deviceType = param.getNumber("deviceType") ?: 0

		// Connecting blocks, so it runs on the io dispatcher
		UTSAndroid.getDispatcher("io").async({ _ ->
			if (numberEquals(deviceType, 0)) {
				val code = printerApi.connectBluetoothPrinter(address)
				if (code == 0) {
					callback(JCResponse.success("Bluetooth connect success"))
				} else {
					callback(JCResponse.fail("Bluetooth connect fail"))
				}
			} else if (numberEquals(deviceType, 1)) {
				val code = printerApi.connectWifiPrinter(address, 9100)
				if (code == 0) {
					callback(JCResponse.success("WiFi connect success"))
				} else {
					callback(JCResponse.fail("WiFi connect fail"))
				}
			} else {
				// Any type other than 0 or 1 fails. As in the other branches, this callback runs
				// on the io thread, not on the caller's thread.
				callback(JCResponse.fail("Invalid deviceType"))
			}
		}, null)
	}

	public fun close() {
		printerApi.close()
		// The SDK connection is closed first. Each pending start or commit caller is then told the
		// job failed before its slot is cleared and the counters are reset, so no such caller is
		// left waiting past a close.
		if (gStartJobCallback != null) {
			gStartJobCallback?.invoke(JCResponse.fail("startJob fail, connect closed"))
		}
		if (gCommitDataCallback != null) {
			gCommitDataCallback?.invoke(JCResponse.fail("printData fail, connect closed"))
		}
		gCommitDataCallback = null
		gStartJobCallback = null
		gPrintedCount = 0
		gTotalCount = 0
	}

	public fun isConnected(): UTSJSONObject {
		// The SDK reports 0 for connected. This inverts it to value 1, and any other SDK code
		// becomes value 0.
		val value = printerApi.isConnection()
		if (value == 0) {
			return _uO(
				"value" to 1
			)
		}

		return _uO(
			"value" to 0
		)
	}

	public fun startJob(
		params: UTSJSONObject,
		callback: (info: UTSJSONObject) -> Unit
	) {
		// The callback is stored before validation, so errors are delivered through the same slot
		// that a running job uses.
		gStartJobCallback = callback

		val totalCount = params.getNumber("totalCount") ?: 0
		val density = params.getNumber("density") ?: 0
		val labelType = params.getNumber("labelType") ?: 0
		val printMode = params.getNumber("printMode") ?: 1

		var errorFlag: String? = null
		// The checks do not stop at the first failure; a later one overwrites the message, so
		// labelType 0 with printMode 3 reports "Invalid printMode". Because labelType defaults to
		// 0, a missing labelType always fails, while a totalCount of 0 is accepted.
		if (labelType <= 0) {
			errorFlag = "Invalid labelType"
		}
		if (totalCount < 0) {
			errorFlag = "Invalid totalCount"
		}
		if (!_uA(1, 2).includes(printMode.toInt())) {
			errorFlag = "Invalid printMode"
		}
		if (errorFlag != null) {
			if (gStartJobCallback != null) {
				gStartJobCallback?.invoke(JCResponse.fail(errorFlag))
			}
			gStartJobCallback = null
			return
		}

		// On success nothing is answered here. The callback stays stored, and close() answers it
		// with a failure if it is still set.
		gTotalCount = totalCount
		printerApi.setTotalPrintQuantity(totalCount.toInt())
		printerApi.startPrintJob(
			density.toInt(),
			labelType.toInt(),
			printMode.toInt(),
			JCPrintCallback()
		)
	}

	public fun printData(
		printData: UTSJSONObject,
		configJsonObj: UTSJSONObject,
		callback: (info: UTSJSONObject) -> Unit
	) {
		gCommitDataCallback = callback
		// This writes into the caller's config object. It copies width and height, which are null
		// if absent, and takes orientation from rotate, default 0, before the config is wrapped
		// under printerImageProcessingInfo.
		configJsonObj.set("width", printData.getNumber("width"))
		configJsonObj.set("height", printData.getNumber("height"))
		configJsonObj.set("orientation", printData.getNumber("rotate") ?: 0)
		val printContent = JSON.stringify(printData)
		val printConfig = JSON.stringify(_uO(
			"printerImageProcessingInfo" to configJsonObj
		))
		// The page is committed as single-element arrays of JSON text. The callback is held in
		// gCommitDataCallback and is not answered by this method.
		printerApi.commitData(_uA(printContent), _uA(printConfig))
	}

	public fun cancelJob(callback: (info: UTSJSONObject) -> Unit) {
		// A cancel that is already waiting is failed before it is replaced, so at most one cancel
		// caller waits.
		if (gCancelJobCallback != null) {
			gCancelJobCallback?.invoke(JCResponse.fail("cancelJob already exists"))
		}
		gCancelJobCallback = callback
		printerApi.cancelJob()
	}

	public fun initDrawingBoard(params: UTSJSONObject) {
		val width = params.getNumber("width") ?: 0
		val height = params.getNumber("height") ?: 0
		val rotate = params.getNumber("rotate") ?: 0
		// A missing size or rotation becomes 0, and the trailing array holds a single empty
		// string.
		printerApi.drawEmptyLabel(width.toFloat(), height.toFloat(), rotate.toInt(), _uA(""))
	}

	public fun drawLabelText(params: UTSJSONObject) {
		val x = params.getNumber("x") ?: 0
		val y = params.getNumber("y") ?: 0
		val width = params.getNumber("width") ?: 0
		val height = params.getNumber("height") ?: 0
		val text = params.getString("value") ?: ""
		val font = params.getString("fontFamily") ?: ""
		val fontSize = params.getNumber("fontSize") ?: 0
		val rotate = params.getNumber("rotate") ?: 0
		val textAlignHorizontal = params.getNumber("textAlignHorizontal") ?: 1
		val textAlignVertical = params.getNumber("textAlignVertical") ?: 1
		// The line mode defaults to 2.
		val lineMode = params.getNumber("lineMode") ?: 2
		val letterSpace = params.getNumber("letterSpace") ?: 0
		val lineSpace = params.getNumber("lineSpace") ?: 0
		// Only the value 1 turns a style on; a missing flag or any other number leaves it off. The
		// fourth flag in the array is always false.
		val bold = numberEquals(params.getNumber("bold"), 1)
		val italics = numberEquals(params.getNumber("italics"), 1)
		val underline = numberEquals(params.getNumber("underline"), 1)
		printerApi.drawLabelText(
			x.toFloat(),
			y.toFloat(),
			width.toFloat(),
			height.toFloat(),
			text,
			font,
			fontSize.toFloat(),
			rotate.toInt(),
			textAlignHorizontal.toInt(),
			textAlignVertical.toInt(),
			lineMode.toInt(),
			letterSpace.toFloat(),
			lineSpace.toFloat(),
			booleanArrayOf(
				bold,
				italics,
				underline,
				false
			)
		)
	}

	public fun drawLabelBarCode(params: UTSJSONObject) {
        val x = params.getNumber("x") ?: 0
        val y = params.getNumber("y") ?: 0
        val width = params.getNumber("width") ?: 0
        val height = params.getNumber("height") ?: 0
        val text = params.getString("value") ?: ""
        // The fontSize key feeds the barcode text size, and codeType defaults to 20. Unlike in
        // drawLabelQrCode, the SDK takes the code type before the text here.
        val textSize = params.getNumber("fontSize") ?: 4
        val rotate = params.getNumber("rotate") ?: 0
        val type = params.getNumber("codeType") ?: 20
        val textHeight = params.getNumber("textHeight") ?: 4
        val textPosition = params.getNumber("textPosition") ?: 0
		printerApi.drawLabelBarCode(
			x.toFloat(),
			y.toFloat(),
			width.toFloat(),
			height.toFloat(),
			type.toInt(),
			text,
			textSize.toFloat(),
			rotate.toInt(),
			textHeight.toFloat(),
			textPosition.toInt()
		)
	}

	public fun drawLabelQrCode(params: UTSJSONObject) {
        val x = params.getNumber("x") ?: 0
        val y = params.getNumber("y") ?: 0
        val width = params.getNumber("width") ?: 0
        val height = params.getNumber("height") ?: 0
        val text = params.getString("value") ?: ""
        val rotate = params.getNumber("rotate") ?: 0
        // Here the text comes before the code type, which defaults to 31 when missing.
        val type = params.getNumber("codeType") ?: 31
		printerApi.drawLabelQrCode(
			x.toFloat(),
			y.toFloat(),
			width.toFloat(),
			height.toFloat(),
			text,
			type.toInt(),
			rotate.toInt()
		)
	}

	public fun drawLabelLine(params: UTSJSONObject) {
        val x = params.getNumber("x") ?: 0
        val y = params.getNumber("y") ?: 0
        val width = params.getNumber("width") ?: 0
        val height = params.getNumber("height") ?: 0
        val rotate = params.getNumber("rotate") ?: 0
        val lineType = params.getNumber("lineType") ?: 1
		// The trailing float pair is fixed at 1 and 1 for every line.
		printerApi.drawLabelLine(
			x.toFloat(),
			y.toFloat(),
			width.toFloat(),
			height.toFloat(),
			rotate.toInt(),
			lineType.toInt(),
			floatArrayOf(
				1F,
				1F
			)
		)
	}

	public fun drawLabelImage(params: UTSJSONObject) {
        val x = params.getNumber("x") ?: 0
        val y = params.getNumber("y") ?: 0
        val width = params.getNumber("width") ?: 0
        val height = params.getNumber("height") ?: 0
        val rotate = params.getNumber("rotate") ?: 0
        val imageData = params.getString("imageData") ?: ""
		// The image string is the first argument, and the last two arguments are fixed at 1 and
		// 127 for every image.
		printerApi.drawLabelImage(
			imageData,
			x.toFloat(),
			y.toFloat(),
			width.toFloat(),
			height.toFloat(),
			rotate.toInt(),
			1,
			127
		)
	}

	public fun drawLabelGraph(params: UTSJSONObject) {
        val x = params.getNumber("x") ?: 0
        val y = params.getNumber("y") ?: 0
        val width = params.getNumber("width") ?: 0
        val height = params.getNumber("height") ?: 0
        val rotate = params.getNumber("rotate") ?: 0
        // lineWidth defaults to 0.2 when absent. The SDK takes graphType before rotate, the
        // reverse of the key order read here.
        val lineWidth = params.getNumber("lineWidth") ?: 0.2
        val cornerRadius = params.getNumber("cornerRadius") ?: 0
        val graphType = params.getNumber("graphType") ?: 1
        val lineType = params.getNumber("lineType") ?: 1
		printerApi.drawLabelGraph(
			x.toFloat(),
			y.toFloat(),
			width.toFloat(),
			height.toFloat(),
			graphType.toInt(),
			rotate.toInt(),
			cornerRadius.toFloat(),
			lineWidth.toFloat(),
			lineType.toInt(),
			floatArrayOf(
				1F,
				1F
			)
		)
	}

	public fun generateLabelJson(): UTSJSONObject {
		val data = printerApi.generateLabelJson()
		// The SDK's bytes are turned into text with the platform's default charset. If parsing
		// yields null, an empty object is returned.
		val json = JSON.parseObject(String(data))
		return json ?: _uO()
	}

	public fun generatePrintPreviewImage(params: UTSJSONObject): UTSJSONObject {
		val printPreviewRotate = params.getNumber("rotate") ?: 0
		// The whole params object, rotate included, is stringified for the preview generator, and
		// its result is returned under the key "base64".
		return _uO(
			"base64" to PreviewUtilsNative.generatePrintPreviewImage(printPreviewRotate.toInt(), JSON.stringify(params))
		)
	}

	public fun getPaperInfos(callback: (result: UTSJSONObject) -> Unit) {
		val paper = printerApi.getPaperSize()
		// A null size means no paper info and is reported as a failure. Otherwise index 0 is the
		// width and index 1 the height, returned with code 0.
		if (paper == null) {
			callback(JCResponse.fail("No paper info, printer not connected"))
			return
		}
		callback(JCResponse.base(0, _uO(
			"width" to paper[0],
			"height" to paper[1]
		)))
	}

	private fun checkPermission() {
		val permissions: UTSArray<String> = UTSArray()
		// Android 12及以上
		if (Build.VERSION.SDK_INT >= 31) {
			permissions.push("android.permission.BLUETOOTH_SCAN")
			permissions.push("android.permission.BLUETOOTH_CONNECT")
		} else {
			permissions.push("android.permission.BLUETOOTH")
			permissions.push("android.permission.BLUETOOTH_ADMIN")
			permissions.push("android.permission.ACCESS_FINE_LOCATION")
		}
		// Both request callbacks are empty, so the outcome of the request is ignored here.
		UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permissions, { allRight, deniedList ->
		}, { doNotAskAgain, deniedList ->
		})

		// 检测是否已具备权限
		val deniedList = UTSAndroid.getSystemPermissionDenied(UTSAndroid.getUniActivity()!!, permissions)
		// This check runs right after the request and only logs whether all permissions are
		// already granted; nothing is returned or stored.
		if (deniedList.isEmpty()) {
			console.log("当前已具备指定权限")
		} else {
			console.log("当前没有具备指定权限")
		}
	}}
