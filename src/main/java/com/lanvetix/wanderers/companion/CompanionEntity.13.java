package com.lanvetix.wanderers.companion;
import com.lanvetix.wanderers.companion.combat.Threat;
import com.lanvetix.wanderers.companion.social.CombatRole;
import com.lanvetix.wanderers.companion.stat.StatBlock;
import com.lanvetix.wanderers.companion.stat.StatKey;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationState;
import com.lanvetix.wanderers.lib.geckolib.animation.RawAnimation;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ItemAbilities;

public class CompanionEntity extends TamableAnimal implements GeoEntity {
    private static final EntityDataAccessor<Integer> GUARD_TICK = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STRONG_TICK = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> GUARD_START = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private final SimpleContainer inventory = new SimpleContainer(19);

    private int staggerTick = -1;

    private Vec3 staggerFrom;

    private int attackRecoilTicks = 0;
    private double attackRecoilDirX, attackRecoilDirZ;

    private UUID momentumTarget;
    private int momentumStacks;

    /**
     * A basic attack's impact, one call per strike of the combo.
     * {@code hitIndex} is 0-based; the last hit either whirls around the
     * companion (radius from {@code whirl_radius}, optional knockback) or
     * sweeps the frontal arc, and ends with an impact burst and a short recoil.
     */
    public void meleeAttackHit(LivingEntity target, int hitIndex, int totalHits) {
        // Hits resolve only on the server, and a target that is null or already dead is ignored.
        if (!(this.level() instanceof ServerLevel server) || target == null || !target.isAlive()) {
            return;
        }
        // Each kit check returns early, so only one attack path runs per hit.
        if (RaidenKit.isHer(this)) {
            RaidenKit.hit(this, server, target, hitIndex);
            return;
        }
        // the kit owns the whole combo
        if (cartethyia() != null) {
            cartethyia().hit(server, target, hitIndex, totalHits);
            return;
        }
        if (fightsWithSword()) {
            swordAttackHit(server, target);
            return;
        }
        var stats = computeStats();
        // The trait value is truncated to whole stacks. At zero or below, stacks are neither built
        // nor reset.
        int maxStacks = (int) traitValue("momentum");
        if (maxStacks > 0) { // consecutive hits on the same target build momentum
            if (!target.getUUID().equals(momentumTarget)) {
                momentumTarget = target.getUUID();
                momentumStacks = 0;
            }
            // The stack is added before damage is computed, so the first hit on a target already
            // counts one stack. With momentum_per_stack 0.1 and a cap of 3, the multipliers run
            // 1.1, 1.2, 1.3, 1.3 and so on. Changing target drops it back to 1.1.
            momentumStacks = Math.min(maxStacks, momentumStacks + 1);
        }
        double momentum = 1.0 + momentumStacks * abilityParam("basic_attack", "momentum_per_stack");
        double damage = stats.get(StatKey.ATTACK_DAMAGE) * momentum;
        boolean crit = stats.canCrit() && getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE);
        if (crit) {
            damage *= 1.0 + stats.get(StatKey.CRIT_DMG);
        }

        boolean lastHit = hitIndex == totalHits - 1;
        double radius = abilityParam("basic_attack", "whirl_radius");
        // A whirl also needs a positive whirl_radius. Otherwise the last hit falls back to the
        // frontal sweep.
        boolean whirl = lastHit && traitValue("whirl") > 0 && radius > 0;
        List<LivingEntity> caught;
        if (!lastHit) {
            // combo hits: foes close around the companion
            caught = server.getEntitiesOfClass(LivingEntity.class,
                    this.getBoundingBox().inflate(2.0), e -> e.isAlive() && Threat.isFoeOf(this, e));
        } else if (whirl) {
            caught = server.getEntitiesOfClass(LivingEntity.class,
                    this.getBoundingBox().inflate(radius),
                    e -> e.isAlive() && Threat.isFoeOf(this, e));
        } else {
            // finisher: a broad frontal sweep
            caught = frontalFoes(server, 3.5);
        }
        // The aimed target is always struck, even when it lies outside the gathered area. The list
        // must therefore accept additions.
        if (target.isAlive() && !caught.contains(target)) {
            caught.add(target);
        }
        boolean knockback = whirl && traitValue("whirl_knockback") > 0;
        for (LivingEntity foe : caught) {
            // shatter: bonus damage against a chilled foe, consuming the chill
            double hitDamage = damage;
            if (traitValue("shatter") > 0 && isChilled(foe)) {
                hitDamage *= 1.0 + abilityParam("basic_attack", "shatter_bonus");
                // The chill is consumed before chill_on_hit marks it again below. Swapping the two
                // would let every hit on a chill_on_hit companion shatter.
                consumeChill(foe);
                ElHumaVfx.shatter(server, foe.getBoundingBox().getCenter());
            }
            // Every caught foe takes the crit-multiplied damage, but crit particles show only on
            // the aimed target.
            strike(server, foe, (float) hitDamage, crit && foe == target);
            if (knockback && foe != target) {
                foe.knockback(0.6, this.getX() - foe.getX(), this.getZ() - foe.getZ());
            }
            if (traitValue("chill_on_hit") > 0) {
                markChilled(foe, 15); // 0.75s chill
            }
        }

        if (lastHit) {
            // finisher emphasis: an impact burst in front of the feet and a
            // short recoil away from what was struck
            float yr = this.yBodyRot * Mth.DEG_TO_RAD;
            // This is the horizontal unit vector of the body's facing. The burst sits 1.6 blocks
            // ahead of it, 0.1 above the feet.
            double fx = -Mth.sin(yr), fz = Mth.cos(yr);
            double sx = this.getX() + fx * 1.6, sz = this.getZ() + fz * 1.6,
                    sy = this.getY() + 0.1;
            server.sendParticles(ParticleTypes.EXPLOSION, sx, sy, sz, 1, 0, 0, 0, 0);
            server.sendParticles(ParticleTypes.CLOUD, sx, sy, sz, 24, 0.9, 0.05, 0.9, 0.04);
            server.sendParticles(ParticleTypes.CRIT, sx, sy + 0.1, sz, 18, 0.7, 0.15, 0.7, 0.2);
            server.sendParticles(ParticleTypes.SWEEP_ATTACK, sx, sy + 0.3, sz, 2, 0.4, 0.1, 0.4, 0);
            server.playSound(null, this.blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE, 0.5F, 0.8F);
            double rx = this.getX() - target.getX(), rz = this.getZ() - target.getZ();
            double rl = Math.sqrt(rx * rx + rz * rz);
            // The target stands on the companion's own x/z, so the away vector has no length.
            // Recoil then goes straight back from the facing, and dividing by a near-zero length
            // is avoided.
            if (rl < 1.0e-4) {
                rx = -fx;
                rz = -fz;
                rl = 1.0;
            }
            attackRecoilDirX = rx / rl;
            attackRecoilDirZ = rz / rl;
            // This leaves 4 ticks of recoil along the unit vector away from the struck target.
            attackRecoilTicks = 4;
        }
    }

    /**
     * Foes inside the frontal arc around the body's facing.
     */
    private List<LivingEntity> frontalFoes(ServerLevel server, double range) {
        // The default arc cosine of 0.3 gives the wedge used by the finisher's sweep.
        return frontalFoes(server, range, 0.3);
    }

    /** @param arcCos  frontal arc cosine threshold — 0.3 ≈ a 145° forward wedge */
    List<LivingEntity> frontalFoes(ServerLevel server, double range, double arcCos) {
        float yr = this.yBodyRot * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yr), fz = Mth.cos(yr);
        List<LivingEntity> in = server.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(range),
                e -> e.isAlive() && Threat.isFoeOf(this, e));
        in.removeIf(e -> {
            double ex = e.getX() - this.getX(), ez = e.getZ() - this.getZ();
            double el = Math.sqrt(ex * ex + ez * ez);
            // A foe within 1.0e-4 blocks horizontally has no usable direction, so it is always
            // kept. Any other foe is kept when the cosine of its angle off the body's facing is at
            // least arcCos. With 0.3 that is about 72.5° to each side.
            return el >= 1.0e-4 && ex / el * fx + ez / el * fz < arcCos;
        });
        return in;
    }
    private static final RawAnimation A_FINGERS = RawAnimation.begin().thenLoop("fingers");

    private static final RawAnimation A_HOLD_RIGHT = RawAnimation.begin().thenLoop("hold_right");

    private static final RawAnimation A_HOLD_LEFT = RawAnimation.begin().thenLoop("hold_left");

    // ─── Action clips ────────────────────────────────────────────────────

    public static final String ANIM_EAT = "eat";

    public static final String ANIM_DRINK = "drink";

    public static final String ANIM_NEW_ARMOR = "newarmor";

    public static final String ANIM_SWIM_IDLE = "swim_idle";

    public static final String ANIM_SWIM_WALK = "swim_walk";

    private static final RawAnimation A_EAT = RawAnimation.begin().thenPlay(ANIM_EAT);

    private static final RawAnimation A_DRINK = RawAnimation.begin().thenPlay(ANIM_DRINK);

    private static final RawAnimation A_NEW_ARMOR = RawAnimation.begin().thenPlay(ANIM_NEW_ARMOR);

    private static final RawAnimation A_SWIM_IDLE = RawAnimation.begin().thenLoop(ANIM_SWIM_IDLE);

    private static final RawAnimation A_SWIM_WALK = RawAnimation.begin().thenLoop(ANIM_SWIM_WALK);

    // ─── Crouching (movement posture) ────────────────────────────────────
    public static final String ANIM_CROUCH = "crouch";

    public static final String ANIM_CROUCH_WALK = "crouchwalk";

    private boolean creeping(AnimationState<CompanionEntity> state) {
        return state.isMoving() || this.walkAnimation.speed() > 0.05F;
    }
    private static final RawAnimation A_CROUCH = RawAnimation.begin().thenLoop(ANIM_CROUCH);

    private static final RawAnimation A_CROUCH_WALK = RawAnimation.begin().thenLoop(ANIM_CROUCH_WALK);

    // ─── Enchanting ──────────────────────────────────────────────────────
    public static final String ANIM_ENCHANT = "enchant";
    private static final RawAnimation A_ENCHANT = RawAnimation.begin().thenPlay(ANIM_ENCHANT);

    private static final int ENCHANT_SWAP_TICK = 14;

    // ─── Melee Swing ─────────────────────────────────────────────────────
    public static final String SWING_CONTROLLER = "swing";

    public static final String ANIM_SKILL_CLIP = "skill";

    private static final RawAnimation A_SKILL_CLIP = RawAnimation.begin().thenPlay(ANIM_SKILL_CLIP);

    private static final int SKILL_SPARKS_TICK = 15;

    private static final int SKILL_LANDS_TICK = 24;

    private static final int SKILL_CLIP_TICKS = 28;

    public static final String ANIM_CHARGED = "charged_full";

    public static final String ANIM_CHARGED_SPECIAL = "charged_special_full";

    private static final RawAnimation A_CHARGED = RawAnimation.begin().thenPlay(ANIM_CHARGED);

    private static final RawAnimation A_CHARGED_SPECIAL = RawAnimation.begin().thenPlay(ANIM_CHARGED_SPECIAL);

    public static final String ANIM_ULT_GAME = "ult_full";

    private static final RawAnimation A_ULT_GAME = RawAnimation.begin().thenPlay(ANIM_ULT_GAME);

    public static final String ANIM_ATTACK_ALT = "attack2";

    private static final RawAnimation A_ATTACK_ALT = RawAnimation.begin().thenPlay(ANIM_ATTACK_ALT);

    private static final int SWING_CHAIN_RESET = 30;

    // ─── Fighting with a sword ───────────────────────────────────────────
    private static final double SWORD_REACH = 3.0;

    private static final ResourceLocation SWING_SLOW_ID = ResourceLocation.fromNamespaceAndPath("wanderers", "swing_slow");

    private static final double SWING_SLOW = -0.5;

    private static final ResourceLocation SNEAK_SLOW_ID = ResourceLocation.fromNamespaceAndPath("wanderers", "sneak_slow");

    private static final double SNEAK_SLOW = -0.2;

    private boolean swordSwingAlt;

    private int lastSwordSwingTick = -1000;

    // Movement traits granted by abilities: high_jump is a jump-strength bump,
    // glide a fall-speed cap.
    public static final String TRAIT_GLIDE = "glide";

    public static final String TRAIT_HIGH_JUMP = "high_jump";

    private static final double GLIDE_SPEED = 0.12;

    private static final double HIGH_JUMP_BONUS = 0.14;

    /**
     * Should this companion fight with a sword? True for the {@code rose_quartz}
     * profile and for Cartethyia.
     */
    public boolean fightsWithSword() {
        return "rose_quartz".equals(profile().id().getPath())
                || CartethyiaKit.isHer(this);
    }

    private boolean nextSwingIsAlt() {
        // After more than 30 ticks without a sword swing, the next swing goes back to the first
        // clip.
        if (this.tickCount - lastSwordSwingTick > SWING_CHAIN_RESET) {
            swordSwingAlt = false;
        }
        return swordSwingAlt;
    }

    /** A sword swing is playing right now — gates the movement slow. */
    private boolean isMidSwing() {
        // A swing counts as playing for 15 ticks after it starts. Shield blocking is also refused
        // during this window.
        return this.tickCount - lastSwordSwingTick < 15;
    }

    private static final ResourceLocation HIGH_JUMP_ID = ResourceLocation.fromNamespaceAndPath("wanderers", "high_jump");

    private boolean canGlide;

    /** Applies the glide fall-speed cap and the high-jump bonus from the
     * companion's traits. */
    private void updateMovementTraits() {
        canGlide = traitValue(TRAIT_GLIDE) > 0;
        // The fall-speed cap engages only after more than one block of falling. Short drops and
        // steps keep normal gravity.
        if (canGlide && !this.onGround() && !this.isInWater() && !this.isPassenger() && !this.isFlying() && this.fallDistance > 1.0F) {
            Vec3 motion = this.getDeltaMovement();
            // Only a downward speed faster than 0.12 blocks per tick is clamped. Upward motion is
            // left alone.
            if (motion.y < -GLIDE_SPEED) {
                this.setDeltaMovement(motion.x, -GLIDE_SPEED, motion.z);
                this.hasImpulse = true;       // push the corrected motion to the client
            }
        }

        // High Jump — flat bump on the companion's own jump strength
        var jump = this.getAttribute(Attributes.JUMP_STRENGTH);
        if (jump != null) {
            boolean want = traitValue(TRAIT_HIGH_JUMP) > 0;
            // Each modifier is applied under a fixed id. Checking hasModifier first keeps it
            // applied once, and the matching branch below removes it when the trait goes away.
            if (want && !jump.hasModifier(HIGH_JUMP_ID)) {
                jump.addTransientModifier(new AttributeModifier(HIGH_JUMP_ID,
                        HIGH_JUMP_BONUS, AttributeModifier.Operation.ADD_VALUE));
            } else if (!want && jump.hasModifier(HIGH_JUMP_ID)) {
                jump.removeModifier(HIGH_JUMP_ID);
            }
        }
    }

    @Override
    public int getMaxFallDistance() {
        // A gliding companion accepts drops of up to 64 blocks instead of the default limit.
        return canGlide ? 64 : super.getMaxFallDistance();
    }

    private static final Set<String> CROUCHING_MODELS = Set.of("rose_quartz", "pink_diamond", "harley_quinn");

    /** Tank sword fighters swing at 70% damage. */
    private static final double TANK_SWORD_DAMAGE = 0.7;

    private static final double CONTRACT_OF_POWER_AP = 0.15;

    private static final double MAX_SPIRIT_AP = 0.18;

    private static final int BARRIER_INTERVAL = 100;

    private static final float BARRIER_HP = 4.0F;

    private CompanionEntity cachedAnchorSpirit;

    /**
     * Slows movement while a sword swing plays and while sneaking, using
     * transient multiplicative modifiers that are removed once the state ends.
     */
    private void updateSwingSlow() {
        AttributeInstance speed = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        boolean slow = fightsWithSword() && isMidSwing();
        if (slow && !speed.hasModifier(SWING_SLOW_ID)) {
            // ADD_MULTIPLIED_TOTAL scales the final speed by (1 + amount). A swing alone halves
            // speed. Swinging while sneaking gives 0.5 * 0.8 = 0.4 of normal speed.
            speed.addTransientModifier(new AttributeModifier(SWING_SLOW_ID, SWING_SLOW,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (!slow && speed.hasModifier(SWING_SLOW_ID)) {
            speed.removeModifier(SWING_SLOW_ID);
        }
        // a modest fixed slow while sneaking
        boolean sneaking = this.isShiftKeyDown();
        if (sneaking && !speed.hasModifier(SNEAK_SLOW_ID)) {
            speed.addTransientModifier(new AttributeModifier(SNEAK_SLOW_ID, SNEAK_SLOW,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (!sneaking && speed.hasModifier(SNEAK_SLOW_ID)) {
            speed.removeModifier(SNEAK_SLOW_ID);
        }
    }

    /**
     * Ticks between this fighter's sword swings: the weapon's own attack speed,
     * but never shorter than a few ticks past the basic combo.
     */
    private int swordCadenceTicks() {
        double[] speed = {4.0}; // base attack speed (iron sword 1.6 → 12.5 ticks)
        this.getHeldWeapon().getAttributeModifiers()
                .forEach(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
                    if (attribute.is(Attributes.ATTACK_SPEED)
                            && modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
                        speed[0] += modifier.amount();
                    }
                });
        // Only ADD_VALUE attack-speed modifiers on the main hand count. An iron sword's -2.4 gives
        // 1.6, and 20 / 1.6 = 12.5, which rounds to 13 ticks. The 0.25 floor caps the interval at
        // 80 ticks and avoids dividing by zero or a negative speed.
        int weaponTicks = (int) Math.round(20.0 / Math.max(0.25, speed[0]));
        // However fast the weapon is, swings never come sooner than 4 ticks after the basic
        // combo's length.
        return Math.max(basicAttackComboTicks() + 4, weaponTicks);
    }

    /**
     * The blade's impact — reach-gated, with crits, swing sounds and the
     * item's own sweeping edge.
     */
    private void swordAttackHit(ServerLevel server, LivingEntity target) {
        // Reach is measured to the target's centre, so half its width is added. For a mob 0.6
        // wide, reach is 3.3 blocks.
        double reach = 3.0 + target.getBbWidth() * 0.5;
        if (this.distanceToSqr(target) > reach * reach) {
            server.playSound(null, this.blockPosition(), SoundEvents.PLAYER_ATTACK_NODAMAGE,
                    SoundSource.NEUTRAL, 0.8F, 1.0F);
            return;
        }
        var stats = computeStats();
        ItemStack weapon = getHeldWeapon();
        double damage = stats.get(StatKey.ATTACK_DAMAGE) + weaponDamage(weapon);
        if (wieldsOwnSword()) {
            damage += abilityParam("own_sword", "damage_bonus");
        }
        if (classification().role() == CombatRole.TANK) {
            damage *= TANK_SWORD_DAMAGE;
        }
        boolean crit = stats.canCrit() && getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE);
        if (crit) {
            damage *= 1.0 + stats.get(StatKey.CRIT_DMG);
        }
        strike(server, target, (float) damage, crit);
        server.playSound(null, this.blockPosition(),
                crit ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_STRONG,
                SoundSource.NEUTRAL, 0.9F, 1.0F);

        // the item's own sweeping edge — side foes around the blow
        if (weapon.canPerformAction(ItemAbilities.SWORD_SWEEP)) {
            LivingEntity owner = this.getOwner();
            for (LivingEntity near : server.getEntitiesOfClass(LivingEntity.class,
                    target.getBoundingBox().inflate(1.0, 0.25, 1.0),
                    e -> e != target && e != this && e != owner
                            && e.isAlive() && Threat.isFoeOf(this, e))) {
                // Sweep victims are gated by the same reach and take a flat 1 damage, no matter
                // the weapon or a crit.
                if (this.distanceToSqr(near) < reach * reach) {
                    near.hurt(server.damageSources().mobAttack(this), 1.0F);
                    near.knockback(0.4, this.getX() - near.getX(), this.getZ() - near.getZ());
                }
            }
            float yr = this.yBodyRot * Mth.DEG_TO_RAD;
            server.sendParticles(ParticleTypes.SWEEP_ATTACK,
                    this.getX() - Mth.sin(yr), this.getY(0.5), this.getZ() + Mth.cos(yr),
                    1, 0, 0, 0, 0);
            server.playSound(null, this.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.NEUTRAL, 0.8F, 1.0F);
        }
    }

    /**
     * The first stack in the pack that can block like a shield, or
     * {@link ItemStack#EMPTY}.
     */
    private ItemStack shieldInPack() {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            // The first matching slot of the 19-slot pack wins, and the stack found there is the
            // one that takes the wear.
            if (stack.canPerformAction(ItemAbilities.SHIELD_BLOCK)) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Blocks the hit outright when a non-spirit tank with a shield in the pack
     * faces the blow. A heavy blow also staggers; the shield wears with the
     * damage, and direct melee attackers are knocked back.
     */
    private boolean tryShieldBlock(DamageSource source, float amount) {
        if (this.isAuthorityBusy() || this.isChangingForm()) return false;
        if (!(this.level() instanceof ServerLevel server)) return false;
        // Spirits, non-tanks and a companion mid-swing never block.
        if (isSpirit() || classification().role() != CombatRole.TANK || isMidSwing()) return false;
        if (source.is(DamageTypeTags.BYPASSES_SHIELD)) return false;

        // a piercing arrow goes through the shield
        if (source.getDirectEntity() instanceof AbstractArrow arrow
                && arrow.getPierceLevel() > 0) return false;

        Vec3 from = source.getSourcePosition();
        ItemStack shield = shieldInPack();
        // Sources without a position can't be judged front or back, so they always go through.
        if (from == null || shield.isEmpty() || isShieldAway()) return false;

        // the hit has to come from the front half
        Vec3 facing = this.calculateViewVector(0, this.yBodyRot);
        Vec3 incoming = from.vectorTo(this.position());
        incoming = new Vec3(incoming.x, 0, incoming.z).normalize();
        // incoming points from the attacker toward the companion, so a blow from the front gives a
        // negative dot. Hits from the side (dot 0) or from behind are not blocked.
        if (incoming.dot(facing) >= 0) return false;

        faceThreat(from);
        // GUARD_START is set only when a guard begins. Blocks that follow during the same guard
        // refresh GUARD_TICK alone.
        if (!isGuarding()) {
            this.entityData.set(GUARD_START, animClock());
        }
        this.entityData.set(GUARD_TICK, animClock());

        // a heavy blow plays the strong-hit clip and starts a stagger
        if (isHeavyBlow(source, amount) && staggerTick < 0) {
            playActionAnim("shield_strong_hit");
            this.entityData.set(STRONG_TICK, animClock());
            // This overwrites the guard tick set just above with a value 7 ticks earlier (-20 +
            // 13).
            entityData.set(GUARD_TICK, animClock() - 20 + 13);          // hold the guard under the recovery
            staggerTick = 0;
            staggerFrom = from;
        }

        server.playSound(null, this.blockPosition(), SoundEvents.SHIELD_BLOCK,
                SoundSource.NEUTRAL, 1.0F, 0.8F + getRandom().nextFloat() * 0.4F);
        // durability wears with the hit (1 + floor damage, reduced by wear_reduction);
        // the fractional part is applied by chance
        if (amount >= 3.0F) {
            double reduction = Mth.clamp(abilityParam("shield", "wear_reduction"), 0, 1);
            double wear = (1 + Mth.floor(amount)) * (1 - reduction);
            // Whole points of wear always apply and the fraction applies by chance. For example,
            // amount 4.5 with a reduction of 0.5 gives (1 + 4) * 0.5 = 2.5, which is 2 points plus
            // 1 more half the time. Amount 7.6 with a reduction of 0.25 gives 8 * 0.75 = 6.0,
            // exactly 6.
            int applied = (int) wear + (getRandom().nextDouble() < (wear - (int) wear) ? 1 : 0);
            if (applied > 0) {
                shield.hurtAndBreak(applied, server, null, broken ->
                        server.playSound(null, this.blockPosition(), SoundEvents.SHIELD_BREAK,
                                SoundSource.NEUTRAL, 0.8F, 0.8F + getRandom().nextFloat() * 0.4F));
            }
        }
        // melee attackers are knocked back; projectiles are not
        if (!source.is(DamageTypeTags.IS_PROJECTILE)
                && source.getDirectEntity() instanceof LivingEntity attacker) {
            attacker.knockback(0.5, this.getX() - attacker.getX(), this.getZ() - attacker.getZ());
        }
        return true;
    }

    /**
     * A strike's impact on a single target: damage, knockback, and (on a crit)
     * crit particles.
     */
    void strike(ServerLevel server, LivingEntity target, float damage, boolean crit) {
        // Every strike is a mob attack from this companion with a fixed 0.4 knockback.
        target.hurt(server.damageSources().mobAttack(this), damage);
        target.knockback(0.4, this.getX() - target.getX(), this.getZ() - target.getZ());
        if (crit) {
            server.sendParticles(ParticleTypes.CRIT,
                    target.getX(), target.getY(0.6), target.getZ(), 8, 0.3, 0.3, 0.3, 0.1);
        }
    }

    /** Whether this companion's basic attack recoils (kokomi, emilia and ram). */
    public boolean basicAttackRecoils() {
        String id = profile().id().getPath();
        return "kokomi".equals(id) || "emilia".equals(id) || "ram".equals(id);
    }

    /** Whether a spirit is anchored to this companion. */
    public boolean hasAnchoredSpirit() {
        return getAnchoredSpirit() != null;
    }

    /** The first recruited, following spirit of this companion's profile with the
     *  same owner within 48 blocks; null if there is none. */
    public CompanionEntity getAnchoredSpirit() {
        var owner = this.getOwner();
        // Without an owner, no spirit can match.
        if (owner == null) return null;
        String myId = this.getProfileId();
        for (var other : this.level().getEntitiesOfClass(CompanionEntity.class,
                this.getBoundingBox().inflate(48.0), candidate ->
                        candidate != this && candidate.profile().isSpirit()
                                && candidate.isRecruited()
                                && candidate.profile().spiritOf() != null
                                && myId.equals(candidate.profile().spiritOf().toString())
                                && owner.equals(candidate.getOwner())
                                && candidate.getCommandMode() == CommandMode.FOLLOW)) {
            // When several spirits qualify, the first one the query returns is used.
            return other;
        }
        return null;
    }

}
