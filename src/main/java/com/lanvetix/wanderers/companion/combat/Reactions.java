/*
 * Turns an elemental reaction between a target's existing aura and an incoming element into
 * concrete effects: damage, area hits, timed statuses, shields, particles and sounds. trigger is
 * the main entry point: it works out the base hit, asks LunarReactions whether a moon companion
 * takes over, dispatches on the reaction, and then fires a ReactionEvents context. Electrocharged,
 * Burning and Superconduct's armour shred only write deadlines and amounts into the target's
 * ReactionState. tickStatuses later reads those fields to deal the repeating damage and to remove
 * the shred. quickenBonus and shatter are separate entry points that fire their own events, and
 * all paths share the foesAround and hurt helpers.
 */
package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Elemental reactions. Each reaction is its own small effect rather than a
 * plain damage multiplier.
 *
 * <p>AoE rules only hit foes of the caster, as decided by
 * {@link Threat}. {@link #ordinaryHit} is the "hit damage" unit every
 * AoE rule scales from; {@link LunarReactions} supplies a lunar base
 * when a moon companion takes over the reaction.</p>
 */
public final class Reactions {

  /**
   * Static helpers only; the class is never instantiated.
   */
  private Reactions() {}

  // --- balance constants -------------------------------------------------
  // NOTE: damage scalar constants below are fractions of hit damage
  // (see ordinaryHit) unless their name notes lunar scaling.

  private static final double SWIRL_RADIUS = 3.0;
  /**
   * Scales the standard hit h, not the incoming hitDamage: with h = 10, each foe in the swirl
   * takes 4.
   */
  private static final double SWIRL_DAMAGE = 0.4;
  /**
   * Used with the incoming hit. Melt on a Cryo aura and Vaporize on a Pyro aura take the strong
   * factor; the reverse order takes AMP_WEAK, so a 12 damage hit becomes 12 or 6.
   */
  private static final double AMP_STRONG = 1.0;       // Melt / Vaporize multiply
  private static final double AMP_WEAK = 0.5;
  private static final double OVERLOAD_RADIUS = 3.0;
  private static final double OVERLOAD_DAMAGE = 0.8;
  private static final double SUPERCONDUCT_RADIUS = 3.0;
  private static final double SUPERCONDUCT_DAMAGE = 0.3;
  /**
   * Applied as ADD_MULTIPLIED_TOTAL, so armour is multiplied by 0.7: 10 armour drops to 7.
   */
  private static final double SHRED = -0.3;           // Superconduct armour shred
  /**
   * 120 game ticks, which is 6 seconds at the game's 20 ticks per second.
   */
  private static final int SHRED_TICKS = 120;

  /**
   * Zaps fall at now+20, now+40 and now+60, because tickStatuses allows now <= ecUntil. That gives
   * three zaps per application, each worth h × EC_DAMAGE.
   */
  private static final int EC_TICKS = 60;             // how long Electrocharged lasts
  private static final int EC_INTERVAL = 20;          // chain tick interval
  private static final double EC_DAMAGE = 0.25;       // per chain tick
  private static final double EC_CHAIN = 3.0;         // chain hop radius

  /**
   * Burning ticks at now+10 through now+80, up to 8 times. At 0.15 h per tick, a victim hit every
   * time takes 1.2 h in total.
   */
  private static final int BURN_TICKS = 80;           // Burning duration
  private static final int BURN_INTERVAL = 10;
  private static final double BURN_DAMAGE = 0.15;
  private static final double BURN_RADIUS = 1.5;      // burning also damages neighbours in this radius

  /**
   * A later Quicken overwrites this deadline rather than extending it.
   */
  private static final int QUICKEN_TICKS = 120;
  /**
   * Aggravate factor, chosen in quickenBonus when the incoming element is Electro; any other
   * element uses SPREAD.
   */
  private static final double AGGRAVATE = 0.25;
  private static final double SPREAD = 0.3;
  /**
   * Passed to BloomCores.spawn as the core's damage; only the non-lunar Bloom uses it.
   */
  private static final double BLOOM_DAMAGE = 1.0;     // Bloom core, full hit

  private static final double CRYSTAL_PICKUP = 6.0;
  /**
   * Multiplies the melee blow passed to shatter: a 10 damage blow adds a 6 damage hit.
   */
  private static final double SHATTER_BONUS = 0.6;    // extra melee on a Frozen target

  // --- base unit ---------------------------------------------------------

  /** The standard hit: attack damage × ability power for companions, else the attack damage attribute. */
  public static double ordinaryHit(@Nullable LivingEntity source) {
    // Companions use their full computed stat block: ATTACK_DAMAGE 8 and ABILITY_POWER 1.5 give a
    // standard hit of 12.
    if (source instanceof CompanionEntity c) {
      com.lanvetix.wanderers.companion.stat.StatBlock s = c.computeStats();
      return s.get(com.lanvetix.wanderers.companion.stat.StatKey.ATTACK_DAMAGE)
          * s.get(com.lanvetix.wanderers.companion.stat.StatKey.ABILITY_POWER);
    }
    // A null source yields 1.0, so the area rules still have a non-zero unit.
    return source != null ? source.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE) : 1.0;
  }

  /**
   * aura is the element already on the target and trigger is the one just applied. hitDamage is
   * the damage of the hit that caused the reaction.
   */
  static void trigger(
      ElementSystem.Reaction reaction,
      Element aura,
      Element trigger,
      CompanionEntity caster,
      LivingEntity target,
      float hitDamage) {
    // Nothing runs on a client level, so no state, damage or events come from the client side.
    if (!(target.level() instanceof ServerLevel server)) return;
    double h = ordinaryHit(caster);
    // A hitDamage of zero or less falls back to h. Only Melt and Vaporize use hit; every other
    // branch scales from h or the lunar base.
    double hit = hitDamage > 0 ? hitDamage : h; // falls back to the standard hit
    long now = server.getGameTime();
    // Lunar variant when a moon companion takes over this reaction.
    CompanionEntity moon = LunarReactions.moonFor(reaction, aura, trigger, caster, target);
    // The lunar base is only computed when a moon companion is found; otherwise it stays 0 and the
    // lunar branches never read it.
    double lunar = moon != null ? LunarReactions.lunarBase(moon, target.position()) : 0;
    if (moon != null) LunarReactions.mark(server, target);

    switch (reaction) {
      case FROZEN -> {
        frozen(caster, target);
        // A lunar Frozen adds lunar × 0.3 damage on top of the freeze.
        if (moon != null) LunarReactions.hurt(server, moon, caster, target, lunar * 0.3);
      }
      case SWIRL -> swirl(server, caster, target, aura, h, moon, lunar);
      case MELT -> {
        // The freeze is broken before the damage lands, so a melted Frozen target cannot also be
        // shattered by this hit.
        ChillSystem.breakFreeze(target);
        hurt(server, caster, target, hit * (aura == Element.CRYO ? AMP_STRONG : AMP_WEAK));
        burst(server, ReactionFx.Kind.MELT, target, ParticleTypes.FLAME, 20);
        burst(server, ReactionFx.Kind.MELT, target, ParticleTypes.SNOWFLAKE, 14);
        server.playSound(
            null, target.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.NEUTRAL, 0.6F, 1.4F);
      }
      case VAPORIZE -> {
        hurt(server, caster, target, hit * (aura == Element.PYRO ? AMP_STRONG : AMP_WEAK));
        burst(server, ReactionFx.Kind.VAPORIZE, target, ParticleTypes.CLOUD, 24);
        server.playSound(
            null, target.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.NEUTRAL, 0.8F, 0.8F);
      }
      case OVERLOAD -> {
        // Centred on the target's box. The target is among the foes hit, since foesAround excludes
        // only the caster.
        Vec3 at = target.getBoundingBox().getCenter();
        for (LivingEntity foe : foesAround(server, caster, at, OVERLOAD_RADIUS)) {
          hurt(server, caster, foe, h * OVERLOAD_DAMAGE);
          Vec3 away = foe.position().subtract(at);
          // Skips a zero-length push direction and crowd-control-immune foes. Knockback pushes
          // away from the given vector, so negating the offset sends each foe outward from the
          // blast centre.
          if (away.lengthSqr() > 1.0E-6 && !CompanionEntity.ccImmune(foe)) {
            foe.knockback(1.2, -away.x, -away.z);
          }
        }
        ReactionFx.particles(
            server, ReactionFx.Kind.OVERLOAD, ParticleTypes.EXPLOSION, at.x, at.y, at.z, 2, 0.3, 0.3, 0.3, 0);
        ReactionFx.particles(
            server, ReactionFx.Kind.OVERLOAD, ParticleTypes.FLAME, at.x, at.y, at.z, 30, 0.8, 0.6, 0.8, 0.08);
        server.playSound(
            null,
            target.blockPosition(),
            SoundEvents.GENERIC_EXPLODE.value(),
            SoundSource.NEUTRAL,
            0.7F,
            1.3F);
      }
      case SUPERCONDUCT -> {
        Vec3 at = target.getBoundingBox().getCenter();
        for (LivingEntity foe : foesAround(server, caster, at, SUPERCONDUCT_RADIUS)) {
          hurt(server, caster, foe, h * SUPERCONDUCT_DAMAGE);
          // Each foe also gets the armour shred and its own deadline.
          shred(foe, now);
        }
        ReactionFx.particles(
            server, ReactionFx.Kind.SUPERCONDUCT, ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 30, 1.2, 0.5, 1.2, 0.05);
        ReactionFx.particles(
            server, ReactionFx.Kind.SUPERCONDUCT, ParticleTypes.SNOWFLAKE, at.x, at.y, at.z, 30, 1.2, 0.5, 1.2, 0.02);
      }
      case ELECTROCHARGED -> {
        ReactionState st = ElementSystem.state(target);
        // Each new Electrocharged overwrites the earlier timer, damage, source and moon rather
        // than stacking them.
        st.ecUntil = now + EC_TICKS;
        st.ecNextZap = now + EC_INTERVAL;
        // A lunar zap is lunar × 0.12. Otherwise it is h × 0.25, so h = 12 gives 3 per zap.
        st.ecDamage = (float) (moon != null ? lunar * 0.12 : h * EC_DAMAGE);
        // Stored as UUIDs so tickStatuses can look the entities up again later; a missing entity
        // then resolves to null.
        st.ecSource = caster.getUUID();
        st.ecLunar = moon != null;
        st.ecMoon = moon != null ? moon.getUUID() : null;
        burst(
            server,
            ReactionFx.Kind.ELECTROCHARGED.lunar(moon != null),
            target,
            ParticleTypes.ELECTRIC_SPARK,
            16);
      }
      case BURNING -> {
        ReactionState st = ElementSystem.state(target);
        st.burnUntil = now + BURN_TICKS;
        st.burnNext = now + BURN_INTERVAL;
        st.burnDamage = (float) (h * BURN_DAMAGE);
        st.burnSource = caster.getUUID();
        // Four seconds of vanilla fire match BURN_TICKS (80 ticks). It burns on top of, and apart
        // from, the reaction's own damage ticks.
        target.igniteForSeconds(4);
        burst(server, ReactionFx.Kind.BURNING, target, ParticleTypes.FLAME, 16);
      }
      case BLOOM -> {
        Vec3 at = target.getBoundingBox().getCenter();
        if (moon != null) {
          // Lunar bloom: hits foes around the target and pays Dew to the moon.
          for (LivingEntity foe : foesAround(server, caster, at, 3.0))
            LunarReactions.hurt(server, moon, caster, foe, lunar * 0.25);
          // Each lunar Bloom pays exactly one Dew to the moon companion, however many foes were
          // hit.
          ColumbinaCharged.addDew(moon, 1);
          ReactionFx.particles(
              server, ReactionFx.Kind.LUNAR_BLOOM, LunarReactions.LILAC, at.x, at.y, at.z, 40, 1.2, 0.6, 1.2, 0);
          ReactionFx.particles(
              server,
              ReactionFx.Kind.LUNAR_BLOOM,
              com.lanvetix.wanderers.registry.ModParticles.DENDRO_LEAF.get(),
              at.x, at.y, at.z, 16, 1.2, 0.6, 1.2, 0);
        } else {
          // Without a moon, Bloom deals no direct damage here; it spawns a core worth the full
          // standard hit at the target's centre.
          BloomCores.spawn(server, caster, at, (float) (h * BLOOM_DAMAGE));
        }
      }
      case QUICKEN -> {
        // Stores only the deadline; Quicken itself deals no damage.
        ElementSystem.state(target).quickenUntil = now + QUICKEN_TICKS;
        burst(
            server,
            ReactionFx.Kind.QUICKEN,
            target,
            com.lanvetix.wanderers.registry.ModParticles.DENDRO_LEAF.get(),
            12);
        burst(server, ReactionFx.Kind.QUICKEN, target, ParticleTypes.ELECTRIC_SPARK, 12);
      }
      case CRYSTALLIZE -> crystallize(server, caster, target, aura, moon, lunar);
      // Any reaction not listed has no effect here, but the event below still fires for it.
      default -> {}
    }
    // Notify reaction listeners.
    ReactionEvents.fire(new ReactionEvents.Context(
        reaction, aura, trigger, caster, target, target.getBoundingBox().getCenter(), moon));
  }

  /**
   * The freeze state comes from ChillSystem; the rest of this method only draws a frost burst
   * sized to the target's box.
   */
  private static void frozen(CompanionEntity caster, LivingEntity target) {
    // ChillSystem applies the actual freeze state.
    ChillSystem.freezeByReaction(caster, target);
    if (!(target.level() instanceof ServerLevel server)) return;
    var c = target.getBoundingBox().getCenter();
    double h = target.getBbHeight();
    // Half the box width is the horizontal spread and 0.45 of the height is the vertical spread,
    // so larger mobs get a wider burst.
    double r = target.getBbWidth() * 0.5;
    // Frost burst around the target.
    ReactionFx.particles(
        server, ReactionFx.Kind.FROZEN, ParticleTypes.SNOWFLAKE, c.x, c.y, c.z, 60, r, h * 0.45, r, 0.04);
    ReactionFx.particles(
        server,
        ReactionFx.Kind.FROZEN,
        ParticleTypes.ITEM_SNOWBALL,
        c.x,
        c.y,
        c.z,
        30,
        r * 0.9,
        h * 0.45,
        r * 0.9,
        0.02);
    ReactionFx.particles(
        server,
        ReactionFx.Kind.FROZEN,
        ParticleTypes.END_ROD,
        c.x,
        c.y + h * 0.5,
        c.z,
        10,
        r * 0.7,
        h * 0.35,
        r * 0.7,
        0.015);
  }

  /**
   * h is the standard hit. A moon widens the radius from 3.0 to 4.0 and replaces h × 0.4 with
   * lunar × 0.18 per foe.
   */
  private static void swirl(
      ServerLevel server,
      CompanionEntity caster,
      LivingEntity target,
      Element aura,
      double h,
      @Nullable CompanionEntity moon,
      double lunar) {
    // Every foe is damaged, and each one other than the original target also receives the swirled
    // aura.
    Vec3 at = target.getBoundingBox().getCenter();
    double radius = moon != null ? SWIRL_RADIUS + 1.0 : SWIRL_RADIUS;
    for (LivingEntity foe : foesAround(server, caster, at, radius)) {
      if (moon != null) {
        LunarReactions.hurt(server, moon, caster, foe, lunar * 0.18);
      } else {
        hurt(server, caster, foe, h * SWIRL_DAMAGE);
      }
      // Spread the swirled aura to the other foes.
      if (foe != target) ElementSystem.applyInternal(caster, foe, aura, 0);
    }
    // Anemo's vortex.
    ParticleOptions tint = ElementSystem.auraParticle(aura);
    // Places 24 cloud puffs evenly around a ring of 0.8 × radius: a radius of 3.0 gives a ring of
    // 2.4 blocks.
    for (int i = 0; i < 24; i++) {
      double a = (i / 24.0) * Math.PI * 2;
      double rr = radius * 0.8;
      ReactionFx.particles(
          server,
          ReactionFx.Kind.SWIRL,
          ParticleTypes.CLOUD,
          at.x + Math.cos(a) * rr,
          at.y,
          at.z + Math.sin(a) * rr,
          1,
          0,
          0.05,
          0,
          0.02);
      // Every second point adds an aura-tinted particle at 0.6 of the ring radius, so 12 tinted
      // particles form an inner ring.
      if (i % 2 == 0)
        ReactionFx.particles(
            server,
            ReactionFx.Kind.SWIRL,
            tint,
            at.x + Math.cos(a) * rr * 0.6,
            at.y + 0.3,
            at.z + Math.sin(a) * rr * 0.6,
            1,
            0,
            0.05,
            0,
            0.02);
    }
  }

  /**
   * The shield goes to the nearest party member strictly within 6 blocks of the target; on equal
   * distances the first one found wins.
   */
  private static void crystallize(
      ServerLevel server,
      CompanionEntity caster,
      LivingEntity target,
      Element aura,
      @Nullable CompanionEntity moon,
      double lunar) {
    // Nearest ally gets the shield — falling back to the caster.
    LivingEntity taker = null;
    // 36 is 6 squared, the same radius partyOf searches, so allies at exactly 6 blocks or more are
    // ignored.
    double best = 36.0;
    for (LivingEntity ally : partyOf(server, caster, target.position(), 6.0)) {
      double d = ally.distanceToSqr(target);
      if (d < best) {
        best = d;
        taker = ally;
      }
    }
    // When no ally qualifies, the caster gets the shield even if it is farther away, for example
    // when partyOf returned only the caster.
    if (taker == null) taker = caster;
    // Shield strength: lunar-scaled with a moon, otherwise level-scaled.
    float amount =
        (float)
            (2.0
                * (moon != null
                    ? 0.1 * lunar
                    : 2 + 0.1 * caster.getLevel()));
    // Lunar crystallize applies Hydro to foes near the target.
    if (moon != null)
      for (LivingEntity foe : foesAround(server, caster, target.getBoundingBox().getCenter(), 2.0))
        ElementSystem.applyInternal(caster, foe, Element.HYDRO, 0);
    // Without a moon, the amount is 2 × (2 + 0.1 × level), so a level 10 caster grants 6. With a
    // moon it is 0.2 × lunar, so a lunar base of 50 grants 10.
    Shields.grant(taker, amount, 300);
    burst(server, ReactionFx.Kind.CRYSTALLIZE.lunar(moon != null), target, ParticleTypes.WAX_ON, 12);
    // Cosmetic pickup marker at the shielded ally.
    ReactionFx.send(
        server, ReactionFx.Kind.CRYSTAL_PICKUP,
        taker.position().add(0, taker.getBbHeight() * 0.6, 0), taker, aura, moon != null ? 1 : 0, 0);
    ReactionFx.particles(
        server,
        ReactionFx.Kind.CRYSTAL_PICKUP,
        ParticleTypes.END_ROD,
        taker.getX(),
        taker.getY(0.6),
        taker.getZ(),
        10,
        0.3,
        0.4,
        0.3,
        0.02);
    server.playSound(
        null, taker.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.NEUTRAL, 0.8F, 1.2F);
  }

  // --- amplifying reactions on Quickened auras ---------------------------

  /**
   * Aggravate / Spread on a target with an active Quicken: a bonus hit
   * scaled from the standard hit.
   */
  static void quickenBonus(CompanionEntity caster, LivingEntity target, Element element) {
    // With h = 12, Aggravate adds 3 and Spread adds 3.6 as magic damage.
    if (!(target.level() instanceof ServerLevel server)) return;
    boolean electro = element == Element.ELECTRO;
    hurt(server, caster, target, ordinaryHit(caster) * (electro ? AGGRAVATE : SPREAD));
    ReactionFx.Kind kind = electro ? ReactionFx.Kind.AGGRAVATE : ReactionFx.Kind.SPREAD;
    burst(
        server,
        kind,
        target,
        electro
            ? ParticleTypes.ELECTRIC_SPARK
            : com.lanvetix.wanderers.registry.ModParticles.DENDRO_LEAF.get(),
        14);
    // The event reports a Dendro aura and no moon, even though this bonus only runs on Quickened
    // targets.
    ReactionEvents.fire(new ReactionEvents.Context(
        electro ? ElementSystem.Reaction.AGGRAVATE : ElementSystem.Reaction.SPREAD,
        Element.DENDRO, element, caster, target, target.getBoundingBox().getCenter(), null));
  }

  // --- shatter & per-tick statuses ---------------------------------------

  /** Frozen + melee = Shatter: bonus hit, freeze breaks. */
  static void shatter(LivingEntity source, LivingEntity target, float blow) {
    // The freeze breaks at once, before the bonus damage is queued.
    if (!(target.level() instanceof ServerLevel server)) return;
    ChillSystem.breakFreeze(target);
    DamageSource dmg =
        source instanceof Player p
            ? server.damageSources().playerAttack(p)
            : server.damageSources().mobAttack(source);
    // The bonus uses the same damage source type as the melee attacker, player or mob.
    float bonus = blow * (float) SHATTER_BONUS;
    // The bonus hit runs as a queued server task rather than inside this call.
    server.getServer().tell(new net.minecraft.server.TickTask(
        server.getServer().getTickCount(), () -> {
          // The target may have died, despawned or changed level before the queued task runs, so
          // each is checked again.
          if (target.isAlive() && !target.isRemoved() && target.level() == server) {
            // Clearing invulnerability frames stops the bonus from being absorbed by the melee
            // blow that just landed.
            target.invulnerableTime = 0;
            target.hurt(dmg, bonus);
          }
        }));
    Vec3 c = target.getBoundingBox().getCenter();
    ReactionFx.particles(
        server,
        ReactionFx.Kind.SHATTER,
        new BlockParticleOption(
            ParticleTypes.BLOCK,
            net.minecraft.world.level.block.Blocks.PACKED_ICE.defaultBlockState()),
        c.x,
        c.y,
        c.z,
        40,
        target.getBbWidth() * 0.5,
        target.getBbHeight() * 0.4,
        target.getBbWidth() * 0.5,
        0.15);
    ReactionFx.particles(
        server, ReactionFx.Kind.SHATTER, ParticleTypes.ITEM_SNOWBALL, c.x, c.y, c.z, 20, 0.5, 0.5, 0.5, 0.1);
    server.playSound(null, target.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.NEUTRAL, 1.0F, 0.8F);
    // The source may be any living entity, not only a companion, and the trigger element is
    // recorded as PHYSICAL.
    ReactionEvents.fire(new ReactionEvents.Context(
        ElementSystem.Reaction.SHATTER, Element.CRYO, Element.PHYSICAL, source, target, c, null));
  }

  /** Per-tick upkeep of all reaction timers on one entity. */
  static void tickStatuses(ServerLevel server, LivingEntity le, ReactionState st, long now) {
    // ecUntil of 0 means Electrocharged was never applied. Example: applied at tick 100 gives zaps
    // at 120, 140 and 160, and nothing from tick 161 on.
    if (st.ecUntil > 0 && now >= st.ecNextZap && now <= st.ecUntil) {
      st.ecNextZap = now + EC_INTERVAL;
      LivingEntity src = resolve(server, st.ecSource);
      // The lunar path only applies while the moon still resolves to a companion. Otherwise the
      // stored damage is dealt through plain hurt.
      CompanionEntity moon = st.ecLunar && resolve(server, st.ecMoon) instanceof CompanionEntity c ? c : null;
      List<LivingEntity> zapped = new ArrayList<>();
      // The charged entity is always zapped first, whatever its own wetness or aura.
      zapped.add(le);
      // A lunar charge chains one block farther, 4.0 instead of 3.0.
      double chain = st.ecLunar ? EC_CHAIN + 1 : EC_CHAIN;
      // Chain to nearby foes that are wet or carry a Hydro aura.
      for (LivingEntity foe : foesAround(server, src, le.getBoundingBox().getCenter(), chain))
        if (foe != le && (foe.isInWaterOrRain() || hasAura(foe, Element.HYDRO, now))) zapped.add(foe);
      for (LivingEntity foe : zapped) {
        if (moon != null) LunarReactions.hurt(server, moon, src, foe, st.ecDamage);
        else hurt(server, src, foe, st.ecDamage);
        burst(server, ReactionFx.Kind.EC_ZAP.lunar(st.ecLunar), foe, ParticleTypes.ELECTRIC_SPARK, 8);
        ReactionFx.send(server, ReactionFx.Kind.EC_ZAP.lunar(st.ecLunar), foe.getBoundingBox().getCenter(), foe, Element.ELECTRO, st.ecLunar ? 1 : 0, 0);
      }
    }
    // Each burn tick hits every foe within 1.5 blocks of the burning entity, as well as the entity
    // itself.
    if (st.burnUntil > 0 && now >= st.burnNext && now <= st.burnUntil) {
      st.burnNext = now + BURN_INTERVAL;
      LivingEntity src = resolve(server, st.burnSource);
      List<LivingEntity> burnt = foesAround(server, src, le.getBoundingBox().getCenter(), BURN_RADIUS);
      // The burning entity is added when foesAround left it out, for example because the source
      // does not count it as a foe.
      if (!burnt.contains(le)) burnt.add(le);
      for (LivingEntity foe : burnt) hurt(server, src, foe, st.burnDamage);
    }
    // A shredUntil of 0 means no shred is active. Once the deadline passes, the modifier is
    // removed and the field is cleared, so removal happens once.
    if (st.shredUntil != 0 && now >= st.shredUntil) {
      st.shredUntil = 0;
      var inst = le.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR);
      if (inst != null) inst.removeModifier(SHRED_ID);
    }
  }

  /**
   * One fixed id per entity means a new Superconduct replaces the old shred instead of stacking.
   */
  private static final net.minecraft.resources.ResourceLocation SHRED_ID =
      net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("wanderers", "superconduct_shred");

  /**
   * Removing the modifier before adding it refreshes both the value and the deadline. An entity
   * with no ARMOR attribute gets neither.
   */
  private static void shred(LivingEntity foe, long now) {
    var inst = foe.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR);
    if (inst == null) return;
    inst.removeModifier(SHRED_ID);
    inst.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
        SHRED_ID, SHRED,
        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    ElementSystem.state(foe).shredUntil = now + SHRED_TICKS;
  }

  // --- helpers -----------------------------------------------------------

  static void hurt(ServerLevel server, @Nullable LivingEntity source, LivingEntity victim, double amount) {
    // Zero or negative amounts, such as a lunar base of 0, and dead victims are skipped.
    if (amount <= 0 || !victim.isAlive()) return;
    victim.invulnerableTime = 0; // reactions ignore invulnerability frames
    // Reaction damage is magic damage.
    victim.hurt(CompanionDamage.magic(server, source, source), (float) amount);
  }

  /**
   * Searches a cube, then trims it to a sphere measured from each entity's box centre. The source
   * is excluded, only its foes are kept, and a companion source must also be able to harm them.
   */
  static List<LivingEntity> foesAround(ServerLevel server, @Nullable LivingEntity source, Vec3 at, double radius) {
    // Mutable copy: callers may add to the list.
    return new ArrayList<>(server.getEntitiesOfClass(
        LivingEntity.class,
        new AABB(at, at).inflate(radius),
        e -> e.isAlive()
            && e != source
            && e.getBoundingBox().getCenter().distanceToSqr(at) <= radius * radius
            && Threat.isFoeOf(source, e)
            && (!(source instanceof CompanionEntity c) || Threat.canHarm(c, e))));
  }

  /** Entities standing on the source's side within {@code radius}. */
  static List<LivingEntity> partyOf(ServerLevel server, LivingEntity source, Vec3 at, double radius) {
    // With no side, the source alone is returned, whatever its distance.
    var side = Threat.sideOf(source);
    List<LivingEntity> out = new ArrayList<>();
    if (side == null) {
      out.add(source);
      return out;
    }
    // Uses the cube only, with no sphere trim. The source itself is included if it is alive and
    // inside the cube, and downed companions are left out.
    out.addAll(server.getEntitiesOfClass(
        LivingEntity.class,
        new AABB(at, at).inflate(radius),
        e -> e.isAlive()
            && side.equals(Threat.sideOf(e))
            && !(e instanceof CompanionEntity c && c.isDowned())));
    return out;
  }

  /**
   * No attachment, an expired aura or a different element all return false.
   */
  static boolean hasAura(LivingEntity e, Element element, long now) {
    if (!e.hasData(ModAttachments.ELEMENT_AURA.get())) return false;
    var aura = e.getData(ModAttachments.ELEMENT_AURA.get());
    return aura.isActive(now) && aura.element() == element;
  }

  @Nullable
  static LivingEntity resolve(ServerLevel server, @Nullable UUID id) {
    // Returns null for a null id, an entity that cannot be found, or one that is not living.
    return id != null && server.getEntity(id) instanceof LivingEntity le ? le : null;
  }

  /**
   * Spreads n particles over half the entity's width and 0.4 of its height around its box centre,
   * with a speed of 0.05.
   */
  static void burst(ServerLevel server, ReactionFx.Kind kind, LivingEntity at, ParticleOptions p, int n) {
    var c = at.getBoundingBox().getCenter();
    ReactionFx.particles(
        server, kind, p, c.x, c.y, c.z, n, at.getBbWidth() * 0.5, at.getBbHeight() * 0.4, at.getBbWidth() * 0.5, 0.05);
  }
}
