package vo.config

// deleteDate: capacity rows older than this many days are deleted; unset deletes none.
data class OptionsVO(val deleteDate: Long? = null)
