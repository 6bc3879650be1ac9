package com.lanvetix.wanderers.companion;
import com.lanvetix.wanderers.companion.traversal.TraversalPose;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoAnimatable;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimatableManager;
import com.lanvetix.wanderers.lib.geckolib.animation.Animation;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationController;
import com.lanvetix.wanderers.lib.geckolib.animation.PlayState;
import com.lanvetix.wanderers.lib.geckolib.animation.RawAnimation;
import java.util.Map;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.TamableAnimal;

public class CompanionEntity extends TamableAnimal implements GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation A_PUPPET_IDLE =
            RawAnimation.begin().thenLoop("puppet_idle");
    private static final RawAnimation A_PUPPET_WALK =
            RawAnimation.begin().thenLoop("puppet_walk");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation SPRINT = RawAnimation.begin().thenLoop("sprint");
    private static final RawAnimation A_DOWN_OUT =
            RawAnimation.begin().thenPlay("down_out");

    private static final RawAnimation A_SIT =
            RawAnimation.begin().thenLoop("sit");
    private static final RawAnimation A_MEDITATE =
            RawAnimation.begin().thenLoop("rest_meditate");

    private static final RawAnimation A_AUTHORITY_LOOP =
            RawAnimation.begin().thenLoop("authority_loop");
    private static final RawAnimation A_GREETING =
            RawAnimation.begin().thenPlay("greeting");
    private static final RawAnimation A_SWORD_HOLD =
            RawAnimation.begin().thenLoop("sword_hold");
    private static final RawAnimation A_SHIELD_HOLD =
            RawAnimation.begin().thenLoop("shield_hold");

    private static final RawAnimation A_ATTACK =
            RawAnimation.begin().thenPlay("attack");

    // Skill casts — one play-once clip each.
    private static final RawAnimation A_SKILL =
            RawAnimation.begin().thenPlay("skill");
    private static final RawAnimation A_ULTIMATE =
            RawAnimation.begin().thenPlay("ultimate");
    private static final RawAnimation A_DODGE =
            RawAnimation.begin().thenPlay("dodge");
    private static final RawAnimation A_DODGE_LEFT =
            RawAnimation.begin().thenPlay("dodge_left");
    private static final RawAnimation A_DODGE_RIGHT =
            RawAnimation.begin().thenPlay("dodge_right");
    private static final RawAnimation A_INTERACT =
            RawAnimation.begin().thenPlay("interact");
    private static final RawAnimation A_SHOES =
            RawAnimation.begin().thenLoop("parallelshoes");

    // Mask and eye clips play once and hold their last frame as the resting pose.
    private static final RawAnimation A_MASK_ON =
            RawAnimation.begin().thenPlayAndHold("mask_on");
    private static final RawAnimation A_MASK_OFF =
            RawAnimation.begin().thenPlayAndHold("mask_off");
    private static final RawAnimation A_EYES_SHUT =
            RawAnimation.begin().thenPlayAndHold("expression_eyesclosed_default");
    private static final RawAnimation A_EYES_OPEN =
            RawAnimation.begin().thenPlayAndHold("expression_eyesopened_default");
    private static final RawAnimation A_EYES_OPENING =
            RawAnimation.begin().thenPlayAndHold("expression_eyesclosed_out");
    private static final RawAnimation A_EYES_CLOSING =
            RawAnimation.begin().thenPlayAndHold("expression_eyesclosed_in");
    private static final RawAnimation A_BLINK =
            RawAnimation.begin().thenPlay("expression_eyesopened_blink");

    private static final RawAnimation A_WINGS_ON =
            RawAnimation.begin().thenPlayAndHold("wings_on");
    private static final RawAnimation A_WINGS_HOLD =
            RawAnimation.begin().thenPlayAndHold("wings_hold");
    private static final RawAnimation A_WINGS_OFF =
            RawAnimation.begin().thenPlayAndHold("wings_off");
    private static final RawAnimation A_WINGS_SUMMON =
            RawAnimation.begin().thenPlay("wings_in");
    private static final RawAnimation A_WINGS_CATCH =
            RawAnimation.begin().thenPlay("wings_flyin");
    private static final RawAnimation A_WINGS_STOW =
            RawAnimation.begin().thenPlay("wings_out");
    private static final RawAnimation A_WINGS_FLY =
            RawAnimation.begin().thenLoop("wings_flap");
    private static final RawAnimation A_REVEAL_IN =
            RawAnimation.begin().thenPlay("reveal_in");
    private static final RawAnimation A_REVEAL_OUT =
            RawAnimation.begin().thenPlay("reveal_out");
    private static final RawAnimation A_ONI_OUT =
            RawAnimation.begin().thenPlay("oni_out");
    private static final RawAnimation A_ONI_IN =
            RawAnimation.begin().thenPlay("oni_in");
    private static final RawAnimation A_REVEAL_LOOP =
            RawAnimation.begin().thenLoop("reveal_loop");

    private static final RawAnimation A_SHIELD_THROW =
            RawAnimation.begin().thenPlay("shield_throw");
    private static final RawAnimation A_SHIELD_RAISE =
            RawAnimation.begin().then("shield_raise", Animation.LoopType.HOLD_ON_LAST_FRAME);
    private static final RawAnimation A_SHIELD_STRONG =
            RawAnimation.begin().thenPlay("shield_strong_hit");

    private static final RawAnimation A_FINGERS =
            RawAnimation.begin().thenLoop("fingers");

    // Packed swing state: serial above bit 3, cut index in bits 1-3, moving flag in bit 0.
    private static final EntityDataAccessor<Integer> CARTE_SWING =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Pre-parallel YSM layers, registered ahead of the main body controller.
        for (int i = 0; i < 8; i++) {
            // The loop reads eight entries, so YSM_PRE_PARALLEL must hold at least 8.
            controllers.add(ysmLayer("ysm_pre_parallel" + i, YSM_PRE_PARALLEL[i]));
        }
        controllers.add(withCarteTriggers(new AnimationController<>(
                this,
                "main",
                state -> {
                    AnimationController<CompanionEntity> controller = state.getController();
                    // Branch order is the priority. Meditation wins over everything, even the
                    // downed pose. Then come downed, revealing, authority, riding, sitting,
                    // puppet, kit clip, traversal, and finally the movement states.
                    if (isEuthymiaFigure() && controller.hasAnimation("rest_meditate")) {
                        controller.setAnimation(A_MEDITATE);
                    } else if (!(isDowned() || (isDeadOrDying() && controller.hasAnimation("down_in")))) {
                    if (isRevealing()) controller.setAnimation(A_REVEAL_LOOP);
                    else {
                        // The authority loop waits until more than 12 authority ticks have passed
                        // and the rig carries the clip. Before that the rest of the chain decides.
                        RawAnimation authority = isAuthorityActive()
                                && authorityTicks() > 12
                                && controller.hasAnimation("authority_loop")
                                        ? A_AUTHORITY_LOOP
                                        : null;
                        RawAnimation riding;
                        // riding is assigned inside the condition, so a null ridingAnimation falls
                        // through to the later branches instead of leaving the body unset.
                        if (authority != null) controller.setAnimation(authority);
                        else if (isPassenger()
                                && (riding = ridingAnimation(controller)) != null)
                            controller.setAnimation(riding);
                        else if (isSitting() && controller.hasAnimation("sit")) controller.setAnimation(A_SIT);
                        else if (RaidenKit.isPuppet(this) && controller.hasAnimation("puppet_idle"))
                            controller.setAnimation(state.isMoving() ? A_PUPPET_WALK : A_PUPPET_IDLE);
                        else {
                        RawAnimation kit;
                        RawAnimation traversal;
                        // Kit and traversal clips fall through the same way when their helper
                        // returns null.
                        if (!getKitClip().isEmpty()
                                && (kit = kitAnimation(controller)) != null)
                            controller.setAnimation(kit);
                        else if (getTraversalPose() != TraversalPose.NONE
                                && (traversal = traversalAnimation(controller)) != null)
                            controller.setAnimation(traversal);
                        else {
                            RawAnimation base;
                            if (isFlying()) controller.setAnimation(IDLE);
                            else if (isSpirit()) controller.setAnimation(flightAnimation());
                            else if (isFleeing()) controller.setAnimation(state.isMoving() ? SPRINT : IDLE);
                            else if (isInWater() && !isPassenger() && controller.hasAnimation("swim_idle"))
                                controller.setAnimation(creeping(state) && controller.hasAnimation("swim_walk")
                                        ? A_SWIM_WALK : A_SWIM_IDLE);
                            else if (isShiftKeyDown() && controller.hasAnimation("crouch"))
                                controller.setAnimation(creeping(state) && controller.hasAnimation("crouchwalk")
                                        ? A_CROUCH_WALK : A_CROUCH);
                            else if ((base = airAnimation(controller, state.isMoving())) != null)
                                controller.setAnimation(base);
                            else if ((base = landingAnimation(controller, state.isMoving())) != null) {
                                // The landing length is noted only on ticks where a landing clip
                                // was chosen.
                                controller.setAnimation(base);
                                noteLandingLength(controller);
                            } else if (state.isMoving() && !settlingAfterKitClip())
                                controller.setAnimation(formLocomotion(controller, isSprinting() ? SPRINT : WALK));
                            else controller.setAnimation(formLocomotion(controller, IDLE));
                        }}}
                    } else controller.setAnimation(downedAnimation(controller));
                    // The main controller never stops; every path sets some clip.
                    return PlayState.CONTINUE;
                }).transitionLength(3).nearestTransitions()
                .triggerableAnim("reveal_in", A_REVEAL_IN)
                .triggerableAnim("reveal_out", A_REVEAL_OUT)
                .triggerableAnim("oni_out", A_ONI_OUT)
                .triggerableAnim("oni_in", A_ONI_IN)
                .triggerableAnim("attack", A_ATTACK)
                .triggerableAnim("naginata1", RawAnimation.begin().thenPlay("naginata1"))
                .triggerableAnim("naginata2", RawAnimation.begin().thenPlay("naginata2"))
                .triggerableAnim("naginata3", RawAnimation.begin().thenPlay("naginata3"))
                .triggerableAnim("naginata4", RawAnimation.begin().thenPlay("naginata4"))
                .triggerableAnim("naginata5", RawAnimation.begin().thenPlay("naginata5"))
                .triggerableAnim("musou_attack1", RawAnimation.begin().thenPlay("musou_attack1"))
                .triggerableAnim("musou_attack2", RawAnimation.begin().thenPlay("musou_attack2"))
                .triggerableAnim("musou_attack3", RawAnimation.begin().thenPlay("musou_attack3"))
                .triggerableAnim("musou_attack4", RawAnimation.begin().thenPlay("musou_attack4"))
                .triggerableAnim("musou_attack5", RawAnimation.begin().thenPlay("musou_attack5"))
                .triggerableAnim("musou_charged", RawAnimation.begin().thenPlay("musou_charged"))
                .triggerableAnim("naginata_charged", RawAnimation.begin().thenPlay("naginata_charged"))
                .triggerableAnim("transform", RawAnimation.begin().thenPlay("transform"))
                .triggerableAnim("puppet_laido", RawAnimation.begin().thenPlay("puppet_laido"))
                .triggerableAnim("puppet_rush", RawAnimation.begin().thenPlay("puppet_rush"))
                .triggerableAnim("puppet_multi", RawAnimation.begin().thenPlay("puppet_multi"))
                .triggerableAnim("puppet_blade_wave", RawAnimation.begin().thenPlay("puppet_blade_wave"))
                .triggerableAnim("puppet_swap", RawAnimation.begin().thenPlay("puppet_swap"))
                .triggerableAnim("puppet_slam", RawAnimation.begin().thenPlay("puppet_slam"))
                .triggerableAnim("puppet_cage", RawAnimation.begin().thenPlay("puppet_cage"))
                .triggerableAnim("puppet_blink", RawAnimation.begin().thenPlay("puppet_blink"))
                .triggerableAnim("puppet_burst1", RawAnimation.begin().thenPlay("puppet_burst1"))
                .triggerableAnim("puppet_burst2", RawAnimation.begin().thenPlay("puppet_burst2"))
                .triggerableAnim("puppet_weak", RawAnimation.begin().thenPlay("puppet_weak"))
                .triggerableAnim("puppet_die", RawAnimation.begin().thenPlay("puppet_die"))
                .triggerableAnim("blink_r", RawAnimation.begin().thenPlay("blink_r"))
                .triggerableAnim("blink_l", RawAnimation.begin().thenPlay("blink_l"))
                .triggerableAnim("blink_b", RawAnimation.begin().thenPlay("blink_b"))
                .triggerableAnim("blink_ras", RawAnimation.begin().thenPlay("blink_ras"))
                .triggerableAnim("blink_las", RawAnimation.begin().thenPlay("blink_las"))
                .triggerableAnim("blink_as", RawAnimation.begin().thenPlay("blink_as"))
                .triggerableAnim("naginata_defend", RawAnimation.begin().thenPlay("naginata_defend"))
                .triggerableAnim("naginata_defend_hit", RawAnimation.begin().thenPlay("naginata_defend_hit"))
                .triggerableAnim("naginata_defend_atk", RawAnimation.begin().thenPlay("naginata_defend_atk"))
                .triggerableAnim("naginata_rush", RawAnimation.begin().thenPlay("naginata_rush"))
                .triggerableAnim("naginata_blade", RawAnimation.begin().thenPlay("naginata_blade"))
                .triggerableAnim("skill", A_SKILL)
                .triggerableAnim("ultimate", A_ULTIMATE)
                .triggerableAnim("dodge", A_DODGE)
                .triggerableAnim("charged_full", A_CHARGED)
                .triggerableAnim("charged_special_full", A_CHARGED_SPECIAL)
                .triggerableAnim("ult_full", A_ULT_GAME)
                .triggerableAnim("dodge_left", A_DODGE_LEFT)
                .triggerableAnim("dodge_right", A_DODGE_RIGHT)
                .triggerableAnim("interact", A_INTERACT)
                .triggerableAnim("down_out", A_DOWN_OUT)
                .triggerableAnim("greeting", A_GREETING)
                .triggerableAnim("enchant", A_ENCHANT)
                .triggerableAnim("shield_throw", A_SHIELD_THROW)
                .triggerableAnim("eat", A_EAT)
                .triggerableAnim("drink", A_DRINK)
                .triggerableAnim("newarmor", A_NEW_ARMOR)
                .triggerableAnim("shield_strong_hit", A_SHIELD_STRONG)
                .triggerableAnim("attack2", A_ATTACK_ALT)));
        // Finger loop, only on rigs that carry a "fingers" clip.
        controllers.add(new AnimationController(this, "hands", state -> {
            AnimationController<CompanionEntity> controller = state.getController();
            // Rigs without the clip stop this layer rather than being given an animation they
            // lack.
            if (!controller.hasAnimation("fingers")) return PlayState.STOP;
            controller.setAnimation(A_FINGERS);
            return PlayState.CONTINUE;
        }));
        controllers.add(new AnimationController(this, "hand_right", state -> {
            AnimationController<CompanionEntity> controller = state.getController();
            // The right-hand hold needs both a non-empty held weapon and a rig with "hold_right".
            if (!getHeldWeapon().isEmpty() && controller.hasAnimation("hold_right")) {
                controller.setAnimation(A_HOLD_RIGHT);
                return PlayState.CONTINUE;
            }
            return PlayState.STOP;
        }).transitionLength(3));
        controllers.add(new AnimationController(this, "hand_left", state -> {
            AnimationController<CompanionEntity> controller = state.getController();
            if (hasGuard() && controller.hasAnimation("hold_left"))
                controller.setAnimation(A_HOLD_LEFT);
            else return PlayState.STOP;
            return PlayState.CONTINUE;
        }).transitionLength(3));

        // Sword standby; stands down while the main or swing controller plays a triggered clip.
        controllers.add(new AnimationController(this, "hold_weapon", state -> {
            AnimationController<CompanionEntity> controller = state.getController();
            // The other controllers are looked up by name each tick. Renaming "main" or "swing"
            // turns these checks into no-ops through the null guards.
            Map<String, AnimationController<GeoAnimatable>> all = getAnimatableInstanceCache()
                    .getManagerForId(getId()).getAnimationControllers();
            AnimationController<?> body = all.get("main");
            AnimationController<?> swing = all.get("swing");
            // Standing down while a triggered clip plays on main or swing keeps the sword hold
            // from layering over attack and skill clips. The rig must also carry "sword_hold".
            if (!(holdsSword() || RaidenKit.isMusou(this))
                    || isDowned()
                    || isSleeping()
                    || !controller.hasAnimation("sword_hold")
                    || RaidenKit.isSkillPlaying(this)
                    || (body != null && body.isPlayingTriggeredAnimation())
                    || (swing != null && swing.isPlayingTriggeredAnimation()))
                return PlayState.STOP;
            controller.setAnimation(A_SWORD_HOLD);
            return PlayState.CONTINUE;
        }).transitionLength(3));

        // Trigger-only layer for weapon swings.
        controllers.add(new AnimationController(this, "swing", state -> PlayState.STOP)
                .transitionLength(3)
                .triggerableAnim("attack", A_ATTACK)
                .triggerableAnim("skill", A_SKILL_CLIP)
                .triggerableAnim("shield_recall", A_SHIELD_RECALL)
                .triggerableAnim("attack2", A_ATTACK_ALT)
                .triggerableAnim("attack_move1", RawAnimation.begin().thenPlay("attack_move1"))
                .triggerableAnim("attack_move2", RawAnimation.begin().thenPlay("attack_move2"))
                .triggerableAnim("punch", RawAnimation.begin().thenPlay("punch")));

        // Floating swords, shown while the weapon bits (1-3) of the carte state are set.
        controllers.add(new AnimationController(this, "carte_swords", state -> {
            AnimationController<CompanionEntity> controller = state.getController();
            // Any nonzero value in bits 1-3 shows the swords; bit 0 alone does not.
            if (((getCarteState() >> 1) & 0b111) != 0 && controller.hasAnimation("sword_loop")) {
                controller.setAnimation(A_CARTE_SWORDS);
                return PlayState.CONTINUE;
            }
            return PlayState.STOP;
        }));

        // Shield poses: raised while guarding, otherwise the plain hold.
        controllers.add(new AnimationController(this, "hold", state -> {
            AnimationController<CompanionEntity> controller = state.getController();
            // Every one of these must hold for any shield pose. The raised pose wins when guarding
            // and the rig has it, then the plain hold, otherwise the layer stops.
            boolean armed = hasGuard()
                    && !isDowned()
                    && !isSleeping()
                    && !isUltimateClipPlaying()
                    && !isAuthorityBusy();
            if (!armed) return PlayState.STOP;
            if (isGuarding() && controller.hasAnimation("shield_raise"))
                controller.setAnimation(A_SHIELD_RAISE);
            else if (controller.hasAnimation("shield_hold"))
                controller.setAnimation(A_SHIELD_HOLD);
            else return PlayState.STOP;
            return PlayState.CONTINUE;
        }).transitionLength(3));

        controllers.add(new AnimationController(this, "wings_base", state -> {
            // Phases 0, 5 and 6 drive this base layer. Every other phase, including 1 to 4 that
            // the "wings" overlay animates, falls back to the hold pose, so case 6 and default
            // pick the same clip.
            RawAnimation phase = switch (getWingPhase()) {
                case 0 -> A_WINGS_OFF;
                case 5 -> A_WINGS_ON;
                case 6 -> A_WINGS_HOLD;
                default -> A_WINGS_HOLD;
            };
            state.getController().setAnimation(phase);
            return PlayState.CONTINUE;
        }));
        controllers.add(new AnimationController(this, "shoes", state -> {
            state.getController().setAnimation(A_SHOES);
            return PlayState.CONTINUE;
        }));
        controllers.add(new AnimationController(this, "mask", state -> {
            state.getController().setAnimation(isUnveiled() ? A_MASK_OFF : A_MASK_ON);
            return PlayState.CONTINUE;
        }));
        controllers.add(new AnimationController(this, "face", state -> {
            AnimationController c = state.getController();
            // Eye phase 0 and any value outside 1 to 3 show closed eyes.
            RawAnimation loop = switch (getEyePhase()) {
                case 1 -> A_EYES_OPENING;
                case 2 -> A_EYES_OPEN;
                case 3 -> A_EYES_CLOSING;
                default -> A_EYES_SHUT;
            };
            c.setAnimation(loop);
            return PlayState.CONTINUE;
        }).triggerableAnim("expression_eyesopened_blink", A_BLINK));
        controllers.add(new AnimationController<CompanionEntity>(this, "wings", state -> {
            // Only phases 1 to 4 play here. Any other phase stops the overlay and leaves
            // wings_base showing alone.
            RawAnimation phase = switch (getWingPhase()) {
                case 1 -> A_WINGS_SUMMON;
                case 2 -> A_WINGS_CATCH;
                case 3 -> A_WINGS_FLY;
                case 4 -> A_WINGS_STOW;
                default -> null;
            };
            if (phase == null) return PlayState.STOP;
            state.getController().setAnimation(phase);
            return PlayState.CONTINUE;
        }).setAnimationSpeedHandler(CompanionEntity::wingBeatSpeed)
                .triggerableAnim("ult_wings", A_ULT_WINGS)
                .transitionLength(3));
        // This always stops and registers no triggered clips.
        controllers.add(new AnimationController(this, "blink", state -> PlayState.STOP));
        // It stops between triggers and only hosts the form_in clip.
        controllers.add(new AnimationController(this, "form", state -> PlayState.STOP)
                .triggerableAnim("form_in", RawAnimation.begin().thenPlay("form_in")));

        // Combo cuts; a new swing serial restarts the clip.
        controllers.add(new AnimationController(this, "carte_combo", state -> {
            AnimationController<CompanionEntity> controller = state.getController();
            int synced = entityData.get(CARTE_SWING);
            // The serial sits above bit 3, so the unsigned shift drops the cut and moving bits.
            // For synced = 53 (binary 110101) the serial is 3, the cut is 2 and the moving flag is
            // 1.
            int swing = synced >>> 4;
            int combo = (synced >> 1) & 0b111;
            // A repeated cut keeps the same clip, so only a serial change restarts it. This
            // controller keeps its own seen serial. If it shared carteSwingSeen with carte_attack,
            // whichever controller ran first would consume the change and the other would never
            // reset.
            if (swing != carteComboSeen) {
                carteComboSeen = swing;
                controller.forceAnimationReset();
            }
            // Bit 0 of the carte state selects the fleur pose set over the carte set.
            boolean fleur = (getCarteState() & 1) != 0;
            RawAnimation[] pose = fleur ? A_FLEUR_GAME : A_CARTE_GAME;
            // Cuts are 1-based and the 3-bit field can reach 7. A value of 0 means no cut, and
            // anything past the pose array stops rather than indexing out of range. Fleur state on
            // a rig lacking the first fleur stand clip is left to carte_attack.
            if (combo == 0 || combo > pose.length
                    || (fleur && !controller.hasAnimation(CartethyiaKit.FLEUR_STAND[0])))
                return PlayState.STOP;
            // combo - 1 because cut numbers start at 1.
            controller.setAnimation(pose[combo - 1]);
            return PlayState.CONTINUE;
        }).transitionLength(0).nearestTransitions()
                .softBones(CompanionEntity::isCarteSoftBone, 5));
        // Parallel YSM layers are added after the combo controller and apply their rotation
        // additively. YSM_PARALLEL must also hold at least 8 entries.
        for (int i = 0; i < 8; i++) {
            controllers.add(ysmLayer("ysm_parallel" + i, YSM_PARALLEL[i]).additiveRotation());
        }
        // Additive attack cuts for rigs without the fleur clips; the moving flag picks the move variant.
        controllers.add(new AnimationController(this, "carte_attack", state -> {
            AnimationController<CompanionEntity> controller = state.getController();
            int synced = entityData.get(CARTE_SWING);
            int swing = synced >>> 4;
            int combo = (synced >> 1) & 0b111;
            // This is tracked apart from carteComboSeen for the same reason. A serial change
            // forces a restart even when the cut number repeats.
            if (swing != carteSwingSeen) {
                carteSwingSeen = swing;
                controller.forceAnimationReset();
            }
            // This is the complement of the fleur check in carte_combo: fleur state on a rig
            // without the fleur clips, so the two controllers never both play a cut. Only cuts 1
            // to 3 are accepted because the stand pose is indexed by combo - 1.
            if (combo != 0 && combo <= 3 && (getCarteState() & 1) != 0
                    && !controller.hasAnimation(CartethyiaKit.FLEUR_STAND[0])) {
                boolean moving = (synced & 1) != 0;
                // Move variants alternate: cuts 1 and 3 use A_CARTE_MOVE[0] and cut 2 uses
                // A_CARTE_MOVE[1].
                controller.setAnimation(moving ? A_CARTE_MOVE[(combo - 1) % 2] : A_CARTE_STAND[combo - 1]);
                return PlayState.CONTINUE;
            }
            return PlayState.STOP;
        }).transitionLength(2).additiveRotation());
        // Mood expression, clip built once per name and cached.
        controllers.add(new AnimationController(this, "face_mood", state -> {
            AnimationController<CompanionEntity> controller = state.getController();
            // Downed and sleeping states suppress the mood face entirely.
            if (isDowned() || isSleeping()) return PlayState.STOP;
            String clip = moodFace(controller, getDominantEmotion());
            if (clip == null) return PlayState.STOP;
            // computeIfAbsent builds each clip once per name, so the same RawAnimation instance is
            // handed back every tick instead of a fresh one. A null clip name has already stopped
            // the layer before this lookup.
            controller.setAnimation(FACE_CLIPS.computeIfAbsent(clip, name -> RawAnimation.begin().thenPlayAndHold(name)));
            return PlayState.CONTINUE;
        }).transitionLength(6));
    }
}
