package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.registry.ModAttachments;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Reveal Mark: a companion with the {@code reveal_mark} trait marks foes
 * within its reveal radius, and while marked they take extra damage from
 * the owner's party.
 *
 * <p>Mark placement runs in {@link #markRevealed}; the amplifier lives in
 * the incoming-damage handler below, and expiry is lazy (checked at read
 * time via {@link MarkData#isMarked}).</p>
 */
@EventBusSubscriber(modid = "wanderers")
public final class RevealMarkSystem {

  private RevealMarkSystem() {}

  private static final int MARK_DURATION = 600; // 30s in game ticks (1s = 20 gameticks)
  private static final float BONUS_PER_RANK = 0.12F; // +12% per trait rank
  public static final int MARK_INTERVAL = 10; // 0.5s

  /** Marks every foe within the companion's reveal radius. */
  public static void markRevealed(CompanionEntity ram, ServerLevel server) {
    // Rank 2 gives 0.24, so marked foes take 1.24× damage. Rank 0 marks nothing.
    float bonus = BONUS_PER_RANK * (float) ram.traitValue("reveal_mark");
    if (bonus <= 0) return;
    // The mark is keyed to the owning player, so a companion without a player owner marks nothing.
    if (!(ram.getOwner() instanceof Player owner)) return;
    int radius = ram.getRevealRadius();
    if (radius <= 0) return;
    long until = server.getGameTime() + MARK_DURATION;
    UUID party = owner.getUUID();
    for (LivingEntity foe : server.getEntitiesOfClass(
        LivingEntity.class, ram.getBoundingBox().inflate(radius),
        e -> e.isAlive() && Threat.isFoeOf(ram, e))) {
      // The box search is cubic; this trims it to a sphere around the companion.
      if (foe.distanceToSqr(ram) > (double) radius * radius) continue;
      // This overwrites any earlier mark, refreshing the expiry and handing the mark to this
      // party.
      foe.setData(ModAttachments.MARK.get(), new MarkData(until, party, bonus));
      var c = foe.getBoundingBox().getCenter();
      server.sendParticles(ParticleTypes.GLOW, c.x, foe.getBoundingBox().maxY + 0.3, c.z,
          3, 0.2, 0.1, 0.2, 0);
    }
  }

  @SubscribeEvent
  public static void onIncomingDamage(LivingIncomingDamageEvent event) {
    LivingEntity victim = event.getEntity();
    if (victim.level().isClientSide() || !victim.hasData(ModAttachments.MARK.get())) return;
    var mark = victim.getData(ModAttachments.MARK.get());
    // Expired marks stay attached and are only ignored here.
    if (!mark.isMarked(victim.level().getGameTime())) return;
    // Damage with no attacking entity yields no party, so it gets no bonus. A hit of 10 from the
    // party at 0.24 bonus becomes 12.4.
    UUID attackerParty = partyOwnerOf(event.getSource().getEntity());
    if (attackerParty != null && attackerParty.equals(mark.partyOwner())) {
      // Marked foes take extra damage from the marking party.
      event.setAmount(event.getAmount() * (1.0F + mark.bonus()));
    }
  }

  /** Player or that player's companions count as one party. */
  private static UUID partyOwnerOf(Entity attacker) {
    if (attacker instanceof Player player) return player.getUUID();
    if (attacker instanceof CompanionEntity c && c.getOwner() instanceof Player owner)
      return owner.getUUID();
    return null;
  }
}
