/*
 * JSON-backed counterpart of MChooseFileOptions, copied field by field in onChooseFileByJs.
 */
package uts.sdk.modules.mChooseFile

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class MChooseFileOptionsJSONObject() : UTSJSONObject() {
    open var fileTypes: UTSArray<String>? = null
    open var maxSelectNumber: Number? = null
    open var useBase64: Boolean? = null
}
