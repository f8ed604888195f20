/*
 * Returns the querycity.svt address under SERVERADDRESS, built again on every invocation.
 */
package cn.veldetro.weather_service

internal object QueryCityUrl : () -> String {
    override fun invoke(): String = "$SERVERADDRESS/querycity.svt"
}
