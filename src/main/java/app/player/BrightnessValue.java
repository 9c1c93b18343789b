/*
 * An immutable brightness reading used as a GestureIndicator, with equality by value.
 */
package app.player;

public final class BrightnessValue implements GestureIndicator {
   public final float value;

   public BrightnessValue(float value) {
      this.value = value;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof BrightnessValue)) {
         return false;
      } else {
         BrightnessValue brightness = (BrightnessValue)other;
         // Float.compare treats NaN as equal to itself and 0.0f as different from -0.0f, which
         // matches the floatToIntBits used in hashCode.
         return Float.compare(this.value, brightness.value) == 0;
      }
   }

   public int hashCode() {
      return Float.floatToIntBits(this.value);
   }

   public String toString() {
      return "Brightness(value=" + this.value + ")";
   }
}
