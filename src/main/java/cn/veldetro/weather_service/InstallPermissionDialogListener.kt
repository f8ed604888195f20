package cn.veldetro.weather_service

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

internal class InstallPermissionDialogListener(val outer:UpdateResponseCallback,private val downloadUrl:String):DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {

        if (ActivityCompat.checkSelfPermission(
                outer.outer.outer,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                outer.outer.outer as Activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                101
            )

            return
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val canRequest = outer.outer.outer.packageManager.canRequestPackageInstalls()
            if (canRequest) {
                val downId =  outer.outer.outer.downloadApk(downloadUrl)
                outer.outer.outer.getSharedPreferences("ws", Context.MODE_PRIVATE).edit().putLong("downloadId",downId).apply()
                return
            } else {
                AlertDialog.Builder(outer.outer.outer).setTitle("提示")
                    .setMessage("安装应用需要打开未知来源权限，请去设置中开启权限")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("设置",
                        SettingsRedirectListener(this)
                    )
                    .create().show()

            }
        } else {
            val downId = outer.outer.outer.downloadApk(downloadUrl)
            outer.outer.outer.getSharedPreferences("ws", Context.MODE_PRIVATE).edit().putLong("downloadId",downId).apply()
        }

    }
}
