/*
 * Native option holder for onChooseFile: an optional flag, the selection limit and category keys.
 */
package uts.sdk.modules.mChooseFile

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class MChooseFileOptions(
    open var useBase64: Boolean? = null,
 	open var maxSelectNumber: Number? = null,
	open var fileTypes: UTSArray<String>? = null,

) : UTSObject() { }
