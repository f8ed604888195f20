/*
 * Returns the warms.svt address under SERVERADDRESS, built again on every invocation.
 */
package cn.veldetro.weather_service

internal object WarnsDetailUrl : () -> String {
    override fun invoke(): String = "$SERVERADDRESS/warms.svt"
}
