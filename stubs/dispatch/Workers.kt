// Facade: Dispatchers.IO under the name the app uses.
package dispatch

import kotlinx.coroutines.Dispatchers

object Workers {
    @JvmField
    val io = Dispatchers.IO
}
