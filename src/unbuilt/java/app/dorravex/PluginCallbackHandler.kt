/*
 * Adapts the x6.h callback to DorravexNativePlugin. Each value and error is forwarded, with ref
 * and plugin, to a static handler picked by kind.
 */
package app.dorravex

import pe.dorravex.app.DorravexNativePlugin

internal class PluginCallbackHandler(
    val ref: kotlin.jvm.internal.u_2<*>,
    val plugin: DorravexNativePlugin,
    val payload: Any,
    private val kind: Int,
) : x6.h<Any?> {
    override fun a(value: Any?, error: x6.o_2?) {
        when (kind) {
            0 -> {
                // Kinds 0 to 2 expect a w5.p_2 payload. Kind 0 casts the value to x6.g_2, while
                // kinds 1 and 2 cast it to x6.x_2 and differ only in the handler called. Every
                // other kind expects a String payload and an x6.g_2 value.
                val user = payload as w5.p_2
                val snapshot = value as x6.g_2
                DorravexNativePlugin.handleUserDocumentEvent(ref, plugin, user, snapshot, error)
            }
            1 -> { val query = value as x6.x_2; DorravexNativePlugin.handleUserQueryEvent(ref, plugin, payload as w5.p_2, query, error) }
            2 -> { val query = value as x6.x_2; DorravexNativePlugin.handleUserQueryUpdate(ref, plugin, payload as w5.p_2, query, error) }
            else -> { val snapshot = value as x6.g_2; DorravexNativePlugin.handleDocumentEvent(ref, plugin, payload as String, snapshot, error) }
        }
    }
}
