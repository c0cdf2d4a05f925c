package love.nuoyan.component_bus

import love.nuoyan.component_bus.interceptor.GlobalInterceptor
import love.nuoyan.component_bus.interceptor.IInterceptor

// An app's own classes, as the transform finds them beside the component bus runtime.

object UserComponentImpl : IComponent()

object OrderComponentImpl : IComponent()

object LoginInterceptor : IInterceptor

object LogGlobalInterceptor : GlobalInterceptor()
