/*
 * Test stand-in for Health Connect, the device's health data store, which this host lacks (no
 * "healthconnect" service). A Robolectric shadow of HealthConnectClient's companion: the SDK reads
 * as available, and getOrCreate gives one client that keeps the records handed to insertRecords,
 * answers getGrantedPermissions with [granted], sums StepsRecord.COUNT_TOTAL over the records that
 * lie in an aggregate's time range, and reads back the kept records of the asked type that lie in
 * the asked time range. Use: @Config(shadows = [HealthConnectStandIn::class],
 * instrumentedPackages = ["androidx.health.connect.client"]).
 */
package ai.fendetro.lumen

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class HealthConnectStandIn {
    companion object {
        /** The Health Connect permissions the person has granted Lumen. */
        val granted = mutableSetOf<String>()
        private val records = mutableListOf<IntervalRecord>()

        // The client's suspend functions are plain methods with a trailing Continuation; each answers at once.
        private fun proxy(type: Class<*>, answer: (String, Array<Any?>) -> Any?): Any =
            Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a -> answer(m.name, a ?: arrayOf()) }

        private fun inRange(r: IntervalRecord, f: TimeRangeFilter) = !r.startTime.isBefore(f.startTime!!) && !r.endTime.isAfter(f.endTime!!)

        @Suppress("UNCHECKED_CAST")
        private val client = proxy(HealthConnectClient::class.java) { name, a ->
            when (name) {
                "getPermissionController" -> proxy(PermissionController::class.java) { n, _ ->
                    if (n == "getGrantedPermissions") granted.toSet() else throw UnsupportedOperationException(n)
                }
                "insertRecords" -> {
                    val added = a[0] as List<IntervalRecord>
                    records += added
                    InsertRecordsResponse(added.map { "${records.indexOf(it)}" })
                }
                "aggregate" -> {
                    // The request keeps its range in a module-internal property.
                    val f = a[0]!!.javaClass.getMethod("getTimeRangeFilter\$connect_client_release").invoke(a[0]) as TimeRangeFilter
                    val steps = records.filterIsInstance<StepsRecord>().filter { inRange(it, f) }.sumOf { it.count }
                    AggregationResult(mapOf(StepsRecord.COUNT_TOTAL.metricKey to steps), emptyMap(), emptySet())
                }
                "readRecords" -> {
                    val q = a[0] as ReadRecordsRequest<*>
                    ReadRecordsResponse(records.filter { q.recordType.isInstance(it) && inRange(it, q.timeRangeFilter) }, null)
                }
                else -> throw UnsupportedOperationException(name)
            }
        } as HealthConnectClient
    }

    @Implementation fun getSdkStatus(context: Context, providerPackageName: String): Int = HealthConnectClient.SDK_AVAILABLE

    @Implementation fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = client
}
