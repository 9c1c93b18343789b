/*
 * Runs one of four suspend bodies picked by kind, casting receiver and the captures as each body
 * needs. Three of them work on a y0.H_2 receiver, and one yields into a SequenceScope. run returns
 * Unit in every case, so the fallback reports its outcome by writing the Ref.ObjectRef passed as
 * captured2.
 */
package app.compose.lambdas

import B.G0
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive

class RetryCoroutine(
    private val kind: Int,
    private val captured1: Any? = null,
    private val captured2: Any? = null,
) {
    @Suppress("UNCHECKED_CAST")
    suspend fun run(receiver: Any?): Any? {
        when (kind) {

            // Signals the first down, then waits until that pointer is no longer pressed.
            0 -> {
                val observer = captured2 as G0
                val pointerScope = receiver as y0.H_2
                val down = app.login.H0.c(pointerScope)
                // observer.d() runs before the wait, and observer.b() runs only once the loop
                // exits normally.
                observer.d()
                do {
                    val event = v.d0_2.a(pointerScope)
                } while (event.a.any { y0.r_2.d(it.a, down.a) && it.d })
                observer.b()
            }

            // Runs the block for each gesture and waits for all pointers to be up afterwards.
            1 -> {
                val context = captured1 as CoroutineContext
                val block = captured2 as suspend y0.H_2.() -> Unit
                val pointerScope = receiver as y0.H_2
                while (context.isActive) {
                    try {
                        pointerScope.block()
                        c.t_2.f(pointerScope, y0.l_2.Final)
                    } catch (e: CancellationException) {
                        // A cancellation while the context is still active ends only the current
                        // gesture. It is swallowed, the Final pass is awaited as after a normal
                        // run, and the loop starts again.
                        if (!context.isActive) throw e
                        c.t_2.f(pointerScope, y0.l_2.Final)
                    }
                }
            }

            // Yields values from the supplier until it returns null.
            2 -> {
                val next = captured2 as () -> Any?
                val sequenceScope = receiver as SequenceScope<Any?>
                while (true) {
                    // The supplier is called once per element, and its first null ends the
                    // sequence. A supplier returning null immediately gives an empty sequence.
                    val value = next() ?: break
                    sequenceScope.yield(value)
                }
            }

            // Waits for the pointers to go up, storing the outcome in the shared result.
            else -> {
                val pass = captured1 as y0.l_2
                val result = captured2 as Ref.ObjectRef<Any?>
                val pointerScope = receiver as y0.H_2
                while (true) {
                    val event = pointerScope.b(pass)
                    val changes = event.a
                    // Checks run in order and the first match wins. All changes passing r_2.b give
                    // M_2 of the first change. Otherwise, event.c equal to 2 gives N.a. Otherwise,
                    // any change with b() or passing r_2.e against o.H and c() gives L_2.a.
                    if (changes.all { y0.r_2.b(it) }) {
                        result.element = app.login.M_2(changes[0])
                        return Unit
                    }
                    if (event.c == 2) {
                        result.element = app.login.N.a
                        return Unit
                    }
                    if (changes.any { it.b() || y0.r_2.e(it, pointerScope.o.H, pointerScope.c()) }) {
                        result.element = app.login.L_2.a
                        return Unit
                    }
                    // The Final pass is read only when nothing above matched. A change with b()
                    // there also gives L_2.a. Otherwise the loop waits for the next event on pass.
                    val finalEvent = pointerScope.b(y0.l_2.Final)
                    if (finalEvent.a.any { it.b() }) {
                        result.element = app.login.L_2.a
                        return Unit
                    }
                }
            }
        }
        return Unit
    }
}
