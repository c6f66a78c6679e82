/*
 * One capacity row, its fields in INSERT_CAPACITY column order.
 */
package vo.cmdb

import java.sql.Timestamp

data class CmdbCapacityVO(
    val ciId: String,
    val referenceDt: Timestamp,
    val cpuAvg: Double,
    val memoryAvg: Double,
    val diskAvg: Double,
    val mappingId: String
)
