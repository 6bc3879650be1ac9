package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.client.ReplayCompat;
import com.lanvetix.wanderers.companion.CompanionEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Faint pink wash over the whole screen while a nearby companion you own has its authority active.
 * Client-side only: the trigger is local (distance and which companion), so every client computes its own.
 *
 * The wash fades in and out rather than popping.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class AuthorityOverlay {
	private AuthorityOverlay() {}

	/**
	 * PINK has a zero alpha byte, so the faded alpha can be ORed into the top byte.
	 */
	private static final int PEAK_ALPHA = 0x36, PINK = 0x00FF8CB4;
	/** Per tick. ~1.25s in, ~1.25s out. */
	private static final float FADE_STEP = 0.04f;

	private static final double RANGE = 20.0;
	/** Scanning for the companion is an entity query; four checks a second is plenty. */
	private static final int CHECK_EVERY = 5;

	private static float strength;
	private static boolean holding;
	private static int sinceCheck;

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		Player me = ReplayCompat.self(mc);
		// Reset with no world, so the wash does not reappear when the next world loads.
		if (mc.level == null || me == null) {
			strength = 0;
			holding = false;
			return;
		}

		// Between checks the last answer holds, so the wash can trail the real state by up to 4
		// ticks.
		if (++sinceCheck >= CHECK_EVERY) {
			sinceCheck = 0;
			holding = false;
			AABB near = me.getBoundingBox().inflate(RANGE);
			for (CompanionEntity c : mc.level.getEntitiesOfClass(CompanionEntity.class,
					near, CompanionEntity::isAuthorityActive)) {
				// Ownership is compared by identity against whoever ReplayCompat reports as the
				// local player.
				if (c.getOwner() == me) {
					holding = true;
					break;
				}
			}
		}

		strength = Mth.clamp(strength + (holding ? FADE_STEP : -FADE_STEP), 0f, 1f);
	}

	@SubscribeEvent
	public static void onRenderGui(RenderGuiEvent.Post event) {
		// Below 0.01 the alpha would round to 0 anyway. For example, 0x36 × 0.01 = 0.54 rounds to
		// 0.
		if (strength <= 0.01f) return;
		GuiGraphics g = event.getGuiGraphics();
		// At strength 0.5 the alpha is 27 (0x1B), which gives the colour 0x1BFF8CB4.
		g.fill(0, 0, g.guiWidth(), g.guiHeight(), (int) (PEAK_ALPHA * strength) << 24 | PINK);
	}
}
