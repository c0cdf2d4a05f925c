/*
 * Stand-in for the interceptors of the component bus runtime library (see ComponentBus.kt beside
 * this folder): the interface, the base of global interceptors and the library's own two.
 */
package love.nuoyan.component_bus.interceptor

interface IInterceptor

abstract class GlobalInterceptor : IInterceptor

object ComponentInterceptor : IInterceptor

object NotFindComponentInterceptor : IInterceptor
