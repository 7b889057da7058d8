/*
 * Records every Wi-Fi printer reported during a scan in gWifiDeviceList with deviceType 1 and rssi
 * 0, without removing duplicates or filtering by name. When the scan finishes, it passes the list
 * to gGetWifiDeviceCallback.
 */
package uts.sdk.modules.niimbotJcsdk

import com.gengcon.www.jcprintersdk.bean.PrinterDevice
import com.gengcon.www.jcprintersdk.callback.ScanCallback
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO

open class JCSearchWifiCallback : ScanCallback {
    override fun onScan(device: PrinterDevice) { 
        var name = device.getDeviceName() ?: "";
        var address = device.getDeviceAddress() ?: "";
        var rssi = 0;
        var deviceType: Number = 1;

        gWifiDeviceList.push(
            _uO(
                "name" to name,
                "address" to address,
                "rssi" to rssi,
                "deviceType" to deviceType
            )
        );
    }
    override fun onFinish() {
        if(gGetWifiDeviceCallback != null){
            gGetWifiDeviceCallback!!.invoke(gWifiDeviceList);
        }
        // Both the callback and the list are reset, so the next scan starts empty and needs a
        // newly registered callback.
        gGetWifiDeviceCallback = null;
        gWifiDeviceList = UTSArray<UTSJSONObject>();
    }
}
