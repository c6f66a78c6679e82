/*
 * Opens a JDBC connection through DriverManager from a ConnectionVO's url, user and password;
 * SqlExecutor calls it once per query, and the caller must close what it returns.
 */
package provider

import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import org.slf4j.LoggerFactory
import vo.config.ConnectionVO

class DBConnection {
    private val logger = LoggerFactory.getLogger(this.javaClass)

    // Returns null, with the reason logged, when the database cannot be reached.
    fun getConnection (connectionVO: ConnectionVO) : Connection? {
        return try {
            DriverManager.getConnection(connectionVO.url, connectionVO.user, connectionVO.password)
        } catch (e: SQLException) {
            logger.error("${connectionVO.id} connection failed: ${e.message}")
            null
        }
    }
}
