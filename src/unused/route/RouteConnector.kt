/*
 * Walks the RoutePlanner's plans until one connects, and returns that plan's connect() result. A
 * follow-up plan reported by an attempt is tried before the planner is asked for a new plan. The
 * IOException from each failed attempt is gathered into a single exception, which is thrown once
 * no retry plan remains and hasNext reports no more plans.
 */
package route

import java.io.IOException

class RouteConnector(
    private val routePlanner: RoutePlanner,
) : Connector {
    override fun getRoutePlanner(): RoutePlanner {
        return routePlanner
    }

    override fun connect(): LastUpdateDaoImpl {
        var connectedPlan: RoutePlanner.Plan? = null
        var throwable: IOException? = null

        while (true) {
            // This is checked before every attempt, so an exhausted planner ends the loop with
            // "Canceled" even when failures were already collected.
            if (routePlanner.isExhausted) {
                throw IOException("Canceled")
            }

            var retryPlan: RoutePlanner.Plan? = null
            val exception = try {
                val requestPlan = connectedPlan ?: routePlanner.plan()
                if (requestPlan.isConnected) {
                    return requestPlan.connect()
                }

                // connectWithFallback runs only when tryConnect reported neither a follow-up plan
                // nor a failure. Otherwise the tryConnect result is used as it is.
                var result = requestPlan.tryConnect()
                if (result.isSuccess) {
                    result = requestPlan.connectWithFallback()
                }
                // component2 and component3 are the ConnectResult's nextPlan and throwable.
                val nextPlan = result.component2()
                val failure = result.component3()

                if (failure == null) {
                    if (nextPlan != null) {
                        connectedPlan = nextPlan
                        continue
                    }
                    return requestPlan.connect()
                }

                // IOExceptions are collected below, any other failure propagates
                retryPlan = nextPlan
                throw failure
            } catch (connectException: IOException) {
                connectException
            }

            // The first failure becomes the exception to throw, and each later failure is attached
            // to it as suppressed.
            throwable = throwable?.apply {
                addSuppressed(exception)
            } ?: exception

            if (retryPlan == null && !routePlanner.hasNext()) {
                throw throwable
            }
            connectedPlan = retryPlan
        }
    }
}
