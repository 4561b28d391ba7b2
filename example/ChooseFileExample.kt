// Does the host's part under Robolectric and prints what the plug-in does; the README gives the command.
package example

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import picker.FilesProvider
import uts.sdk.modules.mChooseFile.MChooseFileOptionsJSONObject
import uts.sdk.modules.mChooseFile.onChooseFileByJs

@RunWith(RobolectricTestRunner::class)
class ChooseFileExample {
	@Test fun run() = runBlocking {
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		// The plug-in reaches the activity through UTSAndroid, so this has to run before
		// onChooseFileByJs.
		UTSAndroid.setUniActivity(activity)
		// Lets the content URIs made by FilesProvider.uriOf resolve to files on this machine.
		Robolectric.setupContentProvider(FilesProvider::class.java, FilesProvider.AUTHORITY)
		val result = onChooseFileByJs(MChooseFileOptionsJSONObject().apply {
			// A fileTypes property of image,doc becomes _uA("image", "doc"); if the property is
			// absent this stays null, which means any type.
			fileTypes = System.getProperty("fileTypes")?.let { _uA(*it.split(",").toTypedArray()) }
			// If the property is absent this stays null, which allows one file; a value that is
			// not a number throws NumberFormatException.
			maxSelectNumber = System.getProperty("maxSelectNumber")?.toInt()
		})
		val started = shadowOf(activity).nextStartedActivityForResult
		// The plug-in starts a chooser; the picker intent itself is the one inside its
		// EXTRA_INTENT.
		val picker = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
		println("picker: requestCode=${started.requestCode} type=${picker.type} EXTRA_MIME_TYPES=${picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.toList()} " +
			"EXTRA_ALLOW_MULTIPLE=${picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)}")
		// Empty pieces are dropped, so an absent or empty files property gives no URIs.
		val uris = System.getProperty("files").orEmpty().split(",").filter { it.isNotEmpty() }.map(FilesProvider::uriOf)
		// No URI stands for a cancelled pick, one URI goes in the Intent's data, and several go in
		// ClipData.
		val data = when (uris.size) {
			0 -> null
			1 -> Intent(null, uris[0])
			else -> Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } }
		}
		UTSAndroid.dispatchActivityResult(started.requestCode, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
		// A rejection is printed instead of failing the run.
		try { result.await()!!.tempFiles.let { files -> println("result: ${files.size} file(s)"); files.forEach { println("file: $it") } } } catch (e: Exception) { println("rejected: ${e.message}") }
	}
}
