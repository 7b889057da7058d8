// Stand-in for the host app runtime's UTSAndroid: the host (the example or a test) sets activity.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

object UTSAndroid {
	var activity: Activity? = null

	fun getUniActivity(): Activity? = activity

	fun getAppContext(): Context? = activity?.applicationContext

	fun getDispatcher(name: String): UTSDispatcher = UTSDispatcher()

	fun requestSystemPermission(
		activity: Activity,
		permissions: List<String>,
		granted: (Boolean, List<String>) -> Unit,
		denied: (Boolean, List<String>) -> Unit
	) {
		activity.requestPermissions(permissions.toTypedArray(), 0)
		val deniedList = getSystemPermissionDenied(activity, permissions)
		if (deniedList.isEmpty()) granted(true, deniedList) else denied(false, deniedList)
	}

	fun getSystemPermissionDenied(activity: Activity, permissions: List<String>): List<String> =
		permissions.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
}

class UTSDispatcher {
	/** Runs the task on a background thread. */
	fun async(task: (Any?) -> Unit, param: Any?) {
		Thread { task(param) }.start()
	}
}
