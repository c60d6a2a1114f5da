// Stand-in for the coupons server: an in-process HTTP server answering CouponsWebservice.
package couponsserver

import com.google.gson.Gson
import com.sun.net.httpserver.*
import java.net.InetSocketAddress

class Coupon(val id: Long, val title: String, val storeId: Long?, val community: String, val active: Boolean = true,
             val maxUses: Int = 99, val maxUsesPerUser: Int = 99) {
    var opens = 0
    val users = mutableListOf<String?>()
}

class CouponsServer(port: Int) {
    val coupons = mutableListOf<Coupon>()
    var requests = 0
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply { createContext("/", ::handle); start() }
    val url = "http://localhost:${server.address.port}/"

    fun stop() = server.stop(0)

    private fun refusal(coupon: Coupon, user: String?) = when {
        !coupon.active -> "not_active"
        coupon.users.size >= coupon.maxUses -> "max_use_reached"
        coupon.users.count { it == user } >= coupon.maxUsesPerUser -> "max_user_use_reached"
        else -> null
    }

    private fun json(coupon: Coupon, user: String?) = mapOf("id" to coupon.id, "title" to coupon.title, "storeId" to coupon.storeId, "redeemable" to (refusal(coupon, user) == null))

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        requests++
        val user = exchange.requestHeaders.getFirst("Authorization")
        val path = exchange.requestURI.path.split('/')
        val coupon = coupons.find { "${it.id}" == path.getOrNull(4) && it.community == path[2] }
        val (status, body) = when {
            path.size < 5 -> 200 to mapOf("coupons" to coupons.filter { it.active && path[1] == "coupons" || it.community == path[2] }.map { json(it, user) })
            coupon == null -> 404 to mapOf("code" to "not_found")
            path.size == 5 -> 200 to json(coupon, user)
            path[5] == "open" -> 200 to ++coupon.opens
            else -> refusal(coupon, user)?.let { 409 to mapOf("code" to it) } ?: (200 to "${coupon.id}-${coupon.users.apply { add(user) }.size}")
        }
        val bytes = (body as? String ?: Gson().toJson(body)).toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
