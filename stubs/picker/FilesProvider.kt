// Stand-in for the system picker's document provider: content://picker.files/<path> names a file of this machine.
package picker

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection

class FilesProvider : ContentProvider() {
	override fun onCreate() = true
	/**
	 * Ignores the projection, selection and order, and always returns a single row of name and
	 * size, whereas a ContentProvider should return the columns it is asked for.
	 */
	override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
		File(uri.path!!).let { MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(it.name, it.length())) } }
	override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.lastPathSegment)
	override fun insert(uri: Uri, values: ContentValues?): Uri? = null
	override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
	override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

	companion object {
		const val AUTHORITY = "picker.files"
		fun uriOf(path: String): Uri = Uri.parse("content://$AUTHORITY" + File(path).absolutePath)
	}
}
