package com.lanvetix.wanderers.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.lanvetix.wanderers.client.WanderersSettings;
import com.lanvetix.wanderers.client.render.CompanionChatHeads;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Draw a companion's head on their spoken lines in the chat box.
 *
 * <p>Marking is a {@code waw:chathead:} insertion on a segment of her line. This side
 * matches that prefix and nothing else — it does not know who is talking, so it
 * cannot be wrong about it.
 *
 * <p>It wraps the {@code drawString} inside {@code render}, so the indent happens
 * here and the rest of the chat rendering is left alone.
 *
 * <p>The injection is optional; where the target is not found, a companion's lines
 * are simply drawn without their head.
 */
@Mixin(ChatComponent.class)
public class ChatComponentRenderMixin {

	/** Side of the head in the chat box. */
	private static final int HEAD = 9;

	/** Text offset for a line with a head: the head plus a two-pixel gap. */
	private static final int INDENT = HEAD + 2;

	/**
	 * Draws the head before a marked line and shifts its text right; other lines are
	 * left where they were.
	 */
	@WrapOperation(
			method = "render",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Lnet/minecraft/util/FormattedCharSequence;III)I"),
			require = 0)
	private int waw$drawCompanionHead(
			GuiGraphics graphics, Font font, FormattedCharSequence text, int x, int y, int color,
			Operation<Integer> original) {
		// When chat heads are off, every line is drawn unchanged.
		if (!WanderersSettings.chatHeadsActive()) {
			return original.call(graphics, font, text, x, y, color);
		}

		ResourceLocation id = waw$companionOf(text);
		ResourceLocation head = id == null ? null : CompanionChatHeads.get(id);
		if (head == null) {
			return original.call(graphics, font, text, x, y, color);
		}

		// The top byte of the ARGB colour is the line's fade. Zero is treated as fully opaque,
		// because text colours often leave alpha unset.
		float alpha = ((color >>> 24) & 0xFF) / 255.0F;
		graphics.setColor(1.0F, 1.0F, 1.0F, alpha <= 0.0F ? 1.0F : alpha);
		int res = CompanionChatHeads.resolution();
		// The head is drawn one pixel above the text baseline and squeezed to 9×9 from the full
		// res×res texture.
		graphics.blit(head, x, y - 1, HEAD, HEAD, 0.0F, 0.0F, res, res, res, res);
		// The tint is reset so later chat drawing is not faded by it.
		graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
		// The original return value comes from the shifted draw, so its reported end position
		// includes the indent.
		return original.call(graphics, font, text, x + INDENT, y, color);
	}

	/** The companion this line is marked as coming from, or null if it is nobody's. */
	private static ResourceLocation waw$companionOf(FormattedCharSequence text) {
		final String[] found = new String[1];
		text.accept((idx, style, codePoint) -> {
			String insertion = style.getInsertion();
			if (insertion != null && insertion.startsWith("waw:chathead:")) {
				// The first marked segment wins, and returning false stops the walk.
				found[0] = insertion.substring("waw:chathead:".length());
				return false;
			}
			return true;
		});
		// A malformed id parses to null, and the line is then drawn without a head.
		return found[0] == null ? null : ResourceLocation.tryParse(found[0]);
	}
}
