package com.lanvetix.wanderers.companion.combat;

import java.util.UUID;

/**
 * The per-entity Reveal Mark: until tick {@link #until} (game time), mark is
 * active; only damage dealt by {@link #partyOwner}'s allies gets the
 * {@link #bonus}. Immutable and replaced wholesale on refresh.
 */
public record MarkData(long until, UUID partyOwner, float bonus) {

  /**
   * The null party owner makes NONE never marked, whatever the time.
   */
  public static final MarkData NONE = new MarkData(0, null, 0f);

  /**
   * Strictly after: a mark with until = 100 has lapsed at game time 100.
   */
  public boolean isMarked(long gameTime) {
    return partyOwner != null && until > gameTime;
  }
}
