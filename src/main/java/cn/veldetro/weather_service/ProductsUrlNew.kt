/*
 * Returns the newproduct_type.svt address under SERVERADDRESS, built again on every invocation.
 */
package cn.veldetro.weather_service

internal object ProductsUrlNew : () -> String {
    override fun invoke(): String = "$SERVERADDRESS/newproduct_type.svt"
}
