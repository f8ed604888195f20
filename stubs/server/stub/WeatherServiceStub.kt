// Stand-in for the app's weather service, which can't be had here: a small HTTP server on this
// machine (JDK com.sun.net.httpserver, org.json) at the address of the system property
// weather.server. It serves each address that the app calls and computes every answer from
// weather-data.json and from what was sent; retcode 0 with retmsg when it refuses.
package stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object WeatherServiceStub {
    private val address = URI(System.getProperty("weather.server") ?: "http://127.0.0.1:18087/pcc")
    private val base = "http://${address.host}:${address.port}${address.path}"
    private var server: HttpServer? = null
    private lateinit var data: JSONObject
    private val passwords = HashMap<String, String>()
    private val userCities = HashMap<String, JSONArray>()

    /** What the app sent, the newest last: the address and its fields. */
    val received: MutableList<Pair<String, Map<String, String>>> = java.util.Collections.synchronizedList(ArrayList())
    /** Feedback kept by opinion.svt, and whether each push id receives pushes (pushToken.svt). */
    val feedbacks: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    val pushReceivers: MutableMap<String, Boolean> = java.util.concurrent.ConcurrentHashMap()

    /** Starts the server once; a second start, or one whose port is already served, changes nothing. */
    @Synchronized
    fun start() {
        if (server != null) return
        reset()
        val httpServer = try {
            HttpServer.create(InetSocketAddress(address.host, address.port), 0)
        } catch (e: BindException) {
            return
        }
        httpServer.createContext(address.path + "/") { exchange -> serve(exchange) }
        httpServer.start()
        server = httpServer
    }

    /** While set, every connection is dropped unanswered, as when the service can't be reached. */
    @Volatile
    var offline = false

    /** Set by a test: the text that answers an address such as "login.svt" in place of its answer. */
    val replies: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    /** Reloads the data file and forgets what was sent and changed. */
    @Synchronized
    fun reset() {
        val text = WeatherServiceStub::class.java.classLoader!!.getResourceAsStream("weather-data.json")!!
            .bufferedReader(Charsets.UTF_8).readText()
        data = JSONObject(text)
        passwords.clear()
        userCities.clear()
        for (user in objects(data.getJSONArray("users"))) {
            passwords[user.getString("account")] = user.getString("password")
            userCities[user.getString("account")] = user.getJSONArray("cities")
        }
        offline = false
        replies.clear()
        received.clear()
        feedbacks.clear()
        pushReceivers.clear()
    }

    /** The fields of the newest request to an address such as "login.svt". */
    fun last(name: String): Map<String, String>? = synchronized(received) { received.lastOrNull { it.first == name }?.second }

    private fun serve(exchange: HttpExchange) {
        if (offline) return exchange.close()
        val name = exchange.requestURI.rawPath.removePrefix(address.path + "/")
        val fields = HashMap<String, String>()
        parseForm(exchange.requestURI.rawQuery, fields)
        parseForm(exchange.requestBody.readBytes().toString(Charsets.UTF_8), fields)
        received.add(name to fields)
        var type = "application/json; charset=utf-8"
        // a picture that the data names, such as page/rain.png, is served as its file beside weather-data.json
        val picture = if (name.endsWith(".png") && name !in replies)
            WeatherServiceStub::class.java.classLoader!!.getResourceAsStream(name)?.use { it.readBytes() } else null
        if (picture != null) type = "image/png"
        val bytes = picture ?: (replies[name] ?: synchronized(this) {
            when {
                name.startsWith("page/") -> {
                    type = "text/html; charset=utf-8"
                    "<html><body><h1>${URLDecoder.decode(name.removePrefix("page/"), "UTF-8")}</h1></body></html>"
                }
                name == "about.svt" -> {
                    type = "text/html; charset=utf-8"
                    "<html><body><h1>天府气象服务</h1><p>四川省气象局面向公众与决策用户的气象服务应用。</p></body></html>"
                }
                else -> answer(name, fields).toString()
            }
        }).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseForm(text: String?, into: MutableMap<String, String>) {
        if (text.isNullOrEmpty()) return
        for (pair in text.split("&")) {
            val parts = pair.split("=", limit = 2)
            into[URLDecoder.decode(parts[0], "UTF-8")] = URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }
    }

    private fun answer(name: String, f: Map<String, String>): JSONObject {
        val field = { key: String -> f[key] ?: "" }
        return when (name) {
            "login.svt" -> {
                val user = user(field("account"))
                if (user == null || passwords[field("account")] != field("password")) refuse("用户名或密码错误")
                else ok("登录成功").apply {
                    for (key in listOf("area", "department", "emp_name", "role", "type")) put(key, user.getString(key))
                }
            }
            "logout.svt" -> ok("已退出登录")
            "passwords.svt" -> {
                if (passwords[field("account")] == null || passwords[field("account")] != field("oldpassword")) refuse("原密码错误")
                else {
                    passwords[field("account")] = field("newpassword")
                    ok("密码修改成功")
                }
            }
            "opinion.svt" -> {
                feedbacks.add(field("feedback"))
                ok("感谢您的反馈！")
            }
            "downapp.svt" -> {
                val version = data.getJSONObject("version")
                if ((field("version").toIntOrNull() ?: 0) < version.getInt("code")) {
                    ok("发现新版本${version.getString("name")}").put("url", link(version.getString("url")))
                } else refuse("已是最新版本")
            }
            "querycity.svt" -> {
                val found = JSONArray()
                for (city in objects(data.getJSONArray("cities"))) {
                    if (city.getString("name").contains(field("key"))) {
                        found.put(JSONObject().put("name", city.getString("name")).put("code", city.getString("code")))
                    }
                }
                if (found.length() == 0) refuse("没有找到城市") else ok("").put("data", found)
            }
            "handle_city.svt" -> handleCity(field("account"), field("code"), field("name"), field("handle"))
            "city.svt" -> {
                val kept = userCities[field("account")] ?: try { JSONArray(field("cities")) } catch (e: Exception) { JSONArray() }
                val result = JSONArray()
                for (item in objects(kept)) {
                    val city = city(item.optString("code")) ?: continue
                    result.put(JSONObject().put("city", city.getString("name")).put("code", city.getString("code"))
                        .put("weather", city.getInt("weather")).put("tem_h", city.getDouble("tem_h"))
                        .put("tem_l", city.getDouble("tem_l")).put("lat", city.getDouble("lat")).put("lon", city.getDouble("lon")))
                }
                ok("").put("data", result)
            }
            "newhome_Prediction.svt" -> {
                val products = data.getJSONObject("products").optJSONObject(field("sta")) ?: JSONObject()
                val role = user(field("account"))?.getString("role") ?: ""
                val groups = linked(products.optJSONObject("role")?.optJSONArray(role) ?: JSONArray())
                val public = linked(products.optJSONArray("public") ?: JSONArray())
                if (groups.length() + public.length() == 0) refuse("暂无产品")
                else ok("").put("data", groups).put("pdata", public)
            }
            "newproduct_Prediction.svt" -> {
                val groups = linked(data.getJSONObject("products").optJSONObject(field("sta"))?.optJSONArray("forecast") ?: JSONArray())
                if (groups.length() == 0) refuse("暂无产品") else ok("").put("data", groups)
            }
            "newproduct_Prediction_three.svt" -> {
                val newest = objects(data.getJSONArray("headlines")).sortedByDescending { it.getString("date") }.take(3)
                ok("").put("data", JSONArray(newest.map { JSONObject().put("NAME", it.getString("NAME")).put("ID", it.getString("ID")) }))
            }
            "dropzonefigure.svt" -> ok("").put("data", linked(data.getJSONArray("pictures")))
            "products.svt" -> {
                val documents = data.getJSONObject("documents").optJSONArray(field("type"))
                if (documents == null) refuse("该产品不存在")
                else ok("").put("data", linked(JSONArray(objects(documents).filter {
                    it.getString("date") >= field("starttime") && it.getString("date") <= field("endtime")
                })))
            }
            "warn_gis.svt" -> {
                val found = objects(data.getJSONArray("warnings")).filter {
                    it.getString("category") == field("type") &&
                        (field("city").isEmpty() || it.getString("city") == field("city")) &&
                        it.getString("areacode").startsWith(field("area")) &&
                        (field("alert_type").isEmpty() || it.getString("kind") == field("alert_type")) &&
                        (field("alert_level").isEmpty() || it.getString("level") == field("alert_level")) &&
                        it.getString("title").contains(field("keywords"))
                }
                ok(if (found.isEmpty()) "暂无${field("type")}" else "").put("counts", found.size.toString())
                    .put("num", found.size.toString()).put("data", linked(JSONArray(found)))
            }
            "station.svt" -> {
                val city = city(field("city"))
                if (city == null) refuse("没有该城市")
                else {
                    val codes = objects(city.getJSONArray("areas")).map { it.getString("code") }
                    val prefix = codes.reduce { a, b -> a.commonPrefixWith(b) }
                    ok("").put("cityname", city.getString("name")).put("citysta", prefix).put("data", city.getJSONArray("areas"))
                }
            }
            "pushToken.svt" -> {
                pushReceivers[field("jpushID")] = field("recieveAble") == "1"
                ok("设置成功")
            }
            "getGPScode.svt" -> {
                val lat = field("lat").toDoubleOrNull()
                val lon = field("lon").toDoubleOrNull()
                if (lat == null || lon == null) refuse("位置无效")
                else {
                    val city = objects(data.getJSONArray("cities")).minByOrNull {
                        Math.pow(it.getDouble("lat") - lat, 2.0) + Math.pow(it.getDouble("lon") - lon, 2.0)
                    }!!
                    ok("").put("city", city.getString("name")).put("code", city.getString("code"))
                }
            }
            else -> refuse("未知地址 $name")
        }
    }

    private fun handleCity(account: String, code: String, name: String, handle: String): JSONObject {
        val kept = userCities[account] ?: return refuse("用户不存在")
        val index = objects(kept).indexOfFirst { it.getString("code") == code && it.getString("name") == name }
        return when {
            handle == "add" && index >= 0 -> refuse("$name 已经添加了")
            handle == "add" -> {
                kept.put(JSONObject().put("name", name).put("code", code))
                ok("添加成功")
            }
            handle == "delete" && index >= 0 -> {
                kept.remove(index)
                ok("删除成功")
            }
            else -> refuse("没有添加该城市")
        }
    }

    private fun user(account: String): JSONObject? = objects(data.getJSONArray("users")).firstOrNull { it.getString("account") == account }

    private fun city(code: String): JSONObject? = objects(data.getJSONArray("cities")).firstOrNull { it.getString("code") == code }

    private fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).map { array.getJSONObject(it) }

    private fun ok(message: String) = JSONObject().put("retcode", 1).put("retmsg", message)

    private fun refuse(message: String) = JSONObject().put("retcode", 0).put("retmsg", message)

    private fun link(path: String) = "$base/$path"

    /** A copy in which every url, PATH and data list of the stand-in's pages points at this server. */
    private fun linked(array: JSONArray): JSONArray {
        val copy = JSONArray()
        for (item in objects(array)) {
            val one = JSONObject(item.toString())
            for (key in listOf("url", "PATH")) one.optString(key).takeIf { it.startsWith("page/") }?.let { one.put(key, link(it)) }
            one.optJSONArray("data")?.let { one.put("data", linked(it)) }
            copy.put(one)
        }
        return copy
    }
}
