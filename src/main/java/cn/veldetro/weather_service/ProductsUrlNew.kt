package cn.veldetro.weather_service

internal object ProductsUrlNew : () -> String {
    override fun invoke(): String = "${cn.veldetro.weather_service.SERVERADDRESS}/newproduct_type.svt"
}
