package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.client.fx.hq.ColumbinaKitHq;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector3f;

/** Companion wing presentation: wing bone visibility, the hq wing layer and the
 *  wing particles, timed relative to the ult cast. */
@OnlyIn(Dist.CLIENT)
public final class CompanionWings {

    private CompanionWings() {}

    /** wing timing, in anim clock ticks after the ult cast */
    static final float IN_START = 9.17f;

    /**
     * wanted() shows the wings from IN_FULL to OUT_END; IN_START only opens the hq window check in
     * apply, so the hq layer is told earlier than the bones are shown.
     */
    private static final float IN_FULL = 15f;
    static final float OUT_START = 90f;
    private static final float OUT_END = 101f;
    private static final float FLIGHT_FADE = 6f;
    // weak keys: entries go away with the companion
    private static final Map<CompanionEntity, Long> LAST_FX_TICK =
            new WeakHashMap<>();

    private static final Map<CompanionEntity, long[]> GLIDE_EDGES =
            new WeakHashMap<>();
    /** how long after a dodge the wings stay shown, in anim clock ticks */
    private static final int DODGE_WING_TICKS = 34;
    public static void apply(CompanionEntity companion, GeoModel<CompanionEntity> model,
                             long instanceId, float partialTick) {
        // Elapsed is -1 when no ult tick is recorded, so every window test below fails.
        float elapsed = elapsed(companion, partialTick);
        boolean animIn = wanted(companion, instanceId, elapsed);

        // headwear bones are hidden independently of the wings
        String profile = companion.getProfileId();
        String path = ResourceLocation.parse(profile).getPath();
        WingsHq wingsHq = WingsHq.forCompanion(path);
        HeadwearHq headwear = HeadwearHq.forCompanion(path);

        boolean hasWings = false;
        for (GeoBone bone : model.getAnimationProcessor().getRegisteredBones()) {
            if (headwear != null && headwear.hide.contains(bone.getName())) {
                bone.setHidden(true);
                continue;
            }
            String name = bone.getName().toLowerCase(Locale.ROOT);
            // Lowercased so "Wing" and "WING" bones match as well; headwear bones were already
            // handled above and skipped.
            if (!name.contains("wing") || name.contains("head")) continue; // wing bones, but not head ones
            hasWings = true;
            // hq wings replace the model's own wing bones
            bone.setHidden(wingsHq != null || !animIn);
        }
        if (wingsHq != null && hasWings) {
            int ph = companion.getWingPhase();
            // phases 4 and 6 keep the hq wings closed
            boolean armedPhase = ph != CompanionEntity.WING_LEAVE && ph != CompanionEntity.WING_HELD;
            // within the ult window the hq wings open only while gliding or spread
            boolean inWindow = elapsed >= IN_START && elapsed <= 103f;
            // Outside the ult window, shown wings always count as open.
            boolean open = animIn && armedPhase
                    && (!inWindow || companion.isGliding() || companion.hasWingsOut());
            WingsHqLayer.track(companion, open,
                    elapsed, partialTick);
        }

        if (hasWings && animIn) {
            wingFx(companion, instanceId, elapsed);
        }
    }

    /**
     * Checks run in priority order: gliding always wins, then the ult window, then wings-out, and
     * last the dodge timer.
     */
    private static boolean wanted(CompanionEntity c, long instanceId, float elapsed) {
        if (c.isGliding()) return true;
        if (elapsed >= IN_FULL && elapsed <= OUT_END) return true;
        if (c.hasWingsOut()) {
            // a recent skill on the ground hides the wings while the Columbina kit is present
            int at = c.getSkillAnimTick();
            // Integer.MIN_VALUE means never, and testing it first keeps animClock() - at from
            // overflowing. A skill 63 ticks ago still counts as recent; one 64 ticks ago does not.
            boolean showpiece = at != Integer.MIN_VALUE && c.animClock() - at < 64 && c.onGround();
            return !showpiece || ColumbinaKitHq.kit() == null;
        }
        // wings shown for a short while after a dodge
        int d = c.getDodgeAnimTick();
        return d != Integer.MIN_VALUE && c.animClock() - d < DODGE_WING_TICKS;
    }

    private static float elapsed(CompanionEntity companion, float partialTick) {
        int t0 = companion.getUltimateAnimTick();
        // With t0 = 100, clock 110 and partialTick 0.5, elapsed is 10.5.
        return t0 == Integer.MIN_VALUE ? -1f : companion.animClock() - t0 + partialTick;
    }

    // lilac rgb(199,168,232) normalized; moon-white
    private static final DustParticleOptions LILAC =
            new DustParticleOptions(new Vector3f(0.78f, 0.66f, 0.91f), 0.55f);
    private static final DustParticleOptions MOONWHITE =
            new DustParticleOptions(new Vector3f(0.94f, 0.95f, 1.0f), 0.45f);
    private static final double SPAN_NEAR = 0.45;
    private static final double SPAN_FAR = 2.4;
    private static final double WING_LOW = 0.95;
    private static final double WING_HIGH = 2.35;

    private static void wingFx(CompanionEntity c, long instanceId, float elapsed) {
        Level level = c.level();
        // once per game tick, not per rendered frame
        long tick = level.getGameTime();
        // put stores the new tick before the comparison, so the first frame of a tick spawns and
        // later frames that tick return.
        Long last = LAST_FX_TICK.put(c, tick);
        if (last != null && last == tick) return;
        // wings leaving: denser trail plus feathers
        boolean out = c.getWingPhase() == CompanionEntity.WING_LEAVE
                || elapsed >= OUT_START && elapsed <= OUT_END;
        RandomSource r = level.random;
        double yaw = Math.toRadians(c.yBodyRot);
        // Both unit vectors come from the body yaw, so the offsets turn with the companion.
        double rx = Math.cos(yaw), rz = Math.sin(yaw);      // right
        double bx = Math.sin(yaw), bz = -Math.cos(yaw);     // back

        // glow along both sides — denser while leaving
        int motes = out ? 5 : 3;
        for (int i = 0; i < motes; i++) {
            // The span is sampled in [0.45, 2.4), and the random sign picks the left or right
            // wing.
            double span = SPAN_NEAR + r.nextDouble() * (SPAN_FAR - SPAN_NEAR);
            if (r.nextBoolean()) span = -span;
            double back = 0.1 + r.nextDouble() * 0.45;
            double x = c.getX() + rx * span + bx * back;
            double z = c.getZ() + rz * span + bz * back;
            // motes rise toward the wing tips
            double bow = Math.abs(span) / SPAN_FAR;
            // At span 2.4, bow is 1 and y lands 1.72 to 2.35 above the feet; near the body, it
            // stays close to 0.95.
            double y = c.getY() + WING_LOW + bow * (WING_HIGH - WING_LOW)
                    * (0.55 + r.nextDouble() * 0.45);
            // About one mote in three is moon-white.
            level.addParticle(r.nextInt(3) == 0 ? MOONWHITE : LILAC,
                    x, y, z, 0, out ? 0.015 : -0.012, 0);
        }
        // feathers drift up while the wings leave
        if (out && r.nextFloat() < 0.4f) {
            double span = (SPAN_NEAR + r.nextDouble() * (SPAN_FAR - SPAN_NEAR))
                    * (r.nextBoolean() ? 1 : -1);
            level.addParticle(new ItemParticleOption(
                            ParticleTypes.ITEM,
                            new ItemStack(Items.FEATHER)),
                    c.getX() + rx * span + bx * 0.3, c.getY() + 1.3 + r.nextDouble() * 0.8,
                    c.getZ() + rz * span + bz * 0.3,
                    (r.nextDouble() - 0.5) * 0.02, 0.04 + r.nextDouble() * 0.03,
                    (r.nextDouble() - 0.5) * 0.02);
        }
    }
}
