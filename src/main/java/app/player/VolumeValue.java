/*
 * An immutable volume reading used as a GestureIndicator, with equality by value.
 */
package app.player;

public final class VolumeValue implements GestureIndicator {
   public final float value;

   public VolumeValue(float value) {
      this.value = value;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof VolumeValue)) {
         return false;
      } else {
         VolumeValue volume = (VolumeValue)other;
         // Float.compare makes NaN equal to NaN and 0.0f unequal to -0.0f, which is consistent
         // with floatToIntBits in hashCode.
         return Float.compare(this.value, volume.value) == 0;
      }
   }

   public int hashCode() {
      return Float.floatToIntBits(this.value);
   }

   public String toString() {
      return "Volume(value=" + this.value + ")";
   }
}
