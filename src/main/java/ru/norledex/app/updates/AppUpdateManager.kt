/*
 * Compares version strings to decide whether a release is newer, and downloads a release package,
 * checks its SHA-256 digest and hands it to the system installer. downloadAndInstall checks
 * install permission first, then writes into a cache subfolder, verifies the file with sha256, and
 * only after that opens the installer. Any failure after the permission check is thrown as an
 * IllegalStateException rather than returned. One shared OkHttp client serves all downloads, with
 * a 90-second read timeout for large files.
 */
package ru.norledex.app.updates

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.norledex.app.BuildConfig
import ru.norledex.app.data.AppRelease

internal object AppUpdateManager {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    // Compares dot-separated numeric versions; a "-suffix" on the installed version is ignored.
    fun isNewer(candidate: String, current: String = BuildConfig.VERSION_NAME): Boolean {
        val next = candidate.split('.').map { it.toIntOrNull() ?: 0 }
        // Non-numeric parts become 0, so with a candidate of 1.10 and an installed 1.9-beta the
        // lists are [1,10] and [1,9].
        val installed = current.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        // Missing trailing parts count as 0, so 1.2 equals 1.2.0. The first nonzero difference
        // decides: 10 - 9 = +1 means newer.
        val difference = (0 until maxOf(next.size, installed.size)).asSequence()
            .map { index -> (next.getOrNull(index) ?: 0) - (installed.getOrNull(index) ?: 0) }
            .firstOrNull { it != 0 }
        // Equal versions give null, which yields false.
        return difference != null && difference > 0
    }

    suspend fun downloadAndInstall(context: Context, release: AppRelease): UpdateInstallResult = withContext(Dispatchers.IO) {
        // Without install permission nothing is downloaded; the settings screen opens and the
        // caller must retry.
        if (!context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return@withContext UpdateInstallResult.PermissionRequested
        }
        val directory = File(context.cacheDir, "updates").apply { mkdirs() }
        val apk = File(directory, release.filename)
        // Comparing canonical paths rejects filenames, such as ones containing "..", that would
        // resolve outside the updates folder.
        if (!apk.canonicalPath.startsWith(directory.canonicalPath + File.separator)) error("Недопустимое имя файла обновления")
        val endpoint = if (release.url.startsWith("http")) release.url else "https://downloads.example".trimEnd('/') + release.url
        client.newCall(Request.Builder().url(endpoint).build()).execute().use { response ->
            if (!response.isSuccessful) error("Сервер вернул ошибку ${response.code}")
            val body = response.body ?: error("Сервер вернул пустой файл")
            // An existing file with the same name is overwritten.
            FileOutputStream(apk).use { output -> body.byteStream().use { input -> input.copyTo(output) } }
        }
        // The comparison ignores case because sha256 yields lowercase hex.
        if (!sha256(apk).equals(release.sha256, ignoreCase = true)) {
            // The file is deleted before throwing, so a mismatched package is not kept in the
            // cache.
            apk.delete()
            error("Проверка загруженного файла не пройдена")
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", apk)
        // The read-URI grant lets the installer open the cached file through this content URI.
        context.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
        UpdateInstallResult.InstallerOpened
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return digest.digest().joinToString("") { "%02x".format(Locale.US, it) }
    }
}
