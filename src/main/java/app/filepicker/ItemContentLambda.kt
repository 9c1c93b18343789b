/*
 * Wraps two screen bodies as three-argument lambdas that share one CaptionEngine: caseIndex 0
 * shows FileScreens.NoFileOpenedMessage and any other value shows FileScreens.PermissionRequest.
 * The first argument is cast to x.c_2 but not used.
 */
package app.filepicker

/**
 * Grouped `item` content lambdas; [caseIndex] selects which one runs.
 */
class ItemContentLambda(
    val content: CaptionEngine,
    val caseIndex: Int,
) : (Any?, Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        p1 as x.c_2
        val composer = p2 as T.o_2
        val changed = p3 as Int
        when (caseIndex) {
            0 -> {
                // Under mask 0x11 the flag is false only when the result is 16, e.g. changed 16 or
                // 20.
                val z = (changed and 0x11) != 16
                val t = composer as T.t_2
                if (t.O(changed and 1, z)) {
                    FileScreens.NoFileOpenedMessage(content, t, 0)
                } else {
                    t.R()
                }
            }
            else -> {
                val z = (changed and 0x11) != 16
                val t = composer as T.t_2
                if (t.O(changed and 1, z)) {
                    FileScreens.PermissionRequest(content, t, 0)
                } else {
                    t.R()
                }
            }
        }
        return Unit
    }
}
