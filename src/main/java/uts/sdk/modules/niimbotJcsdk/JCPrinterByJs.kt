/*
 * Exposes the JCPrinter operations to JavaScript callers by forwarding each call to the inherited
 * method of the same base name. Methods without a callback pass their arguments and return values
 * straight through. Methods that take a UTSCallback first make sure its fnJS slot holds a Kotlin
 * lambda that forwards results to callback.invoke. They then hand that lambda, cast to the typed
 * function the inherited method expects, so results travel from the printer SDK back through the
 * lambda to the JS side.
 */
package uts.sdk.modules.niimbotJcsdk

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

// 用来专门处理js的回调
open class JCPrinterByJs : JCPrinter() {

    /** 初始化 */
    open fun initSDKByJs() {
        this.initSDK()
    }
    /** 打开sdk调试日志 */
    open fun enableDebugLogByJs() {
        this.enableDebugLog()
    }
    /** 读取打印数量信息的回调 */
    open fun didReadPrintCountInfoByJs(callback: UTSCallback) {
        // The lambda is created only once per UTSCallback. If the same callback object is passed
        // again, it keeps the lambda stored on first use, so the inherited method receives the
        // same function instance each time.
        if(callback.fnJS == null){
            callback.fnJS = { data: UTSJSONObject -> 
                callback.invoke(data);
            }
        }
        // The cast relies on fnJS holding a one-argument function, which the lambda above
        // guarantees when fnJS starts out null.
        this.didReadPrintCountInfo(callback.fnJS as (data: UTSJSONObject) -> Unit)
    }
    /** 打印错误的回调 */
    open fun didReadPrintErrorInfoByJs(callback: UTSCallback) {
        if(callback.fnJS == null){
            callback.fnJS = { data: UTSJSONObject -> 
                callback.invoke(data);
            }
        }
        this.didReadPrintErrorInfo(callback.fnJS as (data: UTSJSONObject) -> Unit)
    }
    /** 连接WIFI打印机 */
    open fun configWifiByJs(params: UTSJSONObject, callback: UTSCallback) {
        if(callback.fnJS == null){
            callback.fnJS = { data: UTSJSONObject -> 
                callback.invoke(data);
            }
        }
        this.configWifi(params, callback.fnJS as (data: UTSJSONObject) -> Unit)
    }
    /** 获取WIFI打印机列表 */
    open fun getWifiDevicesByJs(callback: UTSCallback) {
        if (callback.fnJS == null) {
            // Device listings report a UTSArray of device objects rather than a single object, so
            // this lambda takes an array.
            callback.fnJS = { array: UTSArray<UTSJSONObject> ->
                callback.invoke(array);
            }
        }
        this.getWifiDevices(callback.fnJS as (array: UTSArray<UTSJSONObject>) -> Unit)
    }
    /** 获取蓝牙打印机列表 */
    open fun getBluetoothDevicesByJs(callback: UTSCallback) {
        if(callback.fnJS == null){
            callback.fnJS = { array: UTSArray<UTSJSONObject> -> 
                callback.invoke(array);
            }
        }
        this.getBluetoothDevices(callback.fnJS as (array: UTSArray<UTSJSONObject>) -> Unit)
    }
    /** 获取蓝牙打印机列表 过滤名称 */
    open fun getBluetoothDevicesWithNameByJs(params: UTSJSONObject, callback: UTSCallback) {
        if(callback.fnJS == null){
            callback.fnJS = { array: UTSArray<UTSJSONObject> -> 
                callback.invoke(array);
            }
        }
        this.getBluetoothDevicesWithName(params, callback.fnJS as (array: UTSArray<UTSJSONObject>) -> Unit)
    }
    /** 连接蓝牙打印机 */
    open fun openPrinterByDeviceByJs(param: UTSJSONObject, callback: UTSCallback) {
        if(callback.fnJS == null){
            callback.fnJS = { data: UTSJSONObject -> 
                callback.invoke(data);
            }
        }
        this.openPrinterByDevice(param, callback.fnJS as (data: UTSJSONObject) -> Unit)
    }
    /** 断开连接 */
    open fun closeByJs() {
        this.close()
    }
    /** 获取蓝牙连接状态 */
    open fun isConnectedByJs(): UTSJSONObject {
        // Returns the status object synchronously with no callback involved, exactly as the
        // inherited method builds it.
        return this.isConnected()
    }
    /** 开始打印任务 */
    open fun startJobByJs(params: UTSJSONObject, callback: UTSCallback) {
        if(callback.fnJS == null){
            callback.fnJS = { data: UTSJSONObject -> 
                callback.invoke(data);
            }
        }
        this.startJob(params, callback.fnJS as (data: UTSJSONObject) -> Unit)
    }
    /** 开始打印 */
    open fun printDataByJs(printData: UTSJSONObject, configJsonObj: UTSJSONObject, callback: UTSCallback) {
        if(callback.fnJS == null){
            callback.fnJS = { data: UTSJSONObject -> 
                callback.invoke(data);
            }
        }
        // printData and configJsonObj are passed through unchanged, and the outcome reaches JS
        // only through the callback.
        this.printData(printData, configJsonObj, callback.fnJS as (data: UTSJSONObject) -> Unit)
    }
    /** 标签模式取消打印 */
    open fun cancelJobByJs(callback: UTSCallback) {
        if(callback.fnJS == null){
            callback.fnJS = { data: UTSJSONObject -> 
                callback.invoke(data);
            }
        }
        this.cancelJob(callback.fnJS as (data: UTSJSONObject) -> Unit)
    }
    /** 初始化绘图画板 */
    open fun initDrawingBoardByJs(params: UTSJSONObject) {
        // This and the following drawing calls, up to generatePrintPreviewImage, forward params
        // and return values unchanged. This class enforces no order among them; any required
        // sequence is up to the inherited methods.
        this.initDrawingBoard(params)
    }
    /** 绘制文字 */
    open fun drawLabelTextByJs(params: UTSJSONObject) {
        this.drawLabelText(params)
    }
    /** 绘制条形码 */
    open fun drawLabelBarCodeByJs(params: UTSJSONObject) {
        this.drawLabelBarCode(params)
    }
    /** 绘制二维码 */
    open fun drawLabelQrCodeByJs(params: UTSJSONObject) {
        this.drawLabelQrCode(params)
    }
    /** 绘制线段 */
    open fun drawLabelLineByJs(params: UTSJSONObject) {
        this.drawLabelLine(params)
    }
    /** 绘制图像 */
    open fun drawLabelImageByJs(params: UTSJSONObject) {
        this.drawLabelImage(params)
    }
    /** 绘制图形 */
    open fun drawLabelGraphByJs(params: UTSJSONObject) {
        this.drawLabelGraph(params)
    }
    /** 生成标签数据 */
    open fun generateLabelJsonByJs(): UTSJSONObject {
        return this.generateLabelJson()
    }
    /** 获取预览图片 */
    open fun generatePrintPreviewImageByJs(params: UTSJSONObject): UTSJSONObject {
        return this.generatePrintPreviewImage(params)
    }
    /** 获取预览图片用的纸张信息 */
    open fun getPaperInfosByJs(callback: UTSCallback) {
        if(callback.fnJS == null){
            callback.fnJS = { data: UTSJSONObject -> 
                callback.invoke(data);
            }
        }
        // Uses the same fnJS wrapping as the other callback methods, so the paper information
        // reaches JS through callback.invoke.
        this.getPaperInfos(callback.fnJS as (data: UTSJSONObject) -> Unit)
    }
}
