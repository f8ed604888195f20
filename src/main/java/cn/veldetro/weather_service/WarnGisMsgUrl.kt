package cn.veldetro.weather_service

internal object WarnGisMsgUrl : () -> String {
    override fun invoke(): String = "${cn.veldetro.weather_service.SERVERADDRESS}/warmgis.svt"
}
