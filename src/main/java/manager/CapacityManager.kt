/*
 * Loads server CIs from the ITSM database, averages their memory, CPU and disk rows from the EMS
 * database, and writes one capacity row per matched CI back to ITSM. executeManager drives the
 * flow: the CI rows go through mappingIdExtract, which keeps server CIs and passes them to
 * cmdbDataMapping. cmdbDataMapping runs the three EMS queries and lets CapacityService average and
 * join them. execute then inserts the rows and deletes old ones in one transaction. Both
 * connection settings are looked up in config when the object is built, and the companion
 * DBConnection is shared by every instance.
 */
package manager

import constants.Constants
import java.sql.Connection
import java.time.LocalDate
import org.slf4j.LoggerFactory
import provider.DBConnection
import provider.SqlExecutor
import provider.sql.QueryProvider
import vo.cmdb.CmdbCapacityVO
import vo.cmdb.CmdbSimpleVO
import vo.config.ConnectionVO
import vo.config.DataAvgVO
import vo.config.OptionsVO

class CapacityManager(private val config: MutableList<ConnectionVO>, private val options: OptionsVO) {
    private val logger = LoggerFactory.getLogger(this.javaClass)
    private var queryProvider = QueryProvider()
    private var sqlExecutor = SqlExecutor()
    private var capacityService = CapacityService()

    /**
     * first throws NoSuchElementException when config has no entry with this id, so a missing ITSM
     * or EMS entry makes construction fail.
     */
    private var itsmConnection = getConnection(Constants.Connection.ITSM.value)
    private var emsConnection = getConnection(Constants.Connection.EMS.value)

    companion object {
        val dbConnection = DBConnection()
    }
    fun executeManager () {
        logger.info(" Running --------------------------------------------------------------")

        // Data Load
        val cmdbCis = sqlExecutor.executeQuery(itsmConnection, queryProvider.getQuery(Constants.Query.CI_LIST.value))
        logger.info("Data synchronization is complete.")
        val ciData = mappingIdExtract(cmdbCis)
        execute(ciData)
        logger.info("Data synchronization is complete.")
    }

    private fun getConnection (type: String) : ConnectionVO {
        return config.first { it.id ==  type}
    }

    private fun mappingIdExtract(query: List<Map<String, Any?>>) : List<CmdbCapacityVO> {
        val serverList = mutableListOf<CmdbSimpleVO>()
        for (ciData in query) {
            // The cast throws when mapping_id is null or not a string, which stops the whole run;
            // only ids containing the SERVER asset value are kept.
            val mappingId = ciData["mapping_id"] as String
            if (mappingId.contains(Constants.Asset.SERVER.value)) {
                serverList.add(
                    CmdbSimpleVO(ciData["ci_id"].toString(), ciData["ci_name"].toString(), ciData["mapping_id"].toString())
                )
            }
        }
        // An empty server list maps to no capacity rows.
        return cmdbDataMapping(serverList)
    }

    // EMS에 등록된 자산이 CMDB에 등록되어 있는지 확인하고 Data Return
    private fun cmdbDataMapping (ciData: MutableList<CmdbSimpleVO>) : List<CmdbCapacityVO> {
        // Only the first CI's mappingId picks the queries; every CI here passed the SERVER check,
        // so a non-empty list runs the SMS queries, and an empty list returns before any EMS
        // query.
        val mappingId = ciData.firstOrNull()?.mappingId ?: return emptyList()
        val memResults = getMemData(mappingId)
        val cpuResults = getCPUData(mappingId)
        val diskResults = getDiskData(mappingId)

        // CIs are matched against memory averages only, so a CI with CPU or disk rows but no
        // memory row is left out.
        val mappingCis = capacityService.existDataMatching(ciData, memResults)
        // 자산별 Avg 값 설정
        return capacityService.setCapacityData(mappingCis, memResults, cpuResults, diskResults)

    }

    /*====================================== START Data Load ==============================================*/
    private fun getMemData (mappingId: String) : MutableList<DataAvgVO> {
        // The query key stays empty unless mappingId holds the SERVER value; chartDataAvg then
        // averages the rows per z_listid.
        var queryString = ""
        if (mappingId.contains(Constants.Asset.SERVER.value)) {
            queryString = Constants.Query.SMS_MEMORY_DATA.value
        }
        val memResults = sqlExecutor.executeQuery(emsConnection, queryProvider.getQuery(queryString))
        return capacityService.chartDataAvg(memResults)
    }

    private fun getCPUData (mappingId: String) : MutableList<DataAvgVO> {
        var queryString = ""
        if (mappingId.contains(Constants.Asset.SERVER.value)) {
            queryString = Constants.Query.SMS_CPU_DATA.value
        }
        val cpuResults = sqlExecutor.executeQuery(emsConnection, queryProvider.getQuery(queryString))
        return capacityService.chartDataAvg(cpuResults)
    }

    private fun getDiskData (mappingId: String) : MutableList<DataAvgVO> {
        var queryString = ""
        if (mappingId.contains(Constants.Asset.SERVER.value)) {
            queryString = Constants.Query.SMS_DISK_DATA.value
        }
        val diskResults = sqlExecutor.executeQuery(emsConnection, queryProvider.getQuery(queryString))
        return capacityService.chartDataAvg(diskResults)
    }

    /*====================================== START Execute Query ==============================================*/
    private fun insertCapacityData (capacityData: List<CmdbCapacityVO>, conn: Connection): Boolean {
        val sql = queryProvider.getQuery(Constants.Query.INSERT_CAPACITY.value)
        val valueArrayList = mutableListOf<MutableList<Any?>>()

        // Values are added as ciId, referenceDt, cpuAvg, memoryAvg, diskAvg, mappingId, which must
        // match the placeholders of the INSERT_CAPACITY query; each CI becomes one batch entry.
        for (capacity in capacityData) {
            val obj = mutableListOf<Any?>()
            obj.add(capacity.ciId)
            obj.add(capacity.referenceDt)
            obj.add(capacity.cpuAvg)
            obj.add(capacity.memoryAvg)
            obj.add(capacity.diskAvg)
            obj.add(capacity.mappingId)
            valueArrayList.add(obj)
        }

        val isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
        if (isSuccess) {
            logger.info("${capacityData.firstOrNull()?.referenceDt} Data Save Complete.")
        } else {
            logger.error(Constants.ERROR.FAILED_EXECUTE_QUERY.msg)
        }
        return isSuccess
    }

    // 옵션에 설정된 일자 기준으로 데이터 삭제
    private fun deleteOldCapacityData (conn: Connection): Boolean {
        val sql = queryProvider.getQuery(Constants.Query.DELETE_CAPACITY.value)
        val obj = mutableListOf<Any?>()
        // With deleteDate set to 30, the bound value is the day 30 days before today; with no
        // option set, null is bound.
        val deleteDate = options.deleteDate?.let { LocalDate.now().minusDays(it) }
        val valueArray = mutableListOf<MutableList<Any?>>()

        obj.add(deleteDate)
        valueArray.add(obj)
        val isSuccess = sqlExecutor.executeBatch(conn, sql, valueArray)
        if (isSuccess) {
            logger.info("Data Delete prior to ${deleteDate} days completed.")
        } else {
            logger.error(Constants.ERROR.FAILED_EXECUTE_QUERY.msg)
        }
        return isSuccess
    }

    // Main
    private fun execute (capacityData: List<CmdbCapacityVO>) {
        // Writes go to the ITSM database; when no connection is returned, nothing is inserted or
        // deleted and the method returns without an error.
        val conn = dbConnection.getConnection(itsmConnection)
        if (conn != null) {
            try {
                // The commit only happens when both insert and delete report success. A false
                // result throws, so that both are rolled back.
                conn.autoCommit = false
                // The delete runs only after a successful insert, on the same connection and
                // transaction.
                var isSuccess = insertCapacityData(capacityData, conn)
                // Delete Data by Option Info
                if (isSuccess) {
                    isSuccess = deleteOldCapacityData(conn)
                }
                // Insert Transaction Commit
                if (isSuccess) {
                    conn.commit()
                } else {
                    // error throws IllegalStateException, which the catch below handles like any
                    // other failure.
                    error(Constants.ERROR.FAILED_EXECUTE_QUERY.msg)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // On an exception, both statements are rolled back and the caller sees the failure.
                conn.rollback()
                throw e
            } finally {
                // This runs after a commit and after the rethrow, so the connection is closed on
                // every path.
                conn.close()
            }
        }
    }
}
