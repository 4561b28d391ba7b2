package uts.sdk.modules.mChooseFile

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * One entry per picked file: tempFilePath, name, size and type.
 */
open class MChooseFileResult(
	open var tempFiles: UTSArray<Any?>,
) : UTSObject() { }
