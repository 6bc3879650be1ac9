// Stand-in for Minecraft's net.minecraft.client.particle.TextureSheetParticle, written from the mod's calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A camera-facing quad textured with a sprite from the particle atlas. */
public abstract class TextureSheetParticle extends Particle {
    protected TextureAtlasSprite sprite;
    protected float quadSize = 0.1f * ((float) Math.random() * 0.5f + 0.5f) * 2f;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    protected void setSprite(TextureAtlasSprite sprite) { this.sprite = sprite; }

    /**
     * Always takes the first frame; the game picks a random sprite from the set.
     */
    public void pickSprite(SpriteSet sprites) { setSprite(sprites.get(0, 1)); }

    public void setSpriteFromAge(SpriteSet sprites) {
        if (!removed) setSprite(sprites.get(age, lifetime));
    }

    public float getQuadSize(float partialTick) { return quadSize; }

    /**
     * Always full block light with no sky light; the game reads the light at the particle's block.
     */
    protected int getLightColor(float partialTick) { return LightTexture.pack(0, 15); }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        Vec3 cam = camera.getPosition();
        float px = (float) (xo + (x - xo) * partialTick - cam.x);
        float py = (float) (yo + (y - yo) * partialTick - cam.y);
        float pz = (float) (zo + (z - zo) * partialTick - cam.z);
        Quaternionf rot = camera.rotation();
        float size = getQuadSize(partialTick);
        float u0 = sprite == null ? 0 : sprite.getU(0), u1 = sprite == null ? 1 : sprite.getU(1);
        float v0 = sprite == null ? 0 : sprite.getV(0), v1 = sprite == null ? 1 : sprite.getV(1);
        int light = getLightColor(partialTick);
        float[][] corners = {{-1, -1, u1, v1}, {-1, 1, u1, v0}, {1, 1, u0, v0}, {1, -1, u0, v1}};
        for (float[] c : corners) {
            Vector3f v = new Vector3f(c[0], c[1], 0).rotate(rot).mul(size).add(px, py, pz);
            buffer.addVertex(v.x, v.y, v.z).setUv(c[2], c[3]).setColor(rCol, gCol, bCol, alpha).setLight(light);
        }
    }
}
