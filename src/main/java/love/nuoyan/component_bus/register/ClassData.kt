/*
 * Holds the output file, input path and internal name of ComponentBus.
 */
package love.nuoyan.component_bus.register

import java.io.File

data class ClassData(
    var file: File,
    var src: String,
    var className: String
)
