/*
 * Defines the contract that RouteConnector drives. A planner produces Plans, and each Plan
 * attempts a connection and reports through ConnectResult whether it needs a follow-up plan or has
 * failed.
 */
package route

import hg.a_2
import hg.v_2
import java.io.IOException
import java.security.NoSuchAlgorithmException

interface RoutePlanner {
    val isExhausted: Boolean

    val address: a_2

    fun hasNext(lastUpdateDaoImpl: LastUpdateDaoImpl? = null): Boolean

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun plan(): Plan

    fun sameRequest(request: v_2): Boolean

    interface Plan {
        val isConnected: Boolean

        fun cancel()

        fun retry(): Plan

        @Throws(NoSuchAlgorithmException::class)
        fun connect(): LastUpdateDaoImpl

        fun tryConnect(): ConnectResult

        @Throws(NoSuchAlgorithmException::class)
        fun connectWithFallback(): ConnectResult
    }

    data class ConnectResult(
        val plan: Plan,
        val nextPlan: Plan? = null,
        val throwable: Throwable? = null,
    ) {
        /**
         * Success requires both nextPlan and throwable to be null. The plan field does not affect
         * it.
         */
        val isSuccess: Boolean get() = nextPlan == null && throwable == null
    }
}
