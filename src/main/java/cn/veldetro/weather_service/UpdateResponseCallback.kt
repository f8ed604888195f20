/*
 * Shows the update dialog on the main thread; confirming hands the download url to
 * InstallPermissionDialogListener, and cancelling only closes it.
 */
package cn.veldetro.weather_service

import androidx.appcompat.app.AlertDialog

// 询问是否下载新版本
class UpdateResponseCallback(val callback: DownloadCheckCallback, private val downloadUrl: String) : Runnable {
    override fun run() {
        AlertDialog.Builder(callback.activity).setTitle("提示")
            .setMessage("发现新版本，是否更新？")
            .setNegativeButton("取消", null)
            .setPositiveButton("更新", InstallPermissionDialogListener(this, downloadUrl))
            .create().show()
    }
}
