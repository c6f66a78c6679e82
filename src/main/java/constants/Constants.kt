package constants

object Constants {
    // id that the config gives each connection
    enum class Connection(val value: String) {
        ITSM("ITSM"),
        EMS("EMS")
    }

    // key that QueryProvider looks up
    enum class Query(val value: String) {
        CI_LIST("CI_LIST"),
        SMS_MEMORY_DATA("SMS_MEMORY_DATA"),
        SMS_CPU_DATA("SMS_CPU_DATA"),
        SMS_DISK_DATA("SMS_DISK_DATA"),
        INSERT_CAPACITY("INSERT_CAPACITY"),
        DELETE_CAPACITY("DELETE_CAPACITY")
    }

    // marker that a server CI's mapping_id holds
    enum class Asset(val value: String) {
        SERVER("SMS")
    }

    // column label that the EMS queries return
    enum class DataColumn(val value: String) {
        AVG_XBUSYRATE("AVG_XBUSYRATE"),
        AVG_XPCT("AVG_XPCT")
    }

    enum class ERROR(val msg: String) {
        FAILED_EXECUTE_QUERY("Failed to execute query.")
    }
}
