/*
 * Serves a current one-time code to other apps through a read-only content provider. query takes
 * an account login as the selection string and returns a one-row, one-column cursor holding the
 * code. Before any lookup, the calling package must have the same set of signing certificates as
 * this package. If that check fails, or the context, selection, matching user or its secret is
 * missing, query returns null. User ids, logins and secrets are read from encrypted preferences
 * through SecurityDecoder, and insert, update and delete change nothing.
 */
package lordaren.com.gaijinpass

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.database.CharArrayBuffer
import android.database.ContentObserver
import android.database.Cursor
import android.database.DataSetObserver
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import app.securestorage.SecurityDecoder
import securestorage.TotpGenerator

class TotpCodeProvider: ContentProvider() {
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?) = null

    override fun onCreate(): Boolean {
        return true
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    /**
     * Every preference key containing user_id_ is decrypted into a user id. A null from
     * decryptValue throws NullPointerException here, and query does not catch it.
     */
    private fun collectUserIds(decoder: SecurityDecoder) =
        decoder.preferences.keys
            .filter { it.contains("user_id_") }
            .map { decoder.decryptValue(it)!! }

    // Only the first user id with a matching login is considered; a deleted one yields no result.
    private fun findUserIdByLogin(decoder: SecurityDecoder, login: String): String? {
        // Per-user values sit under the user id followed by a suffix, e.g. id 42 reads the key
        // 42login.
        val userId = collectUserIds(decoder).find {
            decoder.decryptValue("${it}login") == login
        } ?: return null
        // toBoolean is true only for the text true in any case, so a missing or other value counts
        // as not deleted.
        return if (decoder.decryptValue("${userId}isUserIdDeleted")?.toBoolean() == true) null else userId
    }

    /**
     * A fixed single-row cursor. Every position query reports row 0 as both first and last,
     * getString ignores the column index and returns code, and the other typed getters return
     * constants. close does nothing, so isClosed stays false.
     */
    private class CodeCursor(private val code: String) : Cursor {
        override fun close() {}

        override fun copyStringToBuffer(columnIndex: Int, buffer: CharArrayBuffer?) {}

        override fun deactivate() {}

        override fun getBlob(columnIndex: Int) = ByteArray(0)

        override fun getColumnCount() = 1

        override fun getColumnIndex(columnName: String?) = 0

        override fun getColumnIndexOrThrow(columnName: String?) = 0

        override fun getColumnName(columnIndex: Int) = "code"

        override fun getColumnNames() = arrayOf("code")

        override fun getCount() = 1

        override fun getDouble(columnIndex: Int) = 0.0

        override fun getExtras() = Bundle.EMPTY

        override fun getFloat(columnIndex: Int) = 0f

        override fun getInt(columnIndex: Int) = 0

        override fun getLong(columnIndex: Int) = 0L

        override fun getNotificationUri() = Uri.EMPTY

        override fun getPosition() = 0

        override fun getShort(columnIndex: Int) = (-1).toShort()

        override fun getString(columnIndex: Int) = code

        override fun getType(columnIndex: Int) = Cursor.FIELD_TYPE_STRING

        override fun getWantsAllOnMoveCalls() = true

        override fun isAfterLast() = false

        override fun isBeforeFirst() = false

        override fun isClosed() = false

        override fun isFirst() = true

        override fun isLast() = true

        override fun isNull(columnIndex: Int) = false

        override fun move(offset: Int) = false

        override fun moveToFirst() = true

        override fun moveToLast() = true

        override fun moveToNext() = false

        override fun moveToPosition(position: Int) = true

        override fun moveToPrevious() = true

        override fun registerContentObserver(contentObserver: ContentObserver?) {}

        override fun registerDataSetObserver(dataSetObserver: DataSetObserver?) {}

        override fun requery() = true

        override fun respond(bundle: Bundle?) = Bundle.EMPTY

        override fun setExtras(bundle: Bundle?) {}

        override fun setNotificationUri(
            contentResolver: ContentResolver?,
            uri: Uri?) {}

        override fun unregisterContentObserver(contentObserver: ContentObserver?) {}

        override fun unregisterDataSetObserver(dataSetObserver: DataSetObserver?) {}
    }

    /**
     * From API 28 the signers of the APK contents are read through signingInfo, and earlier
     * versions use the signatures field. The result is null without a context, and an unknown
     * package makes getPackageInfo throw, which isCallerTrusted catches.
     */
    private fun getSignatures(packageName: String): Array<Signature>? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context?.packageManager
                ?.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                ?.signingInfo
                ?.apkContentsSigners
        } else {
            context?.packageManager
                ?.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                ?.signatures
        }

    @Suppress("ReturnCount")
    private fun isCallerTrusted(): Boolean {
        try {
            // Signatures are compared both ways. For example, caller {A} against own {A, B} fails
            // the second loop, and caller {A, C} against own {A} fails the first.
            val ownSignatures = getSignatures("lordaren.com.gaijinpass") ?: return false
            // With no calling package the lookup uses an empty name. Any exception it raises lands
            // in the catch below and yields false.
            val callerSignatures = getSignatures(callingPackage ?: "") ?: return false
            for (callerSignature in callerSignatures)
                if (!ownSignatures.contains(callerSignature)) return false
            for (ownSignature in ownSignatures)
                if (!callerSignatures.contains(ownSignature)) return false
        } catch (e: Exception) {
            return false
        }
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        // Checks run in order: context, caller signatures, then selection. A caller that fails the
        // signature check gets null before any stored data is read.
        if (context == null) {
            Log.e("TotpCodeProvider", "Context is null")
            return null
        }
        if (!isCallerTrusted()) {
            Log.e("TotpCodeProvider", "Unknown application")
            return null
        }
        // The login must come in the selection argument. The uri, projection, selectionArgs and
        // sortOrder are ignored.
        selection ?: return null

        val ctx = context!!
        val decoder = SecurityDecoder(ctx)

        val userId = findUserIdByLogin(decoder, selection) ?: return null
        // The secret is stored under the user id plus secret, e.g. 42secret. Without it no code is
        // returned.
        val secret = decoder.decryptValue("${userId}secret") ?: return null
        val code =
            TotpGenerator.generate(ctx, secret, null)
        // The generated code becomes the only row's string value.
        return CodeCursor(code)
    }
}
