/*
 * Returns the version.svt address under SERVERADDRESS, built again on every invocation.
 */
package cn.veldetro.weather_service

internal object VersionUrl : () -> String {
    override fun invoke(): String = "$SERVERADDRESS/version.svt"
}
