package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.companion.CompanionEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Puck's protection, both kinds, at incoming-damage time:
 * <ul>
 *   <li><b>Shield</b> — a spirit with the {@code shield} ability may cut an
 *       incoming hit on the ally it guards; with {@code shield_chills} it also
 *       chills the attacker through {@link ChillSystem}.
 *   <li><b>Cover ({@code absorb_level})</b> — any hit on the spirit's owner or
 *       on another companion of that owner is reduced by a per-level
 *       absorption rate, up to a cap.
 * </ul>
 */
@EventBusSubscriber(modid = "wanderers")
public final class SpiritGuard {

  private static final double SCAN = 24.0; // search radius for spirits around the victim
  // Puck's cover: per-level absorption and its ceiling.
  private static final float ABSORB_PER_LEVEL = 0.08f;
  private static final float ABSORB_CAP = 0.4f;
  private static final int RETRIBUTION_CHILL = 4;

  private SpiritGuard() {}

  @SubscribeEvent
  public static void onIncoming(LivingIncomingDamageEvent event) {
    LivingEntity victim = event.getEntity();
    if (victim.level().isClientSide()) return;
    // Only players and companions can be shielded or covered.
    if (!(victim instanceof Player) && !(victim instanceof CompanionEntity)) return;
    float amount = event.getAmount();
    boolean changed = false;
    for (CompanionEntity puck : victim.level().getEntitiesOfClass(CompanionEntity.class,
        victim.getBoundingBox().inflate(SCAN),
        c -> c.isSpirit() && c.isRecruited())) {
      // Shield: a chance to cut a hit on the ally this spirit guards.
      if (puck.hasAbility("shield") && victim == puck.spiritGuardTarget()
          && puck.getRandom().nextFloat() < puck.shieldChance()) {
        // Each guarding spirit multiplies in turn, so two 50% blocks leave 25% of the hit.
        amount *= 1f - puck.shieldBlock();
        changed = true;
        puck.spawnShieldVfx(victim);
        // With shield_chills, the attacker is chilled in return.
        if (puck.traitValue("shield_chills") > 0 && event.getSource().getEntity() instanceof LivingEntity attacker) {
          ChillSystem.applyChill(puck, attacker, RETRIBUTION_CHILL);
        }
      }
      // Cover: whole party, every hit, at absorb_level x the per-level rate.
      double level = puck.abilityParam("shield", "absorb_level");
      if (level > 0 && inPuckParty(puck, victim)) {
        // Capped at 40%: level 3 gives 24% off, level 5 and above give 40%.
        amount *= 1f - Math.min(ABSORB_CAP, (float) level * ABSORB_PER_LEVEL);
        changed = true;
      }
    }
    // Only writes back when something reduced the hit, leaving other listeners' amount untouched
    // otherwise.
    if (changed) event.setAmount(Math.max(0, amount));
  }

  /** Cover's zone: the owner and any other companion sharing that owner. */
  private static boolean inPuckParty(CompanionEntity puck, LivingEntity victim) {
    Entity owner = puck.getOwner();
    if (owner == null) return false;
    if (victim == owner) return true;
    // The spirit never covers itself, only the owner and sibling companions.
    return victim instanceof CompanionEntity ally && ally != puck
        && owner.equals(ally.getOwner());
  }
}
