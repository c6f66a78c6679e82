package provider

import java.sql.Connection
import java.sql.SQLException
import org.slf4j.LoggerFactory
import vo.config.ConnectionVO

class SqlExecutor {
    private val logger = LoggerFactory.getLogger(this.javaClass)
    private val dbConnection = DBConnection()

    // Rows keyed by column label. The connection is opened for this query and closed after it.
    fun executeQuery (connectionVO: ConnectionVO, sql: String) : MutableList<MutableMap<String, Any?>> {
        val rows = mutableListOf<MutableMap<String, Any?>>()
        dbConnection.getConnection(connectionVO)?.use { conn ->
            conn.createStatement().use { stmt ->
                val rs = stmt.executeQuery(sql)
                val meta = rs.metaData
                while (rs.next()) {
                    rows.add((1..meta.columnCount).associateTo(mutableMapOf()) { meta.getColumnLabel(it) to rs.getObject(it) })
                }
            }
        }
        return rows
    }

    // Binds each row's values in order and runs them as one batch. The caller commits and closes conn.
    fun executeBatch (conn: Connection, sql: String, rows: MutableList<MutableList<Any?>>) : Boolean {
        return try {
            conn.prepareStatement(sql).use { stmt ->
                for (row in rows) {
                    row.forEachIndexed { index, value -> stmt.setObject(index + 1, value) }
                    stmt.addBatch()
                }
                stmt.executeBatch()
            }
            true
        } catch (e: SQLException) {
            logger.error(e.message)
            false
        }
    }
}
