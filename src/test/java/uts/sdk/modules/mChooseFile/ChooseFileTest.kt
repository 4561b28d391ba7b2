/*
 * Tests the file-choosing plug-in under Robolectric by acting as its host. setUp builds an
 * activity, hands it to UTSAndroid and registers FilesProvider, so that content URIs point at real
 * files on this machine. Each test calls onChooseFile, checks the chooser intent the plug-in
 * started, answers it through UTSAndroid.dispatchActivityResult, and then reads the promise
 * through a Deferred. The stub promise settles on the caller's thread, so getCompleted can be read
 * straight after the dispatch. Each dispatch answers the choose call made just before it.
 */
package uts.sdk.modules.mChooseFile

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.toDeferred
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import picker.FilesProvider

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ChooseFileTest {
	private lateinit var activity: Activity

	@Before fun setUp() {
		activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.setUniActivity(activity)
		Robolectric.setupContentProvider(FilesProvider::class.java, FilesProvider.AUTHORITY)
	}

	/**
	 * Turns onChooseFile's promise into a Deferred, so a test can read getCompleted or
	 * getCompletionExceptionOrNull without suspending; passing null for either argument tests the
	 * plug-in's defaults.
	 */
	private fun choose(fileTypes: UTSArray<String>?, max: Number?) = onChooseFile(MChooseFileOptions(maxSelectNumber = max, fileTypes = fileTypes)).toDeferred()

	/**
	 * Robolectric's nextStartedActivityForResult removes the entry it returns, so each open or
	 * choose is matched by at most one call here; the request code 9527 and the title are the ones
	 * the plug-in must use.
	 */
	private fun picker(): Intent {
		val started = shadowOf(activity).nextStartedActivityForResult
		assertEquals(9527, started.requestCode)
		assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
		assertEquals("选择文件", started.intent.getCharSequenceExtra(Intent.EXTRA_TITLE))
		return started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
	}

	/**
	 * Only builds the picker intent; nothing is dispatched, so the promise from choose stays
	 * pending and is dropped.
	 */
	private fun open(fileTypes: UTSArray<String>?, max: Number?): Intent { choose(fileTypes, max); return picker() }

	/**
	 * Needs at least one URI; a single URI goes in the Intent's data, and several go in ClipData
	 * in order, with the first as the initial item.
	 */
	private fun pick(vararg uris: Uri) = UTSAndroid.dispatchActivityResult(9527, Activity.RESULT_OK,
		if (uris.size == 1) Intent(null, uris[0]) else Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } })

	/**
	 * The expected entry holds the FilesProvider URI as tempFilePath, the bare file name, the
	 * file's length on disk and the given MIME type.
	 */
	private fun assertEntry(path: String, type: String, entry: Any?) {
		val uri = FilesProvider.uriOf(path).toString()
		assertEquals(mapOf("tempFilePath" to uri, "name" to File(path).name, "size" to File(path).length(), "type" to type), entry)
	}

	@Test fun opensTheSystemPicker() {
		val intent = open(_uA("image"), 3)
		assertEquals(Intent.ACTION_GET_CONTENT, intent.action)
		assertTrue(intent.hasCategory(Intent.CATEGORY_OPENABLE))
		assertEquals("image/*", intent.type)
		assertTrue(intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
		// defaults: any type, one file
		open(null, null).let { assertEquals("*/*", it.type); assertNull(it.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)); assertFalse(it.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE)) }
		// "all" anywhere in the list means any type
		assertEquals("*/*", open(_uA("image", "all"), 1).type)
		// a mixed list goes in EXTRA_MIME_TYPES under */*; unknown names are skipped
		open(_uA("doc", "nope"), 1).let { assertEquals("*/*", it.type); assertEquals(7, it.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.size) }
		// 0 means no limit, so several files may be picked
		open(_uA("file"), 0).let { assertEquals("application/*", it.type); assertTrue(it.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) }
	}

	@Test fun getsThePickedFiles() {
		// URLConnection cannot guess a type for .gitignore, so FilesProvider gives null and the
		// plug-in is expected to report application/octet-stream.
		val files = listOf("pom.xml", ".gitignore", "src/test/resources/robolectric.properties")
		val uris = files.map(FilesProvider::uriOf).toTypedArray()
		val capped = choose(null, 2)
		pick(*uris)
		// With a limit of 2 and three files picked, only the first two come back, in pick order.
		capped.getCompleted().tempFiles.let { assertEquals(2, it.size); assertEntry(files[0], "application/xml", it[0]); assertEntry(files[1], "application/octet-stream", it[1]) }
		val unlimited = choose(null, 0)
		pick(*uris)
		// A limit of 0 keeps all three files.
		assertEquals(3, unlimited.getCompleted().tempFiles.size)
		val single = choose(null, null)
		pick(FilesProvider.uriOf("pom.xml"))
		single.getCompleted().tempFiles.let { assertEquals(1, it.size); assertEntry("pom.xml", "application/xml", it[0]) }
		val unknown = choose(null, null)
		// This authority has no provider, yet the plug-in still returns an entry whose
		// tempFilePath is the URI as given.
		pick(Uri.parse("content://gone/x"))
		assertEquals("content://gone/x", (unknown.getCompleted().tempFiles[0] as Map<*, *>)["tempFilePath"])
	}

	@Test fun cancelAndErrors() {
		val cancelled = choose(null, null)
		UTSAndroid.dispatchActivityResult(9527, Activity.RESULT_CANCELED, null)
		// A cancelled pick resolves with an empty list instead of rejecting.
		assertEquals(0, cancelled.getCompleted().tempFiles.size)
		val noData = choose(null, null)
		UTSAndroid.dispatchActivityResult(9527, Activity.RESULT_OK, null)
		// RESULT_OK without data rejects, with 9010001 as the message.
		assertEquals("9010001", noData.getCompletionExceptionOrNull()?.message)
		val other = choose(null, null)
		UTSAndroid.dispatchActivityResult(1, Activity.RESULT_OK, null)
		// A result with another request code is ignored, so the promise stays pending.
		assertFalse(other.isCompleted)
		UTSAndroid.setUniActivity(null)
		// With no host activity, choose rejects at once with the same code.
		assertEquals("9010001", choose(null, null).getCompletionExceptionOrNull()?.message)
	}

	/**
	 * The JS-side entry takes a MChooseFileOptionsJSONObject and its result is awaited, so the
	 * test runs inside runBlocking.
	 */
	@Test fun choosesFilesFromTheJsSide() = runBlocking {
		val result = onChooseFileByJs(MChooseFileOptionsJSONObject().apply { fileTypes = _uA("image"); maxSelectNumber = 2 })
		picker().let { assertEquals("image/*", it.type); assertTrue(it.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) }
		pick(FilesProvider.uriOf("pom.xml"))
		assertEntry("pom.xml", "application/xml", result.await()!!.tempFiles[0])
	}
}
