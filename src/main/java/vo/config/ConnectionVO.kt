/*
 * One entry of the config's connections list, used to open JDBC.
 */
package vo.config

data class ConnectionVO(val id: String, val url: String, val user: String, val password: String)
