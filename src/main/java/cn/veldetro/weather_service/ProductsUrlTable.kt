/*
 * Returns the table.svt address under SERVERADDRESS, built again on every invocation.
 */
package cn.veldetro.weather_service

internal object ProductsUrlTable : () -> String {
    override fun invoke(): String = "$SERVERADDRESS/table.svt"
}
