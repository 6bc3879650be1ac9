package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.companion.combat.UltimateEnergy;
import com.lanvetix.wanderers.companion.traversal.TraversalPose;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import com.lanvetix.wanderers.lib.geckolib.animatable.instance.AnimatableInstanceCache;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationController;
import com.lanvetix.wanderers.lib.geckolib.animation.PlayState;
import com.lanvetix.wanderers.lib.geckolib.animation.RawAnimation;
import com.lanvetix.wanderers.lib.geckolib.util.GeckoLibUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class CompanionEntity extends TamableAnimal implements GeoEntity {
    // Stamped with animClock() each time the matching action is used.
    private static final EntityDataAccessor<Integer> NEW_ARMOR_TICK = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ATTACK_ANIM_TICK = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DODGE_ANIM_TICK = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SKILL_ANIM_TICK = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ULTIMATE_ANIM_TICK = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TRANSFORM_ANIM_TICK = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> WEAPON_DRAWN = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);

    private final UltimateEnergy ultimateEnergy = new UltimateEnergy();

    public static final String[] HIT_CLIPS = {"hit_light_l", "hit_light_r", "hit_heavy_l", "hit_heavy_r",
            "fleur_hit_light", "fleur_hit_heavy"};

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation SPRINT = RawAnimation.begin().thenLoop("sprint");
    private static final RawAnimation A_FLY_IDLE = RawAnimation.begin().thenLoop("fly_idle");
    private static final RawAnimation A_GROUND_IDLE = RawAnimation.begin().thenLoop("ground_idle");
    private static final RawAnimation A_FLY_WALK = RawAnimation.begin().thenPlay("fly_walk_start").thenLoop("fly_walk_loop");
    private static final RawAnimation A_FLY_STOP = RawAnimation.begin().thenPlay("fly_walk_out").thenLoop("fly_idle");

    // Client-side flight state: horizontal travel summed over the last 30 ticks.
    private RawAnimation puckFlight;
    /**
     * NaN marks that no previous position has been sampled yet.
     */
    private double clientPrevX = Double.NaN;
    private double clientPrevZ;
    private float[] puckMoveWindow;
    private int puckWindowIndex;
    private float puckTravelled;
    private boolean puckMoving;
    private int puckGroundTicks;

    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation A_DOWN = RawAnimation.begin().thenPlay("down_in").thenLoop("down_loop");
    private static final RawAnimation A_DOWN_HOLD = RawAnimation.begin().thenPlayAndHold("down_in");
    private static final RawAnimation A_DOWN_FALL = RawAnimation.begin().thenPlayAndHold("down_fall");
    private static final RawAnimation A_DOWN_HIT = RawAnimation.begin().thenPlayAndHold("down_hit");

    /** Face clips, cached by name. */
    private static final Map<String, RawAnimation> FACE_CLIPS = new HashMap<>();

    @Nullable
    private static String moodFace(AnimationController<CompanionEntity> c, Emotion mood) {
        String[] order = switch (mood) {
            case HAPPY -> new String[]{"happy", "charmed", "confident"};
            case SAD -> new String[]{"sad", "fear"};
            case ANGRY -> new String[]{"angry", "confident"};
            case PLAYFUL -> new String[]{"playful", "happy", "charmed"};
            case CONFIDENT -> new String[]{"confident", "happy"};
            case TENSE -> new String[]{"tense", "fear", "sad"};
            case BORED -> new String[]{"bored", "neutral"};
            case ENERGIZED -> new String[]{"energized", "happy", "confident"};
            case UNCOMFORTABLE -> new String[]{"uncomfortable", "fear", "sad"};
            case ENCHANTED -> new String[]{"enchanted", "charmed", "happy"};
            default -> new String[]{"neutral"};
        };
        // Faces are tried in order, then face_neutral; null only when the model has none of them.
        for (String m : order)
            if (c.hasAnimation("face_" + m)) return "face_" + m;
        return c.hasAnimation("face_neutral") ? "face_neutral" : null;
    }

    /**
     * Stays -1 until a Columbina dodge schedules the wings to leave.
     */
    private int wingsLeaveIn = -1;

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) { return null; }

    @Override
    public boolean isFood(ItemStack stack) { return false; }

    private static AnimationController<CompanionEntity> withCarteTriggers(AnimationController<CompanionEntity> c) {
        // Each triggered Cartethyia clip gets its own trigger name.
        for (int i = 0; i < CartethyiaKit.TRIGGERED.length; i++)
            c.triggerableAnim(CartethyiaKit.TRIGGERED[i], A_CARTE_TRIGGERED[i]);
        // Hit reaction clips, triggered by their own names.
        for (String hit : HIT_CLIPS)
            c.triggerableAnim(hit, RawAnimation.begin().thenPlay(hit));
        return c;
    }

    private static final RawAnimation[] A_CARTE_TRIGGERED = Arrays.stream(CartethyiaKit.TRIGGERED)
            .map(clip -> RawAnimation.begin().thenPlay(clip)).toArray(RawAnimation[]::new);
    private int carteSwingSeen = -1;

    // Soft bones of the Cartethyia model, matched by name.
    private static boolean isCarteSoftBone(String bone) {
        return bone.contains("BackHair") || bone.contains("Piaodai") || bone.contains("Binfa")
                || bone.contains("Xiuzi") || bone.contains("Qunbai") || bone.contains("Qianqun")
                || bone.startsWith("necklace") || bone.equals("Left") || bone.equals("Right")
                || CARTE_SLEEVE_TAILS.contains(bone)
                || CARTE_MIDDLE_HAIR.matcher(bone).matches()
                || bone.equals("Left2") || bone.equals("Right2");
    }

    private static final Set<String> CARTE_SLEEVE_TAILS = Set.of("bone11", "bone12", "bone13", "bone24", "bone25", "bone26");
    /**
     * matches() needs the whole name: "M3" and "FM12" match, while "M" and "M3a" do not.
     */
    private static final Pattern CARTE_MIDDLE_HAIR = Pattern.compile("F?M\\d+");

    private int carteComboSeen = -1;
    private static final RawAnimation[] A_CARTE_GAME = Arrays.stream(CartethyiaKit.GAME_STAND)
            .map(clip -> RawAnimation.begin().thenPlay(clip)).toArray(RawAnimation[]::new);
    private static final RawAnimation[] A_FLEUR_GAME = Arrays.stream(CartethyiaKit.FLEUR_STAND)
            .map(clip -> RawAnimation.begin().thenPlay(clip)).toArray(RawAnimation[]::new);
    private static final RawAnimation[] A_CARTE_STAND = {
            RawAnimation.begin().thenPlay("attack1"), RawAnimation.begin().thenPlay("attack2"),
            RawAnimation.begin().thenPlay("attack3")};
    private static final RawAnimation[] A_CARTE_MOVE = {
            RawAnimation.begin().thenPlay("attack_move1"), RawAnimation.begin().thenPlay("attack_move2")};

    // YSM's parallel layers: looping "pre_parallel<N>" and "parallel<N>" clips.
    private static final int YSM_LAYERS = 8;
    private static final RawAnimation[] YSM_PRE_PARALLEL = new RawAnimation[YSM_LAYERS];
    private static final RawAnimation[] YSM_PARALLEL = new RawAnimation[YSM_LAYERS];

    static {
        for (int i = 0; i < YSM_LAYERS; i++) {
            YSM_PRE_PARALLEL[i] = RawAnimation.begin().thenLoop("pre_parallel" + i);
            YSM_PARALLEL[i] = RawAnimation.begin().thenLoop("parallel" + i);
        }
    }

    // A layer plays its clip only when the model has it.
    private AnimationController<CompanionEntity> ysmLayer(String name, RawAnimation clip) {
        // Presence is checked by the first stage's name, so a model without that clip stops the
        // layer.
        String clipName = clip.getAnimationStages().get(0).animationName();
        return new AnimationController<>(this, name, state -> {
            AnimationController<CompanionEntity> c = state.getController();
            if (!c.hasAnimation(clipName)) return PlayState.STOP;
            c.setAnimation(clip);
            return PlayState.CONTINUE;
        });
    }

    // Air-state tracking, updated by tickAirState().
    private double airPrevY = Double.NaN;
    private double airVy;
    private boolean airGrounded = true;
    private int airTicksOffGround;
    private boolean airJumped;

    private boolean airLeftLeg;
    private boolean airWasSprintJumping;

    private boolean airFellFast;

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        super.lerpTo(x, y, z, yRot, xRot, steps);
        // During "v_" kit clips a turn of more than 45 degrees snaps the facing
        // instead of interpolating it.
        if (getKitClip().startsWith("v_") && Math.abs(Mth.wrapDegrees(yRot - getYRot())) > 45f) {
            setYRot(yRot);
            this.yRotO = yRot;
            this.yBodyRot = yRot;
            this.yBodyRotO = yRot;
            this.lerpYRot = yRot;
        }
    }
    private String landClip;
    private int landEndTick = -1;
    private static final int MIN_AIR_TO_LAND = 4;

    private String lastKitClip = "";
    private int kitClipEndTick = -100;
    private static final int LAND_RUN_TICKS = 10;

    private boolean settlingAfterKitClip() {
        // kitClipEndTick starts at -100, so the after-clip window is closed at spawn until a kit
        // clip has ended.
        return !getKitClip().isEmpty() || (tickCount - kitClipEndTick < LAND_RUN_TICKS && walkAnimation.speed() < 0.15f);
    }

    @Override
    protected void updateWalkAnimation(float dist) {
        // Zero limb speed during kit clips keeps walk swing from building while the clip owns the
        // body.
        if (!getKitClip().isEmpty()) {
            walkAnimation.setSpeed(0f);
            return;
        }
        super.updateWalkAnimation(dist);
    }

    private boolean downedInAir;

    private RawAnimation downedAnimation(AnimationController<CompanionEntity> ctrl) {
        if (!ctrl.hasAnimation("down_in")) return IDLE;
        // Downed in the air plays down_fall, then down_hit once grounded;
        // without those clips the ground clips play.
        if (ctrl.hasAnimation("down_fall") && ctrl.hasAnimation("down_hit")) {
            // Latch "downed in air" once they have genuinely left the ground.
            if (airTicksOffGround >= MIN_AIR_TO_LAND) downedInAir = true;
            if (downedInAir) return onGround() ? A_DOWN_HIT : A_DOWN_FALL;
        }
        return ctrl.hasAnimation("down_loop") ? A_DOWN : A_DOWN_HOLD;
    }

    private final static Map<String, RawAnimation> AIR_CLIPS = new HashMap<>();

    /**
     * Starts at the 1000 cap, so a freshly spawned entity is not treated as having just jumped.
     */
    private int airSinceTakeoff = 1000;

    private static final double FALL_SPEED = -0.6;

    private static final int JUMP_COOLDOWN = 10;

    @Nullable
    private RawAnimation landingAnimation(AnimationController<CompanionEntity> ctrl, boolean walking) {
        if (landClip == null) return null;

        boolean done = landEndTick >= 0 && tickCount >= landEndTick;
        // Starting to walk cancels every landing except land_run; a clip the model lacks also
        // clears the landing state.
        if (done || !ctrl.hasAnimation(landClip) || (walking && !landClip.equals("land_run"))) {
            landClip = null;
            landEndTick = -1;
            return null;
        }
        return AIR_CLIPS.computeIfAbsent(landClip, c -> RawAnimation.begin().thenPlayAndHold(c));
    }

    private void noteLandingLength(AnimationController<CompanionEntity> ctrl) {
        // The length is only known once the controller is playing landClip, so landEndTick stays
        // -1 until then.
        if (landEndTick < 0 && ctrl.getCurrentAnimation() != null
                && ctrl.getCurrentAnimation().animation().name().equals(landClip)) {
            boolean run = landClip.equals("land_run");
            // land_run holds for a fixed time, other landings for the clip's length;
            // both get 3 extra ticks.
            landEndTick = tickCount + 3 + (run ? LAND_RUN_TICKS : (int) Math.ceil(ctrl.getCurrentAnimation().animation().length()));
        }
    }

    private void tickAirState() {
        // On the first tick airPrevY is NaN, so vertical speed reads as zero instead of NaN.
        airVy = Double.isNaN(airPrevY) ? 0 : getY() - airPrevY;
        airPrevY = getY();
        // Stamp the tick a kit clip ends so settlingAfterKitClip() can ease
        // back into walking.
        String kit = getKitClip();
        // This runs before the early return below, so a kit clip that ends during traversal is
        // still stamped.
        if (!lastKitClip.isEmpty() && kit.isEmpty()) kitClipEndTick = tickCount;
        lastKitClip = kit;
        if (getTraversalPose() != TraversalPose.NONE || !kit.isEmpty()) {
            airGrounded = true;
            airTicksOffGround = 0;
            airFellFast = false;
            airJumped = false;
            landClip = null;
            return; // traversal and kit clips own the body
        }
        boolean wasGrounded = airGrounded;
        airGrounded = onGround();
        if (!airGrounded && airVy < FALL_SPEED) airFellFast = true;
        if (airGrounded && !wasGrounded) {
            // Brief hops and liquid exits must not retrigger a landing pose;
            // they only end the air phase quietly.
            landClip = airTicksOffGround >= MIN_AIR_TO_LAND && !isInLiquid() && !isPassenger()
                    ? (isSprinting() ? "land_run" : airFellFast ? "land_high" : "land") : null;
            landEndTick = -1; // set by noteLandingLength() once the clip's length is known
            airFellFast = false;
        }
        // Clear the downed-in-air latch once no longer downed.
        if (!isDowned() && !isDeadOrDying()) downedInAir = false;
        // Counted after the landing check, so a landing still sees how long the entity was
        // airborne.
        airTicksOffGround = airGrounded ? 0 : airTicksOffGround + 1;
        // Capped at 1000 so it never overflows; 1000 is also its starting "long since takeoff"
        // value.
        if (airSinceTakeoff < 1000) airSinceTakeoff++;
        boolean fluid = isInLiquid();
        // A jump counts only when upward speed shows within the first 2 ticks off the ground
        // (MIN_AIR_TO_LAND / 2), so rising later in an air phase is not taken as a jump.
        if (!airGrounded && !airJumped && airTicksOffGround <= MIN_AIR_TO_LAND / 2
                && airVy > 0.01 && !fluid && !isPassenger()) {
            airJumped = true;
            airSinceTakeoff = 0;
        }
        // airSinceTakeoff > 1 keeps the takeoff tick itself from counting as touchdown and
        // clearing the jump just set.
        boolean touchdown = airGrounded && airVy <= 0 && airVy > -0.1 && airSinceTakeoff > 1;
        if (touchdown || fluid) airJumped = false;
        if (wasGrounded && !airGrounded) airWasSprintJumping = false;
    }

    @Nullable
    private RawAnimation airAnimation(AnimationController<CompanionEntity> ctrl, boolean walking) {
        // No air clip while riding, in liquid, climbing or sleeping.
        if (isPassenger() || isInLiquid() || onClimbable() || isSleeping()) return null;
        boolean gliding = airTicksOffGround > MIN_AIR_TO_LAND && airVy < -0.05
                && traitValue("glide") > 0;
        boolean falling = airVy < FALL_SPEED || gliding;
        boolean jumping = airJumped && airVy > 0.01;
        // The first 10 ticks after takeoff also count as descent unless still rising, which covers
        // the apex where vertical speed is near zero.
        boolean descent = airJumped && airVy < -0.01 && !falling
                || airSinceTakeoff < 10 && !jumping;
        if (!falling && !jumping && !descent) return null;
        boolean sprinting = isSprinting();
        // The leg flips once per sprint jump. tickAirState clears airWasSprintJumping on takeoff,
        // so the next jump flips it again.
        if (jumping && sprinting && !airWasSprintJumping) {
            airLeftLeg = !airLeftLeg;
            airWasSprintJumping = true;
        }
        String leg = airLeftLeg ? "L" : "R";
        String name;
        if (gliding && ctrl.hasAnimation("glide")) {
            name = "glide";
        } else if (falling) {
            name = firstClip(ctrl, "fall_loop", "fall", "jumpdown", "jumpup");
        } else if (sprinting) {
            name = firstClip(ctrl, jumping ? "sprintjumpup" + leg : "sprintjumpdown" + leg,
                    "sprintjumpup");
            // Without sprint-jump clips the sprint loop plays in the air.
            if (name == null) return SPRINT;
        } else if (walking) {
            name = jumping ? firstClip(ctrl, "walkjumpup") : firstClip(ctrl, "walkjumpdown", "walkjumpup");
            if (name == null) return WALK;
        } else {
            name = jumping ? firstClip(ctrl, "jumpup") : firstClip(ctrl, "jumpdown", "jumpup");
        }
        return name == null ? null : AIR_CLIPS.computeIfAbsent(name, c -> c.endsWith("_loop")
                ? RawAnimation.begin().thenLoop(c) : RawAnimation.begin().thenPlayAndHold(c));
    }

    private String kitClipSeen = "";
    private final static Map<String, RawAnimation> TRAVERSAL_CLIPS = new HashMap<>();
    @Nullable
    private RawAnimation traversalAnimation(AnimationController<CompanionEntity> ctrl) {
        TraversalPose pose = getTraversalPose();
        String name = ctrl.hasAnimation(pose.clip()) ? pose.clip() : firstClip(ctrl, pose.fallbacks());
        if (name == null) return null;
        // Clips named *_loop loop even when the pose itself does not.
        boolean cycle = pose.loops() || name.endsWith("_loop");
        // The key carries the loop mode because one clip name may be looped by one pose and held
        // by another.
        return TRAVERSAL_CLIPS.computeIfAbsent(name + (cycle ? "#loop" : "#once"), k -> cycle
                ? RawAnimation.begin().thenLoop(name) : RawAnimation.begin().thenPlayAndHold(name));
    }

    @Nullable
    private static String firstClip(AnimationController<CompanionEntity> ctrl, String... names) {
        for (String name : names) if (ctrl.hasAnimation(name)) return name;
        return null;
    }

    // Tracks horizontal travel over a 30-tick window; moving starts above 0.6
    // blocks and stops below 0.22, and grounded counts up to 10 ticks.
    private void sampleClientFlySpeed() {
        // The first call only records the position; a NaN previous X means no sample exists yet.
        if (Double.isNaN(clientPrevX)) {
            clientPrevX = getX();
            clientPrevZ = getZ();
            return;
        }
        double dx = getX() - clientPrevX;
        double dz = getZ() - clientPrevZ;
        clientPrevX = getX();
        clientPrevZ = getZ();
        float raw = (float) Math.sqrt(dx * dx + dz * dz);
        if (puckMoveWindow == null) puckMoveWindow = new float[30];
        // Running sum: the slot being overwritten holds the sample from 30 ticks ago. Subtracting
        // it and adding the new one keeps puckTravelled equal to the window total without
        // re-summing.
        puckTravelled += raw - puckMoveWindow[puckWindowIndex];
        puckMoveWindow[puckWindowIndex] = raw;
        puckWindowIndex = (puckWindowIndex + 1) % 30;
        // Repeated float adds and subtracts can drift slightly below zero. The clamp keeps the
        // stop threshold comparing against a real distance.
        if (puckTravelled < 0f) puckTravelled = 0f;
        // Hysteresis: starting needs more than 0.6 blocks in the window and stopping needs under
        // 0.22, so speeds in between keep the current state. A steady 0.02 blocks per tick sums to
        // exactly 0.6 and does not start movement.
        if (puckMoving) {
            if (puckTravelled < 0.22f) puckMoving = false;
        } else if (puckTravelled > 0.6f) {
            puckMoving = true;
        }
        puckGroundTicks = onGround() ? Math.min(puckGroundTicks + 1, 10) : 0;
    }

    private RawAnimation flightAnimation() {
        boolean moving = puckMoving;
        // Grounded only after 10 consecutive onGround ticks, since puckGroundTicks drops to 0 on
        // any airborne tick.
        boolean grounded = puckGroundTicks >= 10;
        if (moving) {
            puckFlight = A_FLY_WALK;
        } else if (grounded) {
            puckFlight = A_GROUND_IDLE;
        } else if (puckFlight == A_FLY_WALK) {
            puckFlight = A_FLY_STOP;
        } else if (puckFlight == null || puckFlight == A_GROUND_IDLE) {
            puckFlight = A_FLY_IDLE;
        }
        return puckFlight;
    }

    private final static RawAnimation A_CARTE_SWORDS = RawAnimation.begin().thenLoop("sword_loop");

    @Nullable
    private RawAnimation kitAnimation(AnimationController<CompanionEntity> ctrl) {
        // The kit clip may carry a "#..." suffix; the clip name is the part before it.
        String packed = getKitClip();
        // Only the last '#' splits, so "attack2#3" plays "attack2".
        int hash = packed.lastIndexOf('#');
        String clip = hash < 0 ? packed : packed.substring(0, hash);
        // A missing clip falls back to "attack".
        String use = ctrl.hasAnimation(clip) ? clip : firstClip(ctrl, "attack");
        if (use == null) return null;
        // Restart the animation whenever the packed kit clip changes.
        if (!packed.equals(kitClipSeen)) {
            kitClipSeen = packed;
            ctrl.forceAnimationReset();
        }
        // The "#kit" keys share TRAVERSAL_CLIPS with traversal entries without colliding with
        // their "#loop" and "#once" keys.
        return TRAVERSAL_CLIPS.computeIfAbsent(use + "#kit",
                k -> RawAnimation.begin().thenPlayAndHold(use));
    }

    /** Wing clip triggered on the "wings" track alongside a rerouted ultimate. */
    static final String ANIM_ULT_WINGS = "ult_wings";
    private final static RawAnimation A_ULT_WINGS = RawAnimation.begin().thenPlay(ANIM_ULT_WINGS);

    /** When set, Columbina's ultimate plays "ult_full" on the main track. */
    static boolean USE_GAME_ULT_BODY = true;

    private String bodyClipFor(String anim) {
        // Only Columbina, with the flag on, swaps the ultimate body clip. playActionAnim uses the
        // differing name to decide whether the wings track also fires.
        if ("ultimate".equals(anim) && USE_GAME_ULT_BODY && "columbina".equals(profile().id().getPath()))
                return "ult_full";
        return anim;
    }

    /** Triggers an action's clips, stamps its sync tick and plays its cast sounds; server side only. */
    public void playActionAnim(String animName) {
        // Everything here runs on the server only; client calls do nothing.
        if (!level().isClientSide()) {
            triggerAnim("main", bodyClipFor(animName));
            // The wings fire only when the body clip was rerouted.
            if ("ultimate".equals(animName) && !"ultimate".equals(bodyClipFor(animName)))
                triggerAnim("wings", ANIM_ULT_WINGS);
            // Skill and ultimate casts are passed on to Raiden's party handling.
            if ("skill".equals(animName) || "ultimate".equals(animName))
                RaidenKit.onPartyCast(this, "ultimate".equals(animName));
            // A skill cast charges ultimate energy and starts Raiden's skill step.
            if ("skill".equals(animName)) {
                ultimateEnergy.gain(4.0F);
                if (RaidenKit.isHer(this)) RaidenKit.startSkillStep(this);
            }
            if ("attack".equals(animName)) {
                entityData.set(ATTACK_ANIM_TICK, animClock());
            } else if ("dodge".equals(animName)
                    || "dodge_left".equals(animName)
                    || "dodge_right".equals(animName)) {
                entityData.set(DODGE_ANIM_TICK, animClock());
                // A Columbina dodge at wing phase 0 moves her wings to phase 5
                // and schedules them to leave.
                if ("columbina".equals(profile().id().getPath()) && getWingPhase() == 0) {
                    setWingPhase(5);
                    wingsLeaveIn = 55;
                }
            } else if ("skill".equals(animName)) {
                entityData.set(SKILL_ANIM_TICK, animClock());
            } else if ("ultimate".equals(animName)) {
                entityData.set(ULTIMATE_ANIM_TICK, animClock());
            } else if ("transformation".equals(animName)) {
                entityData.set(TRANSFORM_ANIM_TICK, animClock());
            } else if ("newarmor".equals(animName)) {
                entityData.set(NEW_ARMOR_TICK, animClock());
            }
            // The value is set only when not already drawn, so repeated attacks leave the synced
            // value unchanged.
            if (("attack".equals(animName) || "skill".equals(animName)
                    || "ultimate".equals(animName) || "dodge".equals(animName)
                    || "dodge_left".equals(animName) || "dodge_right".equals(animName))
                    && "rem".equals(profile().id().getPath()) && hasMorningstar()
                    && !entityData.get(WEAPON_DRAWN)) {
                entityData.set(WEAPON_DRAWN, true); // combat actions draw the morningstar
            }
            // Cast voice and sound effect.
            if ("ultimate".equals(animName)) {
                CompanionSounds.speak(this, "ultimate");
                CompanionSounds.play(this, "sfx_ultimate");
            } else if ("skill".equals(animName)) {
                CompanionSounds.speak(this, "skill");
                CompanionSounds.play(this, "sfx_skill");
            }
        }
    }
}
