/*
 * Draws the Moon sky's celestial layer in immediate mode. render sets blend, depth and cull state,
 * then draws two star layers, an additive corona and a textured planet quad, in that order.
 * Afterwards it restores that state. Every piece lies on a sphere of radius SKY_R and is
 * transformed by the matrix passed in. Stars are rebuilt from fixed seeds on each call, so they
 * land in the same places every frame.
 */
package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Moon sky's celestial layer: a deterministic starfield (two sizes of quad) plus one
 * planet with a corona in a fixed direction. Fixed seeds keep the sky the same every frame.
 */
public final class MoonSkyRenderer {

    /**
     * Bound to texture slot 0 for the planet quad.
     */
    private static final ResourceLocation PLANET = ResourceLocation.fromNamespaceAndPath(
        "wanderers", "textures/environment/planet.png");

    /**
     * Normalised once, so the planet centre and corona share one direction. Its y of about 0.68
     * puts the planet roughly 43 degrees above the horizon, toward -Z.
     */
    private static final Vector3f PLANET_DIR = new Vector3f(0.15F, 0.68F, -0.72F).normalize();
    /**
     * Half the planet quad's side: the disc is 54 wide at distance 100. The corona radius of 51.3
     * is 1.9 times this.
     */
    private static final float PLANET_HALF = 27.0F;
    private static final float SKY_R = 100.0F;

    private MoonSkyRenderer() {
    }

    public static void render(Matrix4f frustum) {
        // Sky geometry must not write depth, or it would hide the world drawn after it. Culling is
        // off so quads show whichever way they wind.
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        RenderSystem.defaultBlendFunc();

        // The first layer makes 2000 candidates with half-sizes 0.14 to 0.24 at full alpha. The
        // second makes 1500 at 0.09 to 0.14 with alpha 0.45. Rejection keeps only about 52%
        // (pi/6), so roughly 1050 and 780 stars are drawn.
        drawStars(frustum, 2000, 10842L, 1.00F, 0.14F, 0.10F);
        drawStars(frustum, 1500, 55L, 0.45F, 0.09F, 0.05F);

        final Vector3f center = new Vector3f(PLANET_DIR).mul(SKY_R);
        // u is up × dir, which needs PLANET_DIR not to be vertical; a parallel pair gives a zero
        // vector that cannot be normalised.
        final Vector3f u = new Vector3f(0.0F, 1.0F, 0.0F).cross(PLANET_DIR, new Vector3f()).normalize();
        // v = dir × u completes an orthonormal basis, so the corona and planet lie in a plane
        // facing the origin.
        final Vector3f v = new Vector3f(PLANET_DIR).cross(u, new Vector3f()).normalize();

        // Corona: a cool additive glow.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Radius 51.3, colour (0.30, 0.45, 0.85) and alpha 0.28 at the centre fading to 0 at the
        // rim. The SRC_ALPHA, ONE blend only adds light.
        drawHalo(frustum, center, u, v, 51.3F, 0.30F, 0.45F, 0.85F, 0.28F);

        // Planet body.
        RenderSystem.defaultBlendFunc();
        // Drawn after the corona with normal alpha blending, so the planet covers the glow's
        // bright centre.
        drawPlanet(frustum, center, u, v);

        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        // drawStars left the shader alpha at 0.45, so it is reset here to keep that tint from
        // leaking into later rendering.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** Stars as small squares on the sky sphere facing its centre, each with its own size
     *  and a random roll. Rejection sampling keeps the points inside the unit ball, so the
     *  directions stay uniform. */
    private static void drawStars(Matrix4f m, int count, long seed, float alpha, float minSize, float sizeVar) {
        // The position-only shader has no per-vertex colour, so the whole layer's alpha comes from
        // the shader colour.
        RenderSystem.setShader(GameRenderer::getPositionShader);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
        final BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
        // A fresh generator with a fixed seed repeats the same sequence. Each pass draws x, y, z
        // and size, and a roll only for kept points. Changing count or this order therefore moves
        // every later star.
        final RandomSource rng = RandomSource.create(seed);
        for (int i = 0; i < count; i++) {
            final float x = rng.nextFloat() * 2.0F - 1.0F;
            final float y = rng.nextFloat() * 2.0F - 1.0F;
            final float z = rng.nextFloat() * 2.0F - 1.0F;
            final float size = minSize + rng.nextFloat() * sizeVar;
            final float lengthSq = Mth.lengthSquared(x, y, z);
            // Keeps points strictly inside the unit ball so directions are uniform. It also drops
            // those within 0.1 of the origin, where the direction would be unreliable.
            if (lengthSq > 0.010000001F && lengthSq < 1.0F) {
                // Scales the kept point's direction to length SKY_R (100).
                final Vector3f centre = new Vector3f(x, y, z).normalize(SKY_R);
                final float roll = (float) (rng.nextDouble() * Mth.PI * 2.0);
                // Turn the quad's -Z toward the star's direction, then roll it about its normal.
                final Quaternionf q = new Quaternionf().rotateTo(new Vector3f(0.0F, 0.0F, -1.0F), centre).rotateZ(roll);
                // Corners go around the square in order, so QUADS mode gets one proper quad of
                // side 2 × size.
                corner(buffer, m, centre, size, -size, q);
                corner(buffer, m, centre, size, size, q);
                corner(buffer, m, centre, -size, size, q);
                corner(buffer, m, centre, -size, -size, q);
            }
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    private static void corner(BufferBuilder buffer, Matrix4f m, Vector3f centre, float ox, float oy, Quaternionf q) {
        // Rotates the local offset in the quad's plane, then moves it out to the star's centre.
        final Vector3f p = new Vector3f(ox, oy, 0.0F).rotate(q).add(centre);
        buffer.addVertex(m, p.x, p.y, p.z);
    }

    /** A triangle-fan disc whose colour fades to fully transparent at the rim. */
    private static void drawHalo(Matrix4f m, Vector3f centre, Vector3f u, Vector3f v,
                                 float radius, float r, float g, float b, float aCentre) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        final BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_FAN,
            DefaultVertexFormat.POSITION_COLOR);
        buffer.addVertex(m, centre.x, centre.y, centre.z).setColor(r, g, b, aCentre);
        // The loop runs through i = 40, so the last rim vertex repeats the first and closes the
        // fan: 1 centre plus 41 rim vertices.
        final int seg = 40;
        for (int i = 0; i <= seg; i++) {
            final double angle = (double) i / seg * Math.PI * 2.0;
            final float cos = (float) Math.cos(angle);
            final float sin = (float) Math.sin(angle);
            final Vector3f p = new Vector3f(centre)
                .add(new Vector3f(u).mul(cos * radius))
                .add(new Vector3f(v).mul(sin * radius));
            // Rim alpha 0 against the centre's aCentre gives a linear fade across each triangle.
            buffer.addVertex(m, p.x, p.y, p.z).setColor(r, g, b, 0.0F);
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    private static void drawPlanet(Matrix4f m, Vector3f centre, Vector3f u, Vector3f v) {
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.setShaderTexture(0, PLANET);
        final Vector3f uu = new Vector3f(u).mul(PLANET_HALF);
        final Vector3f vv = new Vector3f(v).mul(PLANET_HALF);
        final BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // Corners go around the square with matching UVs: (0,0) at -u+v and (1,1) at +u-v, so
        // texture v runs along -v.
        quadVertex(buffer, m, new Vector3f(centre).sub(uu).add(vv), 0.0F, 0.0F);
        quadVertex(buffer, m, new Vector3f(centre).sub(uu).sub(vv), 0.0F, 1.0F);
        quadVertex(buffer, m, new Vector3f(centre).add(uu).sub(vv), 1.0F, 1.0F);
        quadVertex(buffer, m, new Vector3f(centre).add(uu).add(vv), 1.0F, 0.0F);
        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    private static void quadVertex(BufferBuilder buffer, Matrix4f m, Vector3f p, float u, float v) {
        buffer.addVertex(m, p.x, p.y, p.z).setUv(u, v);
    }
}
