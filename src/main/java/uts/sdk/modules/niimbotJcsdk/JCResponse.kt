/*
 * Builds the result objects handed back to JS callbacks. success and fail wrap an info message
 * with code 0 or -1, info accepts any code, and base merges a code field with extra fields.
 */
package uts.sdk.modules.niimbotJcsdk

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO

open class JCResponse {
    companion object {

        fun success(
            info: String
        ): UTSJSONObject {
            return JCResponse.info(0, info)
        }

        fun fail(
            info: String
        ): UTSJSONObject {
            return JCResponse.info(-1, info)
        }

        fun info(
            code: Number,
            info: String,
        ): UTSJSONObject {
            return JCResponse.base(code, _uO("info" to info))
        }

        fun base(
            code: Number,
            addition: UTSJSONObject
        ): UTSJSONObject {
            // Example: success("done") goes through info(0, "done") and yields {code: 0, info:
            // "done"}.
            return UTSJSONObject.assign(
                _uO("code" to code),
                addition
            )
        }
    }
}
