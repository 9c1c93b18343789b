/*
 * An immutable seek reading used as a GestureIndicator, holding a target and a delta, with
 * equality by value.
 */
package app.player;

public final class SeekValue implements GestureIndicator {
   public final long deltaMs;
   public final long targetMs;

   /**
    * The target comes first and the delta second.
    */
   public SeekValue(long targetMs, long delta) {
      this.targetMs = targetMs;
      this.deltaMs = delta;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SeekValue)) {
         return false;
      } else {
         SeekValue seek = (SeekValue)other;
         if (this.targetMs != seek.targetMs) {
            return false;
         } else {
            return this.deltaMs == seek.deltaMs;
         }
      }
   }

   public int hashCode() {
      long targetMs = this.targetMs;
      long deltaMs = this.deltaMs;
      // Each long is folded to an int by XORing its high and low halves, as Long.hashCode does,
      // then combined as target*31 + delta. For example, target 1000 and delta 0 give 31000.
      return (int)(targetMs ^ targetMs >>> 32) * 31 + (int)(deltaMs ^ deltaMs >>> 32);
   }

   public String toString() {
      return "Seek(targetMs=" + this.targetMs + ", deltaMs=" + this.deltaMs + ")";
   }
}
