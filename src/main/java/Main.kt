import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.convertValue
import java.io.File
import manager.CapacityManager
import vo.config.ConnectionVO
import vo.config.OptionsVO

// Reads the JSON config named by the first argument, then runs one capacity sync.
fun main(args: Array<String>) {
    val mapper = jacksonObjectMapper()
    val config = mapper.readTree(File(args[0]))
    val connections: MutableList<ConnectionVO> = mapper.convertValue(config["connections"])
    val options: OptionsVO = mapper.convertValue(config["options"])
    CapacityManager(connections, options).executeManager()
}
