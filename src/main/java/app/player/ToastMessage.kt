package app.player

import android.os.SystemClock

/**
 * One on-screen toast, timestamped at creation so two toasts with the same text
 * stay distinct.
 */
class ToastMessage(val text: String) {
  /**
   * elapsedRealtime is monotonic and ignores wall-clock changes. Two toasts with the same text
   * made in the same millisecond still compare equal.
   */
  val shownAt: Long = SystemClock.elapsedRealtime()

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ToastMessage) return false
    if (text != other.text) return false
    if (shownAt != other.shownAt) return false
    return true
  }

  /**
   * Hashes the same two fields that equals compares.
   */
  override fun hashCode(): Int {
    var result = text.hashCode()
    result = 31 * result + shownAt.hashCode()
    return result
  }

  override fun toString(): String {
    return "Toast(text=$text, at=$shownAt)"
  }
}
