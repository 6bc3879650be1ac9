package com.lanvetix.wanderers.client.fx.hq;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.lanvetix.wanderers.client.fx.FxProfiler;
import com.lanvetix.wanderers.network.ReactionFxPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Ocean domain floor: while a shader pack is in use, tints the fluid surface inside each
 * live domain with the `moon_ocean` shader. The surface is found per block column with
 * {@code ReactionHqFx.surfaceTop}; where a neighbouring surface is lower, a vertical strip
 * drapes down to it.
 *
 * Domains arrive through {@link #receive}, their matrices are captured at
 * AFTER_PARTICLES and the drawing happens in {@link #drawAfterLevel}.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class MoonOceanFloor {

    private static final float TURN = 0.02f;        // azimuthal drift of the UV, rad/s
    private static final float RIM = 1.5f;          // blocks over which the alpha fades out towards the rim
    private static final float LIFT = 0.02f;         // blocks ABOVE the surface
    /**
     * This value is pushed as-is every draw.
     */
    private static final float NIGHT = 0.55f;       // value of the shader's Night uniform

    /**
     * Set by the registration callback. It stays null until shaders are registered, and active()
     * checks it.
     */
    @Nullable private static ShaderInstance shader;

    private MoonOceanFloor() {}

    /** Shader registration. */
    @EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    static final class Registration {
        @SubscribeEvent
        static void onRegisterShaders(RegisterShadersEvent event) throws java.io.IOException {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("wanderers", "moon_ocean"),
                    DefaultVertexFormat.POSITION_TEX_COLOR), shader -> MoonOceanFloor.shader = shader);
        }
    }

    /** True while a shader pack is in use and a Columbina kit is present. */
    public static boolean wanted() {
        return com.lanvetix.wanderers.client.render.IrisCompat.isShaderPackInUse()
                && com.lanvetix.wanderers.client.fx.hq.ColumbinaKitHq.kit() != null;
    }

    /** Shader registered AND wanted. */
    public static boolean active() { return shader != null && wanted(); }

    /** One live surface domain: centre, radius in blocks, start tick and end tick. */
    private static final class Domain {
        final Vec3 centre;
        final float radius;
        final long start;
        long until;

        Domain(Vec3 centre, float radius, long start, long until) {
            this.centre = centre; this.radius = radius; this.start = start; this.until = until;
        }
    }

    /** Live domains of the current world. */
    private static final List<Domain> LIVE = new ArrayList<>();
    @Nullable private static ClientLevel owner;

    /** This frame's pending matrices, captured at AFTER_PARTICLES and consumed by
     *  {@link #drawAfterLevel}. */
    @Nullable private static Matrix4f view;
    @Nullable private static Matrix4f proj;
    private static float partial;

    /**
     * param is the duration in game ticks. Bits 1 to 7 of flags give the radius in quarter blocks.
     */
    static void receive(ReactionFxPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (owner != mc.level) { LIVE.clear(); owner = mc.level; }
        long now = mc.level.getGameTime();
        Vec3 at = new Vec3(p.x(), p.y(), p.z());
        // a still-running domain at the same position is refreshed (or ended when param <= 0)
        for (Domain d : LIVE) {
            // The same position means within half a block (0.25 squared). Only domains that have
            // not yet expired can be refreshed.
            if (d.centre.distanceToSqr(at) < 0.25 && d.until > now) {
                // Setting until to now starts the 8-tick fade-out in draw() instead of cutting the
                // domain off.
                d.until = p.param() > 0f ? now + (long) p.param() : now;
                return;
            }
        }
        // param <= 0 with no matching domain: nothing to end
        if (p.param() <= 0f) return;
        // Bit 0 is ignored. For example, flags 0x54 gives q = 42, a radius of 10.5 blocks; the
        // largest is 127/4 = 31.75.
        int q = (p.flags() & 0xFF) >> 1;
        float radius = q > 0 ? q / 4f : 21f;            // quarter blocks → blocks; 0 = the default
        LIVE.add(new Domain(at, radius, now, now + (long) p.param()));
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // once a second: send the mask state and drop expired domains
        if (mc.level.getGameTime() % 20 == 0) {
            com.lanvetix.wanderers.client.fx.hq.ReactionHq.sendMask(false);
            long now = mc.level.getGameTime();
            // The grace covers the 8 ticks over which draw() fades a domain out after until.
            LIVE.removeIf(d -> now > d.until + 10);     // +10 ticks of grace after the end
        }
    }

    @SubscribeEvent
    static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (LIVE.isEmpty()) return;
        // nothing is captured during the shadow pass
        if (!active() || com.lanvetix.wanderers.client.render.IrisCompat.isRenderingShadowPass()) return;
        // Copies are taken so later changes to the render system's matrices in the frame do not
        // alter what gets drawn.
        view = new Matrix4f(com.mojang.blaze3d.systems.RenderSystem.getModelViewMatrix())
                .mul(event.getPoseStack().last().pose());
        proj = new Matrix4f(event.getProjectionMatrix());
        partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
    }

    /** Draws the live domains with the matrices captured by {@link #onRenderLevel}, then
     *  clears them; does nothing until a frame's matrices have been captured. */
    public static void drawAfterLevel() {
        if (view == null || proj == null) return;
        Matrix4f v = view, pr = proj;
        // Cleared before any other check, so a capture is used at most once and never carried into
        // a later frame.
        view = null; proj = null;
        Minecraft mc = Minecraft.getInstance();
        ShaderInstance sh = shader;
        if (sh == null || mc.level == null || mc.level != owner || LIVE.isEmpty() || !active()) return;
        long t0 = FxProfiler.start();
        try {
            draw(mc, sh, v, pr);
        } finally {
            FxProfiler.stop("moonOceanFloor", t0);
        }
    }

    /** Draws every domain in two shader passes, with the captured matrices. */
    private static void draw(Minecraft mc, ShaderInstance sh, Matrix4f v, Matrix4f pr) {
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        long now = mc.level.getGameTime();
        net.minecraft.world.entity.player.Player me =
                com.lanvetix.wanderers.client.ReplayCompat.self(mc);
        Vec3 player = me != null ? me.getPosition(partial) : cam;
        mc.getMainRenderTarget().bindWrite(true);
        // swap in the captured projection and model view; restored in the finally block
        org.joml.Matrix4f oldProj = new org.joml.Matrix4f(com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix());
        com.mojang.blaze3d.vertex.VertexSorting oldSort = com.mojang.blaze3d.systems.RenderSystem.getVertexSorting();
        com.mojang.blaze3d.systems.RenderSystem.setProjectionMatrix(pr,
                com.mojang.blaze3d.vertex.VertexSorting.DISTANCE_TO_ORIGIN);
        org.joml.Matrix4fStack mv = com.mojang.blaze3d.systems.RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.set(v);
        com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
        // LEQUAL with depth writes off lets terrain hide the overlay without the overlay hiding
        // anything drawn after it.
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthFunc(GL11.GL_LEQUAL);
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        // Culling is off because the strips are seen from either side.
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        com.mojang.blaze3d.systems.RenderSystem.setShader(() -> sh);
        try {
            for (Domain d : LIVE) {
            float age = (now - d.start) + partial;
            float remaining = (d.until - now) - partial;
            // Fades in over 6 ticks from start. It stays full until "until", then fades to zero
            // over 8 ticks. For example, 4 ticks past until gives 0.5.
            float fade = Mth.clamp(age / 6f, 0f, 1f) * Mth.clamp(1f + remaining / 8f, 0f, 1f);
            if (fade <= 0.003f) continue;
            // Time is in seconds since the domain started, so the UV drift begins at zero for
            // every domain.
            float sec = age / 20f;
            sh.safeGetUniform("Time").set(sec);
            sh.safeGetUniform("Fade").set(fade);
            sh.safeGetUniform("Night").set(NIGHT);
            // player position relative to the camera
            sh.safeGetUniform("PlayerRel").set((float) (player.x - cam.x), (float) (player.y - cam.y),
                    (float) (player.z - cam.z));
            // The same geometry is rebuilt for each pass. Only the Pass uniform differs.
            for (int pass = 0; pass < 2; pass++) {
                sh.safeGetUniform("Pass").set(pass);
                BufferBuilder b = Tesselator.getInstance().begin(
                        VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                build(b, mc, cam, d, sec);
                MeshData mesh = b.build();
                // No mesh is produced when no column in the domain has a surface.
                if (mesh != null) BufferUploader.drawWithShader(mesh);
            }
        }
        } finally {
            com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
            com.mojang.blaze3d.systems.RenderSystem.enableCull();
            com.mojang.blaze3d.systems.RenderSystem.disableBlend();
            mv.popMatrix();
            com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
            com.mojang.blaze3d.systems.RenderSystem.setProjectionMatrix(oldProj, oldSort);
        }
    }

    /**
     * The surface as a grid of one quad per block column inside the domain, lifted just
     * above the fluid surface. For each neighbour whose surface is lower, a vertical strip
     * drapes from this cell's top down to the neighbour's top. UVs are rotated by the
     * drifting angle; the strips add their height to the v coordinate.
     */
    private static void build(BufferBuilder b, Minecraft mc, Vec3 cam, Domain d, float sec) {
        double cx = d.centre.x, cy = d.centre.y, cz = d.centre.z;
        float radius = d.radius;
        float ang = TURN * sec;
        float ca = Mth.cos(ang), sa = Mth.sin(ang);
        // The loop covers (2r+1)² columns. A radius of 21 gives 43 × 43 = 1849 columns, each with
        // up to five surface lookups.
        int r = (int) Math.ceil(radius);
        int bx0 = Mth.floor(cx), bz0 = Mth.floor(cz);
        // neighbour directions: {+x, -x, +z, -z}
        int[][] nb = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                double x0 = bx0 + dx, z0 = bz0 + dz;
                // skip cells whose centre lies beyond the radius plus a margin
                if (Math.hypot(x0 + 0.5 - cx, z0 + 0.5 - cz) > radius + 0.7) continue;
                double top = ReactionHqFx.surfaceTop(x0 + 0.5, cy, z0 + 0.5);
                if (Double.isNaN(top)) continue;        // no surface found in this column
                // y is camera-relative here, while x and z are made camera-relative in vertex().
                float y = (float) (top - cam.y) + LIFT;
                float[] xs = {(float) x0, (float) x0 + 1, (float) x0 + 1, (float) x0};
                float[] zs = {(float) z0, (float) z0, (float) z0 + 1, (float) z0 + 1};
                // Corners run in reverse order, giving the top quad the opposite winding.
                for (int c = 3; c >= 0; c--) {
                    vertex(b, cam, xs[c], y, zs[c], cx, cz, 0f, ca, sa, radius, 0.5f, 1f, 0.5f, false);
                }
                for (int[] n : nb) {
                    double nt = ReactionHqFx.surfaceTop(x0 + n[0] + 0.5, cy, z0 + n[1] + 0.5);
                    // Only the higher cell draws the strip between two cells, so the strip is
                    // never doubled. Steps under 0.05 blocks get none.
                    if (Double.isNaN(nt) || top - nt < 0.05) continue;  // no strip towards a level or higher neighbour
                    float ylo = (float) (nt - cam.y) + LIFT;
                    float ex0, ex1, ez0, ez1;
                    if (n[0] != 0) {
                        // The strip is pushed LIFT outside the cell face, matching the top quad's
                        // lift.
                        float ex = (float) (n[0] > 0 ? x0 + 1 + LIFT : x0 - LIFT);
                        ex0 = ex1 = ex; ez0 = (float) z0; ez1 = (float) z0 + 1;
                    } else {
                        float ez = (float) (n[1] > 0 ? z0 + 1 + LIFT : z0 - LIFT);
                        ez0 = ez1 = ez; ex0 = (float) x0; ex1 = (float) x0 + 1;
                    }
                    // colour carries the strip's facing direction
                    float nr = 0.5f + 0.5f * n[0], ng = 0.5f, nbz = 0.5f + 0.5f * n[1];
                    // Heights are relative to the domain centre's y and are added to v, so the
                    // texture runs on down the face.
                    float h0 = (float) (cam.y + ylo - cy), h1 = (float) (cam.y + y - cy);
                    boolean swap = n[0] != 0;             // strips facing ±x swap the UV axes
                    vertex(b, cam, ex0, ylo, ez0, cx, cz, h0, ca, sa, radius, nr, ng, nbz, swap);
                    vertex(b, cam, ex1, ylo, ez1, cx, cz, h0, ca, sa, radius, nr, ng, nbz, swap);
                    vertex(b, cam, ex1, y, ez1, cx, cz, h1, ca, sa, radius, nr, ng, nbz, swap);
                    vertex(b, cam, ex0, y, ez0, cx, cz, h1, ca, sa, radius, nr, ng, nbz, swap);
                }
            }
        }
    }

    private static void vertex(BufferBuilder b, Vec3 cam, float wx, float y, float wz,
                               double cx, double cz, float height, float ca, float sa, float radius,
                               float nr, float ng, float nb, boolean swap) {
        float px = (float) (wx - cx), pz = (float) (wz - cz);
        // At TURN 0.02 rad/s, a full turn takes about 314 seconds.
        float rx = px * ca - pz * sa, rz = px * sa + pz * ca;     // rotated around the domain centre
        // alpha = inside the disc only, fading over RIM blocks to the edge.
        float rim = (float) Mth.clamp((radius - Math.sqrt(px * px + pz * pz)) / RIM, 0.0, 1.0);
        // Positions are camera-relative to match the captured view matrix.
        b.addVertex((float) (wx - cam.x), y, (float) (wz - cam.z))
                .setUv(swap ? rz : rx, (swap ? rx : rz) + height).setColor(nr, ng, nb, rim);
    }
}
