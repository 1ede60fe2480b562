// Stand-in for the Samsung Health Data SDK's store (com.samsung.android.sdk.health.data): an in-memory
// store of granted permissions and data points, answering the app's reads from what it holds.
package com.samsung.android.sdk.health.data

import android.content.Context
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.AggregateRequest
import com.samsung.android.sdk.health.data.request.AggregatedData
import com.samsung.android.sdk.health.data.request.DataResponse
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.Ordering
import com.samsung.android.sdk.health.data.request.ReadDataRequest

object HealthDataService {
    private val store = HealthDataStore()

    fun getStore(context: Context) = store
}

/** What the phone holds: the user's grants in [granted] and the recorded data in [dataPoints]. */
class HealthDataStore internal constructor() {
    val granted: MutableSet<Permission> = java.util.concurrent.CopyOnWriteArraySet()
    val dataPoints: MutableList<HealthDataPoint> = java.util.concurrent.CopyOnWriteArrayList()

    fun getGrantedPermissions(permissions: Set<Permission>) = permissions.filterTo(HashSet()) { it in granted }

    fun readData(request: ReadDataRequest): DataResponse<HealthDataPoint> {
        val points = dataPoints.filter {
            it.dataType == request.dataType &&
                (request.idFilter == null || it.uid in request.idFilter.uids) &&
                (request.timeFilter == null || it.localStartTime in request.timeFilter)
        }.sortedBy { it.startTime }
        return DataResponse(if (request.ordering == Ordering.DESC) points.reversed() else points)
    }

    /** Sums the steps of each group of [AggregateRequest.group] within the filter; empty groups are left out. */
    fun aggregateData(request: AggregateRequest): DataResponse<AggregatedData> {
        val filter = request.timeFilter
        val step = request.group.unit.duration.multipliedBy(request.group.multiplier.toLong())
        val groups = generateSequence(filter.start) { it + step }.takeWhile { it < filter.end }.mapNotNull { from ->
            val to = minOf(from + step, filter.end)
            val inGroup = dataPoints.filter { it.dataType == DataType.StepsType && it.localStartTime >= from && it.localStartTime < to }
            if (inGroup.isEmpty()) null else AggregatedData(inGroup.sumOf { it.getValue(DataType.StepsType.COUNT) as Long })
        }.toList()
        return DataResponse(if (request.ordering == Ordering.DESC) groups.reversed() else groups)
    }
}
