/*
 * One averaged metric value for an EMS asset, with its time.
 */
package vo.config

import java.sql.Timestamp

data class DataAvgVO(val referenceDt: Timestamp, val listId: String, val avg: Double)
