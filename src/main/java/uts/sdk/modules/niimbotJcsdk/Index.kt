/*
 * Holds module-wide state shared by the printer callbacks: one-shot result callbacks that are
 * invoked and then cleared, print progress counters, device lists and the single printer API
 * instance.
 */
package uts.sdk.modules.niimbotJcsdk

import com.gengcon.www.jcprintersdk.JCPrintApi
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

internal var gCancelJobCallback: ((UTSJSONObject) -> Unit)? = null

internal var gCommitDataCallback: ((UTSJSONObject) -> Unit)? = null

internal var gGetBluetoothDeviceCallback: ((UTSArray<UTSJSONObject>) -> Unit)? = null

internal var gGetWifiDeviceCallback: ((UTSArray<UTSJSONObject>) -> Unit)? = null

internal var gReadPrintCountCallback: ((UTSJSONObject) -> Unit)? = null

internal var gReadPrintErrorCallback: ((UTSJSONObject) -> Unit)? = null

internal var gStartJobCallback: ((UTSJSONObject) -> Unit)? = null

/**
 * Counts the pages reported by onProgress and is reset to 0 once it reaches gTotalCount.
 */
internal var gPrintedCount: Number = 0

internal var gTotalCount: Number = 0

internal var gDeviceList: UTSArray<UTSJSONObject> = UTSArray()

internal var gWifiDeviceList: UTSArray<UTSJSONObject> = UTSArray()

internal var gFilterNames: UTSArray<String> = UTSArray()

/**
 * Built with a JCCallback, which receives its connection events.
 */
internal var printerApi: JCPrintApi = JCPrintApi.getInstance(JCCallback())
