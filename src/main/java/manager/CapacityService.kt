/*
 * Turns raw EMS metric rows into per-listId averages and joins them to CMDB server CIs to build
 * capacity rows. CapacityManager calls chartDataAvg once each for the memory, CPU and disk
 * results. It then calls existDataMatching with the memory averages, and setCapacityData with the
 * matched CIs and all three average lists.
 */
package manager

import constants.Constants
import java.sql.Timestamp
import org.slf4j.LoggerFactory
import vo.cmdb.CmdbCapacityVO
import vo.cmdb.CmdbSimpleVO
import vo.config.DataAvgVO

/**
 * Averages EMS rows per z_listid and joins them to CMDB CIs whose mappingId holds that listId as a
 * whole part.
 */
class CapacityService {
    private val logger = LoggerFactory.getLogger(this.javaClass)
    /**
     * A run of several non-alphanumeric characters counts as one separator, so "A__7" splits into
     * A and 7.
     */
    private val idSeparator = Regex("[^A-Za-z0-9]+")

    // z_listid 별 Avg 값 구함.
    fun chartDataAvg (results: MutableList<MutableMap<String, Any?>>) : MutableList<DataAvgVO> {
        // Rows whose z_listid is null form one group, whose listId becomes the text "null".
        val group: Map<Any?, List<MutableMap<String, Any?>>> = results.groupBy { it["z_listid"] }
        val returnList = mutableListOf<DataAvgVO>()

        for (element in group) {
            var score = 0.0
            // AVG_XBUSYRATE is read first and AVG_XPCT only when it is absent; a row with neither
            // adds nothing but still counts in the divisor, so rows of 40.0 and one with neither
            // give 20.0.
            for (value in element.value) {
                if (value.containsKey(Constants.DataColumn.AVG_XBUSYRATE.value)) {
                    score += value[Constants.DataColumn.AVG_XBUSYRATE.value] as Double
                    continue
                }
                if (value.containsKey(Constants.DataColumn.AVG_XPCT.value)) {
                    score += value[Constants.DataColumn.AVG_XPCT.value] as Double
                }
            }
            val resultScore = score / element.value.size
            // Every group gets the z_dt of the first row of the whole result; an empty result
            // skips the loop, so results[0] is never read.
            val returnData = DataAvgVO((results[0]["z_dt"] as Timestamp), element.key.toString(), resultScore)
            returnList.add(returnData)
        }
        return returnList
    }

    // CMDB에 등록된 자산이 EMS에 존재하는지 확인.
    fun existDataMatching (ciData: MutableList<CmdbSimpleVO>, emsData: MutableList<DataAvgVO>): MutableList<CmdbSimpleVO> {
        val returnList = mutableListOf<CmdbSimpleVO>()

        // With EMS averages in the outer loop, CIs come out in the order their first matching
        // listId appears.
        for (ems in emsData) {
            for (ci in ciData) {
                // A listId of "12" does not match "SMS-123". A CI is added once.
                if (matches(ci.mappingId, ems.listId) && ci !in returnList) {
                    returnList.add(ci)
                }
            }
        }
        return returnList
    }

    // CMDB 및 EMS에 존재하는 리스트만 Capacity Information에 추가
    fun setCapacityData(
        mappingCis: MutableList<CmdbSimpleVO>,
        memDataList: MutableList<DataAvgVO>,
        cpuDataList: MutableList<DataAvgVO>,
        diskDataList: MutableList<DataAvgVO>
    ) : List<CmdbCapacityVO> {
        val capacityData = mutableListOf<CmdbCapacityVO>()

        for (ci in mappingCis) {
            var cpuData = 0.0
            var memData = 0.0
            var diskData = 0.0
            // No match leaves 0.0.
            for (mem in memDataList) {
                // When several listIds match one CI, the last match in the list wins.
                if (matches(ci.mappingId, mem.listId)) {
                    memData = mem.avg
                }
            }
            for (cpu in cpuDataList) {
                if (matches(ci.mappingId, cpu.listId)) {
                    cpuData = cpu.avg
                }
            }
            for (disk in diskDataList) {
                if (matches(ci.mappingId, disk.listId)) {
                    diskData = disk.avg
                }
            }
            // memDataList cannot be empty here, because every CI in mappingCis was matched against
            // it.
            capacityData.add(
                CmdbCapacityVO(
                    ciId = ci.ciId,
                    referenceDt = memDataList[0].referenceDt,
                    cpuAvg = cpuData,
                    memoryAvg = memData,
                    diskAvg = diskData,
                    mappingId = ci.mappingId
                )
            )
        }
        logger.info("Result size: ${capacityData.size}")
        if (logger.isDebugEnabled) {
            capacityData.forEachIndexed { index, result ->
                logger.debug("ROW [${String.format("%2s", index)}] ------------------------------------------------------------")
                logger.debug(result.toString())
                logger.debug("---------------------------------------------------------------------")
            }
        }
        return capacityData
    }

    // True when listId is one of the parts of mappingId between non-alphanumeric characters.
    private fun matches (mappingId: String, listId: String) = mappingId.split(idSeparator).contains(listId)
}
