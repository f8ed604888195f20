package cn.veldetro.weather_service

internal object ProductsUrlTable : () -> String {
    override fun invoke(): String = "${cn.veldetro.weather_service.SERVERADDRESS}/table.svt"
}
