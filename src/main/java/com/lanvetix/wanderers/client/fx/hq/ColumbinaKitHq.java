package com.lanvetix.wanderers.client.fx.hq;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.entity.MoonbeamEntity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Client-side HQ effects for Columbina's kit: attack strikes, skill cast, Ultimate, landing
 * and singing, plus a few dev-only client commands.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class ColumbinaKitHq {

    private ColumbinaKitHq() {
    }

    /** Whether the current cinema shot hides the world: always for the base Ultimate clip,
     *  and for the full Ultimate clip when the kit provides the {@code ult_scene} effect. */
    public static boolean hidesWorld() {
        com.lanvetix.wanderers.client.cinema.CameraShot shot =
                com.lanvetix.wanderers.client.cinema.CinemaPlayer.current();
        if (shot == null) return false;
        // The base Ultimate clip hides the world whether or not the kit is loaded.
        if (shot.path().id().getPath().equals("ult_columbina_base")) return true;
        return kit() != null && kit().effect("ult_scene") != null
                && shot.path().id().getPath().equals("ult_columbina");
    }

    /** The caster's last-seen animation ticks, to detect each pose's start. */
    private static final java.util.Map<CompanionEntity, int[]> SEEN = new java.util.WeakHashMap<>();

    /** The full-screen flash in progress, keyed by the game tick it began. */
    private static long flashFrom = Long.MIN_VALUE;
    /** Onset < cut < decay, in seconds from the flash start. */
    private static final float FLASH_UP = 1.62f, FLASH_CUT = 1.80f, FLASH_DOWN = 2.15f;
    private static final float INTERFERE_STRIKE_AT = 30f;
    private static final float SKILL_BLOW_DELAY = 6f;

    static {
        // Companions playing in a world-hiding cinema shot are unveiled at once.
        CompanionEntity.UNVEIL_AT_ONCE = e -> com.lanvetix.wanderers.client.cinema.CinemaPlayer.playing(e)
                && hidesWorld();
    }

    /** Strike tick of the Ultimate animation. */
    static final int ULT_STRIKE_AT = 36;
    /** Strike time on the cinematic clock. */
    static final float CINE_STRIKE_AT = 36f;

    /** Ticks in the air before a landing plays its effect. */
    static final int LANDING_AIR_TICKS = 40;

    /** The full-screen flash of the cinematic Ultimate: nothing until {@link #FLASH_CUT}, then a
     *  white quad over the whole screen fading out until {@link #FLASH_DOWN}. */
    @net.neoforged.bus.api.SubscribeEvent
    static void onRenderFrame(net.neoforged.neoforge.client.event.RenderFrameEvent.Post event) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (flashFrom == Long.MIN_VALUE || mc.level == null) return;
        float shifted = (mc.level.getGameTime() - flashFrom
                + event.getPartialTick().getGameTimeDeltaPartialTick(false)) / 20f;
        float a;
        // A negative or very large offset means the stored start no longer fits the current level
        // clock, so the flash is dropped instead of being drawn or kept forever.
        if (shifted < 0f || shifted > 10f) { flashFrom = Long.MIN_VALUE; return; } // out of range: drop it
        if (shifted < FLASH_CUT) {
            a = 0f; // nothing shown before the cut
        } else if (shifted < FLASH_DOWN) {
            a = 1f - smooth((shifted - FLASH_CUT) / (FLASH_DOWN - FLASH_CUT));
        } else { flashFrom = Long.MIN_VALUE; return; }
        if (a <= 0.002f) return;

        // Flushes pending batched geometry first, so it is drawn under the flash and not after it.
        mc.renderBuffers().bufferSource().endBatch();
        org.joml.Matrix4f proj = com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix();
        com.mojang.blaze3d.vertex.VertexSorting sorting = com.mojang.blaze3d.systems.RenderSystem.getVertexSorting();
        // An orthographic -1..1 box maps the quad's corners to the screen's corners at any window
        // size. The old projection and sorting are saved above and restored at the end.
        com.mojang.blaze3d.systems.RenderSystem.setProjectionMatrix(
                new org.joml.Matrix4f().setOrtho(-1, 1, -1, 1, -1, 1),
                com.mojang.blaze3d.vertex.VertexSorting.ORTHOGRAPHIC_Z);
        org.joml.Matrix4fStack mv = com.mojang.blaze3d.systems.RenderSystem.getModelViewStack();
        // Push and identity so the quad ignores the camera. popMatrix and applyModelViewMatrix
        // below must stay paired with this.
        mv.pushMatrix();
        mv.identity();
        com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
        // Without the depth test off, world depth would hide parts of the quad.
        com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        com.mojang.blaze3d.systems.RenderSystem.setShader(net.minecraft.client.renderer.GameRenderer::getPositionColorShader);
        com.mojang.blaze3d.vertex.BufferBuilder buf = com.mojang.blaze3d.vertex.Tesselator.getInstance()
                .begin(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                        com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR);
        float r = 0.95f, gg = 0.97f, b = 1f;
        buf.addVertex(-1, -1, 0).setColor(r, gg, b, a);
        buf.addVertex(1, -1, 0).setColor(r, gg, b, a);
        buf.addVertex(1, 1, 0).setColor(r, gg, b, a);
        buf.addVertex(-1, 1, 0).setColor(r, gg, b, a);
        com.mojang.blaze3d.vertex.BufferUploader.drawWithShader(buf.buildOrThrow());
        // Depth is turned back on and blend off unconditionally after drawing.
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        mv.popMatrix();
        com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
        com.mojang.blaze3d.systems.RenderSystem.setProjectionMatrix(proj, sorting);
    }

    /**
     * Smoothstep, clamped to 0..1: smooth(0.25) = 0.15625, smooth(0.5) = 0.5, smooth(1) = 1.
     */
    private static float smooth(float x) {
        x = Math.max(0f, Math.min(1f, x));
        return x * x * (3f - 2f * x);
    }

    /**
     * Returns null when the kit is absent, and every caller then does nothing.
     */
    public static ReactionHq kit() {
        return ReactionHq.kit("columbina");
    }

    /**
     * Plays the HQ strike of a moonbeam once, from its first tick on, plus the matching effects
     * on the nearest Columbina. Returns false without the kit or without an effect for this
     * strike.
     */
    public static boolean onMoonbeam(MoonbeamEntity beam) {
        ReactionHq kit = kit();
        if (kit == null) return false;
        // getStrike() counts from 0, while effect names count from 1 (attack_1, attack_2, ...).
        int n = beam.getStrike() + 1;
        ReactionHq.Effect strike = kit.effect("attack_" + n);
        if (strike == null) return false;
        // hqStarted makes this play once per beam. Nothing plays on the beam's first tick
        // (tickCount 0).
        if (!beam.hqStarted && beam.tickCount >= 1) {
            beam.hqStarted = true;
            // strike 3 also shows an aiming effect on her
            if (n == 3) {
                CompanionEntity aimer = caster(beam.position());
                ReactionHq.Effect aim = kit.effect("attack_3_aim");
                if (aimer != null && aim != null) {
                    ReactionHqFx.play(aim, aimer.getId(), aimer.position(), aimer.getYRot(), 0f);
                }
            }
            // The strike is placed at the beam with -1 instead of an entity id.
            ReactionHqFx.play(strike, -1, beam.position(), beam.getYRot(), 0f);
            CompanionEntity her = caster(beam.position());
            ReactionHq.Effect self = kit.effect("attack_" + n + "_self");
            if (her != null && self != null) {
                ReactionHqFx.play(self, her.getId(), her.position(), her.getYRot(), 0f);
            }
        }
        // Still true on later ticks after playing, as long as the kit has this strike's effect.
        return true;
    }

    /**
     * Aim, bullet and hit effects on the up to four nearest foes within 8 blocks (horizontally)
     * of {@code at}; companions and players are left out.
     */
    public static void dendroTargets(Vec3 at) {
        ReactionHq kit = kit();
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (kit == null || level == null) return;
        ReactionHq.Effect aim = kit.effect("i_de_mira");
        ReactionHq.Effect bullet = kit.effect("i_de_bala");
        ReactionHq.Effect hit = kit.effect("i_de_hit");
        // The box reaches 8 blocks in every axis. The hypot test then trims it to a horizontal
        // circle of radius 8.
        java.util.List<net.minecraft.world.entity.LivingEntity> foes = new java.util.ArrayList<>(
                level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                        new AABB(at, at).inflate(8.0, 8.0, 8.0),
                        e -> e.isAlive() && !(e instanceof CompanionEntity)
                                && !(e instanceof net.minecraft.world.entity.player.Player)
                                && Math.hypot(e.getX() - at.x, e.getZ() - at.z) <= 8.0));
        // Nearest first by full 3D distance, so the four picked may differ from the horizontal
        // test's order.
        foes.sort(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(at)));
        for (int i = 0; i < Math.min(4, foes.size()); i++) {
            net.minecraft.world.entity.LivingEntity foe = foes.get(i);
            // Chest at 60% of the box height; a 1.95 high foe gives 1.17.
            float chest = foe.getBbHeight() * 0.6f;
            if (aim != null) ReactionHqFx.play(aim, foe.getId(), foe.position().add(0, chest, 0), 0f, 0f);
            // Bullet at 30 and hit at 42 follow the aim effect in that order.
            if (bullet != null) ReactionHqFx.play(bullet, foe.getId(), foe.position(), 0f, 30f);
            if (hit != null) ReactionHqFx.play(hit, foe.getId(), foe.position(), 0f, 42f);
        }
    }

    /**
     * The moon pulse on the nearest Columbina, 12 ticks later, if she is still singing.
     */
    public static void interferePulse(Vec3 at) {
        ReactionHq kit = kit();
        CompanionEntity her = caster(at);
        // Singing is checked now, when the pulse is queued, not when it plays 12 ticks later.
        if (kit == null || her == null || !her.isSinging()) return;
        play(kit, "skill_moon_pulse", her, 12f);
    }

    /** The nearest Columbina within 24 blocks of {@code near}, or null. */
    public static CompanionEntity caster(Vec3 near) {
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (level == null) return null;
        CompanionEntity best = null;
        // Starting at 24² keeps only companions strictly closer than 24 blocks, a sphere inside
        // the cube query. On equal distance the first one found is kept.
        double bestD = 24.0 * 24.0;
        for (CompanionEntity c : level.getEntitiesOfClass(CompanionEntity.class,
                new AABB(near, near).inflate(24.0))) {
            // Columbina is recognised by the profile id suffix alone.
            if (!c.getProfileId().endsWith(":columbina")) continue;
            double d = c.distanceToSqr(near);
            if (d < bestD) { bestD = d; best = c; }
        }
        return best;
    }

    /** Once per client tick: removes moon flowers inside Columbina domains, and plays her
     *  effects when her skill or Ultimate animation tick changes, when she lands after a long
     *  fall, and while she sings or stops singing. */
    @net.neoforged.bus.api.SubscribeEvent
    static void onClientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // While paused nothing advances, so air counters and countdowns do not run on.
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        ReactionHq kit = kit();
        if (kit == null) return;
        for (Vec3 centre : ReactionHqFx.stateCentres(
                com.lanvetix.wanderers.companion.combat.ReactionFx.Kind.COL_DOMAIN)) {
            // Moon flowers inside a domain are removed on the client.
            for (com.lanvetix.wanderers.companion.MoonFlower bd : mc.level.getEntitiesOfClass(
                    com.lanvetix.wanderers.companion.MoonFlower.class,
                    new AABB(centre, centre).inflate(27.0, 8.0, 27.0))) {
                mc.level.removeEntity(bd.getId(), net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
            }
        }
        // Only companions within 64 blocks of the player's box get effects or state tracking.
        for (CompanionEntity c : mc.level.getEntitiesOfClass(CompanionEntity.class,
                mc.player.getBoundingBox().inflate(64.0))) {
            if (!c.getProfileId().endsWith(":columbina")) continue;
            int skill = c.getSkillAnimTick();
            int ult = c.getUltimateAnimTick();
            // Slots: [0] last skill tick, [1] last Ultimate tick, [2] ticks airborne, [3] Ultimate
            // countdown, [4] was singing (1/0). Weak keys let entries go with the entity.
            int[] seen = SEEN.get(c);
            if (seen == null) {
                // The first sighting records her current state and plays nothing, so an animation
                // or song already running when she comes into range does not fire effects.
                SEEN.put(c, new int[] { skill, ult, 0, 0, c.isSinging() ? 1 : 0 });
                // Prepare the skill flipbooks before the first cast.
                for (String n : new String[] { "skill_cast_self", "skill_moon", "skill_moon_pulse",
                        "skill_moon_vanish" }) {
                    ReactionHq.Effect e = kit.effect(n);
                    if (e != null) FlipbookHq.prepare(e.flipbooks);
                }
                continue;
            }
            // A landing: at least LANDING_AIR_TICKS in the air (out of water), ending on the ground.
            if (c.onGround() || c.isInWater()) {
                if (seen[2] >= LANDING_AIR_TICKS && c.onGround()) {
                    play(kit, "landing", c, 0f);
                }
                seen[2] = 0;
            } else {
                seen[2]++;
            }
            if (skill != seen[0]) {
                seen[0] = skill;
                // Integer.MIN_VALUE marks no animation. A change to it only updates the record.
                if (skill != Integer.MIN_VALUE) {
                    // Skill cast: self burst, feathers, wing, and the cast effect 6 ticks later.
                    play(kit, "skill_cast_self", c, 0f);
                    KitParticlesHq.play("columbina", "skill_feathers", c.position(), c.yBodyRot);
                    play(kit, "skill_wing", c, 0f);
                    play(kit, "skill_wing_fx", c, 0f);
                    play(kit, "skill_cast", c, 6f);
                }
            }
            if (ult != seen[1]) {
                seen[1] = ult;
                if (ult != Integer.MIN_VALUE) {
                    // The Ultimate effects start two ticks after the animation tick changes.
                    seen[3] = 3;
                }
            }
            // Set to 3 on a change and decremented once per tick, the change tick included, so the
            // effects run two ticks later. Another change during the wait restarts the countdown.
            if (seen[3] > 0 && --seen[3] == 0) {
                boolean cine = com.lanvetix.wanderers.client.cinema.CinemaPlayer.playing(c);
                if (cine && kit.effect("ult_scene") != null) {
                    // The cinematic plays the whole scene at the shot's anchor and starts the flash.
                    com.lanvetix.wanderers.client.cinema.CameraShot shot =
                            com.lanvetix.wanderers.client.cinema.CinemaPlayer.current();
                    // Without a current shot, her own yaw and position stand in for the shot's
                    // frame.
                    float yaw = shot != null ? shot.frameYaw() : c.yBodyRot;
                    Vec3 at = shot != null ? shot.anchor() : c.position();
                    // The -2 here and the -2 on the flash start both count from the tick the
                    // Ultimate animation changed, which is two ticks before this runs.
                    ReactionHqFx.play(kit.effect("ult_scene"), c.getId(), at, yaw, -2f);
                    ReactionHq.Effect curtains = kit.effect("ult_curtains");
                    if (curtains != null) ReactionHqFx.play(curtains, c.getId(), at, yaw, 34f);
                    // Goes back the same two ticks as the countdown, so the flash counts from the
                    // animation change. FLASH_CUT 1.80 s × 20 = 36 ticks, the same count as
                    // ULT_STRIKE_AT.
                    flashFrom = mc.level.getGameTime() - 2;
                } else {
                    // Without the scene: wing, eyes, strike and curtains on her.
                    play(kit, "ult_wing", c, -2f);
                    play(kit, "ult_eyes", c, -2f);
                    if (!cine) play(kit, "ult_third", c, 32f); // only outside the cinema
                    // The HQ strike is preferred when the kit has it.
                    play(kit, kit.effect("ult_strike_hq") != null ? "ult_strike_hq" : "ult_strike", c, 34f);
                    play(kit, "ult_curtains", c, 34f);
                }
            }
            // Singing ended: the moon vanishes.
            boolean singing = c.isSinging();
            // Fires only on the tick singing goes from 1 to 0. Slot 4 starts from her state at
            // first sighting.
            if (!singing && seen[4] == 1) {
                play(kit, "skill_moon_vanish", c, 0f);
            }
            seen[4] = singing ? 1 : 0;
            // While she sings, the moon effect is held on her (renewed each tick).
            if (c.isSinging()) {
                ReactionHq.Effect moon = kit.effect("skill_moon");
                if (moon != null) {
                    // Renewed every tick she sings. The key includes her id, so each Columbina
                    // holds her own moon.
                    ReactionHqFx.hold("col_moon:" + c.getId(), moon, c.getId(), c.position(), c.getYRot(), 6);
                }
            }
        }
    }

    /** Dev-only client commands, not registered in production. {@code /whqskip <effect>
     *  <emitter>} toggles one emitter of one effect off/on; {@code clear} resets all. */
    @net.neoforged.bus.api.SubscribeEvent
    static void onRegisterClientCommands(
            net.neoforged.neoforge.client.event.RegisterClientCommandsEvent event) {
        // Returns before any registration, so none of these commands exist in production.
        if (net.neoforged.fml.loading.FMLEnvironment.production) return;
        event.getDispatcher().register(net.minecraft.commands.Commands.literal("whqskip")
                .then(net.minecraft.commands.Commands.literal("clear").executes(ctx -> {
                    ReactionHqFx.SKIP.clear();
                    return 1;
                }))
                .then(net.minecraft.commands.Commands.argument("effect",
                        com.mojang.brigadier.arguments.StringArgumentType.word())
                .then(net.minecraft.commands.Commands.argument("emitter",
                        com.mojang.brigadier.arguments.IntegerArgumentType.integer(0))
                .executes(ctx -> {
                    String key = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "effect")
                            + ":"
                            + com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "emitter");
                    // remove returns false when the key is absent, so each call toggles. Keys read
                    // "effect:emitter".
                    if (!ReactionHqFx.SKIP.remove(key)) ReactionHqFx.SKIP.add(key);
                    return 1;
                }))));
        // /wbloom on|off | cap <K> | stat <frames>: the bloom knobs (see FxBloom).
        event.getDispatcher().register(net.minecraft.commands.Commands.literal("wbloom")
                .then(net.minecraft.commands.Commands.literal("on").executes(ctx -> {
                    com.lanvetix.wanderers.client.fx.FxBloom.devOff = false;
                    return 1;
                }))
                .then(net.minecraft.commands.Commands.literal("off").executes(ctx -> {
                    com.lanvetix.wanderers.client.fx.FxBloom.devOff = true;
                    return 1;
                }))
                .then(net.minecraft.commands.Commands.literal("cap")
                .then(net.minecraft.commands.Commands.argument("k",
                        com.mojang.brigadier.arguments.FloatArgumentType.floatArg(1f, 128f))
                .executes(ctx -> {
                    ReactionHqFx.HDR_CAP = com.mojang.brigadier.arguments.FloatArgumentType
                            .getFloat(ctx, "k");
                    return 1;
                })))
                .then(net.minecraft.commands.Commands.literal("stat")
                .then(net.minecraft.commands.Commands.argument("frames",
                        com.mojang.brigadier.arguments.IntegerArgumentType.integer(1, 2000))
                .executes(ctx -> {
                    com.lanvetix.wanderers.client.fx.FxBloom.statFrames =
                            com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "frames");
                    return 1;
                }))));
        // /wkit <effect> [distance [yaw]]: plays an effect distance blocks in front of the player;
        // at a negative distance on the nearest Columbina (or Cartethyia for her kit's effects).
        event.getDispatcher().register(net.minecraft.commands.Commands.literal("wkit")
                .then(net.minecraft.commands.Commands.argument("effect",
                        com.mojang.brigadier.arguments.StringArgumentType.word())
                .executes(ctx -> wkit(com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "effect"),
                        4.0, Float.NaN))
                .then(net.minecraft.commands.Commands.argument("distance",
                        com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg(-1, 64))
                .executes(ctx -> wkit(com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "effect"),
                        com.mojang.brigadier.arguments.DoubleArgumentType.getDouble(ctx, "distance"),
                        Float.NaN))
                .then(net.minecraft.commands.Commands.argument("yaw",
                        com.mojang.brigadier.arguments.FloatArgumentType.floatArg())
                .executes(ctx -> wkit(com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "effect"),
                        com.mojang.brigadier.arguments.DoubleArgumentType.getDouble(ctx, "distance"),
                        com.mojang.brigadier.arguments.FloatArgumentType.getFloat(ctx, "yaw")))))));
    }

    /** The nearest Cartethyia within 24 blocks of {@code near}, or null. */
    private static CompanionEntity nearestCartethyia(Vec3 near) {
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (level == null) return null;
        CompanionEntity best = null;
        double bestD = 24.0 * 24.0;
        for (CompanionEntity c : level.getEntitiesOfClass(CompanionEntity.class,
                new AABB(near, near).inflate(24.0))) {
            if (!com.lanvetix.wanderers.companion.CartethyiaKit.isHer(c)) continue;
            double d = c.distanceToSqr(near);
            if (d < bestD) { bestD = d; best = c; }
        }
        return best;
    }

    /**
     * Returns 1 on success and 0 otherwise. A NaN yaw means none was given.
     */
    private static int wkit(String name, double distance, float yaw) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return 0;
        // Columbina's kit first, then Cartethyia's.
        ReactionHq kit = kit();
        ReactionHq.Effect fx = kit == null ? null : kit.effect(name);
        boolean carte = false;
        // Columbina's kit wins when both kits have an effect of this name.
        if (fx == null && com.lanvetix.wanderers.client.fx.hq.CartethyiaKitHq.kit() != null) {
            fx = com.lanvetix.wanderers.client.fx.hq.CartethyiaKitHq.kit().effect(name);
            carte = fx != null;
        }
        if (fx == null) {
            mc.player.displayClientMessage(
                    net.minecraft.network.chat.Component.literal("wkit: no effect " + name), false);
            return 0;
        }
        if (distance < 0) {
            CompanionEntity her = carte ? nearestCartethyia(mc.player.position()) : caster(mc.player.position());
            if (her == null) return 0;
            // A state effect is held for 80 under a per-name key and keeps her yaw, ignoring the
            // yaw argument.
            if (fx.state) ReactionHqFx.hold("wkit:" + name, fx, her.getId(), her.position(), her.getYRot(), 80);
            else ReactionHqFx.play(fx, her.getId(), her.position(), Float.isNaN(yaw) ? her.getYRot() : yaw, 0f);
            return 1;
        }
        float y = mc.player.getYRot();
        // Pitch 0 keeps the offset horizontal. A distance of 0 places the effect at the player's
        // feet.
        Vec3 look = Vec3.directionFromRotation(0, y).scale(distance);
        Vec3 at = mc.player.position().add(look);
        float faceYaw = Float.isNaN(yaw) ? y : yaw;
        if (fx.state) ReactionHqFx.hold("wkit:" + name, fx, -1, at, faceYaw, 80);
        else ReactionHqFx.play(fx, -1, at, faceYaw, 0f);
        return 1;
    }

    /** Plays a kit effect on her, if the kit has it. */
    private static void play(ReactionHq kit, String name, CompanionEntity her, float delay) {
        ReactionHq.Effect fx = kit.effect(name);
        if (fx != null) {
            ReactionHqFx.play(fx, her.getId(), her.position(), her.getYRot(), delay);
        }
    }
}
