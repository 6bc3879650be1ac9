package com.lanvetix.wanderers.companion;
import com.lanvetix.wanderers.client.cinema.CinemaPlayer;
import com.lanvetix.wanderers.companion.combat.RoseShield;
import com.lanvetix.wanderers.companion.social.CombatState;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoAnimatable;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationController;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.Tags;
import org.joml.Vector3f;

public class CompanionEntity extends TamableAnimal implements GeoEntity {

    /** The companion's current form key, empty when none. */
    private static final EntityDataAccessor<String> FORM = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    /** The held weapon, mirrored from the inventory. */
    private static final EntityDataAccessor<ItemStack> HELD_WEAPON = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Boolean> SWORD_ENCHANTED = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> BUBBLE_TARGET = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BUBBLE_CHARGES = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BUBBLE_HIT_TICK = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Shield Throw: the entity the thrown shield is flying at, -1 when none. */
    private static final EntityDataAccessor<Integer> THROW_TARGET = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> THROW_START = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> THROW_END = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CARTE_STATE = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ULTIMATE_ANIM_TICK = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TRANSFORM_ANIM_TICK = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> RECRUIT_CINE_TICK = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DOWNED = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    private final SimpleContainer inventory = new SimpleContainer(19);
    private boolean enchantForced;

    /**
     * -1 when no bubble is held. bubbleReadyAt at -1 means a bubble may be cast right away.
     */
    private int bubbleExpiresAt = -1;
    private int bubbleReadyAt = -1;

    // ---- Shield Throw -----------------------------------------------------

    private int throwCooldown;
    private boolean throwHit;
    private int formHoldTicks;

    private static final Set<String> CROUCHING_MODELS = Set.of("rose_quartz", "pink_diamond", "harley_quinn");
    private long homecomingUntil;

    // ======================================================================
    // Shield Throw
    // ======================================================================

    private void tickShieldThrow(ServerLevel server) {
        // The cooldown counts down every tick, whether or not a throw is in flight.
        if (throwCooldown > 0) throwCooldown--;
        int victimId = entityData.get(THROW_TARGET);
        if (victimId == -1) return;
        int now = animClock();
        int elapsed = now - shieldThrowStart();
        int end = shieldThrowEnd();
        LivingEntity target = level().getEntity(victimId) instanceof LivingEntity living && living.isAlive()
                ? living : null;

        // The flick: a sharp crit at the wind-up's snap.
        if (elapsed == 32) {
            server.sendParticles(ParticleTypes.CRIT, getX(), getY(1.1), getZ(),
                    12, 0.25, 0.25, 0.25, 0.08);
            level().playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK,
                    SoundSource.PLAYERS, 0.8F, 1.4F);
        }

        // throwHit makes the hit land once, on the first tick at or past 42 ticks into the throw.
        if (!throwHit && elapsed >= 42) {
            throwHit = true;
            if (target != null) {
                double dmg = getAttributeValue(Attributes.ATTACK_DAMAGE)
                        + abilityParam("shield_throw", "damage");
                target.hurt(damageSources().mobAttack(this), (float) dmg);
                target.knockback(0.4, getX() - target.getX(), getZ() - target.getZ());
                server.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.6),
                        target.getZ(), 24, 0.35, 0.4, 0.35, 0.25);
                level().playSound(null, target.blockPosition(), SoundEvents.ANVIL_LAND,
                        SoundSource.PLAYERS, 0.5F, 1.8F);
            }
        }

        // The target died mid-flight: don't cancel, just bring the shield back quickly.
        if (throwHit && target == null && now < end - 15) {
            entityData.set(THROW_END, now + 15);
            end = now + 15;
        }

        // The shield sheds sparkles at the target while it spins there.
        if (throwHit && target != null && now % 8 == 0
                && now < end - 15) {
            server.sendParticles(ParticleTypes.END_ROD, target.getX(),
                    target.getY(0.7), target.getZ(), 2, 0.25, 0.3, 0.25, 0.01);
        }
        if (now == end - 15) {
            triggerAnim("swing", "shield_recall");
        }
        if (now >= end) {
            entityData.set(THROW_TARGET, -1);
            // MIN_VALUE marks no throw in progress for the synced start and end.
            entityData.set(THROW_START, Integer.MIN_VALUE);
            entityData.set(THROW_END, Integer.MIN_VALUE);
            throwHit = false;
            // A larger cooldown_seconds shortens the wait. For example, 5 seconds gives 400 - 100
            // = 300 ticks, and 15 seconds or more hits the 100-tick floor.
            throwCooldown = Math.max(100,
                    400 - (int) (abilityParam("shield_throw", "cooldown_seconds") * 20.0));
            server.sendParticles(ParticleTypes.END_ROD, getX(), getY(1.1), getZ(), 10,
                    0.2, 0.25, 0.2, 0.02);
        }
    }

    // ======================================================================
    // Bubble shield (party ability)
    // ======================================================================

    /** Kick off the bubble cast: skill pose now, the bubble placed a beat later
     *  ({@link #tickBubbleCast}). */
    public void castBubble(LivingEntity ally) {
        if (!(level() instanceof ServerLevel)) return;
        triggerAnim("swing", "skill");
        bubbleCastTick = 0;
        bubbleCastTargetId = ally.getId();
        // The 100-tick cooldown starts at the wind-up, so it runs even if the ally dies before the
        // bubble is placed.
        bubbleReadyAt = tickCount + 100;
    }

    /**
     * -1 when no cast is winding up. It counts up from 0 during the cast.
     */
    private int bubbleCastTick = -1;
    /** The ally being cast onto, kept so the cast can't drift off-target mid-windup. */
    private int bubbleCastTargetId = -1;

    public boolean isCastingBubble() { return bubbleCastTick >= 0; }

    private void tickBubbleCast(ServerLevel server) {
        if (bubbleCastTick < 0) return;
        bubbleCastTick++;
        if (bubbleCastTick == 15) {
            float yaw = yBodyRot * Mth.DEG_TO_RAD;
            // rx, rz is her facing on the ground plane, and (-rz, rx) is at right angles to it.
            // The effect sits 0.4 ahead and 0.45 to the side.
            double rx = -Mth.sin(yaw), rz = Mth.cos(yaw);
            server.sendParticles(ParticleTypes.END_ROD,
                    getX() + rx * 0.4 - rz * 0.45, getY(0.8), getZ() + rz * 0.4 + rx * 0.45,
                    14, 0.12, 0.35, 0.12, 0.02);
        }
        // The ally is looked up again at placement, so one who died or unloaded during the 24-tick
        // wind-up gets nothing.
        if (bubbleCastTick >= 24) {
            LivingEntity ally = level().getEntity(bubbleCastTargetId)
                    instanceof LivingEntity a && a.isAlive() ? a : null;
            bubbleCastTick = -1;
            bubbleCastTargetId = -1;
            if (ally == null) return; // died mid-cast: nothing placed
            entityData.set(BUBBLE_TARGET, ally.getId());
            entityData.set(BUBBLE_CHARGES, bubbleMaxCharges());
            entityData.set(BUBBLE_HIT_TICK, Integer.MIN_VALUE);
            // The bubble lasts 600 ticks (30 seconds) unless it runs dry or is dropped sooner.
            bubbleExpiresAt = tickCount + 600;
            RoseShield.placedEffect(server, ally);
        }
    }

    /** Called when the bubble takes a hit; one charge is spent per hit. */
    public void absorbWithBubble(LivingEntity ally) {
        if (!(level() instanceof ServerLevel server)) return;
        // Can go below zero if hit with no charges left. The synced count is clamped at 0, but the
        // break still runs.
        int left = bubbleCharges() - 1;
        entityData.set(BUBBLE_CHARGES, Math.max(0, left));
        entityData.set(BUBBLE_HIT_TICK, animClock());
        server.playSound(null, ally.blockPosition(), SoundEvents.SHIELD_BLOCK,
                SoundSource.PLAYERS, 0.7F, 1.5F);
        server.sendParticles(ParticleTypes.END_ROD, ally.getX(), ally.getY(0.9),
                ally.getZ(), 8, 0.35, 0.4, 0.35, 0.02);
        if (left <= 0) {
            RoseShield.brokenEffect(server, ally);
            clearBubble();
            bubbleReadyAt = tickCount + 300;
        }
    }

    /** Breaks a bubble that still has charges left and starts the full cooldown. */
    public void shatterBubble(LivingEntity ally) {
        // Only a bubble with charges left can shatter, so a bubble already spent by
        // absorbWithBubble is not broken twice.
        if (!(level() instanceof ServerLevel server) || bubbleCharges() <= 0) return;
        server.playSound(null, ally.blockPosition(), SoundEvents.SHIELD_BREAK,
                SoundSource.PLAYERS, 0.9F, 0.9F);
        RoseShield.brokenEffect(server, ally);
        clearBubble();
        bubbleReadyAt = tickCount + 300;
    }

    private void clearBubble() {
        entityData.set(BUBBLE_TARGET, -1);
        entityData.set(BUBBLE_CHARGES, 0);
        bubbleExpiresAt = -1;
    }

    /**
     * Starts at half of Integer.MIN_VALUE so that tickCount minus it cannot overflow, and a fresh
     * companion counts as at peace.
     */
    private int bubbleCombatTick = Integer.MIN_VALUE / 2;

    /** Ticks without fighting after which the bubble pops. */
    private static final int BUBBLE_PEACE_GRACE = 300;

    /** Keeps the bubble on the party member most in need: drops it when it expires,
     *  runs dry or its holder is out of reach, casts a new one in a fight, and moves
     *  it when another ally needs it more. */
    private void updateBubble(ServerLevel server) {
        if (!hasAbility("bubble")) {
            if (bubbleTargetId() != -1) clearBubble();
            return;
        }
        boolean inFight = CombatState.fighting(this)
                || getOwner() instanceof Player pl && CombatState.partyFighting(this, pl);
        if (inFight) bubbleCombatTick = tickCount;
        boolean atPeace = tickCount - bubbleCombatTick > BUBBLE_PEACE_GRACE;

        LivingEntity held = bubbleTarget();
        if (held != null) {
            // 576 is 24 blocks squared. Leaving the dimension or range drops the bubble at once,
            // without the 300-tick cooldown.
            boolean gone = atPeace || tickCount >= bubbleExpiresAt
                    || bubbleCharges() <= 0
                    || held.level() != level()
                    || distanceToSqr(held) > 576.0;
            if (gone) {
                clearBubble();
                held = null;
            }
        }

        LivingEntity best = RoseShield.chooseAlly(this, server);
        if (best == null) return;

        if (held == null) {
            if (inFight && tickCount >= bubbleReadyAt && !isDowned() && !isSleeping()
                    && !isCastingBubble() && !isCasting()) {
                castBubble(best);
            }
            return;
        }

        // A holder whose priority is 0 yields to any other ally with a need.
        int heldNeed = RoseShield.priority(this, held);
        // A holder at priority 0 is compared as Integer.MAX_VALUE, so any other best ally takes
        // the bubble. Moving it keeps the remaining charges and the expiry.
        if (best != held && RoseShield.priority(this, best) < (heldNeed == 0 ? Integer.MAX_VALUE : heldNeed)) {
            entityData.set(BUBBLE_TARGET, best.getId());
            RoseShield.placedEffect(server, best);
        }
    }

    // ======================================================================
    // Sword enchantment (own_sword)
    // ======================================================================

    /** Plays the enchant pose; the blade lights 14 ticks later in {@link #updateEnchant}. */
    public void enchantSword() {
        enchantSwapTick = tickCount + 14;
        playActionAnim("enchant");
    }

    private int enchantSwapTick = -1;
    private Item enchantedItem;

    /** Lights a newly held sword once she is free, comparing items rather than
     *  stacks, and clears the enchantment when no sword is held. */
    private void updateEnchant() {
        if (!(level() instanceof ServerLevel server)) return;
        if (!hasAbility("own_sword") && !enchantForced) return;

        ItemStack stack = getHeldWeapon();
        if (!holdsSword()) {
            enchantedItem = null;
            enchantSwapTick = -1;
            if (entityData.get(SWORD_ENCHANTED)) entityData.set(SWORD_ENCHANTED, false);
            return;
        }

        // Compares items rather than stacks, so a new stack of the same sword, such as one with
        // different wear, does not replay the enchant. The swap-tick guard stops a second start
        // during the 14-tick pose.
        if (stack.getItem() != enchantedItem && enchantSwapTick < 0
                && !isCasting() && !isMidSwing() && !isInteracting()) {
            enchantedItem = stack.getItem();
            entityData.set(SWORD_ENCHANTED, false);
            enchantSword();
        }

        if (enchantSwapTick >= 0 && tickCount >= enchantSwapTick) {
            enchantSwapTick = -1;
            entityData.set(SWORD_ENCHANTED, true);
            float yaw = yBodyRot * Mth.DEG_TO_RAD;
            double rx = -Mth.sin(yaw), rz = Mth.cos(yaw);
            double tipX = getX() + rx * 0.35 - rz * 0.45;
            double tipZ = getZ() + rz * 0.35 + rx * 0.45;
            int c = CompanionColors.of(ResourceLocation.parse(getProfileId()));
            // c is packed 0xRRGGBB. For example, 0xFF8040 gives the channels 1.0, 0.5 and about
            // 0.25.
            DustParticleOptions dust = new DustParticleOptions(new Vector3f(
                    ((c >> 16) & 0xFF) / 255F, ((c >> 8) & 0xFF) / 255F, (c & 0xFF) / 255F), 1.0F);
            server.sendParticles(dust, tipX, getY(0.75), tipZ, 40, 0.18, 0.5, 0.18, 0.02);
            server.sendParticles(ParticleTypes.END_ROD, tipX, getY(0.75), tipZ, 12, 0.1, 0.45, 0.1, 0.02);
            server.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.NEUTRAL, 0.8F, 1.4F);
        }
    }

    // ======================================================================
    // Crouching: tall companions duck under low ceilings, CROUCHING_MODELS
    // also crouch along with a crouching owner.
    // ======================================================================

    private void updateCrouch() {
        // Only models taller than 1.80 duck under ceilings. The listed models crouch with their
        // owner whatever their height.
        boolean tall = modelHeight() > 1.80f;
        if (!CROUCHING_MODELS.contains(profile().id().getPath())
                && !tall) return;
        boolean crouch = tall && (!standingFits() || mustDuckAhead());
        // Mirroring the owner only applies when no ceiling already forces a crouch, and only
        // within 12 blocks (144 squared).
        if (CROUCHING_MODELS.contains(profile().id().getPath()) && !crouch) {
            LivingEntity owner = getOwner();
            boolean fighting = getTarget() != null || CombatState.fighting(this);
            boolean ownerCrouching = owner != null && owner.isShiftKeyDown()
                    // A flying player holds sneak to descend; that is no crouch.
                    && !(owner instanceof Player flier
                    && flier.getAbilities().flying)
                    && !owner.isFallFlying() && !owner.isPassenger() && !owner.isSwimming();
            crouch = !isInWater() && isFollowingOwner() && ownerCrouching
                    && !fighting && distanceToSqr(owner) < 144
                    && !isDowned()
                    && !isSleeping() && !isCasting();
        }
        if (isShiftKeyDown() != crouch) setShiftKeyDown(crouch);
        // Leaves the pose alone while sleeping, so the crouch never overrides the sleeping pose.
        if (!isSleeping()) {
            Pose want = crouch ? Pose.CROUCHING : Pose.STANDING;
            if (getPose() != want) setPose(want);
        }
    }

    /** Would the standing hitbox fit where she stands? */
    private boolean standingFits() {
        return fitsAt(Pose.STANDING, position());
    }

    /** Does the hitbox of {@code pose}, slightly deflated, fit at {@code where}? */
    private boolean fitsAt(Pose pose, Vec3 where) {
        // The small deflate stops a hitbox that merely touches a block face from counting as
        // blocked.
        return level().noCollision(this, getDefaultDimensions(pose).makeBoundingBox(where).deflate(1e-05));
    }

    private static final double[] DUCK_PROBES = {1.5, 3.0, 4.5};

    /** Looks a few blocks ahead along her heading: duck if any probe has room for
     *  the crouching hitbox but not the standing one. */
    private boolean mustDuckAhead() {
        Vec3 dir = headingForDucking();
        if (dir == null) return false;
        for (double d : DUCK_PROBES) {
            Vec3 probe = position().add(dir.scale(d));
            // Ducks only where a crouch actually helps. A spot blocked for both poses does not
            // count.
            if (!fitsAt(Pose.STANDING, probe) && fitsAt(Pose.CROUCHING, probe)) return true;
        }
        return false;
    }

    /** Direction toward the next path waypoint, else toward her owner, else her body
     *  facing; null when the target is right where she stands. */
    private Vec3 headingForDucking() {
        Vec3 here = position();
        Path path = getNavigation().getPath();
        Vec3 next = null;
        if (path != null && !path.isDone()) {
            next = path.getNextEntityPos(this);
        } else if (getOwner() != null && getOwner().level() == level()) {
            next = getOwner().position();
        }
        if (next == null) {
            float yaw = yBodyRot * Mth.DEG_TO_RAD;
            return new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        }
        Vec3 dir = new Vec3(next.x - here.x, 0, next.z - here.z);
        // Within 0.01 blocks of the target there is no usable direction, so no look-ahead is done.
        return dir.lengthSqr() < 1.0E-4 ? null : dir.normalize();
    }

    /** Whether a triggered one-shot clip is playing on the main or swing controller. */
    public boolean isPlayingAction() {
        Map<String, AnimationController<GeoAnimatable>> controllers = getAnimatableInstanceCache()
                .getManagerForId(getId()).getAnimationControllers();
        AnimationController<?> main = controllers.get("main");
        AnimationController<?> swing = controllers.get("swing");
        // A controller the model lacks counts as not playing.
        return (main != null && main.isPlayingTriggeredAnimation())
                || (swing != null && swing.isPlayingTriggeredAnimation());
    }

    /** A melee weapon: swords, axes, tridents, maces, melee weapon tools or anything
     *  that can sweep. Ranged weapons never count. */
    public static boolean isMeleeWeapon(ItemStack stack) {
        // Ranged items are rejected first, so a bow or crossbow that can also sweep is never a
        // melee weapon.
        if (stack.isEmpty() || stack.getItem() instanceof ProjectileWeaponItem || stack.is(Tags.Items.RANGED_WEAPON_TOOLS)) return false;
        return stack.is(ItemTags.SWORDS)
                || stack.is(ItemTags.AXES)
                || stack.getItem() instanceof TridentItem
                || stack.getItem() instanceof MaceItem
                || stack.is(Tags.Items.MELEE_WEAPON_TOOLS)
                || stack.canPerformAction(ItemAbilities.SWORD_SWEEP);
    }

    /** Sum of the additive mainhand attack-damage modifiers of an item. */
    static double weaponDamage(ItemStack stack) {
        // A one-element array so the lambda can add to the total. Only flat ADD_VALUE bonuses
        // count, and an item without them scores 0.
        double[] total = {0.0};
        stack.getAttributeModifiers().forEach(EquipmentSlot.MAINHAND, (attr, rec) -> {
            if (attr.is(Attributes.ATTACK_DAMAGE)
                    && rec.operation() == AttributeModifier.Operation.ADD_VALUE) {
                total[0] += rec.amount();
            }
        });
        return total[0];
    }

    /** Mirrors the strongest melee weapon in the inventory into HELD_WEAPON. */
    private void syncHeldWeapon() {
        ItemStack best = ItemStack.EMPTY;
        double bestDamage = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (isMeleeWeapon(stack)) {
                double dmg = weaponDamage(stack);
                // Strictly greater, so on a damage tie the lowest slot wins. The negative-infinity
                // start lets a weapon with no damage modifiers still be chosen.
                if (dmg > bestDamage) {
                    bestDamage = dmg;
                    best = stack;
                }
            }
        }
        // Compares item and components but not count, so only a real weapon change resyncs. The
        // count-1 copy keeps the synced value apart from the inventory stack.
        if (!ItemStack.isSameItemSameComponents(entityData.get(HELD_WEAPON), best)) {
            entityData.set(HELD_WEAPON, best.copyWithCount(1));
        }
    }

    // ======================================================================
    // Greet (interaction) + form change
    // ======================================================================

    private long greetedHomecoming = Long.MIN_VALUE;

    /**
     * A player talked to her. Stamps the talk tick and greets on the first talk ever,
     * after a gap of a day or more, or on the first talk of a homecoming.
     */
    public void greetOnTalk(ServerPlayer player) {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        ResourceLocation profile = ResourceLocation.parse(getProfileId());
        CompanionProgress progress = CompanionProgress.get(serverLevel);
        long now = serverLevel.getGameTime();
        long last = progress.lastTalkTick(profile);
        // Compared against the homecoming's end tick, so each homecoming greets at most once.
        boolean returning = isHomecoming() && greetedHomecoming != homecomingUntil;
        // 24000 ticks is one in-game day. Long.MIN_VALUE from lastTalkTick marks a profile never
        // talked to.
        boolean newCue = last == Long.MIN_VALUE || now - last >= 24000L || returning;
        // The talk tick is stamped even when downed or asleep skips the greet, which restarts the
        // one-day gap. The homecoming greet stays pending because greetedHomecoming is only set
        // when she greets.
        progress.markTalked(profile, now);
        if (newCue && !isDowned() && !isSleeping()) {
            greetedHomecoming = homecomingUntil;
            greet();
        }
    }

    public void greet() {
        playActionAnim("greeting");
    }

    /** Sets or clears (null or empty) the companion's form. */
    public void setForm(String form) {
        String next = form == null ? "" : form;
        String previous = entityData.get(FORM);
        if (next.equals(previous)) return;
        entityData.set(FORM, next);
        // The form can change her size, so the hitbox is recomputed.
        refreshDimensions();
        // The hold is 27 ticks when taking on a form and 26 when dropping it.
        formHoldTicks = next.isEmpty()
                ? 26
                : 27;
        // Dropping a worn form leaves her sad for a while.
        if (!previous.isEmpty() && next.isEmpty() && level() instanceof ServerLevel) {
            addMoodlet(Moodlet.ofMinutes(Emotion.SAD,
                    3, 5, "Wore the face she left behind"));
        }
    }

    /** Last form the client applied. */
    private String formShown = "";

    private boolean formPrimed;

    /** The form she changed away from. */
    private String formFrom = "";

    /** Tick of the last applied form change. */
    private int formChangedAt = -1000;

    /** Previous downed state the client reconciled against. */
    private boolean downedSeen;

    public static final float CROUCHED_HEIGHT = 1.75f;

    public String formFrom() {
        return formFrom;
    }

    public int ticksSinceFormChange() { return tickCount - formChangedAt; }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Form, downed and cinema keys only react on the client. The CARTE_STATE dimension refresh
        // runs on both sides.
        if (key.equals(FORM) && level().isClientSide()) {
            onFormArrived(getForm());
        }
        if (key.equals(DOWNED) && level().isClientSide()) {
            onDownedChanged(isDowned());
        }
        if (key.equals(CARTE_STATE)) {
            refreshDimensions();
        }
        if (key.equals(RECRUIT_CINE_TICK) && level().isClientSide()) {
            CinemaPlayer.onRecruited(this);
        }
        if (key.equals(ULTIMATE_ANIM_TICK) && level().isClientSide()) {
            CinemaPlayer.onUltimate(this);
        }
        if (key.equals(TRANSFORM_ANIM_TICK) && level().isClientSide()) {
            CinemaPlayer.onTransform(this);
        }
    }

    private void onDownedChanged(boolean downed) {
        // Only the edge from downed to up matters.
        boolean wasDowned = downedSeen;
        downedSeen = downed;
        // Only the edge from downed to up plays down_out, and only if the model defines it.
        // downedSeen starts false, so a first sync of not downed does nothing.
        if (!downed && wasDowned && !isDeadOrDying()) {
            var caches = this.getAnimatableInstanceCache().getManagerForId(this.getId());
            var main = (AnimationController<?>) caches.getAnimationControllers().get("main");
            if (main != null && main.hasAnimation("down_out")) {
                triggerAnim("main", "down_out");
            }
        }
    }

    /** Does the loaded model bring its own downed animation? */
    public boolean hasOwnDownedPose() {
        var caches = this.getAnimatableInstanceCache().getManagerForId(this.getId());
        var main = (AnimationController<?>) caches.getAnimationControllers().get("main");
        return main != null && main.hasAnimation("down_in");
    }

}
