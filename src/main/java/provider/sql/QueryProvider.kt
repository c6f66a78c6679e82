/*
 * Holds the sync's fixed SQL texts keyed by Constants.Query values, handed out through getQuery.
 */
package provider.sql

import constants.Constants

class QueryProvider {
    // EMS samples of the previous calendar day, averaged per asset and sample time.
    private fun smsDayQuery (table: String, column: String, label: String) =
        "SELECT z_listid, z_dt, AVG($column) AS $label FROM $table " +
            "WHERE z_dt >= CURDATE() - INTERVAL 1 DAY AND z_dt < CURDATE() GROUP BY z_listid, z_dt ORDER BY z_dt"

    /**
     * Memory and disk both average xpct under the label AVG_XPCT, so only the CPU label differs;
     * the six placeholders of INSERT_CAPACITY follow the field order of CmdbCapacityVO.
     */
    private val queries = mapOf(
        Constants.Query.CI_LIST.value to "SELECT ci_id, ci_name, mapping_id FROM cmdb_ci",
        Constants.Query.SMS_MEMORY_DATA.value to smsDayQuery("sms_memory", "xpct", Constants.DataColumn.AVG_XPCT.value),
        Constants.Query.SMS_CPU_DATA.value to smsDayQuery("sms_cpu", "xbusyrate", Constants.DataColumn.AVG_XBUSYRATE.value),
        Constants.Query.SMS_DISK_DATA.value to smsDayQuery("sms_disk", "xpct", Constants.DataColumn.AVG_XPCT.value),
        Constants.Query.INSERT_CAPACITY.value to
            "INSERT INTO capacity (ci_id, reference_dt, cpu_avg, memory_avg, disk_avg, mapping_id) VALUES (?, ?, ?, ?, ?, ?)",
        Constants.Query.DELETE_CAPACITY.value to "DELETE FROM capacity WHERE reference_dt < ?"
    )

    /**
     * getValue throws NoSuchElementException for an unknown key instead of returning null.
     */
    fun getQuery (key: String) : String = queries.getValue(key)
}
