package love.nuoyan.component_bus.register

/**
 * 插件配置
 * componentBusExt {
 *      jarNameScanList = ["xxx.jar", "xxx-12.jar"]
 *      isIncremental = true
 * }
 */
open class RegisterBusExtension {
    /**
     * Set through the componentBusExt block that RegisterBusPlugin registers.
     */
    var jarNameScanList: List<String>? = null
    // The setter takes the name that the documented block uses in Groovy (isIncremental = true).
    @set:JvmName("setIsIncremental")
    var isIncremental = false
}
