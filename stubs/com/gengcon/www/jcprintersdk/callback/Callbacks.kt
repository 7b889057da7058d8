// Stand-in for the printer SDK's callback types (no registry serves the SDK).
package com.gengcon.www.jcprintersdk.callback

import com.gengcon.www.jcprintersdk.bean.PrinterDevice
import java.util.HashMap

/** Connection and status events of the connected printer. */
interface Callback {
	fun onConnectSuccess(address: String, code: Int)
	fun onDisConnect()
	fun onCoverStatus(status: Int)
	fun onElectricityChange(level: Int)
	fun onFirmErrors()
	fun onPaperStatus(status: Int)
	fun onRfidReadStatus(status: Int)
	fun onRibbonRfidReadStatus(status: Int)
	fun onRibbonStatus(status: Int)
}

/** Events of a print job. */
interface PrintCallback {
	fun onError(code: Int)
	fun onError(errorCode: Int, status: Int)
	fun onBufferFree(length: Int, totalNumber: Int)
	fun onProgress(totalNumber: Int, pageNumber: Int, extra: HashMap<String, Any>)
	fun onCancelJob(result: Boolean)
}

/** Printers found by a scan. */
interface ScanCallback {
	fun onScan(device: PrinterDevice)
	fun onFinish()
}
