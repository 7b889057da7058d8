/*
 * Turns print-job events into responses for the one-shot callbacks held in the module state. Each
 * callback is cleared after use, so a later event cannot answer the same request twice. Errors and
 * cancellation fail any pending commit. Free buffer space completes a pending commit and a pending
 * start. Progress events count pages until gTotalCount is reached, which ends the job.
 */
package uts.sdk.modules.niimbotJcsdk

import com.gengcon.www.jcprintersdk.callback.PrintCallback
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import java.util.HashMap

internal open class JCPrintCallback: PrintCallback {
	override fun onError(code: Int) {
		gReadPrintErrorCallback?.invoke(JCResponse.info(
			code,
			""
		))
		gCommitDataCallback?.invoke(JCResponse.fail("error code:$code"))
		gCommitDataCallback = null

		// Codes 19 and 30 leave the job open; every other code ends it.
		if (!_uA(19, 30).includes(code)) {
			printerApi.endPrintJob()
		}
	}

	/**
	 * 打印状态为 2 时结束打印作业
	 * @param errorCode 错误码
	 * @param status 打印状态
	 */
	override fun onError(errorCode: Int,status: Int) {
		
		gReadPrintErrorCallback?.invoke(JCResponse.info(
			errorCode,
			""
		))
		gCommitDataCallback?.invoke(JCResponse.fail("commit data error"))
		gCommitDataCallback = null
		if (status == 2) {
			printerApi.endPrintJob()
		}
	}

	override fun onBufferFree(length: Int, totalNumber: Int) {
		// Cleared after reporting, so each commit gets one answer.
		gCommitDataCallback?.invoke(JCResponse.success("OK"))
		gCommitDataCallback = null

		if (gStartJobCallback != null) {
			gStartJobCallback?.invoke(JCResponse.success("OK"))
			gStartJobCallback = null
		}
	}

	/**
	 * 计数已打印张数，达到总数时结束打印作业
	 */
	override fun onProgress(totalNumber: Int, pageNumber: Int, extra: HashMap<String,Any>) {
		gPrintedCount++

		gReadPrintCountCallback?.invoke(JCResponse.base(0, _uO("count" to gPrintedCount)))

		// Example: with gTotalCount at 3, the third progress event ends the job and resets the
		// count to 0, while gTotalCount itself stays unchanged.
		if (gPrintedCount >= gTotalCount) {
			printerApi.endPrintJob()
			gPrintedCount = 0
		}
	}

	override fun onCancelJob(result: Boolean) {
		gCancelJobCallback?.invoke(JCResponse.success("OK"))
		gCancelJobCallback = null
		gCommitDataCallback?.invoke(JCResponse.fail("commitJon fail, called cancel job"))
		gCommitDataCallback = null
	}

}
