/*
 * One CI from the CI_LIST query: id, name and mapping id.
 */
package vo.cmdb

data class CmdbSimpleVO(val ciId: String, val ciName: String, val mappingId: String)
