/*
 * Handles a click on an update prompt by making sure the app may write external storage and, on
 * Android 8.0 and later, install packages before it downloads the APK. A missing storage
 * permission is requested with code 101. A missing install permission opens a second dialog, whose
 * settings button goes to SettingsRedirectListener. A started download's id is stored under
 * "downloadId" in the "ws" preferences.
 */
package cn.veldetro.weather_service

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

internal class InstallPermissionDialogListener(val callback:UpdateResponseCallback,private val downloadUrl:String):DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {

        // Without storage permission nothing is downloaded on this click.
        // UserInfoActivity.onRequestPermissionsResult handles code 101 and, on a grant, starts the
        // flow again through checkDownload.
        if (ActivityCompat.checkSelfPermission(
                callback.callback.activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                callback.callback.activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                101
            )

            return
        }
        // Per-app permission to install unknown apps exists only from Android 8.0 (O), so older
        // versions go straight to the download.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val canRequest = callback.callback.activity.packageManager.canRequestPackageInstalls()
            if (canRequest) {
                val downId =  callback.callback.activity.downloadApk(downloadUrl)
                callback.callback.activity.getSharedPreferences("ws", Context.MODE_PRIVATE).edit().putLong("downloadId",downId).apply()
                return
            } else {
                AlertDialog.Builder(callback.callback.activity).setTitle("提示")
                    .setMessage("安装应用需要打开未知来源权限，请去设置中开启权限")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("设置",
                        SettingsRedirectListener(this)
                    )
                    .create().show()

            }
        } else {
            val downId = callback.callback.activity.downloadApk(downloadUrl)
            callback.callback.activity.getSharedPreferences("ws", Context.MODE_PRIVATE).edit().putLong("downloadId",downId).apply()
        }

    }
}
