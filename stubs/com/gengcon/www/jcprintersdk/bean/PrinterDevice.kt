// Stand-in for the printer SDK's device bean (no registry serves the SDK).
package com.gengcon.www.jcprintersdk.bean

class PrinterDevice(private val name: String?, private val address: String?) {
	fun getDeviceName(): String? = name

	fun getDeviceAddress(): String? = address
}
