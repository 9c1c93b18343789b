// Stands for kotlin.concurrent.thread under the name the caption engines call (a facade).
package util

import kotlin.concurrent.thread

object AppConfigIo {
    fun startThread(name: String, block: () -> Any?): Thread = thread(name = name) { block() }
}
