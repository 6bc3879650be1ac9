/*
 * Draws a companion's skill tree as a pannable, zoomable canvas and sends learn requests to the
 * server. The constructor looks up the tree from the companion's profile id, and init centers it.
 * Each frame, render closes the screen if the companion is dead or no longer recruited, and shows
 * a locked panel while its Vision is locked. Otherwise it draws branch regions, prerequisite links
 * and nodes inside a translated and scaled pose, then the header and tooltip in screen space. The
 * shared panX, panY and zoom define screen = pan + local * zoom, and the mouse handlers invert
 * that mapping to hit-test nodes.
 */
package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionRegistry;
import com.lanvetix.wanderers.companion.RecruitStage;
import com.lanvetix.wanderers.companion.skilltree.NodeEffect;
import com.lanvetix.wanderers.companion.skilltree.SkillNode;
import com.lanvetix.wanderers.companion.skilltree.SkillRank;
import com.lanvetix.wanderers.companion.skilltree.SkillTree;
import com.lanvetix.wanderers.companion.skilltree.SkillTreeRegistry;
import com.lanvetix.wanderers.dialogue.DialogueAction;
import com.lanvetix.wanderers.network.CompanionActionPayload;
import com.lanvetix.wanderers.network.SkillNodePayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The companion's skill tree. Nodes sit on a grid joined by connector traces, keystones are
 * framed with a diamond sigil, and left-clicking an affordable node sends a learn packet to
 * the server. Pans by dragging and zooms with the scroll wheel.
 */
@OnlyIn(Dist.CLIENT)
public class SkillTreeScreen extends Screen {

    /**
     * Grid spacing in tree-local units, before zoom: a node is 84x38 inside a 100x54 cell, which
     * leaves a 16-unit gap between neighbours both across and down.
     */
    private static final int COL_W = 100;
    private static final int ROW_H = 54;
    private static final int NODE_W = 84;
    private static final int NODE_H = 38;
    /**
     * Height of the header bar in screen pixels; nodes are not hovered or clicked at or above this
     * y, because the header is painted over the canvas.
     */
    private static final int HEADER_H = 30;

    /**
     * ARGB colours: the high byte is alpha, so 0xFF is opaque, while C_SHADOW is translucent
     * black.
     */
    private static final int C_GOLD = 0xFFB89759;
    private static final int C_GOLD_BRIGHT = 0xFFE6CE8A;
    private static final int C_GOLD_DIM = 0xFF6E5B33;
    private static final int C_WHITE = 0xFFEDE6D6;
    private static final int C_TEXT = 0xFFC4B59D;
    private static final int C_DIM = 0xFF6B6358;
    private static final int C_LINE = 0xFF2A241B;
    private static final int C_GREEN = 0xFF8FD08A;
    private static final int C_RED = 0xFFD08080;
    private static final int C_SHADOW = 0x77000000;

    private final CompanionEntity companion;
    private final Screen parent;
    /**
     * Null when the registry has no tree for this profile; every draw and click path checks for
     * that before using it.
     */
    private final SkillTree tree;

    /**
     * Screen-pixel position where tree-local (0,0) lands; zoom scales tree units, so a node at
     * local x appears at panX + x * zoom.
     */
    private double panX;
    private double panY;
    private double zoom = 1.0;
    /**
     * Set by centerOnTree; render calls centerOnTree again while this is false, and it stays false
     * when there is no tree.
     */
    private boolean centered;

    public SkillTreeScreen(CompanionEntity companion, Screen parent) {
        super(Component.literal("Skill Tree"));
        this.companion = companion;
        this.parent = parent;
        this.tree = SkillTreeRegistry.get(ResourceLocation.parse(companion.getProfileId()));
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the world running while the tree is open.
        return false;
    }

    @Override
    protected void init() {
        // init runs on open and on every resize, so the tree is recentered for the new size and
        // any panning is reset, while zoom is kept.
        centerOnTree();
    }

    @Override
    public void added() {
        // Paired with removed(): the server is told that interaction begins when this screen opens
        // and ends when it is replaced.
        PacketDistributor.sendToServer(
            new CompanionActionPayload(companion.getId(), DialogueAction.BEGIN_INTERACT));
    }

    @Override
    public void removed() {
        PacketDistributor.sendToServer(
            new CompanionActionPayload(companion.getId(), DialogueAction.END_INTERACT));
    }

    /**
     * Centers the grid span horizontally and below the header vertically. Example: width 800,
     * maxCol 3, zoom 1 gives panX = (800 - 400) / 2 = 200; height 400, maxRow 2 gives panY = 30 +
     * 22 + (400 - 52 - 162) / 2 = 145.
     */
    private void centerOnTree() {
        if (tree == null) return;
        int maxCol = 0, maxRow = 0;
        for (SkillNode node : tree.nodes()) {
            maxCol = Math.max(maxCol, node.column());
            maxRow = Math.max(maxRow, node.row());
        }
        double topPad = 22;
        this.panX = (this.width - (maxCol + 1) * COL_W * zoom) / 2.0;
        // The max(0, ...) pins a tree taller than the space just under the header (y 52) instead
        // of pushing it up behind it; a wider tree gets a negative panX and must be dragged.
        this.panY = HEADER_H + topPad
            + Math.max(0, (this.height - HEADER_H - topPad - (maxRow + 1) * ROW_H * zoom) / 2.0);
        this.centered = true;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Called by the base render to paint a dark gradient behind everything.
        g.fillGradient(0, 0, this.width, this.height, 0xF00B0A12, 0xF6050507);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Checked every frame, so the screen closes as soon as the companion dies or leaves the
        // RECRUITED stage.
        if (!companion.isAlive() || companion.getStage() != RecruitStage.RECRUITED) {
            onClose();
            return;
        }
        // A locked Vision replaces the tree entirely, but the header is still drawn so Back keeps
        // working.
        if (companion.isVisionLocked()) {
            super.render(g, mouseX, mouseY, partialTick);
            drawVisionLocked(g, mouseX, mouseY);
            return;
        }
        if (!centered) centerOnTree();

        super.render(g, mouseX, mouseY, partialTick);

        if (tree == null) {
            g.drawCenteredString(this.font, "This companion has no skill tree yet.",
                this.width / 2, this.height / 2, C_DIM);
            drawHeader(g, mouseX, mouseY);
            return;
        }

        Map<String, Integer> ranks = companion.getNodeRanks();
        int available = companion.availablePoints();
        // Oscillates between 0 and 1 with a period of about 2.2 seconds (2π × 350 ms); it drives
        // the glow alpha of affordable nodes.
        float pulse = (float) (0.5 + 0.5 * Math.sin(Util.getMillis() / 350.0));

        // Inverts the canvas transform. Example: mouse 300, panX 200, zoom 2 gives tree x 50.
        double treeMx = (mouseX - panX) / zoom;
        double treeMy = (mouseY - panY) / zoom;
        boolean belowHeader = mouseY > HEADER_H;

        // Everything until popPose is drawn in tree-local coordinates; popping before drawHeader
        // keeps the header fixed while the canvas pans and zooms.
        g.pose().pushPose();
        g.pose().translate(panX, panY, 0);
        g.pose().scale((float) zoom, (float) zoom, 1f);

        // 1. Branch regions — soft tinted zones behind each branch.
        // For radial trees the region is a soft glow around each node.
        drawBranchRegions(g);

        // 2. Links between prerequisites and nodes, lit when both ends are owned.
        for (SkillNode node : tree.nodes()) {
            // Link colour: gold when both ends are owned, dim gold when only the prerequisite is
            // owned, dark otherwise. Links are drawn before nodes, so node bodies cover the ends
            // that meet at their centers.
            boolean nodeOwned = tree.ownedRank(node, ranks) >= 1;
            for (String prereqId : node.prerequisites()) {
                SkillNode prereq = tree.node(prereqId);
                // Unknown prerequisite ids are skipped rather than drawn.
                if (prereq == null) continue;
                boolean prereqOwned = tree.ownedRank(prereq, ranks) >= 1;
                int color = (prereqOwned && nodeOwned) ? C_GOLD : prereqOwned ? C_GOLD_DIM : C_LINE;
                connector(g, centerX(prereq), centerY(prereq), centerX(node), centerY(node), color);
            }
        }

        // 3. Nodes
        SkillNode hovered = null;
        for (SkillNode node : tree.nodes()) {
            drawNode(g, node, ranks, available, pulse);
            // When nodes overlap, the last one in tree order under the cursor wins.
            if (belowHeader && overNode(node, treeMx, treeMy)) hovered = node;
        }
        g.pose().popPose();

        // Drawn after the canvas so nodes scrolled beneath the header are covered.
        drawHeader(g, mouseX, mouseY);

        if (hovered != null) {
            // The tooltip is drawn last so it sits above both the canvas and the header.
            g.renderComponentTooltip(this.font, tooltip(hovered, ranks, available), mouseX, mouseY);
        }
    }

    /**
     * Grid trees get one rectangle per branch around the bounding box of its nodes, padded 5 on
     * each side, 22 above to make room for the label and 10 below; the LinkedHashMap keeps the
     * order in which branches first appear, so later branches paint over earlier ones.
     */
    private void drawBranchRegions(GuiGraphics g) {
        // Radial trees get a soft glow around each node rather than grouped rectangles.
        if (tree.radialLinks()) { drawRadialBranchRegions(g); return; }
        java.util.Map<String, int[]> bounds = new java.util.LinkedHashMap<>();
        for (SkillNode node : tree.nodes()) {
            int x = nodeX(node), y = nodeY(node);
            // Sentinel extremes make the first node of a branch set its bounds.
            int[] b = bounds.computeIfAbsent(node.branch(),
                k -> new int[]{ Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE });
            b[0] = Math.min(b[0], x);
            b[1] = Math.min(b[1], y);
            b[2] = Math.max(b[2], x + NODE_W);
            b[3] = Math.max(b[3], y + NODE_H);
        }
        for (var e : bounds.entrySet()) {
            int[] b = e.getValue();
            int x0 = b[0] - 5, y0 = b[1] - 22, x1 = b[2] + 5, y1 = b[3] + 10;
            g.fillGradient(x0, y0, x1, y1, branchTint(e.getKey(), 31), branchTint(e.getKey(), 10));
            drawBorder(g, x0, y0, x1 - x0, y1 - y0, branchTint(e.getKey(), 51));
            String label = branchLabel(e.getKey());
            if (!label.isEmpty()) {
                // ORing in 0xFF000000 makes the label fully opaque, so the 204 alpha passed to
                // branchTint has no effect on it.
                g.drawString(this.font, label, x0 + 6, y0 + 6, branchTint(e.getKey(), 204) | 0xFF000000);
            }
        }
    }

    /** Radial branch zones: a glow around every node; only keystones float the branch label. */
    private void drawRadialBranchRegions(GuiGraphics g) {
        // A 6-unit glow around each node, fading from alpha 34 at the top to 8 at the bottom.
        for (SkillNode node : tree.nodes()) {
            int x = nodeX(node), y = nodeY(node);
            int tint = branchTint(node.branch(), 34);
            g.fillGradient(x - 6, y - 6, x + NODE_W + 6, y + NODE_H + 6, tint, branchTint(node.branch(), 8));
        }
        // Keystones (a rank costing 6 or more) carry the branch label above them.
        for (SkillNode node : tree.nodes()) {
            String label = branchLabel(node.branch());
            if (label.isEmpty() || !isKeystone(node)) continue;
            int lw = this.font.width(label);
            // Centers the label over the node and places it 13 units above its top edge.
            int lx = nodeX(node) + NODE_W / 2 - lw / 2;
            int ly = nodeY(node) - 13;
            g.drawString(this.font, label, lx, ly, branchTint(node.branch(), 221) | 0xFF000000);
        }
    }

    /**
     * A node is a keystone when any of its ranks costs 6 or more; drawNode and tooltip repeat this
     * same test inline.
     */
    private static boolean isKeystone(SkillNode node) {
        for (SkillRank r : node.ranks()) {
            if (r.cost() >= 6) return true;
        }
        return false;
    }

    private int branchTint(String branch, int alpha) {
        SkillTree.Branch meta = tree.branch(branch);
        int rgb = meta != null ? meta.color() : 0xB89759;
        // Puts the alpha (0–255) in the top byte over the branch's RGB; unknown branches fall back
        // to the RGB of C_GOLD.
        return (alpha << 24) | rgb;
    }

    private String branchLabel(String branch) {
        SkillTree.Branch meta = tree.branch(branch);
        // The "trunk" branch and unknown branches have no label, and callers skip drawing when
        // they get an empty string.
        if (meta == null || "trunk".equals(branch)) return "";
        return meta.label();
    }

    /** Opaque header bar with points pill and back button, drawn on top of the canvas. */
    private void drawHeader(GuiGraphics g, int mouseX, int mouseY) {
        // Gradient bar, then a 1px gold rule and a 1px shadow line just under it.
        g.fillGradient(0, 0, this.width, HEADER_H, 0xF00C0C10, 0xCC09090C);
        g.fill(0, HEADER_H, this.width, HEADER_H + 1, C_GOLD);
        g.fill(0, HEADER_H + 1, this.width, HEADER_H + 2, 0x66000000);

        String name = CompanionRegistry.getOrMissing(
            ResourceLocation.parse(companion.getProfileId())).displayName();
        g.drawString(this.font, "✦ " + name, 12, 7, C_GOLD_BRIGHT);
        g.drawString(this.font, "Skill Tree", 12 + this.font.width("✦ " + name) + 8, 7, C_DIM);

        // Back button
        int backX = this.width - 58;
        boolean hov = mouseX >= backX && mouseX < backX + 50 && mouseY >= 6 && mouseY < 24;
        g.fill(backX, 6, backX + 50, 24, hov ? 0x44B89759 : 0x55000000);
        drawBorder(g, backX, 6, 50, 18, hov ? C_GOLD : C_GOLD_DIM);
        g.drawCenteredString(this.font, "← Back", backX + 25, 11, hov ? C_GOLD_BRIGHT : C_TEXT);

        // Points pill
        String pts = String.valueOf(companion.availablePoints());
        // The pill is 13 pixels plus the text width: the diamond sits at +7 and the digits at +12.
        // It is placed 10 pixels left of Back, with "Points" 6 pixels to its left.
        int pillW = 13 + this.font.width(pts);
        int pillX = backX - 10 - pillW;
        g.fill(pillX, 6, pillX + pillW, 24, 0x55000000);
        drawBorder(g, pillX, 6, pillW, 18, C_GOLD_DIM);
        diamond(g, pillX + 7, 15, 2, C_GOLD);
        g.drawString(this.font, pts, pillX + 12, 11, C_WHITE);
        String lbl = "Points";
        g.drawString(this.font, lbl, pillX - this.font.width(lbl) - 6, 11, C_DIM);
    }

    /**
     * Derives the node's state from the owned ranks. Innate counts as owned for styling, maxed
     * needs a positive maxRank, and affordable needs canBuy, a non-negative next cost and enough
     * points.
     */
    private void drawNode(GuiGraphics g, SkillNode node, Map<String, Integer> ranks, int available, float pulse) {
        int x = nodeX(node);
        int y = nodeY(node);
        int owned = tree.ownedRank(node, ranks);
        boolean innate = node.innate();
        boolean maxed = node.maxRank() > 0 && owned >= node.maxRank();
        boolean buyable = tree.canBuy(node, ranks);
        int cost = tree.nextRankCost(node, ranks);
        boolean affordable = buyable && cost >= 0 && cost <= available;
        boolean ownedAny = owned > 0 || innate;
        boolean keystone = false, unlocks = false;
        for (SkillRank r : node.ranks()) {
            if (r.cost() >= 6) keystone = true;
            for (NodeEffect effect : r.effects()) {
                if (effect instanceof NodeEffect.UnlockAbility) unlocks = true;
            }
        }

        // Cast shadow
        g.fill(x + 2, y + 3, x + NODE_W + 2, y + NODE_H + 3, C_SHADOW);

        // Outer glow
        if (ownedAny) {
            outerGlow(g, x, y, 0x2EB89759);
        } else if (affordable) {
            // Alpha runs from 40 to 108 as the pulse goes from 0 to 1.
            int a = (int) (40 + 68 * pulse);
            outerGlow(g, x, y, (a << 24) | 0x00E6CE8A);
        }

        // Body gradient + border, depending on whether the node is owned, affordable or buyable.
        int top, bottom, border;
        // Precedence: owned (or innate), then affordable, then buyable but too expensive, then
        // locked.
        if (ownedAny) {
            top = 0xCC2B2417; bottom = 0xF00B0B10; border = keystone ? C_GOLD_BRIGHT : C_GOLD;
        } else if (affordable) {
            top = 0xCC242430; bottom = 0xF00B0B10; border = C_WHITE;
        } else if (buyable) {
            top = 0xCC18181F; bottom = 0xF00A0A0E; border = C_GOLD_DIM;
        } else {
            top = 0xF00C0C0F; bottom = 0xF0070709; border = C_LINE;
        }
        g.fillGradient(x, y, x + NODE_W, y + NODE_H, top, bottom);
        // A dark 1px outer edge with the state-coloured border inset one pixel inside it.
        drawBorder(g, x, y, NODE_W, NODE_H, 0xFF09090D); // dark base edge
        drawBorder(g, x + 1, y + 1, NODE_W - 2, NODE_H - 2, border);

        // Keystone marker — an inner frame plus a diamond sigil on the top edge.
        if (keystone) {
            drawBorder(g, x + 3, y + 3, NODE_W - 6, NODE_H - 6, ownedAny ? 0x55E6CE8A : 0x33B89759);
            // The sigil is centered on the node's top edge, so half of it sticks out above the
            // node.
            diamond(g, x + NODE_W / 2, y, 3, ownedAny ? C_GOLD_BRIGHT : C_GOLD);
        }
        if (unlocks) {
            g.drawString(this.font, "✦", x + 5, y + 4, ownedAny ? C_GOLD_BRIGHT : C_GOLD_DIM);
        }

        // Title
        int titleColor = ownedAny ? C_WHITE : buyable ? C_TEXT : C_DIM;
        // Titles are cut to 72 pixels (node width minus 12) with an ellipsis.
        g.drawCenteredString(this.font, trim(node.title(), NODE_W - 12), x + NODE_W / 2, y + 6, titleColor);

        // Rank: segmented bar when ranked, otherwise a status line.
        int statusY;
        // Only nodes with more than one rank get a bar; the status line moves up from 13 to 20
        // above the bottom to leave room for it.
        if (node.maxRank() > 1) {
            rankBar(g, node.maxRank(), owned, x + 6, y + NODE_H - 8, NODE_W - 12);
            statusY = y + NODE_H - 20;
        } else {
            statusY = y + NODE_H - 13;
        }
        // Status precedence: Innate, then Maxed, then the next cost, which is green if affordable,
        // red if buyable but too expensive, and dim if locked.
        if (innate) {
            g.drawCenteredString(this.font, "Innate", x + NODE_W / 2, statusY, C_GOLD);
        } else if (maxed) {
            g.drawCenteredString(this.font, "Maxed", x + NODE_W / 2, statusY, C_GOLD_BRIGHT);
        } else {
            String num = String.valueOf(cost);
            // A cost block is a diamond plus a 7-pixel offset and the digits, centered as one
            // unit.
            int blockW = 7 + this.font.width(num);
            int sx = x + NODE_W / 2 - blockW / 2;
            diamond(g, sx + 2, statusY + 4, 2, affordable ? C_GOLD : C_GOLD_DIM);
            g.drawString(this.font, num, sx + 7, statusY,
                affordable ? C_GREEN : buyable ? C_RED : C_DIM);
        }
    }

    /** Segmented rank bar — filled segments are gold with a bright top edge. */
    private void rankBar(GuiGraphics g, int maxRank, int owned, int x, int y, int w) {
        int gap = 2;
        // Example: w 72 and maxRank 3 give (72 - 4) / 3 = 22-pixel segments; integer division
        // leaves any leftover pixels blank at the right.
        int seg = (w - (maxRank - 1) * gap) / maxRank;
        for (int i = 0; i < maxRank; i++) {
            int sx = x + i * (seg + gap);
            g.fill(sx, y, sx + seg, y + 4, i < owned ? C_GOLD : 0x55000000);
            // Owned segments get a bright 1px top edge; empty ones get a faint outline instead.
            if (i < owned) g.fill(sx, y, sx + seg, y + 1, C_GOLD_BRIGHT);
            else drawBorder(g, sx, y, seg, 4, 0x33B89759);
        }
    }

    /** A small filled diamond centered at cx (used for keystone edge sigils and cost pips). */
    private void diamond(GuiGraphics g, int cx, int cy, int r, int color) {
        // Each row dy is 2*(r - |dy|) + 1 pixels wide, so r 2 gives rows of 1, 3, 5, 3, 1 pixels.
        for (int dy = -r; dy <= r; dy++) {
            int half = r - Math.abs(dy);
            g.fill(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color);
        }
    }

    /**
     * Four 2-pixel strips around the node rather than a filled rectangle, so the body itself is
     * not tinted.
     */
    private void outerGlow(GuiGraphics g, int x, int y, int color) {
        g.fill(x - 2, y - 2, x + NODE_W + 2, y, color);
        g.fill(x - 2, y + NODE_H, x + NODE_W + 2, y + NODE_H + 2, color);
        g.fill(x - 2, y, x, y + NODE_H, color);
        g.fill(x + NODE_W, y, x + NODE_W + 2, y + NODE_H, color);
    }

    /**
     * Builds the lines as title, keystone tag, wrapped description, then rank details; innate
     * nodes stop after "Always active."
     */
    private List<Component> tooltip(SkillNode node, Map<String, Integer> ranks, int available) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(node.title()).withColor(C_GOLD_BRIGHT));

        boolean keystone = false;
        for (SkillRank r : node.ranks()) if (r.cost() >= 6) keystone = true;
        if (keystone) lines.add(Component.literal("◆ Keystone").withColor(C_GOLD));

        for (String line : wrap(node.description(), 42)) {
            lines.add(Component.literal(line).withColor(0xFFB6A98E));
        }
        int owned = tree.ownedRank(node, ranks);
        if (node.innate()) {
            lines.add(Component.literal("Always active.").withColor(0xFF7FA8C7));
            return lines;
        }
        lines.add(Component.literal("Rank " + owned + " / " + node.maxRank()).withColor(C_TEXT));

        if (owned > 0) {
            // Rank r is stored at index r - 1, so 2 owned ranks show ranks[1] as the current one.
            SkillRank current = node.ranks().get(owned - 1);
            lines.add(Component.literal("Now: " + current.description()).withColor(0xFF8FA98F));
        }
        // Returning here means the next-rank lookup below only runs while owned is less than
        // maxRank.
        if (owned >= node.maxRank()) {
            lines.add(Component.literal("Fully upgraded.").withColor(C_GOLD));
            return lines;
        }
        int cost = tree.nextRankCost(node, ranks);
        SkillRank next = node.ranks().get(owned);
        lines.add(Component.literal("Next: " + next.description() + "  (Cost " + cost + ")").withColor(0xFFCBB87A));

        // Lists the titles of known prerequisites that have no rank yet; the three outcomes mirror
        // the click checks in mouseClicked.
        if (!tree.canBuy(node, ranks)) {
            List<String> missing = new ArrayList<>();
            for (String prereqId : node.prerequisites()) {
                SkillNode prereq = tree.node(prereqId);
                if (prereq != null && tree.ownedRank(prereq, ranks) < 1) missing.add(prereq.title());
            }
            lines.add(Component.literal("Requires: " + String.join(", ", missing)).withColor(C_RED));
        } else if (cost > available) {
            lines.add(Component.literal("Not enough points.").withColor(C_RED));
        } else {
            lines.add(Component.literal("Click to learn.").withColor(C_GREEN));
        }
        return lines;
    }

    /** Full-screen "Vision sleeps" panel, drawn over the background while the Vision is locked. */
    private void drawVisionLocked(GuiGraphics g, int mouseX, int mouseY) {
        int cx = this.width / 2, cy = this.height / 2;
        g.drawCenteredString(this.font, "\"My Vision sleeps.\"", cx, cy - 26, C_GOLD);
        g.drawCenteredString(this.font, "The power I once wore was never mine to keep —", cx, cy - 6, C_DIM);
        g.drawCenteredString(this.font, "and what is truly mine has not yet awakened.", cx, cy + 6, C_DIM);
        g.drawCenteredString(this.font, "⸻  Act II — coming soon  ⸻", cx, cy + 30, C_GOLD_BRIGHT);
        // Drawn after the text so the Back button stays visible and clickable.
        drawHeader(g, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Back is tested first, so it works even with no tree or with a locked Vision.
        int backX = this.width - 58;
        if (mx >= backX && mx < backX + 50 && my >= 6 && my < 24) {
            onClose();
            return true;
        }
        // Learning needs a tree, an unlocked Vision, the left button and a press below the header.
        if (tree != null && !companion.isVisionLocked() && button == 0 && my > HEADER_H) {
            Map<String, Integer> ranks = companion.getNodeRanks();
            int available = companion.availablePoints();
            double treeMx = (mx - panX) / zoom;
            double treeMy = (my - panY) / zoom;
            for (SkillNode node : tree.nodes()) {
                // The first node in tree order under the cursor that passes canBuy and is
                // affordable sends only its id and consumes the click. Ranks shown here change
                // only once the companion's own rank data changes.
                if (overNode(node, treeMx, treeMy) && tree.canBuy(node, ranks)) {
                    int cost = tree.nextRankCost(node, ranks);
                    if (cost >= 0 && cost <= available) {
                        PacketDistributor.sendToServer(
                            new SkillNodePayload(companion.getId(), node.id()));
                        return true;
                    }
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    // ── Pan & zoom ──
    @Override
    public boolean mouseDragged(double mx, double my, int button, double dragX, double dragY) {
        // Pan is in screen pixels, so a drag moves the canvas 1:1 at any zoom.
        if (button == 0) {
            panX += dragX;
            panY += dragY;
            return true;
        }
        return super.mouseDragged(mx, my, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        double old = zoom;
        // Each wheel notch changes zoom by 0.1, clamped to the range 0.55–1.6; the event is
        // consumed even when the clamp leaves zoom unchanged.
        zoom = Mth.clamp(zoom + scrollY * 0.1, 0.55, 1.6);
        if (zoom != old) {
            // Keeps the tree point under the cursor fixed. Example: mouse 400, panX 200, zoom 1 →
            // 1.1 gives tree x 200 and new panX 400 - 220 = 180.
            double treeMx = (mx - panX) / old;
            double treeMy = (my - panY) / old;
            panX = mx - treeMx * zoom;
            panY = my - treeMy * zoom;
        }
        return true;
    }

    @Override
    public void onClose() {
        // Returns to the parent screen; removed() then sends END_INTERACT.
        Minecraft.getInstance().setScreen(parent);
    }

    // ── Node / link geometry (tree-local coordinates) ──
    private int nodeX(SkillNode node) {
        // Column 2 maps to 2 * 100 + 8 = 208; the 8-unit margin applies to both axes.
        return (int) (node.column() * COL_W + 8.0);
    }

    private int nodeY(SkillNode node) {
        return (int) (node.row() * ROW_H + 8.0);
    }

    /**
     * Node centers are offset by 42 and 19; the link endpoints use them.
     */
    private int centerX(SkillNode node) {
        return nodeX(node) + NODE_W / 2;
    }

    private int centerY(SkillNode node) {
        return nodeY(node) + NODE_H / 2;
    }

    private boolean overNode(SkillNode node, double treeX, double treeY) {
        int x = nodeX(node), y = nodeY(node);
        // A half-open rectangle, matching the pixel range the node fill covers.
        return treeX >= x && treeX < x + NODE_W && treeY >= y && treeY < y + NODE_H;
    }

    /** Connector between two nodes. Grid trees use an orthogonal bent trace; radial trees draw
     *  a straight line from node to node. */
    private void connector(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        if (tree.radialLinks()) { straightLink(g, x1, y1, x2, y2, color); return; }
        // Bent trace: down to the midpoint y, across, then down. Example: centers at y 27 and 135
        // turn at y 81.
        int midY = (y1 + y2) / 2;
        vSeg(g, x1, y1, midY, color);
        hSeg(g, x1, x2, midY, color);
        vSeg(g, x2, midY, y2, color);
    }

    /** A straight 2px-wide trace between two point-centers (Bresenham-free: steps along the line). */
    private void straightLink(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        int dx = x2 - x1, dy = y2 - y1;
        // Stepping along the longer axis gives one 2x2 square per pixel; with dx 100 and dy 50, y
        // advances on every other step because integer division truncates.
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        // A zero-length link draws a single square and avoids dividing by zero steps.
        if (steps == 0) { g.fill(x1 - 1, y1 - 1, x1 + 1, y1 + 1, color); return; }
        for (int i = 0; i <= steps; i++) {
            int px = x1 + dx * i / steps, py = y1 + dy * i / steps;
            g.fill(px - 1, py - 1, px + 1, py + 1, color);
        }
    }

    /** 2px-wide vertical hairline. */
    private void vSeg(GuiGraphics g, int x, int ya, int yb, int color) {
        // Min and max let the endpoints come in either order; the 2-pixel width runs from x-1 to
        // x+1.
        g.fill(x - 1, Math.min(ya, yb), x + 1, Math.max(ya, yb), color);
    }

    /** 2px-wide horizontal hairline. */
    private void hSeg(GuiGraphics g, int xa, int xb, int y, int color) {
        g.fill(Math.min(xa, xb), y - 1, Math.max(xa, xb), y + 1, color);
    }

    /**
     * A 1-pixel frame drawn inside the w×h box, one strip per side.
     */
    private void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    private String trim(String text, int maxWidth) {
        if (this.font.width(text) <= maxWidth) return text;
        // Drops one character at a time until the text plus "…" fits, always keeping at least one
        // character, so a very narrow width can still overflow.
        while (text.length() > 1 && this.font.width(text + "…") > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "…";
    }

    /**
     * Wraps by character count, not pixel width, splitting on single spaces; a word longer than
     * maxChars stays whole on its own line, and empty text yields no lines.
     */
    private static List<String> wrap(String text, int maxChars) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            // Example with 42: a 38-character line plus a 5-letter word would reach 44, so the
            // line is flushed first.
            if (line.length() > 0 && line.length() + 1 + word.length() > maxChars) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }
}
