package cn.veldetro.weather_service

internal object VersionUrl : () -> String {
    override fun invoke(): String = "${cn.veldetro.weather_service.SERVERADDRESS}/version.svt"
}
