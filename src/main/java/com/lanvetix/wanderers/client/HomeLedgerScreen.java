/*
 * Shows the home bases held in HomeBaseCache, either as a scrolling list or as a pannable,
 * zoomable top-down map, with a detail panel for the selected home. For homes the player owns, the
 * panel sends found, rename, resize, fit-walls and delete requests to the server as numbered
 * HomeBaseActionPayload actions. Every render pass clears and rebuilds the `buttons` hit list and
 * the pending tooltip, and mouseClicked hit-tests only against what that last frame registered.
 * Selection is held as a home id, and syncNameField keeps the edit box matched to it. The map's
 * centre, scale and fitted flag persist across frames, and the view is refitted whenever the flag
 * is cleared.
 */
package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.client.map.MapCanvas;
import com.lanvetix.wanderers.companion.CompanionColors;
import com.lanvetix.wanderers.companion.CompanionRegistry;
import com.lanvetix.wanderers.network.HomeBaseActionPayload;
import com.lanvetix.wanderers.network.HomeBaseListPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public class HomeLedgerScreen extends Screen {

    /**
     * Panel sizes in GUI pixels. Both panels plus GAP are centred as one block, 152 + 4 + 160 =
     * 316 pixels wide, and init and render must compute the same left and top.
     */
    private static final int LEFT_W = 152;
    private static final int RIGHT_W = 160;
    private static final int GAP = 4;
    private static final int PANEL_H = 210;
    private static final int ROW_H = 22;
    /**
     * Each list row takes ROW_H plus 2 pixels of spacing, so four rows span 96 pixels from y+40
     * and end well above the scroll buttons at y+148.
     */
    private static final int VISIBLE_ROWS = 4;

    /**
     * ARGB colours. The top byte is alpha, so C_BTN_BG and C_BTN_HL are translucent overlays
     * rather than solid fills.
     */
    private static final int C_GOLD = 0xFFB89759;
    private static final int C_WHITE = 0xFFFFFFFF;
    private static final int C_TEXT = 0xFFC4B59D;
    private static final int C_DIM = 0xFF6B6358;
    private static final int C_PANEL = 0xFF0A0A0F;
    private static final int C_BORDER = 0xFF2A251E;
    private static final int C_BTN_BG = 0x66000000;
    private static final int C_BTN_HL = 0x44B89759;

    /**
     * Clickable regions exist only for what the most recent frame drew, because this list is
     * cleared at the start of render.
     */
    private final List<Btn> buttons = new ArrayList<>();
    /**
     * Holds a home id, not a list index, so the selection survives reordering of the cache; -1
     * means nothing is chosen.
     */
    private int selected = -1;
    /**
     * Index of the first visible row. drawRoll clamps it every frame, so it stays valid when the
     * list shrinks between frames.
     */
    private int scroll = 0;

    private boolean mapView = false;
    private final MapCanvas canvas = new MapCanvas();
    /**
     * The first press of the raze button sets this flag. Choosing another home, a cache refresh,
     * Keep, or completing the delete clears it.
     */
    private boolean confirmingDelete = false;
    private EditBox nameField;

    /**
     * Whichever hovered element is drawn last overwrites this. render draws it after everything
     * else so the tooltip sits on top.
     */
    private List<net.minecraft.network.chat.Component> pendingTooltip;

    public HomeLedgerScreen() {
        super(Component.literal("Ledger of Homes"));
    }

    @Override
    protected void init() {
        int left = (width - (LEFT_W + GAP + RIGHT_W)) / 2;
        int top = (height - PANEL_H) / 2;
        int rx = left + LEFT_W + GAP;
        // The box sits at top+42, under the "Name" label that drawDetail draws at top+30.
        nameField = new EditBox(font, rx + 10, top + 42, RIGHT_W - 20, 14, Component.literal("Name"));
        nameField.setMaxLength(24);
        // addWidget gives the field input only. render draws it explicitly after the detail panel,
        // whose opaque fill would otherwise cover it.
        addWidget(nameField);
        // init runs again when the window is resized and creates a new box, which must be refilled
        // from the current selection.
        syncNameField();
    }

    public void onBasesRefreshed() {
        // The selected id may have vanished from the refreshed cache; in that case the selection
        // is dropped instead of pointing at a missing home.
        if (selected != -1 && HomeBaseCache.byId(selected) == null) {
            selected = -1;
        }
        confirmingDelete = false;
        syncNameField();
    }

    private void syncNameField() {
        // nameField stays null until init has run, so this guard lets the method be called before
        // then.
        if (nameField == null) {
            return;
        }
        HomeBaseListPayload.Row row = selected == -1 ? null : HomeBaseCache.byId(selected);
        nameField.setValue(row == null ? "" : row.name());
        // With no row the field is hidden. For a home owned by someone else it is shown but
        // read-only.
        nameField.setEditable(row != null && row.owned());
        nameField.visible = row != null;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Clearing the hit list first means buttons from the previous frame, such as the other
        // view's rows, cannot be clicked.
        buttons.clear();
        pendingTooltip = null;
        super.render(g, mouseX, mouseY, partialTick);

        int left = (width - (LEFT_W + GAP + RIGHT_W)) / 2;
        int top = (height - PANEL_H) / 2;

        drawLeft(g, left, top, mouseX, mouseY);
        drawDetail(g, left + LEFT_W + GAP, top, mouseX, mouseY);
        nameField.render(g, mouseX, mouseY, partialTick);

        if (pendingTooltip != null) {
            g.renderComponentTooltip(font, pendingTooltip, mouseX, mouseY);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        super.removed();
        canvas.close();
    }

    private int mapX;
    private int mapY;
    private int mapW;
    private int mapH;

    /**
     * Scale is GUI pixels per block. Across the 136-pixel map interior, MIN_SCALE shows about 9067
     * blocks and MAX_SCALE shows 34.
     */
    private static final double MIN_SCALE = 0.015;
    private static final double MAX_SCALE = 4.0;

    /**
     * viewX and viewZ give the world coordinate drawn at the map's centre. They change only
     * through fitView, zoomAt and dragging.
     */
    private double viewX;
    private double viewZ;
    private double viewScale;
    private boolean viewFitted;

    private void drawLeft(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        g.fill(x, y, x + LEFT_W, y + PANEL_H, C_PANEL);
        drawFrame(g, x, y, LEFT_W, PANEL_H, C_BORDER);
        g.fill(x, y, x + LEFT_W, y + 1, C_GOLD);
        g.drawCenteredString(font, "Ledger of Homes", x + LEFT_W / 2, y + 7, C_WHITE);
        g.fill(x + 6, y + 19, x + LEFT_W - 6, y + 20, C_BORDER);

        // The toggle is registered before the list or map content, so on overlap the reverse hit
        // test in mouseClicked favours the later content.
        button(g, this.mapView ? "List view" : "Map view", x + 6, y + 23, LEFT_W - 12, 13, mouseX, mouseY, true,
                () -> this.mapView = !this.mapView,
                this.mapView ? "Back to the list of homes." : "See your homes laid out\nin this world.");

        if (this.mapView) {
            drawMap(g, x, y, mouseX, mouseY);
        } else {
            drawRoll(g, x, y, mouseX, mouseY);
        }

        g.fill(x + 6, y + PANEL_H - 30, x + LEFT_W - 6, y + PANEL_H - 29, C_BORDER);
        // Founding sends action 0 with base id 0 and the default name "Home". Nothing in the
        // request gives a position.
        button(g, "✦ Found a home here", x + 10, y + PANEL_H - 24, LEFT_W - 20, mouseX, mouseY, true,
                () -> send(0, 0, "Home", 0),
                "Stand inside a building and the\nledger traces its walls for you.\nOut in the open, it plants a flag.");
    }

    private void drawRoll(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        List<HomeBaseListPayload.Row> all = HomeBaseCache.all();
        // With 6 homes the maximum scroll is 6 − 4 = 2. If the list drops to 3 homes, the inner
        // max gives 0, so scroll resets to the top.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, all.size() - VISIBLE_ROWS)));
        int ry = y + 40;

        if (all.isEmpty()) {
            drawWrapped(g, "No homes yet. Stand where you'd have one and found it below.",
                    x + 8, ry, LEFT_W - 16, C_DIM);
            return;
        }

        for (int i = scroll; i < all.size() && i < scroll + VISIBLE_ROWS; i++) {
            HomeBaseListPayload.Row row = all.get(i);
            boolean isSel = row.id() == selected;
            boolean over = mouseX >= x + 6 && mouseX < x + LEFT_W - 6 && mouseY >= ry && mouseY < ry + ROW_H;
            g.fill(x + 6, ry, x + LEFT_W - 6, ry + ROW_H, (over || isSel) ? C_BTN_HL : C_BTN_BG);
            drawFrame(g, x + 6, ry, LEFT_W - 12, ROW_H, isSel ? C_GOLD : C_BORDER);
            g.drawString(font, trim(row.name(), LEFT_W - 20), x + 10, ry + 3,
                    row.owned() ? C_GOLD : C_TEXT);
            // Produces a line such as "Overworld  ·  1 resident", choosing singular or plural from
            // the resident count.
            String sub = shortDim(row.dimension()) + "  ·  " + row.residents().size()
                    + (row.residents().size() == 1 ? " resident" : " residents");
            g.drawString(font, trim(sub, LEFT_W - 20), x + 10, ry + 13, C_DIM);
            int id = row.id();
            buttons.add(new Btn(x + 6, ry, LEFT_W - 12, ROW_H, () -> select(id)));
            ry += ROW_H + 2;
        }

        if (all.size() > VISIBLE_ROWS) {
            int sy = y + PANEL_H - 62;
            int half = (LEFT_W - 20) / 2;
            // Disabled scroll buttons are not registered, so clicks can never push scroll past 0
            // or past size − VISIBLE_ROWS.
            button(g, "▲", x + 10, sy, half - 2, 14, mouseX, mouseY, scroll > 0, () -> scroll--, null);
            button(g, "▼", x + 12 + half, sy, half - 2, 14, mouseX, mouseY,
                    scroll < all.size() - VISIBLE_ROWS, () -> scroll++, null);
        }
    }

    private void drawMap(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        int mx = x + 6;
        int my = y + 40;
        int mw = LEFT_W - 12;
        // 210 − 76 leaves a 134-pixel-tall map. Its inner area after the 2-pixel inset is 136 by
        // 130.
        int mh = PANEL_H - 76;
        // The rectangle is stored for overMap and mouseScrolled, which run between frames and need
        // the last drawn map position.
        this.mapX = mx;
        this.mapY = my;
        this.mapW = mw;
        this.mapH = mh;

        g.fill(mx, my, mx + mw, my + mh, 0xFF07070B);
        drawFrame(g, mx, my, mw, mh, C_BORDER);

        Minecraft mc = Minecraft.getInstance();
        String worldId = mc.player == null ? "" : mc.player.level().dimension().location().toString();

        // Only homes whose dimension string equals the player's current dimension are drawn. The
        // others are just counted for the corner label.
        List<HomeBaseListPayload.Row> here = new ArrayList<>();
        int elsewhere = 0;
        for (HomeBaseListPayload.Row row : HomeBaseCache.all()) {
            if (row.dimension().equals(worldId)) {
                here.add(row);
            } else {
                elsewhere++;
            }
        }

        boolean hasPlayer = mc.player != null;
        double px = hasPlayer ? mc.player.getX() : 0;
        double pz = hasPlayer ? mc.player.getZ() : 0;

        int tw = mw - 4;
        int th = mh - 4;

        if (!this.viewFitted) {
            fitView(here, hasPlayer, px, pz, tw, th);
        }

        // ox and oz are the screen pixel where viewX and viewZ appear; every world-to-screen
        // conversion below is relative to this point.
        double ox = mx + 2 + tw / 2.0;
        double oz = my + 2 + th / 2.0;

        // The scissor clips terrain, home boxes and the player marker to the inner map area, so
        // homes far off-centre do not spill over the panel.
        g.enableScissor(mx + 2, my + 2, mx + 2 + tw, my + 2 + th);

        // The canvas receives the world coordinate of the top-left corner: the centre minus half
        // the view in blocks. At scale 0.5 and width 136, the corner is viewX − 136.
        net.minecraft.resources.ResourceLocation terrain = this.canvas.build(
                worldId, this.viewX - tw / 2.0 / this.viewScale, this.viewZ - th / 2.0 / this.viewScale,
                this.viewScale, tw, th);
        // When build returns null, no terrain is drawn and the dark background fill shows instead.
        if (terrain != null) {
            g.blit(terrain, mx + 2, my + 2, 0, 0, 0, tw, th, tw, th);
        }

        for (HomeBaseListPayload.Row row : here) {
            int x0 = (int) Math.round(ox + (row.x() - row.halfX() - this.viewX) * this.viewScale);
            // A box is widened to at least 2 pixels, so small homes stay visible when zoomed out.
            // A 16-block home at scale 0.015 would otherwise be 0.24 pixels wide.
            int x1 = Math.max(x0 + 2, (int) Math.round(ox + (row.x() + row.halfX() - this.viewX) * this.viewScale));
            int z0 = (int) Math.round(oz + (row.z() - row.halfZ() - this.viewZ) * this.viewScale);
            int z1 = Math.max(z0 + 2, (int) Math.round(oz + (row.z() + row.halfZ() - this.viewZ) * this.viewScale));
            boolean isSel = row.id() == selected;
            g.fill(x0, z0, x1, z1, isSel ? 0x66B89759 : (row.owned() ? 0x33B89759 : 0x22FFFFFF));
            drawFrame(g, x0, z0, x1 - x0, z1 - z0, isSel ? C_GOLD : (row.owned() ? C_GOLD : C_BORDER));
            int id = row.id();
            // The click region is clipped to the visible area. A home whose box lies wholly
            // off-map registers no button, and the clipped part cannot be clicked.
            int cx0 = Math.max(x0, mx + 2);
            int cx1 = Math.min(x1, mx + 2 + tw);
            int cz0 = Math.max(z0, my + 2);
            int cz1 = Math.min(z1, my + 2 + th);
            if (cx0 < cx1 && cz0 < cz1) {
                buttons.add(new Btn(cx0, cz0, cx1 - cx0, cz1 - cz0, () -> select(id)));
            }
            if (mouseX >= cx0 && mouseX < cx1 && mouseY >= cz0 && mouseY < cz1) {
                this.pendingTooltip = List.of(
                        net.minecraft.network.chat.Component.literal(row.name()).withColor(C_GOLD),
                        net.minecraft.network.chat.Component.literal(row.x() + ", " + row.z()).withColor(C_DIM));
            }
        }

        if (hasPlayer) {
            // The player is marked with a small white cross made of a 3×7 bar and a 7×3 bar
            // centred on the player's projected position.
            int sx = (int) Math.round(ox + (px - this.viewX) * this.viewScale);
            int sz = (int) Math.round(oz + (pz - this.viewZ) * this.viewScale);
            g.fill(sx - 1, sz - 3, sx + 2, sz + 4, C_WHITE);
            g.fill(sx - 3, sz - 1, sx + 4, sz + 2, C_WHITE);
        }

        g.disableScissor();

        // Width in blocks is the pixel width divided by the scale. For example, 136 / 0.5 gives
        // "272 blocks across".
        long blocks = Math.round(tw / this.viewScale);
        g.drawString(font, blocks + " blocks across", mx + 4, my + mh - 11, C_DIM);

        if (here.isEmpty()) {
            g.drawString(font, elsewhere > 0 ? elsewhere + " homes elsewhere" : "No homes yet",
                    mx + 4, my + 4, C_DIM);
        } else if (elsewhere > 0) {
            g.drawString(font, elsewhere + " in other worlds", mx + 4, my + 4, C_DIM);
        }

        // The zoom buttons zoom about the map centre, so viewX and viewZ stay unchanged. The
        // target button clears the fitted flag so the next frame refits.
        mapButton(g, "+", mx + mw - 13, my + 3, mouseX, mouseY, () -> zoomAt(1.4, ox, oz, ox, oz));
        mapButton(g, "−", mx + mw - 13, my + 15, mouseX, mouseY, () -> zoomAt(1 / 1.4, ox, oz, ox, oz));
        mapButton(g, "⌾", mx + mw - 13, my + 27, mouseX, mouseY, () -> this.viewFitted = false);
    }

    private void fitView(List<HomeBaseListPayload.Row> here, boolean hasPlayer, double px, double pz, int tw, int th) {
        this.viewFitted = true;
        // With no homes in this world, the view centres on the player at scale 0.5. With no player
        // either, px and pz are 0.
        if (here.isEmpty()) {
            this.viewX = px;
            this.viewZ = pz;
            this.viewScale = 0.5;
            return;
        }
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (HomeBaseListPayload.Row row : here) {
            minX = Math.min(minX, row.x() - row.halfX());
            maxX = Math.max(maxX, row.x() + row.halfX());
            minZ = Math.min(minZ, row.z() - row.halfZ());
            maxZ = Math.max(maxZ, row.z() + row.halfZ());
        }
        // The player's position is added to the bounding box, so the fitted view shows the player
        // alongside the homes.
        if (hasPlayer) {
            minX = Math.min(minX, px);
            maxX = Math.max(maxX, px);
            minZ = Math.min(minZ, pz);
            maxZ = Math.max(maxZ, pz);
        }
        // Padding per side is the larger of 24 blocks or 10% of the bigger extent. Homes spanning
        // x 0..100 and z 0..50 get a pad of 24, giving spanX 148 and spanZ 98.
        double pad = Math.max(24.0, Math.max(maxX - minX, maxZ - minZ) * 0.1);
        double spanX = Math.max(1.0, maxX - minX + pad * 2);
        double spanZ = Math.max(1.0, maxZ - minZ + pad * 2);
        this.viewX = (minX + maxX) / 2;
        this.viewZ = (minZ + maxZ) / 2;
        // The smaller ratio fits both axes. In the example above, min(136/148, 130/98) gives about
        // 0.919 before clamping.
        this.viewScale = clampScale(Math.min(tw / spanX, th / spanZ));
    }

    /**
     * Keeps the world point under the screen point (atX, atZ) fixed while the scale changes. It
     * finds that point with the old scale, then solves for the new centre.
     */
    private void zoomAt(double factor, double atX, double atZ, double ox, double oz) {
        double before = this.viewScale;
        double after = clampScale(before * factor);
        // At a clamp limit the scale does not change, and returning early leaves the centre
        // untouched.
        if (after == before) {
            return;
        }
        double worldAtX = this.viewX + (atX - ox) / before;
        double worldAtZ = this.viewZ + (atZ - oz) / before;
        this.viewScale = after;
        // Example: with the cursor 40 pixels right of centre and the scale going from 1 to 1.25,
        // the point is viewX+40 and the new centre is that minus 32, a shift of 8 blocks toward
        // the cursor.
        this.viewX = worldAtX - (atX - ox) / after;
        this.viewZ = worldAtZ - (atZ - oz) / after;
    }

    private static double clampScale(double scale) {
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    }

    private boolean overMap(double mx, double my) {
        // The mapView check matters because the stored rectangle keeps its last values after
        // switching to the list. Without it, list clicks there would start a drag.
        return this.mapView && mx >= this.mapX && mx < this.mapX + this.mapW
                && my >= this.mapY && my < this.mapY + this.mapH;
    }

    private void mapButton(GuiGraphics g, String label, int bx, int by, int mouseX, int mouseY, Runnable onClick) {
        boolean over = mouseX >= bx && mouseX < bx + 10 && mouseY >= by && mouseY < by + 10;
        g.fill(bx, by, bx + 10, by + 10, over ? C_BTN_HL : 0xAA000000);
        drawFrame(g, bx, by, 10, 10, over ? C_GOLD : C_BORDER);
        g.drawCenteredString(font, label, bx + 5, by + 1, over ? C_GOLD : C_TEXT);
        // These small buttons are registered after the home boxes beneath them, so the reverse hit
        // test in mouseClicked gives them priority.
        buttons.add(new Btn(bx, by, 10, 10, onClick));
    }

    private void select(int id) {
        // Selecting also cancels any pending delete confirmation, so confirming can never apply to
        // a different home than the one shown.
        selected = id;
        confirmingDelete = false;
        syncNameField();
    }

    private void drawDetail(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        g.fill(x, y, x + RIGHT_W, y + PANEL_H, C_PANEL);
        drawFrame(g, x, y, RIGHT_W, PANEL_H, C_BORDER);
        g.fill(x, y, x + RIGHT_W, y + 1, C_GOLD);

        // The row is looked up by id on every frame, so detail values follow cache refreshes
        // without extra state.
        HomeBaseListPayload.Row row = selected == -1 ? null : HomeBaseCache.byId(selected);
        g.drawCenteredString(font, row == null ? "No home chosen" : "Home",
                x + RIGHT_W / 2, y + 7, row == null ? C_DIM : C_GOLD);
        g.fill(x + 6, y + 19, x + RIGHT_W - 6, y + 20, C_BORDER);

        if (row == null) {
            drawWrapped(g, "Choose a home from the ledger — or the map — to see its details.",
                    x + 10, y + 30, RIGHT_W - 20, C_DIM);
            return;
        }

        g.drawString(font, "Name", x + 10, y + 30, C_DIM);

        int ty = y + 62;
        ty = statRow(g, "Where", row.x() + ", " + row.y() + ", " + row.z(), x + 10, ty, RIGHT_W - 20);
        ty = statRow(g, "World", shortDim(row.dimension()), x + 10, ty, RIGHT_W - 20);
        ty = statRow(g, "Size", row.size() + " blocks", x + 10, ty, RIGHT_W - 20);
        statRow(g, "Yours", row.owned() ? "Yes" : "No", x + 10, ty, RIGHT_W - 20);

        drawResidents(g, row, x, y + 108);

        // For homes owned by others, returning here means no action buttons are drawn or
        // registered.
        if (!row.owned()) {
            drawWrapped(g, "Another traveller founded this home. You may look, but not change it.",
                    x + 10, y + PANEL_H - 40, RIGHT_W - 20, C_DIM);
            return;
        }

        int half = (RIGHT_W - 24) / 2;
        // Resizing sends action 3 with a value of −2 or +2. Shrinking is offered only while the
        // smaller half-extent exceeds 4, and growing only while the larger is below 64.
        button(g, "− smaller", x + 10, y + 152, half, mouseX, mouseY,
                Math.min(row.halfX(), row.halfZ()) > 4,
                () -> send(3, row.id(), "", -2));
        button(g, "+ larger", x + 14 + half, y + 152, half, mouseX, mouseY,
                Math.max(row.halfX(), row.halfZ()) < 64,
                () -> send(3, row.id(), "", 2));

        // Saving is offered only when the text is non-blank and differs from the stored name; it
        // sends action 2 carrying the field's text.
        button(g, "Save name", x + 10, y + 170, half, mouseX, mouseY,
                !nameField.getValue().isBlank() && !nameField.getValue().equals(row.name()),
                () -> send(2, row.id(), nameField.getValue(), 0));
        button(g, "⌂ Fit walls", x + 14 + half, y + 170, half, mouseX, mouseY, true,
                () -> send(4, row.id(), "", 0),
                "Stand inside the building and\nthe ledger will trace its walls,\nsetting the centre and radius.");

        if (confirmingDelete) {
            // Razing sends action 1 and clears the selection locally at once, without waiting for
            // the cache to drop the home.
            button(g, "Raze it", x + 10, y + 188, half, mouseX, mouseY, true, () -> {
                send(1, row.id(), "", 0);
                selected = -1;
                confirmingDelete = false;
                syncNameField();
            });
            button(g, "Keep", x + 14 + half, y + 188, half, mouseX, mouseY, true,
                    () -> confirmingDelete = false);
        } else {
            // The first press only arms the confirmation. The next frame replaces this button with
            // the Raze it and Keep pair.
            button(g, "✕ Raze this home", x + 10, y + 188, RIGHT_W - 20, mouseX, mouseY, true,
                    () -> confirmingDelete = true,
                    "Companions living here lose\ntheir home and simply stay\nwhere you dismiss them.");
        }
    }

    private void drawResidents(GuiGraphics g, HomeBaseListPayload.Row row, int x, int y) {
        g.drawString(font, "Living here", x + 10, y, C_GOLD);
        g.fill(x + 10, y + 9, x + RIGHT_W - 10, y + 10, C_BORDER);
        int ry = y + 13;
        if (row.residents().isEmpty()) {
            g.drawString(font, "Nobody yet.", x + 12, ry, C_DIM);
            return;
        }
        int shown = 0;
        // At most three residents are listed. The fourth loop pass prints the remainder instead,
        // so five residents show "+2 more…".
        for (String resident : row.residents()) {
            if (shown == 3) {
                g.drawString(font, "+" + (row.residents().size() - 3) + " more…", x + 12, ry, C_DIM);
                break;
            }
            ResourceLocation id = ResourceLocation.tryParse(resident);
            // A string that does not parse as a ResourceLocation is shown as-is in C_TEXT.
            // Otherwise the registry's display name is used.
            String name = id == null ? resident : CompanionRegistry.getOrMissing(id).displayName();
            // OR-ing 0xFF000000 forces full alpha, so the companion colour is opaque even if
            // CompanionColors returns only RGB.
            int color = id == null ? C_TEXT : (CompanionColors.of(id) | 0xFF000000);
            g.drawString(font, trim(name, RIGHT_W - 24), x + 12, ry, color);
            ry += 10;
            shown++;
        }
    }

    private void send(int action, int baseId, String text, int value) {
        PacketDistributor.sendToServer(new HomeBaseActionPayload(action, baseId, text, value));
    }

    private static String shortDim(String dimension) {
        // Drops the namespace, turns underscores into spaces and capitalises only the first
        // letter, so "minecraft:the_nether" becomes "The nether". An empty path returns the input
        // unchanged.
        String path = dimension.contains(":") ? dimension.substring(dimension.indexOf(':') + 1) : dimension;
        String spaced = path.replace('_', ' ');
        return spaced.isEmpty() ? dimension : Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }

    private int statRow(GuiGraphics g, String label, String value, int x, int y, int w) {
        g.drawString(font, label, x, y, C_DIM);
        // The value is right-aligned to x + w. The returned y steps 11 pixels for the next row.
        g.drawString(font, value, x + w - font.width(value), y, C_TEXT);
        return y + 11;
    }

    /**
     * These overloads default the height to 16; the longer one is used directly only for shorter
     * buttons such as the 13-pixel view toggle and the 14-pixel scroll arrows.
     */
    private void button(GuiGraphics g, String label, int x, int y, int w, int mouseX, int mouseY,
                        boolean enabled, Runnable onClick) {
        button(g, label, x, y, w, 16, mouseX, mouseY, enabled, onClick, null);
    }

    private void button(GuiGraphics g, String label, int x, int y, int w, int mouseX, int mouseY,
                        boolean enabled, Runnable onClick, String tooltip) {
        button(g, label, x, y, w, 16, mouseX, mouseY, enabled, onClick, tooltip);
    }

    private void button(GuiGraphics g, String label, int x, int y, int w, int h, int mouseX, int mouseY,
                        boolean enabled, Runnable onClick, String tooltip) {
        boolean over = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        // A disabled button gets no highlight and no hit entry. Its tooltip still shows, because
        // the tooltip uses `over` rather than `hovered`.
        boolean hovered = enabled && over;
        g.fill(x, y, x + w, y + h, hovered ? C_BTN_HL : C_BTN_BG);
        drawFrame(g, x, y, w, h, hovered ? C_GOLD : C_BORDER);
        g.drawCenteredString(font, trim(label, w - 6), x + w / 2, y + (h - 8) / 2,
                enabled ? (hovered ? C_GOLD : C_TEXT) : C_DIM);
        if (enabled) {
            buttons.add(new Btn(x, y, w, h, onClick));
        }
        if (tooltip != null && over) {
            List<net.minecraft.network.chat.Component> lines = new ArrayList<>();
            // Tooltip text uses "\n" as a line break, and each piece becomes one tooltip line.
            for (String line : tooltip.split("\n")) {
                lines.add(net.minecraft.network.chat.Component.literal(line).withColor(C_TEXT));
            }
            pendingTooltip = lines;
        }
    }

    private void drawWrapped(GuiGraphics g, String text, int x, int y, int maxWidth, int color) {
        int line = y;
        for (net.minecraft.util.FormattedCharSequence seq
                : font.split(net.minecraft.network.chat.Component.literal(text), maxWidth)) {
            g.drawString(font, seq, x, line, color);
            line += 10;
        }
    }

    private String trim(String text, int maxWidth) {
        // Characters are removed one at a time until the text plus an ellipsis fits. The loop
        // stops at one character, so a very narrow width can still overflow.
        if (font.width(text) <= maxWidth) {
            return text;
        }
        while (text.length() > 1 && font.width(text + "…") > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "…";
    }

    private void drawFrame(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Draws a 1-pixel outline just inside the given rectangle, so it never extends past x + w
        // or y + h.
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Buttons are hit-tested from the last added, so the last match wins. Row and map
        // buttons are added before the zoom buttons drawn over them, so those overlapping
        // regions go to the later entry.
        for (int i = buttons.size() - 1; i >= 0; i--) {
            Btn b = buttons.get(i);
            if (mx >= b.x && mx < b.x + b.w && my >= b.y && my < b.y + b.h) {
                b.onClick.run();
                return true;
            }
        }
        // A drag starts only when no button was hit. Pressing on a home box therefore selects it
        // instead of panning.
        if (overMap(mx, my)) {
            this.dragging = true;
            return true;
        }
        return super.mouseClicked(mx, my, btn);
    }

    /**
     * Set by a press over the map and cleared by any release, so a drag that ends outside the map
     * still stops.
     */
    private boolean dragging;

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        if (this.dragging && this.mapView) {
            // The screen delta is divided by the scale to get blocks and subtracted so the map
            // follows the cursor. At scale 0.5, a 10-pixel drag right lowers viewX by 20.
            this.viewX -= dx / this.viewScale;
            this.viewZ -= dy / this.viewScale;
            return true;
        }
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        this.dragging = false;
        return super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (overMap(mx, my) && dy != 0) {
            // The centre is recomputed from the stored rectangle with the same formula drawMap
            // uses for ox and oz, so zoomAt's anchor maths agrees with the drawn map.
            double ox = this.mapX + 2 + (this.mapW - 4) / 2.0;
            double oz = this.mapY + 2 + (this.mapH - 4) / 2.0;
            // Each scroll notch zooms in by 1.25 or out by 0.8 around the cursor, and the two
            // factors undo each other exactly.
            zoomAt(dy > 0 ? 1.25 : 0.8, mx, my, ox, oz);
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    /**
     * One clickable rectangle and its action. Entries live for a single frame in `buttons`.
     */
    private record Btn(int x, int y, int w, int h, Runnable onClick) {
    }
}
