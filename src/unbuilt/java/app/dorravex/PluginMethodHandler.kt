/*
 * Forwards an x6.h callback to DorravexNativePlugin's query handlers with the value cast to
 * x6.x_2. Kind 0 goes to handleQueryEvent and every other kind to handleQueryUpdate.
 */
package app.dorravex

import pe.dorravex.app.DorravexNativePlugin

class PluginMethodHandler(val ref: kotlin.jvm.internal.u_2<*>, val plugin: DorravexNativePlugin, private val kind: Int) :
    x6.h<Any?> {
    override fun a(value: Any?, error: x6.o_2?) {
        when (kind) {
            0 -> { val query = value as x6.x_2; DorravexNativePlugin.handleQueryEvent(ref, plugin, query, error) }
            else -> { val query = value as x6.x_2; DorravexNativePlugin.handleQueryUpdate(ref, plugin, query, error) }
        }
    }
}
