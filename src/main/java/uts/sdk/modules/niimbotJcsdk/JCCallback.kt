/*
 * Receives connection and device-status events from the printer SDK. Only a disconnect is acted
 * on: it reports an info response through gReadPrintErrorCallback. Every other event is ignored.
 */
package uts.sdk.modules.niimbotJcsdk

import com.gengcon.www.jcprintersdk.callback.Callback

open class JCCallback: Callback {
	override fun onConnectSuccess(address: String, code: Int) {

	}
	override fun onDisConnect() {
		gReadPrintErrorCallback?.invoke(JCResponse.info(
			23,
			"Device disconnected"
		))
	}
	override fun onCoverStatus(status: Int) {

	}
	override fun onElectricityChange(level: Int) {

	}
	override fun onFirmErrors() {

	}
	override fun onPaperStatus(status: Int) {

	}
	override fun onRfidReadStatus(status: Int) {

	}
	override fun onRibbonRfidReadStatus(status: Int) {

	}
	override fun onRibbonStatus(status: Int) {

	}
}
