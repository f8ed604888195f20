/*
 * Returns the warmgis.svt address under SERVERADDRESS, built again on every invocation.
 */
package cn.veldetro.weather_service

internal object WarnGisMsgUrl : () -> String {
    override fun invoke(): String = "$SERVERADDRESS/warmgis.svt"
}
