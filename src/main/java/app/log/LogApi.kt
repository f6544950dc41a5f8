package app.log

import ga.w_2
import ua.b_2
import wa.o_2
import wa.u_2
import java.util.concurrent.TimeUnit

interface LogApi {
    @o_2(value = "login/api/log.report")
    fun report(@u_2 bodies:Map<String, Any>):b_2<String>

    companion object {
        // HTTP client with both timeouts set to 10 seconds
        @JvmField
        val httpClient: w_2 = w_2(w_2().d().apply {
            b(10000.toLong(), TimeUnit.MILLISECONDS)
            a(10000.toLong(), TimeUnit.MILLISECONDS)
        })
    }
}
