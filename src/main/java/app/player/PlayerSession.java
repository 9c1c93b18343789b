/*
 * A mutable holder whose constructor creates only the cache map. The other fields start as null or
 * 0.
 */
package app.player;

import java.util.HashMap;

public final class PlayerSession {
   public final HashMap cache;
   public P0.P_2 config;
   public int count;
   public CaptionText session;

   public PlayerSession() {
      HashMap cache = new HashMap();
      this.cache = cache;
   }
}
