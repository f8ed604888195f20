/*
 * Reacts to DownloadManager completion broadcasts by opening the system package installer for a
 * downloaded APK. It acts only when the broadcast's download id equals the "downloadId" saved in
 * the "ws" preferences, so other downloads are ignored. On Android O and later, the APK is read
 * from a fixed Download path and shared through a FileProvider content URI, and only if the app
 * may request installs. On older versions, its path comes from the DownloadManager record. In both
 * cases the signature check must pass first.
 */
package cn.veldetro.weather_service

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import java.io.File

@Suppress("DEPRECATION")
class DownLoadBroadcastReceiver : BroadcastReceiver() {

    // Starts installing the update once its download has finished
    override fun onReceive(context: Context, intent: Intent) {
        // The default is -1, while a missing saved id reads as 0, so a broadcast without an id
        // never matches an unset preference.
        val completeId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        val sp = context.getSharedPreferences("ws", Context.MODE_PRIVATE)
        val downloadId = sp.getLong("downloadId", 0)
        if (downloadId == completeId) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                // If the user has not allowed this app to install packages, this is false and the
                // broadcast is dropped without notice.
                val b = context.packageManager.canRequestPackageInstalls()
                val apkFile = File("/storage/emulated/0/Download/WeatherService.apk")
                if (b && isSignedLikeThisApp(context, apkFile.path)) {
                    val installIntent = Intent(Intent.ACTION_VIEW)
                    // The authority must match the one declared for the FileProvider, or
                    // getUriForFile throws.
                    val contentUri: Uri = FileProvider.getUriForFile(
                        context,
                        "cn.veldetro.weather_service.fileProvider",
                        apkFile
                    )
                    installIntent.setDataAndType(contentUri,"application/vnd.android.package-archive")
                    // This grants the installer read access to the content URI.
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // This is needed because a receiver's context is not an activity.
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(installIntent)
                }
            }else{
                val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // use closes the cursor. If no row matches, or the local URI is null, localPath
                // stays null and nothing is installed.
                val localPath = manager.query(DownloadManager.Query().setFilterById(completeId))?.use { c ->
                    if (c.moveToFirst()) {
                        c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))?.let { Uri.parse(it).path }
                    } else null
                }
                if (localPath != null && isSignedLikeThisApp(context, localPath)) {
                    val installIntent = Intent(Intent.ACTION_VIEW)
                    val downloadFileUri = manager.getUriForDownloadedFile(completeId)
                    installIntent.setDataAndType(downloadFileUri, "application/vnd.android.package-archive")
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(installIntent)
                }
            }
        }
    }

    // Accepts only a package of this app signed with the same certificates as the installed one
    private fun isSignedLikeThisApp(context: Context, apkPath: String): Boolean {
        val pm = context.packageManager
        val archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != context.packageName) return false
        val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val archiveSignatures = archive.signatures ?: return false
        val installedSignatures = installed.signatures ?: return false
        // Comparing sets ignores order and duplicates. An archive with no signatures is rejected.
        return archiveSignatures.isNotEmpty() && archiveSignatures.toSet() == installedSignatures.toSet()
    }
}
