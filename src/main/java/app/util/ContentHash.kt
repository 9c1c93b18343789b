/*
 * Builds content keys by adding a file's bytes as little-endian 64-bit integers, where Long
 * overflow simply wraps. One call sums a 64 KiB block; the other sums the whole file and formats
 * the result as hex.
 */
package app.util

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/** Content keys of media files (MediaInfo.resolve): sums of the file's 64-bit little-endian words. */
object ContentHash {

    /** The sum of the 64-bit words of the 64 KiB block at [offset]. */
    fun hashBlock(channel: FileChannel, offset: Long): Long = wordSum(channel, offset, 65536L)

    /** The sum of the 64-bit words of the whole file, as 16 hex digits. */
    fun hashWhole(channel: FileChannel, size: Long): String = String.format("%016x", wordSum(channel, 0L, size))

    private fun wordSum(channel: FileChannel, offset: Long, length: Long): Long {
        val buffer = ByteBuffer.allocate(length.toInt()).order(ByteOrder.LITTLE_ENDIAN)
        channel.read(buffer, offset)
        buffer.flip()
        var sum = 0L
        // Trailing bytes that do not fill a whole 8-byte word are left out of the sum.
        while (buffer.remaining() >= 8) sum += buffer.long
        return sum
    }
}
