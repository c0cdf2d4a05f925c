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
    var isIncremental = false
}
