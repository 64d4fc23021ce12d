package prcj.common

/** The outcome of a call: rc 0 is success, else msg says what failed. */
class Rslt(var rc: Int = 0, var msg: String? = null, var data: Any? = null) {
    companion object {
        fun ex(th: Throwable) = Rslt(-1, th.message ?: th.toString())
        fun okStr(data: Any? = null) = Rslt(0, null, data).toStr()
        fun exStr(th: Throwable) = ex(th).toStr()
    }

    private fun toStr() = Buff.stringify(mapOf("rc" to rc, "msg" to msg, "data" to data))
}
