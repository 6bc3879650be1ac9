/*
 * Shows a small centred panel with two clickable rows and, on a left click, sends the chosen row's
 * flag to the server in a SummonBellPayload before closing. On each frame, render draws both rows,
 * and row records which one the pointer is inside. mouseMoved clears that record, so a click acts
 * on the row found by the latest render after the last move. The game keeps running while the
 * panel is open.
 */
package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.network.SummonBellPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * "Ring the bell." Two calls are not the same call: everyone travelling
 * with you, or only those following, leaving the posted ones posted.
 */
@OnlyIn(Dist.CLIENT)
public class SummonBellScreen extends Screen {

    private static final int PANEL_W = 208, PANEL_H = 104, ROW_H = 26;

    private static final int C_GOLD = 0xFFB89759;
    private static final int C_WHITE = 0xFFFFFFFF;
    private static final int C_TEXT = 0xFFC4B59D;
    private static final int C_DIM = 0xFF6B6358;
    private static final int C_PANEL = 0xF00B0A08;
    private static final int C_BORDER = 0xFF2A251E;
    private static final int C_BTN_BG = 0x66000000;
    private static final int C_BTN_HL = 0x99B89759;

    /**
     * Written only by row during render and read by mouseClicked; false selects everyone, true
     * only those following.
     */
    private boolean hoveredFollowingOnly;
    private boolean hasHover;

    public static void open() { Minecraft.getInstance().setScreen(new SummonBellScreen()); }

    private SummonBellScreen() { super(Component.literal("Summon Bell")); }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void render(GuiGraphics g, int mX, int mY, float pt) {
        super.render(g, mX, mY, pt);

        // Centres the panel; on a 400 by 300 screen px is 96 and py is 98.
        int px = (width - PANEL_W) / 2;
        int py = (height - PANEL_H) / 2;

        g.fill(px, py, px + PANEL_W, py + PANEL_H, C_PANEL);
        g.fill(px, py, px + PANEL_W, py + 1, C_GOLD);
        g.fill(px, py + PANEL_H - 1, px + PANEL_W, py + PANEL_H, C_BORDER);
        g.fill(px, py, px + 1, py + PANEL_H, C_BORDER);
        g.fill(px + PANEL_W - 1, py, px + PANEL_W, py + PANEL_H, C_BORDER);

        g.drawCenteredString(font, "Ring the bell", px + PANEL_W / 2, py + 9, C_WHITE);
        g.drawCenteredString(font, "They will take a moment.", px + PANEL_W / 2, py + 21, C_DIM);

        int bx = px + 8, bw = PANEL_W - 16;
        int by = py + 36;
        row(g, bx, by, bw, mX, mY, "Everyone with me", "Wherever you told them to wait", false);
        // The second row sits ROW_H plus 4 below the first, leaving a 4-pixel gap.
        row(g, bx, by + ROW_H + 4, bw, mX, mY, "Only those following", "Leave the posted ones posted", true);
    }

    private void row(GuiGraphics g, int x, int y, int w, int mX, int mY,
                     String label, String note, boolean followingOnly) {
        // Bounds are half-open, so with x 104 and w 192 the pointer counts from 104 up to 295.
        boolean hover = mX >= x && mX < x + w && mY >= y && mY < y + ROW_H;
        g.fill(x, y, x + w, y + ROW_H, hover ? C_BTN_HL : C_BTN_BG);
        g.fill(x, y, x + 1, y + ROW_H, hover ? C_GOLD : C_BORDER);
        g.drawString(font, label, x + 8, y + 5, hover ? C_WHITE : C_TEXT, false);
        g.drawString(font, note, x + 8, y + 15, C_DIM, false);
        if (hover) {
            hoveredFollowingOnly = followingOnly;
            hasHover = true;
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click with no hovered row, or with another button, falls through to the default Screen
        // handling.
        if (button == 0 && hasHover) {
            PacketDistributor.sendToServer(new SummonBellPayload(hoveredFollowingOnly));
            onClose();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // Cleared on every move so that leaving both rows is noticed; the next render sets it
        // again only if the pointer is inside a row.
        hasHover = false;
        super.mouseMoved(mouseX, mouseY);
    }
}
