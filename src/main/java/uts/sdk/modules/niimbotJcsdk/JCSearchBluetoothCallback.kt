/*
 * Collects Bluetooth printers found during a scan into the shared gDeviceList and delivers that
 * list to gGetBluetoothDeviceCallback when the scan ends. A device is dropped if its name is
 * already stored, or if gFilterNames is non-empty and none of the filters prefixes its name.
 */
package uts.sdk.modules.niimbotJcsdk

import com.gengcon.www.jcprintersdk.bean.PrinterDevice
import com.gengcon.www.jcprintersdk.callback.ScanCallback
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals

open class JCSearchBluetoothCallback : ScanCallback {
    override fun onScan(device: PrinterDevice) { 
        var name = device.getDeviceName() ?: "";
        var address = device.getDeviceAddress() ?: "";
        var rssi: Number = 0;
        var deviceType: Number = 0;

        // 已存在同名设备（或名称缺失）则不再添加
        var index: Number = 0;
        while(index < gDeviceList.length){
            // A missing stored name also counts as a match. A device sharing a name with an
            // earlier one is dropped even if its address differs.
            if(gDeviceList[index].getString("name")?.equals(name) ?: true){
                return;
            }
            index++;
        }

        var deviceObject = _uO(
            "name" to name,
            "address" to address,
            "rssi" to rssi,
            "deviceType" to deviceType
        )
        if(!numberEquals(gFilterNames.length, 0)){
            var nameMatches = false;
            var i: Number = 0;
            while(i < gFilterNames.length){
                var filterName = gFilterNames[i];
                // Prefix match ignoring case, so filter "ab" accepts "AB-01".
                if(name.startsWith(filterName, true)){
                    nameMatches = true;
                    break;
                }
                i++;
            }
            if(!nameMatches){
                return;
            }
        }
        gDeviceList.push(
            deviceObject
        );
    }
    override fun onFinish() {
        if(gGetBluetoothDeviceCallback != null){
            gGetBluetoothDeviceCallback!!.invoke(gDeviceList);
        }
        // Both are reset after every scan, so a scan that finishes with no callback registered
        // loses its results.
        gGetBluetoothDeviceCallback = null;
        gDeviceList = UTSArray<UTSJSONObject>();
    }
}
