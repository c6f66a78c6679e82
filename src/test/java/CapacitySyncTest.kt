/*
 * Drives the capacity sync against a local MariaDB. Before each test the itsm and ems schemas are
 * reloaded from the stubs/ scripts; a test then runs main or CapacityManager and reads tables back
 * as space-joined strings to compare with expected lists. One test instead passes hand-built rows
 * to CapacityService.chartDataAvg. Expected dates come from the JVM clock while the queries window
 * by the database's CURDATE, so both must agree on today.
 */
import java.io.File
import java.nio.file.Path
import java.sql.DriverManager
import java.sql.Timestamp
import java.time.LocalDate
import manager.CapacityManager
import manager.CapacityService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import vo.config.ConnectionVO
import vo.config.DataAvgVO
import vo.config.OptionsVO

// Runs against the MariaDB on 127.0.0.1:3306, with the stand-ins of stubs/ loaded afresh for each test.
class CapacitySyncTest {
    private val server = "jdbc:mariadb://127.0.0.1:3306/"
    private val yesterday = LocalDate.now().minusDays(1)

    /**
     * Runs the statements in order on one connection, so the lock_wait_timeout that loadStandIns
     * sets first covers the scripts after it; allowMultiQueries lets a script of several
     * statements go through one execute.
     */
    private fun sql(vararg statements: String) = DriverManager.getConnection("$server?allowMultiQueries=true", "root", "").use { conn ->
        conn.createStatement().use { stmt -> statements.forEach { stmt.execute(it) } }
    }

    // Each row of the query as its values joined by spaces.
    private fun rows(query: String): List<String> = DriverManager.getConnection(server, "root", "").use { conn ->
        val rs = conn.createStatement().executeQuery(query)
        // Stops at the first false next(). Each value is the driver's text for the column, so
        // expected strings must match its format, and a SQL NULL shows as null.
        generateSequence { if (rs.next()) (1..rs.metaData.columnCount).joinToString(" ") { rs.getString(it) } else null }.toList()
    }

    /**
     * Only the ITSM user varies, so a test can run the sync with restricted ITSM rights.
     */
    private fun connections(itsmUser: String = "root") =
        mutableListOf(ConnectionVO("ITSM", "${server}itsm", itsmUser, ""), ConnectionVO("EMS", "${server}ems", "root", ""))

    // A transaction that a test leaves open makes the next load fail after 5 s instead of waiting.
    @BeforeEach
    fun loadStandIns() = sql("SET lock_wait_timeout = 5", File("stubs/itsm.sql").readText(), File("stubs/ems.sql").readText())

    @Test
    fun syncWritesOneCapacityRowPerMatchedServerAndPrunesOldRows() {
        main(arrayOf("config.json"))
        assertEquals(
            listOf(
                "CI-1 ${yesterday.minusDays(9)} 00:00:00 10 20 30",
                "CI-1 $yesterday 08:00:00 20 50 65",
                "CI-2 $yesterday 08:00:00 0 25 30",
                "CI-5 $yesterday 08:00:00 80 70 90"
            ),
            rows("SELECT ci_id, reference_dt, cpu_avg, memory_avg, disk_avg FROM itsm.capacity ORDER BY reference_dt, ci_id")
        )
    }

    @Test
    fun chartDataAvgTakesBusyRateFirstAndAveragesPerAsset() {
        val first = Timestamp.valueOf("2026-01-01 08:00:00")
        val later = Timestamp.valueOf("2026-01-01 09:00:00")
        val results = mutableListOf<MutableMap<String, Any?>>(
            mutableMapOf("z_listid" to 1, "z_dt" to first, "AVG_XBUSYRATE" to 10.0, "AVG_XPCT" to 99.0),
            mutableMapOf("z_listid" to 2, "z_dt" to later, "AVG_XPCT" to 40.0),
            mutableMapOf("z_listid" to 1, "z_dt" to later, "AVG_XBUSYRATE" to 30.0),
            mutableMapOf("z_listid" to 2, "z_dt" to later, "AVG_XPCT" to 60.0),
            mutableMapOf("z_listid" to 2, "z_dt" to later)
        )
        // Traced: asset 1 takes the busy rate over its XPCT of 99, giving (10 + 30) / 2 = 20;
        // asset 2 gives (40 + 60 + 0) / 3, so a row with neither label counts as 0. Both results
        // carry first, the time of the first row overall rather than of the asset's own rows.
        assertEquals(listOf(DataAvgVO(first, "1", 20.0), DataAvgVO(first, "2", 100.0 / 3)), CapacityService().chartDataAvg(results))
    }

    @Test
    fun pruneDeletesRowsBeforeTheCutoffDayAndNoneWhenUnset() {
        sql("INSERT INTO itsm.capacity VALUES ('CI-8', CURDATE() - INTERVAL 30 DAY, 0, 0, 0, 'SMS-8'), " +
            "('CI-9', CURDATE() - INTERVAL 30 DAY - INTERVAL 1 SECOND, 0, 0, 0, 'SMS-9')")
        // Leaves out yesterday's rows, which each run inserts again, so the lists show only what
        // pruning did.
        val older = "SELECT ci_id FROM itsm.capacity WHERE reference_dt < CURDATE() - INTERVAL 1 DAY ORDER BY reference_dt"
        CapacityManager(connections(), OptionsVO()).executeManager()
        assertEquals(listOf("CI-1", "CI-9", "CI-8", "CI-1"), rows(older))
        CapacityManager(connections(), OptionsVO(30)).executeManager()
        // With 30 days the cutoff is midnight 30 days back. CI-9, one second before it, and the
        // oldest CI-1 are removed, while CI-8, exactly at the cutoff, stays.
        assertEquals(listOf("CI-8", "CI-1"), rows(older))
    }

    @Test
    fun aFailedStatementRollsBackEverythingAndFailsTheRun() {
        // This user may insert capacity rows but not delete them, so the delete fails after the insert.
        sql("CREATE USER IF NOT EXISTS 'capacity_nodelete'@'127.0.0.1'", "GRANT SELECT, INSERT ON itsm.* TO 'capacity_nodelete'@'127.0.0.1'")
        val capacity = "SELECT ci_id, reference_dt FROM itsm.capacity ORDER BY reference_dt"
        val before = rows(capacity)
        assertThrows<IllegalStateException> { CapacityManager(connections("capacity_nodelete"), OptionsVO(30)).executeManager() }
        assertEquals(before, rows(capacity))
        // No open transaction may remain, or it would hold locks into the next test's load.
        assertEquals(listOf<String>(), rows("SELECT trx_id FROM information_schema.innodb_trx"))
    }

    @Test
    fun configWithoutEmsEntryFailsAtStart(@TempDir dir: Path) {
        val config = dir.resolve("config.json").toFile()
        config.writeText(File("config.json").readText().replace("\"EMS\"", "\"OTHER\""))
        assertThrows<NoSuchElementException> { main(arrayOf(config.path)) }
    }
}
