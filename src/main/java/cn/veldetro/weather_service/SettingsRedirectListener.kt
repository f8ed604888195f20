/*
 * Opens the system screen where this package can be allowed to install unknown apps. Request code
 * 119 is the code that UserInfoActivity.onActivityResult checks again.
 */
package cn.veldetro.weather_service

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings

internal class SettingsRedirectListener(private val listener:InstallPermissionDialogListener):DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val packageURI: Uri = Uri.parse("package:${listener.callback.callback.activity.packageName}")
        //注意这个是8.0新API
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI)
        listener.callback.callback.activity.startActivityForResult(intent, 119)
    }
}
