package com.lanvetix.wanderers.companion;
import com.lanvetix.wanderers.companion.stat.StatBlock;
import com.lanvetix.wanderers.companion.stat.StatKey;
import com.lanvetix.wanderers.entity.MoonbeamEntity;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import com.lanvetix.wanderers.registry.ModEntities;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

import org.jetbrains.annotations.Nullable;

public class CompanionEntity extends TamableAnimal implements GeoEntity {
    public static final double BASIC_ATTACK_BASE_RANGE = 12.0;
    public static final double COLUMBINA_ATTACK_RANGE = 12.0;
    public static final double COLUMBINA_KITE_RANGE = 7.0;
    public double basicAttackRange() {
        // The skill tree range_bonus is added on top of the per-profile base.
        double base = "columbina".equals(profile().id().getPath()) ? COLUMBINA_ATTACK_RANGE : BASIC_ATTACK_BASE_RANGE;
        return base + abilityParam("basic_attack", "range_bonus");
    }
    public double combatKiteRange() {
        // Spirits never kite. Columbina always kites at 7 whatever her role. Casters, healers and
        // supports kite at 5, and every other role stands its ground.
        if (isSpirit()) return 0;
        if ("columbina".equals(profile().id().getPath())) return COLUMBINA_KITE_RANGE;
        com.lanvetix.wanderers.companion.social.CombatRole role = classification().role();
        return (role == com.lanvetix.wanderers.companion.social.CombatRole.CASTER
                || role == com.lanvetix.wanderers.companion.social.CombatRole.HEALER
                || role == com.lanvetix.wanderers.companion.social.CombatRole.SUPPORT) ? KITE_RANGE : 0;
    }
    private static final double KITE_RANGE = 5.0;
    public boolean guardsAllies() {
        return !isSpirit() && classification().role() == com.lanvetix.wanderers.companion.social.CombatRole.SUPPORT;
    }
    public static final double GUARD_RADIUS = 6.0;
    private static final double GUARD_SCAN = 32.0;
    public java.util.List<net.minecraft.world.entity.LivingEntity> fightingAllies() {
        java.util.List<net.minecraft.world.entity.LivingEntity> out = new java.util.ArrayList<>();
        java.util.UUID owner = getOwnerUUID();
        // With no owner the list is empty, so guardedAlly returns null.
        if (owner == null) return out;
        // The search area is a box of ±32 blocks, not a sphere. It covers only recruited, standing
        // companions with the same owner, and never this one.
        for (CompanionEntity c : level().getEntitiesOfClass(CompanionEntity.class,
                getBoundingBox().inflate(GUARD_SCAN),
                c -> c != this && c.isAlive() && !c.isDowned() && c.isRecruited()
                        && owner.equals(c.getOwnerUUID()))) out.add(c);
        // The owner counts only when alive, not spectating, in this level, and within a 32-block
        // sphere.
        if (getOwner() instanceof net.minecraft.world.entity.player.Player p
                && p.isAlive() && !p.isSpectator() && p.level() == level()
                && p.distanceToSqr(this) < GUARD_SCAN * GUARD_SCAN) out.add(p);
        return out;
    }
    public @Nullable net.minecraft.world.entity.LivingEntity guardedAlly() {
        if (!guardsAllies()) return null;
        net.minecraft.world.entity.LivingEntity target = getTarget();
        net.minecraft.world.entity.LivingEntity best = null;
        double bestSqr = Double.MAX_VALUE;
        for (net.minecraft.world.entity.LivingEntity ally : fightingAllies()) {
            // With a living target, the ally closest to that target is chosen; otherwise the ally
            // closest to this companion. On ties the first ally found is kept.
            double d = (target != null && target.isAlive())
                    ? ally.distanceToSqr(target) : ally.distanceToSqr(this);
            if (d < bestSqr) { bestSqr = d; best = ally; }
        }
        return best;
    }
    public static final double MELEE_RANGE = 2.8;
    private static final double MORNINGSTAR_SWEEP_RADIUS = 2.0;
    private static final double MORNINGSTAR_SLAM_RANGE = 3.5;
    private static final double MORNINGSTAR_SLAM_COS = 0.3;
    private static final int ATTACK_RECOIL_TICKS = 4;
    private static final double ATTACK_RECOIL_SPEED = 0.35;
    private static final int CHILL_ON_HIT_TICKS = 15;
    private static final EntityDataAccessor<Integer> ATTACK_ANIM_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private int skillCooldown = 0;
    private int ultHitStacks = 0;
    private @Nullable net.minecraft.world.entity.Entity glanceTarget;
    private long glanceUntil;
    private boolean swordSwingAlt;
    private int lastSwordSwingTick = -1000;
    public net.minecraft.world.entity.Entity glanceTargetLive() {
        if (glanceTarget == null) return null;
        // An expired, dead, cross-level or more-than-24-block glance is cleared here, so later
        // calls return null at once.
        if (tickCount > glanceUntil || !glanceTarget.isAlive()
                || glanceTarget.level() != level()
                || glanceTarget.distanceToSqr(this) > 24 * 24.0) {
            glanceTarget = null;
            return null;
        }
        return glanceTarget;
    }
    public void joke() {
        addAffinity(1);
        addMoodlet(Moodlet.ofMinutes(
                Emotion.PLAYFUL, 6, 10, "Shared a laugh"));
        playActionAnim("interact");
    }
    public void tellStory() {
        addAffinity(2);
        addMoodlet(Moodlet.ofMinutes(
                Emotion.ENCHANTED, 5, 10, "Lost in a good story"));
    }
    public void receiveAdvice(String flag, net.minecraft.server.level.ServerPlayer player) {
        // Advice is ignored unless vision is locked. The flag is toggled, and nothing further
        // happens if learnBehavior rejects the change.
        if (!isVisionLocked()) return;
        boolean nowOn = !hasBehaviorFlag(flag);
        if (!learnBehavior(flag, nowOn)) return;
        String line = adviceLine(flag, nowOn);
        if (line != null) {
            speak(line);
            player.displayClientMessage(com.lanvetix.wanderers.companion.social.PartyBanterEngine
                    .styledLine(net.minecraft.resources.ResourceLocation.parse(getProfileId()), line), false);
        }
        // Only switching a behaviour on gives affinity and a moodlet.
        if (nowOn) {
            addAffinity(1);
            addMoodlet(Moodlet.ofMinutes(
                    Emotion.HAPPY, 5, 8, "Guided by you"));
        }
        playActionAnim("interact");
    }
    private static @Nullable String adviceLine(String flag, boolean on) {
        return switch (flag) {
            case "hide_behind_fighter" -> on
                    ? "Behind the strong ones — of course. A director always knows where to place her cast."
                    : "You'd have me choose my own shelter again? ...Very well.";
            case "stay_with_me" -> on
                    ? "By your side, then. ...Don't you dare wander off and leave me."
                    : "Free to seek my own cover again? How magnanimous of you.";
            default -> null;
        };
    }
    public void giveGift(net.minecraft.server.level.ServerPlayer player) {
        // Gifts run only on the server and only for recruited companions.
        if (!(level() instanceof net.minecraft.server.level.ServerLevel server)) return;
        if (getStage() != RecruitStage.RECRUITED) return;
        net.minecraft.world.item.ItemStack held = player.getMainHandItem();
        String name = profile().displayName();
        if (held.isEmpty()) {
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.literal("Hold an item to give " + name + " a gift."), true);
            return;
        }
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.parse(getProfileId());
        var store = CompanionProgress.get(server);
        long now = server.getGameTime();
        long last = store.lastGiftTick(id);
        // Minimum ticks between two gifts that count fully.
        long gap = 12000L;
        // Long.MIN_VALUE marks a companion that has never had a gift; it must be checked first
        // because now - Long.MIN_VALUE would overflow. A gift inside the gap returns early, so the
        // item is kept and the last gift tick is not moved forward. 12000 ticks is ten minutes at
        // 20 ticks per second.
        if (last != Long.MIN_VALUE && now - last < gap) {
            addMoodlet(Moodlet.ofMinutes(
                    Emotion.HAPPY, 2, 5, "A sweet gesture"));
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    name + " is still delighted by your last gift — maybe later."), true);
            speakGift(GiftLines.tooSoon(id), null);
            return;
        }
        String itemName = held.getHoverName().getString();
        GiftTaste.Reaction reaction =
                profile().giftTaste().reactionFor(held.getItem());
        var giftKey = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(held.getItem());
        // Only LOVED, LIKED and DISLIKED reactions are recorded, and clients are synced only when
        // recordTaste returns true.
        if (giftKey != null
                && reaction != GiftTaste.Reaction.NEUTRAL
                && store.recordTaste(id, reaction.name(), giftKey)) syncTastes(store, id);
        switch (reaction) {
            case LOVED -> {
                express(CompanionExpression.Emoji.HEART, 70, CompanionExpression.Face.SHY, 160);
                addAffinity(15);
                addMoodlet(Moodlet.ofMinutes(
                        Emotion.ENCHANTED, 9, 20, "Loved a gift"));
                player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        name + " adores the " + itemName + "!"), true);
                speakGift(GiftLines.forGift(id, reaction, held),
                        "gift_loved");
            }
            case LIKED -> {
                express(null, 0, CompanionExpression.Face.SHY, 120);
                addAffinity(8);
                addMoodlet(Moodlet.ofMinutes(
                        Emotion.HAPPY, 7, 12, "Liked a gift"));
                player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        name + " likes the " + itemName + "."), true);
                speakGift(GiftLines.forGift(id, reaction, held), null);
            }
            case NEUTRAL -> {
                express(null, 0, CompanionExpression.Face.SHY, 70);
                addAffinity(3);
                addMoodlet(Moodlet.ofMinutes(
                        Emotion.HAPPY, 3, 6, "A thoughtful gift"));
                player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        name + " accepts the " + itemName + " with a smile."), true);
                speakGift(GiftLines.forGift(id, reaction, held), null);
            }
            case DISLIKED -> {
                express(CompanionExpression.Emoji.SWEAT, 70, CompanionExpression.Face.DARK, 70);
                addAffinity(-4);
                addMoodlet(Moodlet.ofMinutes(
                        Emotion.UNCOMFORTABLE, 6, 10, "Disliked a gift"));
                player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        name + " doesn't care for the " + itemName + "…"), true);
                speakGift(GiftLines.forGift(id, reaction, held),
                        "gift_disliked");
            }
        }
        // The item is consumed and the gift time saved only after a reaction has played.
        held.shrink(1);
        store.setLastGiftTick(id, now);
        playActionAnim("interact");
    }

    private void speakGift(String line, @Nullable String voiceEvent) {
        // When a voiced line plays for the event, it replaces both the sound and the text.
        // Otherwise the event sound plays and the text line follows. A null event gives text only.
        if (voiceEvent != null
                && CompanionSounds.speakLine(this, voiceEvent) != null) return;
        if (voiceEvent != null) CompanionSounds.speak(this, voiceEvent);
        if (line != null && !line.isEmpty()) speak(line);
    }

    private String abilityId(String suffix) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.parse(getProfileId());
        // A profile "ns:name" with suffix "basic_attack" gives "ns:name/basic_attack".
        return id.getNamespace() + ":" + id.getPath() + "/" + suffix;
    }
    public boolean hasAbility(String suffix) {
        var tree = com.lanvetix.wanderers.companion.skilltree.SkillTreeRegistry.get(profile().id());
        return tree != null && tree.hasAbility(abilityId(suffix), getNodeRanks());
    }
    /**
     * A profile with no skill tree reads every parameter as 0, so bonuses become neutral.
     */
    public double abilityParam(String suffix, String param) {
        var tree = com.lanvetix.wanderers.companion.skilltree.SkillTreeRegistry.get(profile().id());
        return tree == null ? 0 : tree.abilityParam(abilityId(suffix), param, getNodeRanks());
    }
    public double traitValue(String traitId) {
        var tree = com.lanvetix.wanderers.companion.skilltree.SkillTreeRegistry.get(profile().id());
        return tree == null ? 0 : tree.traitValue(traitId, getNodeRanks());
    }
    public void startBasicAttack() {
        // The first matching style wins. Raiden and sword users record the synced attack tick;
        // flying combat plays no animation here.
        if (RaidenKit.isHer(this)) {
            RaidenKit.startSwing(this);
            entityData.set(ATTACK_ANIM_TICK, animClock());
        } else if (cartethyia() != null) {
            cartethyia().startSwing();
        } else if (fightsWithSword()) {
            boolean alt = nextSwingIsAlt();
            triggerAnim("swing", alt ? "attack2" : "attack");
            entityData.set(ATTACK_ANIM_TICK, animClock());
            lastSwordSwingTick = tickCount;
            // The next swing is the opposite of the one just played, so the sword attacks
            // alternate.
            swordSwingAlt = !alt;
        } else if (!isFlyingCombat()) {
            playActionAnim("attack");
        }
        // The attack sound plays on about 35% of swings.
        if (getRandom().nextFloat() < 0.35f) {
            CompanionSounds.play(this, "attack");
        }
    }
    private static final int[] MOONBEAM_MARKS = {7, 15, 41};
    private static int moonbeamImpactLag = 0;
    public static int moonbeamImpactLag() { return moonbeamImpactLag; }
    /**
     * This value is static, so every companion shares it. Negative input is clamped to 0.
     */
    public static void setMoonbeamImpactLag(int ticks) { moonbeamImpactLag = Math.max(0, ticks); }
    private static final double MOONBEAM_RAY_RADIUS = 2.0;
    private static final double MOONBEAM_FINAL_RADIUS = 3.5;
    private static final double MOONBEAM_OPENING_PENALTY = 0.20;
    private static final double MOONBEAM_FINAL_BONUS = 0.05;
    private static final double MOONBEAM_FINAL_BONUS_CAP = 0.30;
    public void fireMoonbeam(LivingEntity target, int hitIndex) {
        if (!(level() instanceof ServerLevel server)) return;

        // Any hit index at or past the last basic attack frame counts as the finale ray.
        boolean finale = hitIndex >= basicAttackHitFrames().length - 1;
        StatBlock stats = computeStats();
        double dmg = stats.get(StatKey.ATTACK_DAMAGE) * stats.get(StatKey.ABILITY_POWER);
        if (finale) {
            // The finale bonus is capped at 0.30. With final_ray_bonus 0.10 it is 0.15, giving
            // ×1.15; with 0.40 it stops at 0.30.
            double bonus = Math.min(MOONBEAM_FINAL_BONUS_CAP,
                    MOONBEAM_FINAL_BONUS + abilityParam("basic_attack", "final_ray_bonus"));
            dmg *= 1.0 + bonus;
        } else {
            // Opening rays hit weaker unless the skill tree reduces the penalty.
            double penalty = Math.max(0.0, MOONBEAM_OPENING_PENALTY
                    - abilityParam("basic_attack", "ray_damage"));
            // For example, ray_damage 0.05 leaves a 0.15 penalty, giving ×0.85. At 0.20 or more,
            // opening rays deal full damage.
            dmg *= 1.0 - penalty;
        }
        if (stats.canCrit() && getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE)) {
            dmg *= 1.0 + stats.get(StatKey.CRIT_DMG);
        }
        double radius = (finale ? MOONBEAM_FINAL_RADIUS : MOONBEAM_RAY_RADIUS)
                + abilityParam("basic_attack", "aoe_bonus");

        MoonbeamEntity beam = ModEntities.MOONBEAM.get().create(server);
        if (beam != null) {
            // The beam spawns at the target's feet, facing this companion's yaw, with zero pitch.
            beam.moveTo(target.getX(), target.getY(), target.getZ(), getYRot(), 0f);
            beam.setStrike(hitIndex);
            server.addFreshEntity(beam);
        }

        net.minecraft.world.damagesource.DamageSource source =
                com.lanvetix.wanderers.companion.combat.CompanionDamage.magic(server, this, this);
        java.util.List<LivingEntity> caught = server.getEntitiesOfClass(LivingEntity.class,
                target.getBoundingBox().inflate(radius),
                e -> e.isAlive() && e != target
                        && com.lanvetix.wanderers.companion.combat.Threat.isFoeOf(this, e)
                        && com.lanvetix.wanderers.companion.combat.Threat.canHarm(this, e)
                        && e.distanceToSqr(target.position()) <= radius * radius);
        // The target is left out of the area query and added here, so it is struck only once. It
        // only needs canHarm, not isFoeOf, and no distance or liveness check.
        if (com.lanvetix.wanderers.companion.combat.Threat.canHarm(this, target)) caught.add(target);
        for (LivingEntity hit : caught) {
            // Every ray lands, even within the target's hurt cooldown.
            hit.invulnerableTime = 0;
            hit.hurt(source, (float) dmg);
            com.lanvetix.wanderers.companion.combat.ElementSystem.applyElement(
                    this, hit, com.lanvetix.wanderers.companion.combat.Element.HYDRO, (float) dmg);
        }
    }

    private static final double ULT_LIFESTEAL_SELF = 0.03;
    private static final double ULT_LIFESTEAL_ALLY = 0.015;
    private static final double ULT_LIFESTEAL_RANGE = 10.0;
    private static final double ULT_STACK_HP_SCALE = 0.01;
    private static final int ULT_STACK_MAX = 25;

    private static final double HEAL_MIRROR_SHARE = 0.5;
    private static final double HEAL_MIRROR_RANGE = 6.0;
    private void mirrorHealToDamage(ServerLevel server, double healed) {
        // Half of the amount healed hits every foe in range in full; it is not split. For example,
        // 6 healed deals 3 to each foe.
        float dmg = (float) (healed * HEAL_MIRROR_SHARE);
        if (dmg <= 0) return;
        net.minecraft.world.damagesource.DamageSource src =
                com.lanvetix.wanderers.companion.combat.CompanionDamage.magic(level(), this, this);
        boolean struck = false;
        for (LivingEntity foe : server.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(HEAL_MIRROR_RANGE),
                e -> e.isAlive() && com.lanvetix.wanderers.companion.combat.Threat.isFoeOf(this, e))) {
            foe.hurt(src, dmg);
            struck = true;
        }
        if (struck) {
            net.minecraft.world.phys.Vec3 c = getBoundingBox().getCenter();
            server.sendParticles(net.minecraft.core.particles.ParticleTypes.FALLING_WATER,
                    c.x, c.y + 0.5, c.z, 10, HEAL_MIRROR_RANGE * 0.3, 0.4, HEAL_MIRROR_RANGE * 0.3, 0);
        }
    }
    public void fireHydroProjectile(LivingEntity target, int hitIndex) {
        if (!(level() instanceof ServerLevel server)) return;
        StatBlock stats = computeStats();
        double dmg = stats.get(StatKey.ATTACK_DAMAGE) * stats.get(StatKey.ABILITY_POWER);

        double hpScale = abilityParam("basic_attack", "hydro_hp_scale");
        if (hpScale > 0) dmg += hpScale * getMaxHealth();
        if (isUltimateActive()) {
            // The ultimate adds 10% of max health, scaled by 1 + damage_mult.
            dmg += 0.1 * getMaxHealth()
                    * (1.0 + abilityParam("nereids_ascension", "damage_mult"));
            if (traitValue("ult_hit_stacks") > 0) {
                dmg += ultHitStacks * ULT_STACK_HP_SCALE * getMaxHealth();
                // The damage above uses the stack count from before this increment. The count is
                // capped at 25, so the bonus is at most 25% of max health; for example, 10 stacks
                // on 40 max health add 4 damage.
                ultHitStacks = Math.min(ULT_STACK_MAX, ultHitStacks + 1);
            }
        }

        // The aquatic ×1.3 is applied before the crit roll, so a crit multiplies it as well.
        if (traitValue("calm_water_mobs") > 0 && isAquaticFoe(target)) dmg *= 1.3;
        if (stats.canCrit() && getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE)) {
            dmg *= 1.0 + stats.get(StatKey.CRIT_DMG);
        }

        // Hit 0 leaves the right hand; every later hit leaves the left.
        net.minecraft.world.phys.Vec3 spawnPos = (hitIndex == 0)
                ? HydroProjectile.rightHandPos(this)
                : HydroProjectile.leftHandPos(this);
        HydroProjectile bolt = new HydroProjectile(server, this, spawnPos, target, (float) dmg);
        server.addFreshEntity(bolt);

        // Lifesteal triggers on every bolt fired while the ultimate is active.
        if (isUltimateActive() && traitValue("ult_lifesteal") > 0) applyUltLifesteal(server);
    }
    private void applyUltLifesteal(ServerLevel server) {
        // For example, with 40 max health the self heal is 1.2 and each ally heal is 0.6.
        float selfHeal = (float) (ULT_LIFESTEAL_SELF * getMaxHealth());
        heal(selfHeal);
        double healed = selfHeal;
        float allyHeal = (float) (ULT_LIFESTEAL_ALLY * getMaxHealth());
        if (getOwner() instanceof LivingEntity o && o.isAlive() && o.distanceToSqr(this) < ULT_LIFESTEAL_RANGE * ULT_LIFESTEAL_RANGE) {
            o.heal(allyHeal);
            healed += allyHeal;
        }
        for (CompanionEntity ally : server.getEntitiesOfClass(CompanionEntity.class,
                getBoundingBox().inflate(ULT_LIFESTEAL_RANGE),
                a -> a != this && a.isAlive() && !a.isDowned())) {
            // Companions are healed only when this one has an owner and they share it.
            if (getOwner() != null && getOwner().equals(ally.getOwner())) {
                ally.heal(allyHeal);
                healed += allyHeal;
                com.lanvetix.wanderers.companion.social.CompanionRelationEvents.healedAlly(
                        server, net.minecraft.resources.ResourceLocation.parse(getProfileId()), ally);
            }
        }
        net.minecraft.world.phys.Vec3 c = getBoundingBox().getCenter();
        server.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                c.x, c.y + 0.4, c.z, 1, 0.25, 0.3, 0.25, 0);
        // healed is the sum of the amounts passed to heal, not what was actually restored, so
        // healing allies already at full health still feeds the mirror.
        if (traitValue("heal_to_damage") > 0) mirrorHealToDamage(server, healed);
    }
    public void fireBasicProjectile(LivingEntity target, int hitIndex) {
        // Flying combat fires no basic projectile and plays no hit sound.
        if (isFlyingCombat()) return;
        CompanionSounds.playVariant(this, "sfx_hit", hitIndex);
        String path = profile().id().getPath();
        // The projectile type is chosen by profile path, and any unlisted profile fires hydro
        // bolts.
        if ("emilia".equals(path) || "puck".equals(path)) fireIceShard(target, hitIndex);
        else if ("ram".equals(path)) fireWindBlade(target);
        else if ("columbina".equals(path)) fireMoonbeam(target, hitIndex);
        else fireHydroProjectile(target, hitIndex);
    }
    public void fireWindBlade(LivingEntity target) {
        if (!(level() instanceof ServerLevel server)) return;
        StatBlock stats = computeStats();
        double dmg = stats.get(StatKey.ATTACK_DAMAGE) * identityScalingPower(stats);
        boolean crit = false;
        if (stats.canCrit()) {
            // A target at full health (within float tolerance) is always crit when the opener
            // trait is present, but only if this companion can crit at all.
            boolean opener = traitValue("first_strike_crit") > 0
                    && target.getHealth() >= target.getMaxHealth() - 1.0e-4f;
            crit = opener || getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE);
        }
        if (crit) {
            dmg *= 1.0 + stats.get(StatKey.CRIT_DMG);
            // Crits shorten the running skill cooldown by the configured seconds.
            double refundSeconds = abilityParam("wind_sphere", "cooldown_on_crit");
            if (refundSeconds > 0 && skillCooldown > 0) {
                // Seconds become ticks at 20 per second and are truncated; a 1.5 s refund removes
                // 30 ticks. The cooldown never goes below zero.
                skillCooldown = Math.max(0, skillCooldown - (int) (refundSeconds * 20.0));
            }
        }

        net.minecraft.world.phys.Vec3 muzzle = frontCastPos();
        WindBlade blade = new WindBlade(server, this, muzzle, target, (float) dmg);
        // A fractional trait value is truncated, and 0 or less leaves the blade without pierce.
        int pierce = (int) traitValue("pierce");
        if (pierce > 0) blade.setPierce(pierce);
        server.addFreshEntity(blade);
    }
    public void fireIceShard(LivingEntity target, int hitIndex) {
        if (!(level() instanceof ServerLevel server)) return;
        StatBlock stats = computeStats();

        double dmg = stats.get(StatKey.ATTACK_DAMAGE) * identityScalingPower(stats);
        if (stats.canCrit() && getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE)) {
            dmg *= 1.0 + stats.get(StatKey.CRIT_DMG);
        }
        // Without apply_chill, the chill is 0. Otherwise it is 1 + potency + the spirit bonus; for
        // example, potency 2 with no bonus gives 3.
        int chill = traitValue("apply_chill") > 0
                ? 1 + (int) traitValue("chill_potency") + anchoredSpiritChillBonus()
                : 0;
        net.minecraft.world.phys.Vec3 spawnPos = "emilia".equals(profile().id().getPath())
                ? IceShard.leftPivotPos(this)
                : frontCastPos();
        IceShard shard = new IceShard(server, this, spawnPos, target, (float) dmg, chill);
        if (abilityParam("basic_attack", "homing") > 0) shard.setHoming(target);
        if (traitValue("pierce_shards") > 0) {
            shard.setPierce(traitValue("shard_knockback") > 0);
        }
        server.addFreshEntity(shard);
    }
    /**
     * Only ABILITY_POWER and HEALING_POWER scale directly; any other key falls back to
     * ABILITY_POWER.
     */
    private double identityScalingPower(StatBlock stats) {
        com.lanvetix.wanderers.companion.stat.StatKey scale = profile().identity().scalesWith();
        return (scale == com.lanvetix.wanderers.companion.stat.StatKey.ABILITY_POWER
                || scale == com.lanvetix.wanderers.companion.stat.StatKey.HEALING_POWER)
                ? stats.get(scale) : stats.get(com.lanvetix.wanderers.companion.stat.StatKey.ABILITY_POWER);
    }
    private net.minecraft.world.phys.Vec3 frontCastPos() {
        // Head yaw in degrees becomes radians. The point is 0.4 blocks ahead at 55% of body
        // height, and yaw 0 faces +Z.
        float yaw = getYHeadRot() * (float) (Math.PI / 180.0);
        double ahead = 0.4;
        return new net.minecraft.world.phys.Vec3(
                getX() - Math.sin(yaw) * ahead,
                getY() + getBbHeight() * 0.55,
                getZ() + Math.cos(yaw) * ahead);
    }
}
