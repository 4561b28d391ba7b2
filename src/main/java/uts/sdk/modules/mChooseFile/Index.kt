/*
 * Lets the user pick one or more files through Android's system picker and returns a promise of
 * per-file records. Requested category keys are turned into a deduplicated MIME list through
 * TYPE_MIME_MAP. That map is filled by the top-level run block when the file's properties
 * initialize. The MIME list sets the GET_CONTENT intent's type and extras. onChooseFile registers
 * an activity-result listener, launches the chooser, and in the listener reads each returned URI
 * through processUri, resolving once every lookup settles. onChooseFileByJs copies JSON options
 * into MChooseFileOptions and exposes the same promise as a Deferred.
 */
package uts.sdk.modules.mChooseFile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.resolveUTSValueIterator
import io.dcloud.uts.split
import io.dcloud.uts.toDeferred
import io.dcloud.uts.wrapUTSPromise
import kotlinx.coroutines.Deferred

/**
 * Per-category MIME lists keyed "doc", "text" and "archive"; the run block below copies each list
 * into TYPE_MIME_MAP under the same key.
 */
val FILE_TYPE_MIME_MAP: UTSJSONObject = object : UTSJSONObject() {
	var doc: UTSArray<String> = _uA<String>(
		"application/pdf",
		"application/msword",
		"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
		"application/vnd.ms-excel",
		"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
		"application/vnd.ms-powerpoint",
		"application/vnd.openxmlformats-officedocument.presentationml.presentation"
	)
	var text: UTSArray<String> = _uA<String>(
		"text/plain",
		"text/rtf",
		"text/html",
		"application/json",
		"application/xml",
		"text/xml",
		"text/css",
		"text/javascript",
		"application/javascript"
	)
	var archive: UTSArray<String> = _uA<String>(
		"application/zip",
		"application/x-rar-compressed",
		"application/x-7z-compressed",
		"application/x-tar",
		"application/gzip"
	)
}

/**
 * Wildcard lists used as they are for the broad categories; "file" matches any application/
 * subtype.
 */
val FILE_MIME_TYPES: UTSArray<String> = _uA("application/*")
val IMAGE_MIME_TYPES: UTSArray<String> = _uA("image/*")
val VIDEO_MIME_TYPES: UTSArray<String> = _uA("video/*")
val AUDIO_MIME_TYPES: UTSArray<String> = _uA("audio/*")


/**
 * Maps a category key to its MIME list; the empty list stored under "all" means no restriction.
 */
val TYPE_MIME_MAP = Map<String, UTSArray<String>>()

/**
 * Runs while this file's top-level properties initialize, after FILE_TYPE_MIME_MAP, so
 * onChooseFile always sees a filled map; the value itself is only a Unit marker.
 */
val typeMimeMapFilled = run {
	TYPE_MIME_MAP.set("all", UTSArray<String>()); // 所有类型不限制
	TYPE_MIME_MAP.set("image", IMAGE_MIME_TYPES);
	TYPE_MIME_MAP.set("video", VIDEO_MIME_TYPES);
	TYPE_MIME_MAP.set("audio", AUDIO_MIME_TYPES);
	console.log("FILE_MIME_TYPES", FILE_MIME_TYPES)
	TYPE_MIME_MAP.set("file", FILE_MIME_TYPES);
	TYPE_MIME_MAP.set("doc", FILE_TYPE_MIME_MAP.get("doc") as UTSArray<String>);
	TYPE_MIME_MAP.set("text", FILE_TYPE_MIME_MAP.get("text") as UTSArray<String>);
	TYPE_MIME_MAP.set("archive", FILE_TYPE_MIME_MAP.get("archive") as UTSArray<String>)
}

/**
 * 选择文件
 * 通过系统文件管理器选择文件。
 */

fun  onChooseFile(options: MChooseFileOptions): UTSPromise<MChooseFileResult> {
	return wrapUTSPromise(suspend w@{
		// A missing limit means one file; 0 or below is treated later as no limit.
		val maxCount: Number = options.maxSelectNumber ?: 1;
		// 类型映射，支持 image/video/audio 等，默认all
		val fileTypes = options.fileTypes ?: _uA("all")
		val mimeTypes = UTSArray<String>()
		for (t in resolveUTSValueIterator(fileTypes)) {
			val arr = TYPE_MIME_MAP.get(t);
			if (arr == null) continue;
			// "all" anywhere in the list means any type: the list is emptied and the scan stops.
			if (t == "all") {
				mimeTypes.clear()
				break
			}
			for (mt in resolveUTSValueIterator(arr)) {
				if (mimeTypes.indexOf(mt) < 0) {
					 mimeTypes.push(mt);
				}
			}
		}
		return@w UTSPromise<MChooseFileResult>(fun(resolve, reject) {

			try {
				// Without an activity the call rejects before any result listener is registered.
				val activity = UTSAndroid.getUniActivity();
				if (activity == null) {
					reject(9010001);
					return;
				}

				// 创建选择文件的Intent
				val reqCode: Number = 9527
				var intent = Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
					if (mimeTypes.length == 0) {
						intent.type = "*/*";
					} else if (mimeTypes.length == 1) {
						intent.type = mimeTypes[0];
					} else {
						// 检查是否所有类型都属于同一大类，如 image/*
						val prefix = mimeTypes[0].split("/")[0]
						if (mimeTypes.every { it.startsWith("$prefix/") || it == "$prefix/*" } && (prefix == "image" || prefix == "video" || prefix == "audio")) {
							intent.type = "${prefix}/*"
					} else {
						// Disjoint types: any type as the base, EXTRA_MIME_TYPES carries the whole list.
						intent.type = "*/*"
						intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
					}
				}

				// Multiple selection is offered when the limit is above 1, or 0 and below (no limit).
				if (maxCount > 1 || maxCount <= 0) {
					intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				}

				val chooserIntent = Intent.createChooser(intent, "选择文件");

				 // Registered before the chooser starts so its result arrives here; results
				 // carrying other request codes are ignored.
				 UTSAndroid.onAppActivityResult(fun(realRequestId: Number, realResultCode: Number, data: Intent?) {
					// 判断请求类型
					if (!numberEquals(realRequestId, reqCode)) {
						return;
					}

					// 判断是否成功
					if (!numberEquals(realResultCode, Activity.RESULT_OK)) {
						// 用户取消
						resolve(MChooseFileResult(UTSArray()));
						return;
					}

					// An OK result without an Intent rejects, unlike a cancel, which resolves with
					// an empty list.
					if (data == null) {
						reject(9010001);
						return;
					}

					// 获取选择的文件
					val context = UTSAndroid.getAppContext()!!;
					val contentResolver = context.getContentResolver();
					// Each URI always gets tempFilePath. Name and size are added only when the
					// provider returns those columns, and type falls back to
					// application/octet-stream. A failed query is logged and the partial record
					// still resolves, so one unreadable file does not reject the batch.
					fun processUri(uri: Uri): UTSPromise<Any?> {
						return wrapUTSPromise(suspend w@{
							val fileInfo = Map<String,Any>()
							fileInfo.set("tempFilePath", uri.toString())
							try {
								// 获取文件信息
								val cursor = contentResolver.query(uri, null, null, null, null);
								cursor?.use { if (cursor.moveToFirst()) {
									val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
									val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

									if (nameIndex >= 0) {
										fileInfo.set("name", cursor.getString(nameIndex));
									}

									if (sizeIndex >= 0) {
										fileInfo.set("size", cursor.getLong(sizeIndex));
									}
								} }

								// 获取MIME类型
								val mimeType = contentResolver.getType(uri);
								fileInfo.set("type", mimeType ?: "application/octet-stream");
							} catch (e: Throwable) {
								console.error("读取文件失败:", e)
							}
							return@w fileInfo;
						})
					};

					// 处理选择结果
					val fileArray = UTSArray<Any?>();
					val clipData = data.getClipData();

					if (clipData != null) {
						// 多选情况，数量不大于 0 时不限制
						val limit: Number = if (maxCount <= 0) clipData.getItemCount() else maxCount
						val count = Math.min(clipData.getItemCount(), limit);
						var i = 0
						while (i < count) {
							val uri = clipData.getItemAt(i).getUri();
							if (uri != null) {
								fileArray.push(processUri(uri));
							}
							i++
						}
					} else {
						// 单选情况
						val uri = data.getData();
						// A single pick arrives through getData; with no URI the result list is
						// empty.
						if (uri != null) {
							fileArray.push(processUri(uri));
						}
					}

					// Resolves with the records in pick order once every processUri promise
					// settles; any rejection rejects the whole call.
					UTSPromise.all(fileArray).then(fun(fileArr: UTSArray<Any?>) {
						resolve(MChooseFileResult(fileArr));
					}).`catch`(fun() {
						reject(9010001);
					});

				});

				// Converted because startActivityForResult takes an Int request code.
				activity.startActivityForResult(chooserIntent,reqCode.toInt());
			} catch (e: Throwable) {
				// Any exception while building or launching the intent rejects the promise instead
				// of propagating.
				reject(9010001);
			}
		});	})
}

/**
 * 将 JSON 配置转换为 MChooseFileOptions 后选择文件
 * @param options 选择文件配置
 */
 suspend fun onChooseFileByJs(options: MChooseFileOptionsJSONObject):  Deferred<MChooseFileResult?> { 
	// Field-by-field copy; the returned Deferred completes with the same result as onChooseFile.
	val nativeOptions = MChooseFileOptions(
		useBase64 = options.useBase64,
		maxSelectNumber = options.maxSelectNumber,
		fileTypes = options.fileTypes
	)
	return onChooseFile(nativeOptions).toDeferred() 
}
