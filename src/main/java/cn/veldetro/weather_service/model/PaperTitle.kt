package cn.veldetro.weather_service.model

/**
 * 报纸封面数据
 */
data class PaperTitle(
    val picture: String =  "", //  版面的小图片
    val unit: String =  "",    //  日期  2017-11-06或11月06日
    val pagecnt: String =  "", //  版面数  "12"
    val title: String =  "", //  刊名   "成都晚报"
    var areacode: String =  "",//  城市区号  028
    var belongto: String =  "", // 所属城市 市
    var type: String =  "", //  类型   "ChengduWanbao"
    var date: String =  "",  //  发刊日期  2017-11-06
    var url: String =  "",  //      pdf的下载地址
    val cellType:String
)
