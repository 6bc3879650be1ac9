/*
 * Draws a client hub screen as one centred panel with a tab row, a body for the active tab and a
 * status line, and turns clicks, drags, wheel turns and typing into tab switches, installs,
 * setting changes and scrolling. Each render pass clears and refills the hit lists (tab
 * rectangles, rows, tiles, buttons, links and setting rows), and the input handlers test the mouse
 * against what the last frame recorded, so a click only works once a frame has been drawn. The
 * status text and tooltip are reset each frame, and whichever hovered element draws last
 * overwrites them. Install, update and sync work goes to the catalogue, storage and downloader
 * classes, and results come back as local chat messages.
 */
package com.lanvetix.wanderers.client.hub;

import com.lanvetix.wanderers.BuildFlags;
import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.client.WanderersSounds;
import com.lanvetix.wanderers.client.catalog.CompanionCatalog;
import com.lanvetix.wanderers.client.catalog.CompanionCatalogEntry;
import com.lanvetix.wanderers.client.catalog.CompanionDownloader;
import com.lanvetix.wanderers.companion.CompanionProfile;
import com.lanvetix.wanderers.companion.CompanionRegistry;
import com.lanvetix.wanderers.companion.CompanionStats;
import com.lanvetix.wanderers.companion.CompanionStorage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * The Wanderers Across Worlds hub: a tabbed panel for the catalogue, the chronicle, credits,
 * sync and settings, opened behind a short title splash once a session.
 */
public class WanderersHubScreen extends Screen {

    /**
     * ARGB colours in the form GuiGraphics.fill takes them, with the top byte as opacity; C_SCRIM
     * and C_TAB_ACTIVE are the translucent ones, so the hover tint lets the row beneath show
     * through.
     */
    private static final int C_GOLD = 0xFFB89759;
    private static final int C_WHITE = 0xFFFFFFFF;
    private static final int C_TEXT = 0xFFC4B59D;
    private static final int C_TEXT_DIM = 0xFF6B6358;
    private static final int C_PANEL = 0xFF0A0A0F;
    private static final int C_BORDER = 0xFF2A251E;
    private static final int C_SCRIM = 0xE0050507;
    private static final int C_TAB_ACTIVE = 0x30B89759;
    // The intro splash shows once a session; reopening the hub goes straight to the content.
    private static final long SPLASH_MILLIS = 1800L;
    /**
     * Static, so every hub instance sees it for as long as the class stays loaded; dismissSplash
     * and onTab set it, and init reads it, so after the first dismissal no later instance shows
     * the splash.
     */
    private static boolean splashShownThisSession = false;
    /**
     * Decided per instance in init; while true, render draws only the splash and every click or
     * key press does nothing but dismiss it.
     */
    private boolean showingSplash;
    private long splashStart;
    /**
     * The starting tab depends on the build: the remote-content build opens on HOME, the other on
     * the WARNING notice; onTab can replace either before the screen is shown.
     */
    private HubTab activeTab = BuildFlags.REMOTE_CONTENT ? HubTab.HOME : HubTab.WARNING;
    /**
     * Rewritten every frame: render first sets it to the active tab's description, then any
     * hovered tab, row, pill or link drawn later replaces it.
     */
    private String statusText = "";
    /**
     * The mouse position copied at the top of each render, so the drawing helpers can test hover
     * without being passed the mouse; between frames it holds the last drawn position.
     */
    private int hoverX;
    private int hoverY;
    /**
     * One rectangle per tab drawn this frame; mouseClicked walks it first, so a tab click wins
     * over anything beneath.
     */
    private final List<TabRect> tabRects = new ArrayList<>();
    /** Companion rows on the Companions tab, rebuilt each frame. */
    private final List<CompanionRow> companionRows = new ArrayList<>();
    /** Which companion's detail the browse view shows. */
    private String selectedCompanionId;
    /** The install/toggle button under that detail, rebuilt each frame. */
    private final int[] actionButton = new int[4]; // x, y, w, h
    /**
     * Cleared at the start of renderCompanions and set only when renderDetail draws the button, so
     * a click while the Installed view or an empty catalogue is showing cannot fire a button left
     * over from an earlier frame.
     */
    private boolean actionButtonVisible;
    private CompanionCatalogEntry actionEntry;
    /** Scroll offset of the selected companion's detail, in pixels. */
    private int detailScroll;
    /**
     * The raw id that detailScroll belongs to; when the selected companion's raw id differs,
     * renderDetail resets the scroll to 0 so a new companion opens at the top.
     */
    private String detailScrollFor;
    /** Where the detail view's scrolling part sits this frame, for the wheel. */
    private final int[] detailBox = new int[4];
    /** Add-on install buttons on the browse detail, rebuilt each frame. */
    private final List<AddonButton> addonButtons = new ArrayList<>();
    /** The browse view's search text and whether its box takes typing. */
    private String searchQuery = "";
    /**
     * Set by a click inside the search box, and cleared by a click elsewhere on the Companions
     * tab, by Escape or by Enter; charTyped only appends while it is true.
     */
    private boolean searchFocused;
    /**
     * The search field's last drawn x, y, width and height, which mouseClicked uses for focus and
     * the clear hit test.
     */
    private final int[] searchBox = new int[4];
    /** Which view the Companions tab shows, and where it is scrolled to. */
    private CompanionsView companionsView = CompanionsView.BROWSE;

    /**
     * Pixel offset of the Installed grid; the wheel only keeps it at or above 0, and
     * renderInstalledGrid clamps it to the grid's current maximum each frame.
     */
    private int installScroll;
    /** Top edge of the Installed grid's visible area this frame. */
    private int installGridTop;
    /**
     * These three work the same way: the wheel moves them, and their tab's render clamps them to
     * [0, content height − view height].
     */
    private int chronicleScroll;
    private int creditsScroll;
    private int browseScroll;

    /**
     * The two views the Companions tab switches between.
     */
    private enum CompanionsView {
        /**
         * Declaration order is the order renderModeToggle draws the switch, left to right; label
         * is the switch text and status is the hover line.
         */
        BROWSE("Browse", "Browse and install companions"),
        INSTALLED("Installed", "Manage installed companions — turn them on or off");

        final String label;
        final String status;

        CompanionsView(String label, String status) {
            this.label = label;
            this.status = status;
        }
    }

    /** The portrait tiles of the Installed view, rebuilt each frame. */
    private final List<TileRect> installTiles = new ArrayList<>();
    /**
     * One hit rectangle per view switch, rebuilt by renderModeToggle; a click on the view already
     * shown leaves installScroll alone.
     */
    private final List<ModeButton> modeButtons = new ArrayList<>();

    /** The Sync tab's buttons, rebuilt each frame. */
    private final List<SyncButton> syncButtons = new ArrayList<>();

    /**
     * buildSyncCode prepends this marker, and importSyncCode rejects any clipboard text that does
     * not start with it once trimmed.
     */
    private static final String SYNC_PREFIX = "WAW1:";

    /**
     * The four Sync tab buttons; mouseClicked maps each to checkForUpdates, updateAll,
     * copySyncCode or importSyncCode.
     */
    private enum SyncAction { CHECK, UPDATE_ALL, COPY, IMPORT }

    /** Rows of the active tab that respond to a click (Settings). */
    private final List<ClickRegion> settingRows = new ArrayList<>();

    /** The Settings tab's companion-voice slider, so a click can start dragging it. */
    private int voiceSliderX, voiceSliderY, voiceSliderW = -1, voiceSliderH, voiceTrackX, voiceTrackW = 1;
    /**
     * True from a press on the voice slider until release. Before the slider is first drawn,
     * voiceSliderW is −1 so no click matches it, and voiceTrackW is 1 so voiceValueAt never
     * divides by zero.
     */
    private boolean draggingVoice;

    /** Worlds whose companion lists are folded away on the browse list. */
    private final Set<String> collapsedWorlds = new java.util.HashSet<>();

    /** Where each world heading sits this frame, for collapse clicks. */
    private final List<WorldHeader> worldHeaders = new ArrayList<>();

    /** Clickable external links drawn this frame. */
    private final List<LinkRegion> links = new ArrayList<>();

    /** A tooltip to draw over the finished frame; cleared each frame. */
    private java.util.List<FormattedCharSequence> pendingTooltip;
    /**
     * Where the pending tooltip is drawn: the mouse position when renderAuthorLine set it.
     */
    private int tooltipX;
    private int tooltipY;

    /** The Modrinth page of the edition with the install manager. */
    private static final String MODRINTH_URL = "https://modrinth.com/mod/wanderers-across-worlds";

    /**
     * The open sound plays on every construction, so building a hub instance that is never shown
     * still plays it.
     */
    public WanderersHubScreen() {
        super(Component.literal("Wanderers Across Worlds"));
        WanderersSounds.playOpen();
    }

    /**
     * Open directly on a given tab instead of the starting one.
     */
    public WanderersHubScreen onTab(HubTab tab) {
        // Returns this so it can be chained onto the constructor before the screen is set.
        this.activeTab = tab;
        splashShownThisSession = true; // a deep link is never a first launch
        return this;
    }

    @Override
    public void onClose() {
        WanderersSounds.playClose();
        super.onClose();
    }

    @Override
    protected void init() {
        com.lanvetix.wanderers.client.ChronicleCache.allowRefresh();
        // The intro plays when the hub is first opened, unless the player turned the
        // intro off in settings.
        showingSplash = !splashShownThisSession && com.lanvetix.wanderers.client.WanderersSettings.showSplash();
        // Only taken when the splash is going to show, so splashStart is meaningful exactly while
        // showingSplash is true.
        if (showingSplash) splashStart = net.minecraft.Util.getMillis();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // A light gradient over the game instead of the usual background.
        g.fillGradient(0, 0, width, height, 0x55050507, 0x99050507);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Drawn first so the panel, splash and tooltip land over the background.
        super.render(g, mouseX, mouseY, partialTick);
        this.hoverX = mouseX;
        this.hoverY = mouseY;
        if (showingSplash) {
            // After 1800 ms the splash clears itself, and this same frame falls through to draw
            // the hub, so no blank frame appears between them.
            if (net.minecraft.Util.getMillis() - splashStart > SPLASH_MILLIS) {
                dismissSplash();
            } else {
                renderSplash(g);
                return;
            }
        }
        // Reset only past the splash branch; during the splash the old hit lists linger, but
        // mouseClicked dismisses the splash before consulting any of them.
        pendingTooltip = null;
        links.clear();

        // The panel is at most 360×200 and keeps a 16 px margin on each side of smaller windows;
        // for example, a window 427 wide gives pw 360 and x (427 − 360) / 2 = 33.
        int pw = Math.min(this.width - 32, 360);
        int ph = Math.min(this.height - 32, 200);
        int x = (this.width - pw) / 2;
        int y = (this.height - ph) / 2;

        g.fill(x, y, x + pw, y + ph, C_PANEL);
        drawFrame(g, x, y, pw, ph, C_BORDER);
        // A single gold rule along the top edge.
        g.fill(x, y, x + pw, y + 1, C_GOLD);

        g.drawCenteredString(this.font, "✦ WANDERERS ACROSS WORLDS ✦", x + pw / 2, y + 8, C_GOLD);

        // The status line describes the active tab unless something hovered says otherwise.
        statusText = activeTab.description();

        int tabY = y + 24;
        // The tab row sits 24 px below the panel top, under the title, and spans the panel less a
        // 10 px inset on each side.
        layoutAndRenderTabs(g, x + 10, tabY, mouseX, mouseY, pw - 20);

        // The body starts 46 px down, below the tab row and its gold underline, and stops 16 px
        // above the panel bottom, which leaves room for the status rule and line.
        int bodyTop = y + 46;
        int bodyBottom = y + ph - 16;
        renderActiveTab(g, x + 14, bodyTop, x + pw - 14, bodyBottom);

        // Status line under a rule; a longer line wraps into a box that grows upward.
        g.fill(x + 1, y + ph - 14, x + pw - 1, y + ph - 13, C_BORDER);
        // Wrapped to the panel width less its insets; a single line draws in place, and more lines
        // switch to the raised box below.
        java.util.List<FormattedCharSequence> status =
                this.font.split(Component.literal("ℹ " + statusText), pw - 20);
        int textTop = y + ph - 11;
        if (status.size() > 1) {
            int boxTop = y + ph - 14;
            // Each line is 10 px, plus 3 px above and 2 below; three lines make a box 35 px tall
            // starting at the status rule.
            int boxBottom = boxTop + 3 + status.size() * 10 + 2;
            // Keep the box on screen, and draw it above everything else.
            int over = boxBottom - (this.height - 2);
            if (over > 0) { boxTop -= over; boxBottom -= over; }
            g.pose().pushPose();
            // The z lift makes the box cover the body content drawn earlier this frame.
            g.pose().translate(0.0F, 0.0F, 300.0F);
            g.fill(x, boxTop, x + pw, boxBottom, C_PANEL);
            drawFrame(g, x, boxTop, pw, boxBottom - boxTop, C_BORDER);
            textTop = boxTop + 3;
            for (int i = 0; i < status.size(); i++) {
                g.drawString(this.font, status.get(i), x + 10, textTop + i * 10, C_TEXT_DIM);
            }
            g.pose().popPose();
        } else {
            g.drawString(this.font, status.get(0), x + 10, textTop, C_TEXT_DIM);
        }

        // Drawn last, over the finished frame.
        if (pendingTooltip != null) g.renderTooltip(this.font, pendingTooltip, tooltipX, tooltipY);
    }

    private void layoutAndRenderTabs(GuiGraphics g, int startX, int rowY, int mouseX, int mouseY,
                                     int maxWidth) {
        tabRects.clear();
        List<HubTab> shown = new ArrayList<>();
        int labelWidth = 0;
        for (HubTab tab : HubTab.values()) {
            // SYNC only exists in the remote-content build and WARNING only in the other, so
            // exactly one of the two appears.
            if (tab == HubTab.SYNC && !BuildFlags.REMOTE_CONTENT) continue; // install manager only
            if (tab == HubTab.WARNING && BuildFlags.REMOTE_CONTENT) continue; // other edition only
            shown.add(tab);
            labelWidth += this.font.width(tab.label());
        }
        // Tighten the padding and gaps when the labels don't fit.
        int pad = 14;
        int gap = 4;
        // Tries 14/4, then 8/2, then 4/1; with 6 tabs, 250 px of labels and 340 px available, 250
        // + 84 + 20 = 354 is too wide, and 250 + 48 + 10 = 308 fits at the second size. If even
        // 4/1 is too wide, the row simply overflows.
        if (labelWidth + shown.size() * pad + (shown.size() - 1) * gap > maxWidth) { pad = 8; gap = 2; }
        if (labelWidth + shown.size() * pad + (shown.size() - 1) * gap > maxWidth) { pad = 4; gap = 1; }
        int cursor = startX;
        for (HubTab tab : shown) {
            int w = this.font.width(tab.label()) + pad;
            int h = 14;
            // Hover uses the rectangle being drawn this frame, while clicks use tabRects from the
            // last frame; both match as long as the labels and width stay the same.
            boolean hovered = isInside(mouseX, mouseY, cursor, rowY, w, h);
            boolean active = tab == activeTab;

            if (active || hovered) {
                g.fill(cursor, rowY, cursor + w, rowY + h, C_TAB_ACTIVE);
            }
            if (active) {
                g.fill(cursor, rowY + h, cursor + w, rowY + h + 1, C_GOLD);
            }

            g.drawString(this.font, tab.label(), cursor + pad / 2, rowY + 3, active ? C_WHITE : (hovered ? C_GOLD : C_TEXT));

            // A hovered tab's description replaces the one set at the top of render.
            if (hovered) statusText = tab.description();
            tabRects.add(new TabRect(tab, cursor, rowY, w, h));
            DevHooks.client.target(tab.label(), cursor, rowY, w, h);
            cursor += w + gap;
        }
    }

    private void renderActiveTab(GuiGraphics g, int left, int top, int right, int bottom) {
        // A tab this build does not draw in the row can still become active through onTab, and
        // then renders here anyway.
        switch (activeTab) {
            case WARNING -> renderWarning(g, left, top, right, bottom);
            case HOME -> renderHome(g, left, top, right, bottom);
            case COMPANIONS -> renderCompanions(g, left, top, right, bottom);
            case CHRONICLE -> renderChronicle(g, left, top, right, bottom);
            case CREDITS -> renderCredits(g, left, top, right, bottom);
            case SYNC -> renderSync(g, left, top, right, bottom);
            case SETTINGS -> renderSettings(g, left, top, right, bottom);
        }
    }

    /** The CurseForge notice: the hub here has no install manager, and says where one is. */
    private void renderWarning(GuiGraphics g, int left, int top, int right, int bottom) {
        // Text blocks stack with drawWrappedReturn, which returns the y under each block, so the
        // link line lands below however many lines the wrapping produced.
        int w = right - left;
        int y = top;
        g.drawString(this.font, "⚠ CurseForge edition", left, y, C_GOLD);
        y += 16;
        y = drawWrappedReturn(g, "This edition of Wanderers Across Worlds has no install"
                + " manager. Companions cannot be downloaded or updated from this hub, and"
                + " customizations (the visual add-ons) cannot be installed.", left, y, w, C_TEXT);
        y += 8;
        y = drawWrappedReturn(g, "The companions built into this edition are all here and ready:"
                + " meet them in the world with the Astrolabe of Worlds.", left, y, w, C_TEXT_DIM);
        y += 12;
        renderLinkCredit(g, "The install manager is only in the edition on", "Modrinth",
                MODRINTH_URL, left, y, w);
    }

    private void renderSettings(GuiGraphics g, int left, int top, int right, int bottom) {
        // Rebuilt every frame: the toggles, action buttons and add-on rows below each add their
        // ClickRegion as they draw.
        settingRows.clear();
        // Uses the content height measured at the end of the previous frame, so the first frame of
        // this tab has a maximum of 0 and no scrollbar until the height is known.
        int maxScroll = Math.max(0, settingsContentHeight - (bottom - top));
        settingsScroll = net.minecraft.util.Mth.clamp(settingsScroll, 0, maxScroll);
        settingsViewTop = top;
        settingsViewBottom = bottom;
        // The scrollbar takes the right edge the scrollable view would otherwise reach.
        int width = (right - left) - (maxScroll > 0 ? 5 : 0);
        right = left + width;
        // The clip reaches 5 px past the narrowed right edge, back to the full body width, so the
        // scrollbar strip is inside it. Clipping only hides drawing; the rows guard their own
        // clicks with the view bounds.
        g.enableScissor(left, top, right + 5, bottom);
        // Rows are laid out from top minus the scroll, so scrolling by 20 moves everything up 20
        // px.
        int yy = top - settingsScroll;

        // Only the edition with remote content has a catalogue to refresh.
        if (BuildFlags.REMOTE_CONTENT) {
        // ── Catalogue ────────────────────────────────────────────────────────────
        g.drawString(this.font, "Catalogue", left, yy, C_GOLD);
        yy += 12;
        // Each lambda reads the current setting and writes its opposite, so a click always flips
        // whatever value is saved at that moment.
        yy = drawToggle(g, "Refresh the catalogue at startup", left, yy, width,
                com.lanvetix.wanderers.client.WanderersSettings.refreshCatalogueOnStartup(),
                () -> {
                    com.lanvetix.wanderers.client.WanderersSettings.setRefreshCatalogueOnStartup(
                            !com.lanvetix.wanderers.client.WanderersSettings.refreshCatalogueOnStartup());
                },
                "Fetch the list of downloadable companions when the game starts");

        // A manual refresh, so the catalogue can be read again without restarting.
        String state = switch (CompanionCatalog.status()) {
            case LOADING -> "Refreshing…";
            case LOADED -> CompanionCatalog.entries().size() + " companion(s) known to the site.";
            case FAILED -> "The site is unreachable.";
            case NOT_LOADED -> "The catalogue has not been read yet.";
        };
        g.drawString(this.font, state, left + 3, yy + 3, C_TEXT_DIM);
        // While a refresh is in flight the button is drawn disabled and adds no click region, so a
        // second refresh cannot start from here.
        boolean busy = CompanionCatalog.status() == CompanionCatalog.Status.LOADING;
        // Right-aligned: its 74 px width ends at the row's right edge.
        drawActionButton(g, "⟳ Refresh now", left + width - 74, yy, 74, 14, !busy,
                this::checkForUpdates, busy ? "Already refreshing…"
                : "Read the site's catalogue again, without restarting");
        yy += 20;
        g.fill(left, yy, right, yy + 1, C_BORDER);
        yy += 6;
        }

        // ── Visual add-ons: customizations no companion owns ────────────────────
        yy = renderVisualAddons(g, left, yy, width);

        // ── Interface ──────────────────────────────────────────────────────────────────
        g.drawString(this.font, "Interface", left, yy, C_GOLD);
        yy += 12;
        yy = drawToggle(g, "Speech bubbles", left, yy, width,
                com.lanvetix.wanderers.client.WanderersSettings.speechBubbles(),
                () -> com.lanvetix.wanderers.client.WanderersSettings.setSpeechBubbles(
                        !com.lanvetix.wanderers.client.WanderersSettings.speechBubbles()),
                "Float what a companion says above her head; off leaves it in chat only");
        // Uses the full overload: when cinematicsAvailable is false the row dims, shows its second
        // status on hover and adds no click region, though the pill still shows the saved value.
        yy = drawToggle(g, "Cinematics", left, yy, width,
                com.lanvetix.wanderers.client.WanderersSettings.cinematicUltimates(),
                cinematicsAvailable(),
                () -> com.lanvetix.wanderers.client.WanderersSettings.setCinematicUltimates(
                        !com.lanvetix.wanderers.client.WanderersSettings.cinematicUltimates()),
                "Singleplayer only: the camera films Ultimates and a companion first joining you; you can't be hurt meanwhile",
                "Singleplayer only: with anyone else in the world (a server, LAN) there are no cinematics");
        // The row appears only when a mod with the id "chat_heads" is loaded; without it the rows
        // below move up by one.
        if (net.neoforged.fml.ModList.get().isLoaded("chat_heads")) {
            yy = drawToggle(g, "Companion chat heads", left, yy, width,
                    com.lanvetix.wanderers.client.WanderersSettings.chatHeads(),
                    () -> com.lanvetix.wanderers.client.WanderersSettings.setChatHeads(
                            !com.lanvetix.wanderers.client.WanderersSettings.chatHeads()),
                    "Draw a companion's head beside her chat line, the way Chat Heads does for players");
        }
        // ── Voices ────────────────────────────────────────────────────────────────────────
        yy = drawToggle(g, "Mute companion voices", left, yy, width,
                com.lanvetix.wanderers.client.WanderersSettings.voicesMuted(),
                () -> com.lanvetix.wanderers.client.WanderersSettings.setVoicesMuted(
                        !com.lanvetix.wanderers.client.WanderersSettings.voicesMuted()),
                "Silence every companion voice; their words still show in bubbles and chat");
        yy = drawVoiceSlider(g, "Companion voices", left, yy, width,
                com.lanvetix.wanderers.client.WanderersSettings.voiceFrequency(),
                "How often companions voice themselves — at 0 their voices are off entirely, spoken lines included");
        yy = drawToggle(g, "Show the intro splash", left, yy, width,
                com.lanvetix.wanderers.client.WanderersSettings.showSplash(),
                () -> com.lanvetix.wanderers.client.WanderersSettings.setShowSplash(
                        !com.lanvetix.wanderers.client.WanderersSettings.showSplash()),
                "Play the title animation the first time the hub opens each session");

        // ── Fighting ────────────────────────────────────────────────────────
        g.fill(left, yy + 2, right, yy + 3, C_BORDER);
        yy += 8;
        g.drawString(this.font, "Fighting", left, yy, C_GOLD);
        yy += 12;
        yy = drawToggle(g, "Companions fall back when I sprint", left, yy, width,
                com.lanvetix.wanderers.client.WanderersSettings.retreatWithLeader(),
                () -> com.lanvetix.wanderers.client.WanderersSettings.setRetreatWithLeader(
                        !com.lanvetix.wanderers.client.WanderersSettings.retreatWithLeader()),
                "On: sprint away from a fight and they break off to run with you. "
                        + "Off: they fight on until it is over");
        yy = drawToggle(g, "Element icons over foes", left, yy, width,
                com.lanvetix.wanderers.client.WanderersSettings.elementIcons(),
                () -> com.lanvetix.wanderers.client.WanderersSettings.setElementIcons(
                        !com.lanvetix.wanderers.client.WanderersSettings.elementIcons()),
                "Show the element sitting on a foe (Hydro, Cryo…) as its icon over its head, as in Genshin");
        // The slider draws here, but its drag starts in mouseClicked, which tests the geometry
        // recorded by drawCatchUpSlider.
        yy = drawCatchUpSlider(g, "Catch-up distance", left, yy, width,
                com.lanvetix.wanderers.client.WanderersSettings.catchUpDistance(),
                "How far behind you a companion may fall before she is brought to your side "
                        + "(melee get more mid-chase)");
        yy += 6;

        // The wrapped note does not report its height, so the fixed 22 px below assumes it takes
        // about two lines.
        drawWrapped(g, "More settings appear here as the features they control are built.",
                left + 3, yy, width - 6, C_TEXT_DIM);
        yy += 22;
        g.disableScissor();
        // The laid-out height without scroll: yy started at top − settingsScroll, so adding the
        // scroll back gives the true extent. The next frame uses it to bound the scroll.
        settingsContentHeight = (yy + settingsScroll) - top;
        if (maxScroll > 0) {
            int viewHeight = bottom - top;
            // The thumb is the view's share of the content, at least 12 px; with a view of 138 and
            // content of 276 it is 69 px. The long cast keeps the product from overflowing.
            int thumbH = Math.max(12, (int) ((long) viewHeight * viewHeight / settingsContentHeight));
            // Places the thumb in proportion to the scroll; at scroll 69 of a maximum 138 it sits
            // (138 − 69) × 69 / 138 = 34 px down.
            int thumbY = top + (int) ((long) (viewHeight - thumbH) * settingsScroll / maxScroll);
            g.fill(right + 3, top, right + 5, bottom, 0x20FFFFFF);
            g.fill(right + 3, thumbY, right + 5, thumbY + thumbH, C_GOLD);
        }
    }

    /**
     * The Settings view's customization add-ons: add-ons of no companion in the catalogue, so they
     * live here rather than in the roster. Draws one row per add-on and returns the next y.
     */
    private int renderVisualAddons(GuiGraphics g, int left, int yy, int width) {
        // Collects the add-ons that belong to no catalogued companion: a set of catalogue ids is
        // built first, then any add-on whose addonOf is set but missing from it is kept. An add-on
        // with no addonOf is never listed here.
        java.util.List<CompanionCatalogEntry> visual = new java.util.ArrayList<>();
        java.util.Set<ResourceLocation> companions = new java.util.HashSet<>();
        for (CompanionCatalogEntry c : CompanionCatalog.entries()) companions.add(c.id());
        for (CompanionCatalogEntry a : CompanionCatalog.addons()) {
            if (a.addonOf() != null && !companions.contains(a.addonOf())) visual.add(a);
        }
        // With nothing to list, the whole section, heading and rule included, is skipped and yy
        // comes back unchanged.
        if (visual.isEmpty()) return yy;

        g.drawString(this.font, "Visual add-ons", left, yy, C_GOLD);
        yy += 12;
        for (CompanionCatalogEntry a : visual) {
            boolean has = CompanionStorage.isDownloaded(a.id());
            // Stale means installed with a checksum that differs from the catalogue's; the pill
            // then offers an update instead of removal.
            boolean stale = has && CompanionStorage.installedChecksum(a.id()) != a.checksum();
            String pill = !has ? "Install" : stale ? "⟳ Update" : "Remove";
            int h = 14;
            // Hover also requires the pointer to be inside the scrolled view, so a row clipped off
            // the top or bottom does not light up or take the status line.
            boolean hovered = isInside(hoverX, hoverY, left, yy, width, h)
                    && hoverY >= settingsViewTop && hoverY <= settingsViewBottom;
            if (hovered) {
                g.fill(left, yy, left + width, yy + h, C_TAB_ACTIVE);
                // Falls back to the name when the description is blank, and adds the state or the
                // download size.
                statusText = (a.description().isBlank() ? a.name() : a.description())
                        + (has ? (stale ? "  — an update is ready" : "  — installed; click to remove")
                               : "  (" + a.formattedSize() + ")");
            }
            // An add-on is a patch, not a companion: no portrait, just its name and a pip when
            // it is installed and current.
            g.drawString(this.font, a.name(), left + 3, yy + 3, hovered ? C_WHITE : C_TEXT);
            if (has && !stale) {
                g.drawString(this.font, "●", left + 6 + this.font.width(a.name()), yy + 3, C_GOLD);
            }
            // Install / Update / Remove pill.
            int pillW = 54, pillX = left + width - pillW - 2;
            g.fill(pillX, yy + 2, pillX + pillW, yy + h - 2, 0x50000000);
            drawFrame(g, pillX, yy + 2, pillW, h - 4, has && !stale ? C_BORDER : C_GOLD);
            g.drawCenteredString(this.font, pill, pillX + pillW / 2, yy + 3,
                    has && !stale ? C_TEXT_DIM : C_GOLD);
            // Only a fully visible row is clickable, so a half-drawn row can't be hit blind.
            if (yy >= settingsViewTop && yy + h <= settingsViewBottom) {
                settingRows.add(new ClickRegion(left, yy, width, h, () -> doAddonAction(a)));
                com.lanvetix.wanderers.DevHooks.client.target(a.name(), left, yy, width, h);
            }
            // Each row advances 16 px: 14 for the row and a 2 px gap.
            yy += h + 2;
        }
        g.fill(left, yy + 2, left + width, yy + 3, C_BORDER);
        return yy + 8;
    }

    /** The Settings view's scroll state: how far it is scrolled, and its full laid-out height. */
    private int settingsScroll;
    /**
     * Measured unscrolled height of the last Settings layout, feeding the next frame's scroll
     * bound and scrollbar.
     */
    private int settingsContentHeight;
    private int settingsViewTop;
    /**
     * Starts at MAX_VALUE so nothing is treated as below the view until the first Settings layout
     * records the real edges; the values then stay from the last Settings frame.
     */
    private int settingsViewBottom = Integer.MAX_VALUE;

    private int catchSliderX, catchSliderY;
    private int catchSliderW = -1, catchSliderH, catchTrackX, catchTrackW = 1;
    /**
     * Same scheme as the voice slider: catchSliderW starts at −1 so no click matches before it is
     * drawn, and catchTrackW starts at 1 so catchValueAt cannot divide by zero.
     */
    private boolean draggingCatch;

    private int drawToggle(GuiGraphics g, String label, int x, int y, int width, boolean value,
                           Runnable onToggle, String status) {
        // The plain toggle is always enabled and shows the same status whether or not it could be
        // used.
        return drawToggle(g, label, x, y, width, value, true, onToggle, status, status);
    }

    private int drawToggle(GuiGraphics g, String label, int x, int y, int width, boolean value,
                           boolean enabled, Runnable onToggle, String status, String disabledStatus) {
        int h = 14;
        // Hover is limited to the visible view, matching the rule that a clipped row is not
        // clickable.
        boolean hovered = isInside(hoverX, hoverY, x, y, width, h)
                && hoverY >= settingsViewTop && hoverY <= settingsViewBottom;
        if (hovered) {
            if (enabled) g.fill(x, y, x + width, y + h, C_TAB_ACTIVE);
            statusText = enabled ? status : disabledStatus;
        }
        g.drawString(this.font, label, x + 3, y + 3, !enabled ? C_TEXT_DIM : (hovered ? C_WHITE : C_TEXT));

        // The state pill: a lit "On" glows gold, anything else is dim.
        int pillW = 30;
        int pillX = x + width - pillW - 2;
        g.fill(pillX, y + 2, pillX + pillW, y + h - 2, 0x50000000);
        // Gold needs both an On value and an enabled row; a disabled row shows "On" in dim grey.
        boolean lit = value && enabled;
        drawFrame(g, pillX, y + 2, pillW, h - 4, lit ? C_GOLD : C_BORDER);
        g.drawCenteredString(this.font, value ? "On" : "Off", pillX + pillW / 2, y + 3,
                lit ? C_GOLD : C_TEXT_DIM);

        // The click region needs both an enabled row and a row fully inside the view; a
        // half-scrolled toggle draws but cannot be clicked.
        if (enabled && y >= settingsViewTop && y + h <= settingsViewBottom) {
            settingRows.add(new ClickRegion(x, y, width, h, onToggle));
            com.lanvetix.wanderers.DevHooks.client.target(label, x, y, width, h);
        }
        return y + h + 2;
    }

    /**
     * Cinematics can be switched only in a local world that is not open to LAN and has no
     * one else in it; outside any world the toggle stays available.
     */
    private static boolean cinematicsAvailable() {
        // Outside any world it returns true; inside one it needs a local integrated server that is
        // not open to LAN, and a player list of at most one when a connection exists. Any remote
        // server fails because it has no local server.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) return true;
        net.minecraft.client.server.IntegratedServer local = mc.getSingleplayerServer();
        return local != null && !local.isPublished()
                && (mc.getConnection() == null || mc.getConnection().getOnlinePlayers().size() <= 1);
    }

    /** A volume row with a 0–100 slider; 0 is off entirely. */
    private int drawVoiceSlider(GuiGraphics g, String label, int x, int y, int width, int value,
                                String status) {
        int h = 14;
        // The hover test here does not check the view's edges the way drawToggle does.
        boolean hovered = isInside(hoverX, hoverY, x, y, width, h);
        if (hovered) { g.fill(x, y, x + width, y + h, C_TAB_ACTIVE); statusText = status; }
        g.drawString(this.font, label, x + 3, y + 3, hovered ? C_WHITE : C_TEXT);

        int trackW = 90;
        int trackX = x + width - trackW - 26;
        int midY = y + h / 2;
        // The track geometry is kept so voiceValueAt can turn a mouse x into a value during a
        // drag.
        voiceTrackX = trackX;
        voiceTrackW = trackW;
        // The grab area reaches 4 px past each end of the track, so the knob can still be caught
        // at 0 and at 100.
        voiceSliderX = trackX - 4; voiceSliderY = y; voiceSliderW = trackW + 8; voiceSliderH = h;

        // Proportional fill: 50 fills round(90 × 0.5) = 45 px of the 90 px track, and the knob is
        // drawn at that point.
        int fillW = Math.round(trackW * (value / 100f));
        g.fill(trackX, midY - 1, trackX + trackW, midY + 1, C_BORDER);
        g.fill(trackX, midY - 1, trackX + fillW, midY + 1, C_GOLD);
        int knobX = trackX + fillW;
        g.fill(knobX - 2, y + 3, knobX + 2, y + h - 3, C_GOLD);
        // 0 is shown as "Off", which is what it is.
        String readout = value == 0 ? "Off" : Integer.toString(value);
        g.drawString(this.font, readout, trackX + trackW + 7, y + 3,
                value == 0 ? C_TEXT_DIM : C_GOLD);
        return y + h + 2;
    }

    /** How far behind you a companion may fall before she is brought to you. */
    private int drawCatchUpSlider(GuiGraphics g, String label, int x, int y, int width, int value,
                                  String status) {
        int h = 14;
        boolean hovered = isInside(hoverX, hoverY, x, y, width, h);
        if (hovered) { g.fill(x, y, x + width, y + h, C_TAB_ACTIVE); statusText = status; }
        g.drawString(this.font, label, x + 3, y + 3, hovered ? C_WHITE : C_TEXT);

        int trackW = 90;
        int trackX = x + width - trackW - 26;
        int midY = y + h / 2;
        catchTrackX = trackX;
        catchTrackW = trackW;
        catchSliderX = trackX - 4; catchSliderY = y; catchSliderW = trackW + 8; catchSliderH = h;

        // 12–48 blocks
        int fillW = Math.round(trackW * ((value - 12) / 36f));
        g.fill(trackX, midY - 1, trackX + trackW, midY + 1, C_BORDER);
        g.fill(trackX, midY - 1, trackX + fillW, midY + 1, C_GOLD);
        g.fill(trackX + fillW - 2, y + 3, trackX + fillW + 2, y + h - 3, C_GOLD);
        g.drawString(this.font, value + "m", trackX + trackW + 5, y + 3, C_GOLD);
        return y + h + 2;
    }

    private int catchValueAt(double mouseX) {
        // The inverse of the drawn fill: a mouse 45 px into the track gives 12 + round(0.5 × 36) =
        // 30, and a point off either end is clamped to 12 or 48.
        int v = 12 + Math.round((float) (mouseX - catchTrackX) / catchTrackW * 36f);
        return Math.max(12, Math.min(48, v));
    }

    private int voiceValueAt(double mouseX) {
        // A mouse 45 px into the 90 px track gives round(0.5 × 100) = 50; a point left of the
        // track gives 0, which the row shows as Off.
        int v = Math.round((float) (mouseX - voiceTrackX) / voiceTrackW * 100f);
        return Math.max(0, Math.min(100, v));
    }

    /** A bordered button that changes colour under the cursor and is clickable only when enabled. */
    private void drawActionButton(GuiGraphics g, String label, int x, int y, int w, int h,
                                  boolean enabled, Runnable action, String status) {
        // A disabled button never counts as hovered, so it neither highlights nor sets the status
        // line.
        boolean hovered = enabled && isInside(hoverX, hoverY, x, y, w, h);
        g.fill(x, y, x + w, y + h, hovered ? C_TAB_ACTIVE : 0x50000000);
        drawFrame(g, x, y, w, h, hovered ? C_GOLD : C_BORDER);
        g.drawCenteredString(this.font, label, x + w / 2, y + 3,
                !enabled ? C_TEXT_DIM : (hovered ? C_GOLD : C_TEXT));
        if (enabled) {
            // It registers in settingRows, so a click reaches it only through the Settings branch
            // of mouseClicked.
            settingRows.add(new ClickRegion(x, y, w, h, action));
            com.lanvetix.wanderers.DevHooks.client.target(label, x, y, w, h);
        }
        if (hovered) statusText = status;
    }

    private void renderCompanions(GuiGraphics g, int left, int top, int right, int bottom) {
        // All of the Companions tab's per-frame hit state is dropped here, so a view or status
        // that draws less leaves no stale targets behind.
        companionRows.clear();
        worldHeaders.clear();
        installTiles.clear();
        modeButtons.clear();
        actionButtonVisible = false;
        actionEntry = null;
        addonButtons.clear();

        // The build without remote content shows only the note, so none of this tab's hit lists is
        // refilled and clicks here do nothing.
        if (!BuildFlags.REMOTE_CONTENT) {
            // The CurseForge build: these companions are bundled and work, there is
            // no manager to download more.
            drawWrapped(g, "The companions in this edition are built in and ready — meet"
                    + " them in the world with the Astrolabe of Worlds. For the full live"
                    + " catalogue and new companions as they release, get Wanderers Across"
                    + " Worlds on Modrinth.", left, top, right - left, C_TEXT_DIM);
            return;
        }

        CompanionCatalog.Status status = CompanionCatalog.status();
        List<CompanionCatalogEntry> entries = CompanionCatalog.entries();
        // Only LOADED with at least one entry reaches the views; that guarantee is what lets
        // resolveSelected fall back to the first entry.
        switch (status) {
            case LOADING -> g.drawString(this.font, "Loading catalogue…", left, top, C_TEXT_DIM);
            case FAILED -> drawWrapped(g, "Catalogue offline. Check your connection — the hub will refresh when the site is reachable.", left, top, right - left, C_TEXT_DIM);
            case NOT_LOADED -> g.drawString(this.font, "Catalogue not loaded.", left, top, C_TEXT_DIM);
            case LOADED -> {
                if (entries.isEmpty()) {
                    g.drawString(this.font, "No companions available yet.", left, top, C_TEXT_DIM);
                    return;
                }
                // Stacked layout: the view switch at top, the 13 px search box 16 px below it, and
                // the body 17 px under the search box.
                renderModeToggle(g, left, top);
                int searchTop = top + 16;
                renderSearchBox(g, left, searchTop, 116);
                int bodyTop = searchTop + 17;
                if (companionsView == CompanionsView.INSTALLED) {
                    renderInstalledGrid(g, entries, left, bodyTop, right, bottom);
                } else {
                    // contentTop is passed along so the detail panel starts level with the view
                    // switch while the list starts under the search box.
                    renderBrowse(g, entries, left, top, bodyTop, right, bottom);
                }
            }
        }
    }

    /** BROWSE: the world-grouped list beside a portrait-and-detail panel for the selected companion. */
    private void renderBrowse(GuiGraphics g, List<CompanionCatalogEntry> entries,
                              int left, int contentTop, int listTop, int right, int bottom) {
        // The list is 116 px wide, as wide as the search box, and the detail panel starts 10 px to
        // its right, past a divider.
        int listWidth = 116;
        int listRight = left + listWidth;
        int detailLeft = listRight + 10;

        // The detail follows the selection even when the search hides that companion from the
        // list.
        CompanionCatalogEntry selected = resolveSelected(entries);

        // Bucket by world, in first-seen order.
        Set<String> worlds = new LinkedHashSet<>();
        // A world appears only when at least one entry in it matches the search, in the order its
        // first match occurs.
        for (CompanionCatalogEntry e : entries) if (matchesSearch(e)) worlds.add(e.world());
        if (worlds.isEmpty()) {
            g.drawString(this.font, "No matches.", left, listTop, C_TEXT_DIM);
        }
        // Height the list lays out at, so the scroll can be bounded and a
        // scrollbar sized; mirrors the draw below line for line.
        int contentHeight = 0;
        // Example: two worlds, the first expanded with 3 matching rows and the second collapsed,
        // give 14 + 3 × 10 + 14 = 58 px.
        for (String world : worlds) {
            contentHeight += 14;
            // A search overrides collapsing, so matches in a folded world are never hidden.
            if (!searchQuery.isBlank() || !collapsedWorlds.contains(world)) {
                for (CompanionCatalogEntry e : entries) {
                    if (e.world().equals(world) && matchesSearch(e)) contentHeight += 10;
                }
            }
        }
        int viewHeight = bottom - listTop;
        int maxScroll = Math.max(0, contentHeight - viewHeight);
        browseScroll = net.minecraft.util.Mth.clamp(browseScroll, 0, maxScroll);
        // The scrollbar takes the strip on the list's right; the rows are drawn to it.
        int rowWidth = maxScroll > 0 ? listWidth - 4 : listWidth;

        // The list is its own scissored viewport: scrolled-off headers and rows vanish
        // at its edges instead of painting into the detail panel.
        g.enableScissor(left, listTop, listRight, bottom);
        // yy tracks each row's screen position with the scroll applied; rows outside the view are
        // skipped for drawing but still advance yy, so positions stay exact.
        int yy = listTop - browseScroll;
        for (String world : worlds) {
            boolean collapsed = searchQuery.isBlank() && collapsedWorlds.contains(world);
            // Heading: a collapse arrow and the world's name; clicking it folds the list.
            if (yy + 10 >= listTop && yy <= bottom) {
                boolean headerHover = isInside(hoverX, hoverY, left, yy - 1, rowWidth, 10);
                String arrow = collapsed ? "▸ " : "▾ ";
                g.drawString(this.font, arrow + trimToWidth(world, rowWidth - 14), left, yy,
                        headerHover ? C_WHITE : C_GOLD);
                // The rectangle starts 1 px above the text, matching the rows so the hit areas
                // tile without gaps.
                worldHeaders.add(new WorldHeader(world, left, yy - 1, rowWidth, 10));
                if (headerHover) statusText = (collapsed ? "Expand " : "Collapse ") + world;
            }
            yy += 11;
            if (collapsed) {
                yy += 3;
                continue;
            }
            for (CompanionCatalogEntry e : entries) {
                if (!e.world().equals(world) || !matchesSearch(e)) continue;
                if (yy + 10 >= listTop && yy <= bottom) {
                    // Identity comparison works because resolveSelected returns an element of the
                    // same entries list.
                    boolean selectedRow = (e == selected);
                    boolean hovered = isInside(hoverX, hoverY, left, yy - 1, rowWidth, 10);
                    if (selectedRow) g.fill(left, yy - 1, left + rowWidth, yy + 9, C_TAB_ACTIVE);
                    boolean downloaded = CompanionStorage.isDownloaded(e.id());
                    boolean enabled = downloaded && CompanionStorage.isEnabled(e.id());
                    // Filled dot for downloaded and enabled, hollow for downloaded but off, and a
                    // middle dot for not downloaded.
                    String dot = enabled ? "●" : (downloaded ? "○" : "·");
                    int color = selectedRow ? C_WHITE : (hovered ? C_GOLD : C_TEXT);
                    g.drawString(this.font, "  " + dot + " " + trimToWidth(e.name(), rowWidth - 22),
                            left + 3, yy, color);
                    // Only visible rows are recorded, so a click on the list area can only hit a
                    // row the player can see.
                    companionRows.add(new CompanionRow(e, left, yy - 1, rowWidth, 10));
                    com.lanvetix.wanderers.DevHooks.client.target(e.name(), left, yy - 1, rowWidth, 10);
                    if (hovered) statusText = "View " + e.name();
                }
                yy += 10;
            }
            yy += 3;
        }
        g.disableScissor();
        // The list's scrollbar, only when there is something to scroll to.
        if (maxScroll > 0) {
            // The same thumb sizing as the Settings view, with long arithmetic against overflow
            // and a 12 px minimum.
            int thumbH = Math.max(12, (int) ((long) viewHeight * viewHeight / contentHeight));
            int thumbY = listTop + (int) ((long) (viewHeight - thumbH) * browseScroll / maxScroll);
            g.fill(listRight - 2, listTop, listRight, bottom, 0x20FFFFFF);
            g.fill(listRight - 2, thumbY, listRight, thumbY + thumbH, C_GOLD);
        }
        // A thin divider, then the selected companion's detail panel.
        g.fill(listRight + 4, contentTop, listRight + 5, bottom, C_BORDER);
        // selected is only null if resolveSelected returned null, which the non-empty entries list
        // rules out.
        if (selected != null) renderDetail(g, selected, detailLeft, contentTop, right, bottom);
    }

    /** The BROWSE / INSTALLED switch, drawn as an underlined tab row. */
    private void renderModeToggle(GuiGraphics g, int left, int y) {
        // Each switch is its label plus 12 px, with a 4 px gap to the next.
        int x = left;
        for (CompanionsView view : CompanionsView.values()) {
            int w = this.font.width(view.label) + 12;
            int h = 13;
            boolean active = (companionsView == view);
            boolean hovered = isInside(hoverX, hoverY, x, y, w, h);
            if (active || hovered) g.fill(x, y, x + w, y + h, C_TAB_ACTIVE);
            if (active) g.fill(x, y + h, x + w, y + h + 1, C_GOLD);
            g.drawString(this.font, view.label, x + 6, y + 3, active ? C_WHITE : (hovered ? C_GOLD : C_TEXT));
            modeButtons.add(new ModeButton(view, x, y, w, h));
            if (hovered) statusText = view.status;
            x += w + 4;
        }
    }

    /** INSTALLED: a scrolling grid of portrait tiles for the downloaded companions. */
    private void renderInstalledGrid(GuiGraphics g, List<CompanionCatalogEntry> entries, int left, int top,
                                     int right, int bottom) {
        // Installed means downloaded, whether enabled or not, and the search filters it too;
        // catalogue order is kept.
        List<CompanionCatalogEntry> installed = new ArrayList<>();
        for (CompanionCatalogEntry e : entries) {
            if (CompanionStorage.isDownloaded(e.id()) && matchesSearch(e)) installed.add(e);
        }
        if (installed.isEmpty()) {
            String line = searchQuery.isBlank() ? "No companions installed yet." : "No matches.";
            g.drawString(this.font, line, left, top, C_TEXT_DIM);
            if (searchQuery.isBlank()) {
                g.drawString(this.font, "Install some from the Browse tab.", left, top + 12, C_TEXT_DIM);
            }
            return;
        }
        int tileW = 54, tileH = 80, gap = 6;
        int avail = right - left;
        // As many 54 px tiles with 6 px gaps as fit, at least one; with 212 px, (212 + 6) / 60 = 3
        // columns, a grid 174 px wide, centred 19 px in.
        int cols = Math.max(1, (avail + gap) / (tileW + gap));
        int gridW = cols * tileW + (cols - 1) * gap;
        int startX = left + (avail - gridW) / 2; // centre the grid
        // Ceiling division: 7 tiles in 3 columns make 3 rows.
        int rows = (installed.size() + cols - 1) / cols;
        int stride = tileH + gap;
        // Each row takes 86 px including its gap; 3 rows in a 120 px view leave 258 − 120 = 138 px
        // to scroll.
        int maxScroll = Math.max(0, rows * stride - (bottom - top));
        installScroll = net.minecraft.util.Mth.clamp(installScroll, 0, maxScroll);
        installGridTop = top;
        g.enableScissor(left, top, right, bottom);
        for (int i = 0; i < installed.size(); i++) {
            int tx = startX + (i % cols) * (tileW + gap);
            int ty = top + (i / cols) * stride - installScroll;
            // A tile partly above the top edge is still drawn and recorded, which is why
            // mouseClicked also checks installGridTop.
            if (ty + tileH >= top && ty <= bottom) renderTile(g, installed.get(i), tx, ty, tileW, tileH);
        }
        g.disableScissor();
        if (maxScroll > 0) {
            int trackH = bottom - top;
            int thumbH = Math.max(12, (int) ((long) trackH * trackH / (rows * stride)));
            int thumbY = top + (int) ((long) (trackH - thumbH) * installScroll / maxScroll);
            g.fill(right - 2, top, right, bottom, 0x20FFFFFF);
            g.fill(right - 2, thumbY, right, thumbY + thumbH, C_GOLD);
        }
    }

    /** One installed companion's tile: portrait, name and on/off state; a disabled tile is dimmed. */
    private void renderTile(GuiGraphics g, CompanionCatalogEntry e, int x, int y, int w, int h) {
        // On a tile the enabled flag alone decides the state, since every tile here is already
        // downloaded.
        boolean enabled = CompanionStorage.isEnabled(e.id());
        boolean hovered = isInside(hoverX, hoverY, x, y, w, h);
        g.fill(x, y, x + w, y + h, hovered ? 0x40B89759 : 0x30000000);
        int pw = 40, phh = 50;
        drawPortrait(g, e, x + (w - pw) / 2, y + 4, pw, phh);
        g.drawCenteredString(this.font, trimToWidth(e.name(), w - 4), x + w / 2, y + 4 + phh + 2,
                enabled ? C_WHITE : C_TEXT);
        g.drawCenteredString(this.font, enabled ? "● On" : "○ Off", x + w / 2, y + h - 11,
                enabled ? C_GOLD : C_TEXT_DIM);
        // The dimming overlay covers the portrait and text of an off tile; the frame is drawn
        // after it so the border stays crisp.
        if (!enabled) g.fill(x, y, x + w, y + h, 0x55101013);
        drawFrame(g, x, y, w, h, enabled ? C_GOLD : C_BORDER);
        installTiles.add(new TileRect(e, x, y, w, h));
        if (hovered) statusText = (enabled ? "Disable " : "Enable ") + e.name();
    }

    /** The clickable search field above the browse list. */
    private void renderSearchBox(GuiGraphics g, int left, int y, int width) {
        // The box records its rectangle each frame for mouseClicked and draws the × only while
        // there is text to clear.
        int h = 13;
        boolean hovered = isInside(hoverX, hoverY, left, y, width, h);
        g.fill(left, y, left + width, y + h, 0x50000000);
        drawFrame(g, left, y, width, h, searchFocused ? C_GOLD : (hovered ? C_TEXT_DIM : C_BORDER));
        boolean placeholder = searchQuery.isEmpty() && !searchFocused;
        String shown = placeholder ? "Search…" : searchQuery;
        int color = placeholder ? C_TEXT_DIM : C_WHITE;
        // A blinking caret while focused, so the box reads as an input.
        boolean caret = searchFocused && (net.minecraft.Util.getMillis() / 500) % 2 == 0;
        // 14 px are kept free so long text never runs under the × at the right.
        g.drawString(this.font, trimToWidth(shown, width - 14) + (caret ? "_" : ""), left + 4, y + 3, color);
        if (!searchQuery.isEmpty()) {
            // A small clear affordance at the field's right.
            boolean clearHover = isInside(hoverX, hoverY, left + width - 11, y, 11, h);
            g.drawString(this.font, "×", left + width - 8, y + 3, clearHover ? C_GOLD : C_TEXT_DIM);
        }
        searchBox[0] = left; searchBox[1] = y; searchBox[2] = width; searchBox[3] = h;
        if (hovered) statusText = "Search companions by name, world or role";
    }

    /** Whether entry matches the current search (case-insensitive); no query matches everything. */
    private boolean matchesSearch(CompanionCatalogEntry e) {
        // A blank query, spaces included, matches everything, and only then is collapsing honoured
        // by the browse list.
        if (searchQuery.isBlank()) return true;
        String q = searchQuery.toLowerCase(java.util.Locale.ROOT);
        return e.name().toLowerCase(java.util.Locale.ROOT).contains(q)
                || e.world().toLowerCase(java.util.Locale.ROOT).contains(q)
                || e.role().toLowerCase(java.util.Locale.ROOT).contains(q);
    }

    /** The companion to detail: the chosen one if still present, otherwise the first. */
    private CompanionCatalogEntry resolveSelected(List<CompanionCatalogEntry> entries) {
        // Selection is stored by raw id rather than by entry, so it survives the catalogue being
        // rebuilt with new entry objects.
        if (selectedCompanionId != null) {
            for (CompanionCatalogEntry e : entries) {
                if (e.rawId().equals(selectedCompanionId)) return e;
            }
        }
        // The caller has already checked that entries is not empty, so get(0) has an element.
        return entries.get(0);
    }

    /** Cuts text down, with an ellipsis, to fit maxWidth. */
    private String trimToWidth(String text, int maxWidth) {
        // Strips one character at a time until the text plus "…" fits; the loop stops at a single
        // character, which then gets the ellipsis even if it still overflows.
        if (this.font.width(text) <= maxWidth) return text;
        while (text.length() > 1 && this.font.width(text + "…") > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "…";
    }

    /**
     * The BROWSE tab's detail pane: portrait, name block and stats, then a scrolling box with the
     * description, credits and add-ons, and the install button pinned below it.
     */
    private void renderDetail(GuiGraphics g, CompanionCatalogEntry e,
                              int left, int top, int right, int bottom) {
        // The panel is a fixed header, a scrolling box, and a 14 px button pinned at the bottom.
        int width = right - left;
        int pw = 40, ph = 54; // portrait box
        drawPortrait(g, e, left, top, pw, ph);

        int tx = left + pw + 6;
        int tw = right - tx;
        // Name, then the gendered role, then the world, beside the portrait.
        g.drawString(this.font, trimToWidth(e.name(), tw), tx, top, C_WHITE);
        // A blank role shows as "???"; a gender, when present, is put before the role with a dot.
        String role = e.role().isBlank() ? "???" : e.role();
        String genderRole = e.gender().isBlank() ? role : e.gender() + " · " + role;
        g.drawString(this.font, trimToWidth(genderRole, tw), tx, top + 12, C_GOLD);
        g.drawString(this.font, trimToWidth(e.world(), tw), tx, top + 23, C_TEXT_DIM);

        // Stats only appear for companions the registry knows; a catalogue-only entry shows no
        // stats line.
        CompanionProfile profile = CompanionRegistry.get(e.id()).orElse(null);
        if (profile != null) {
            CompanionStats st = profile.stats();
            String statsLine = "HP " + fmt(st.maxHealth())
                    + " · DMG " + fmt(st.attackDamage())
                    + " · DEF " + fmt(st.armor());
            g.drawString(this.font, trimToWidth(statsLine, tw), tx, top + 34, C_TEXT);
        }

        int yy = top + ph + 2;
        // A rule, then the scrolling box; the install button is pinned to the panel's foot.
        g.fill(left, yy, right, yy + 1, C_BORDER);
        yy += 5;

        // Add-ons are listed only once their companion is downloaded; otherwise an empty list
        // skips the section.
        java.util.List<CompanionCatalogEntry> addons = CompanionStorage.isDownloaded(e.id())
                ? com.lanvetix.wanderers.client.catalog.CompanionCatalog.addonsFor(e.id())
                : java.util.List.of();
        int addonH = 13;
        int textFloor = bottom - 18; // install button occupies 14 px + 4 px margin.
        // A change of selection is detected here and restarts the scroll at 0.
        if (!e.rawId().equals(detailScrollFor)) { detailScrollFor = e.rawId(); detailScroll = 0; }
        int boxTop = yy;
        int boxBottom = Math.max(boxTop, textFloor);
        int textW = width - 4; // keep scrolled text clear of the scrollbar.
        // The box's rectangle is kept so mouseScrolled can send a wheel over it to detailScroll
        // instead of the list.
        detailBox[0] = left; detailBox[1] = boxTop; detailBox[2] = width; detailBox[3] = boxBottom - boxTop;
        // The count before drawing marks which links came from this box, so only those are checked
        // against its visible part below.
        int linksBefore = links.size();
        g.enableScissor(left, boxTop, right, boxBottom);
        // cy is the content's screen y with the scroll applied; each block returns the y below it,
        // so its total height comes out exact.
        int cy = boxTop - detailScroll;
        if (!e.description().isBlank()) {
            cy = drawWrappedReturn(g, e.description(), left, cy, textW, C_TEXT) + 2;
        }
        // A slot with neither a name nor a note is skipped and takes no space.
        cy = renderAuthorLine(g, "Model", e.authors().model(), left, cy, textW);
        cy = renderAuthorLine(g, "Skin", e.authors().texture(), left, cy, textW);
        cy = renderAuthorLine(g, "Animation", e.authors().animation(), left, cy, textW);
        cy = renderAuthorLine(g, "VFX", e.authors().vfx(), left, cy, textW);
        g.drawString(this.font, "Size: " + e.formattedSize(), left, cy, C_TEXT_DIM);
        cy += 10;

        // Add-ons for this companion, shown once she is installed: one row each, clicked to
        // install, update or remove.
        if (!addons.isEmpty()) {
            cy += 4;
            g.drawString(this.font, "Add-ons", left, cy, C_GOLD);
            cy += 11;
            int rowW = textW;
            for (CompanionCatalogEntry a : addons) {
                boolean has = CompanionStorage.isDownloaded(a.id());
                boolean stale = has && CompanionStorage.installedChecksum(a.id()) != a.checksum();
                String state = !has ? "▸ Install (" + a.formattedSize() + ")"
                        : stale ? "⟳ Update" : "● Installed — remove";
                // An add-on row takes clicks and hover only when all 13 px of it lie inside the
                // box.
                boolean visible = cy >= boxTop && cy + addonH <= boxBottom;
                boolean hov = visible && isInside(hoverX, hoverY, left, cy, rowW, addonH);
                g.fill(left, cy, left + rowW, cy + addonH, hov ? C_TAB_ACTIVE : 0x40000000);
                drawFrame(g, left, cy, rowW, addonH, hov ? C_GOLD : C_BORDER);
                int stateW = this.font.width(state);
                g.drawString(this.font, trimToWidth("✦ " + a.name(), rowW - stateW - 12), left + 4, cy + 3,
                        has ? C_WHITE : C_TEXT);
                g.drawString(this.font, state, left + rowW - stateW - 4, cy + 3,
                        hov || has ? C_GOLD : C_TEXT_DIM);
                if (visible) {
                    addonButtons.add(new AddonButton(a, left, cy, rowW, addonH));
                    com.lanvetix.wanderers.DevHooks.client.target(a.name(), left, cy, rowW, addonH);
                }
                if (hov) statusText = a.description().isBlank() ? a.name() : a.description();
                cy += addonH + 2;
            }
        }
        g.disableScissor();
        // Drop the links drawn in the box that aren't wholly inside its visible part.
        for (int i = links.size() - 1; i >= linksBefore; i--) {
            LinkRegion link = links.get(i);
            if (link.y() < boxTop || link.y() + link.h() > boxBottom) links.remove(i);
        }

        // Bound the scroll and size the scrollbar from what was actually laid out, so short descriptions
        // can't scroll into blankness.
        int contentH = (cy + detailScroll) - boxTop;
        int boxH = boxBottom - boxTop;
        int maxScroll = Math.max(0, contentH - boxH);
        detailScroll = net.minecraft.util.Mth.clamp(detailScroll, 0, maxScroll);
        if (maxScroll > 0 && boxH > 4) {
            // With a 100 px box and 250 px of content the bar is 40 px; its position follows
            // detailScroll over maxScroll.
            int barH = Math.max(8, boxH * boxH / contentH);
            int barY = boxTop + (boxH - barH) * detailScroll / maxScroll;
            g.fill(right - 2, boxTop, right, boxBottom, 0x30FFFFFF);
            g.fill(right - 2, barY, right, barY + barH, C_GOLD);
        }

        // The button's label follows the install state.
        boolean downloaded = CompanionStorage.isDownloaded(e.id());
        boolean enabled = downloaded && CompanionStorage.isEnabled(e.id());
        // Installed but on an older version: the button offers the update, not the toggle, so
        // an outdated companion can be refreshed without removing it first.
        boolean updateAvailable = downloaded
                && CompanionStorage.installedChecksum(e.id()) != e.checksum();
        // The order of choices matches doCompanionAction: install when missing, update when the
        // checksum differs, otherwise toggle.
        String label = !downloaded ? "▸ Install (" + e.formattedSize() + ")"
                : updateAvailable ? "⟳ Update available"
                : enabled ? "● Enabled — disable" : "○ Disabled — enable";
        int bh = 14;
        int bw = right - left;
        int bx = left;
        int by = bottom - bh;
        boolean hovered = isInside(hoverX, hoverY, bx, by, bw, bh);
        g.fill(bx, by, bx + bw, by + bh, hovered ? C_TAB_ACTIVE : 0x50000000);
        drawFrame(g, bx, by, bw, bh, hovered ? C_GOLD : C_BORDER);
        g.drawCenteredString(this.font, label, bx + bw / 2, by + 3,
                hovered || enabled ? C_GOLD : C_TEXT);
        // The button's rectangle and entry are kept so mouseClicked can send a click to
        // doCompanionAction on the next event.
        actionButton[0] = bx; actionButton[1] = by; actionButton[2] = bw; actionButton[3] = bh;
        actionButtonVisible = true;
        actionEntry = e;
        com.lanvetix.wanderers.DevHooks.client.target(label, bx, by, bw, bh);
        if (hovered) statusText = !downloaded ? "Install " + e.name()
                : (enabled ? "Disable " : "Enable ") + e.name();
    }

    /**
     * Draw a catalogue portrait, or the name's initial when there is none.
     */
    private void drawPortrait(GuiGraphics g, CompanionCatalogEntry e, int x, int y, int w, int h) {
        // Without a portrait texture the box gets a tinted fill and the name's first letter, or
        // "?" for a blank name; the frame is drawn in both cases.
        net.minecraft.resources.ResourceLocation tex =
                com.lanvetix.wanderers.client.catalog.CompanionPortraits.get(e);
        if (tex != null) {
            // The whole 224×300 portrait, scaled into the box.
            g.blit(tex, x, y, w, h, 0.0F, 0.0F, 224, 300, 224, 300);
        } else {
            g.fill(x, y, x + w, y + h, 0x40000000);
            String initial = e.name().isBlank() ? "?" : e.name().substring(0, 1).toUpperCase(java.util.Locale.ROOT);
            g.drawCenteredString(this.font, initial, x + w / 2, y + h / 2 - 4, C_TEXT_DIM);
        }
        drawFrame(g, x, y, w, h, C_BORDER);
    }

    /** Draws wrapped text, 10px a line, and returns the y below it for stacked blocks. */
    private int drawWrappedReturn(GuiGraphics g, String text, int x, int y, int maxWidth, int color) {
        // Each wrapped line takes 10 px; the returned y is just below the last one.
        int line = y;
        for (var formatted : this.font.split(Component.literal(text), maxWidth)) {
            g.drawString(this.font, formatted, x, line, color);
            line += 10;
        }
        return line;
    }

    /**
     * One credit line "Role: Name"; a name with a URL is drawn as a link (underlined, GOLD, clickable),
     * and a note shows as a tooltip on hover. Returns y advanced by a line.
     */
    private int renderAuthorLine(GuiGraphics g, String roleLabel,
                                 CompanionCatalogEntry.Author a, int left, int y, int maxWidth) {
        // A name without a URL draws in plain text; with a URL it draws gold and gets a hit
        // region.
        if (!a.isNamed() && !a.hasNote()) return y;
        String prefix = roleLabel + ": ";
        String name = a.isNamed() ? a.name() : "???";
        int px = left + this.font.width(prefix);
        int nameW = this.font.width(name);
        // The hover area spans the name plus 2 px and starts 1 px above the text, the same
        // rectangle registered as the link.
        boolean hovered = isInside(hoverX, hoverY, px, y - 1, nameW + 2, 10);
        int color = (a.hasUrl()) ? (hovered ? C_WHITE : C_GOLD) : C_TEXT;
        g.drawString(this.font, prefix, left, y, C_TEXT_DIM);
        g.drawString(this.font, trimToWidth(name, maxWidth - this.font.width(prefix)), px, y, color);
        if (a.hasUrl()) {
            g.fill(px, y + 9, px + nameW, y + 10, color); // underline
            // The link is registered even when scrolled out of view; renderDetail removes those
            // that are not fully visible afterwards.
            links.add(new LinkRegion(px, y - 1, nameW + 2, 10, a.url()));
        }
        // A note shows as a tooltip; otherwise a link shows its address in the status line.
        if (hovered && a.hasNote()) {
            // The note wraps at 220 px, and the tooltip is drawn at the end of render over
            // everything else.
            pendingTooltip = this.font.split(Component.literal(a.note()), 220);
            tooltipX = hoverX;
            tooltipY = hoverY;
        } else if (hovered && a.hasUrl()) {
            statusText = "Open " + a.url();
        }
        return y + 10;
    }

    /** Open a link in the system browser (GOLD credit links). */
    private void openLink(String url) {
        // Any failure, such as a string URI.create rejects or no handler for the platform to open,
        // is swallowed and the click does nothing.
        try {
            net.minecraft.Util.getPlatform().openUri(java.net.URI.create(url));
        } catch (Exception ignored) {
            // no browser service
        }
    }

    /**
     * The Home tab: an introduction, the install counts and external links.
     */
    private void renderHome(GuiGraphics g, int left, int top, int right, int bottom) {
        // Each block stacks under the one before it through returned y values.
        int width = right - left;
        int yy = drawWrappedReturn(g,
                "Wanderers Across Worlds is a standalone companion engine. Install "
                        + "only the characters you want, from worlds across countless stories "
                        + "— downloaded straight into your game.", left, top, width, C_TEXT);
        yy += 4;
        // Counts the catalogue entries downloaded; the available total is shown only once the
        // catalogue has loaded.
        int installed = installedCount();
        String stats = CompanionCatalog.status() == CompanionCatalog.Status.LOADED
                ? installed + " installed · " + CompanionCatalog.entries().size() + " available"
                : installed + " installed";
        g.drawString(this.font, stats, left, yy, C_GOLD);
        yy += 13;

        // 4 px of space then a divider separate the site link from the add-on list.
        yy = renderHomeLink(g, "Browse the catalogue online", siteUrl(), left, yy) + 4;
        g.fill(left, yy, right, yy + 1, C_BORDER);
        yy += 6;
        g.drawString(this.font, "Add-ons", left, yy, C_WHITE);
        yy += 12;
        // With any add-ons installed, the method lists them and returns before the explanatory
        // text.
        java.util.List<WanderersAddons.Addon> addons = WanderersAddons.installed();
        if (!addons.isEmpty()) {
            for (WanderersAddons.Addon addon : addons) {
                // Stops before a link would cross the body's bottom edge, since this tab does not
                // scroll.
                if (yy > bottom - 10) break;
                yy = renderHomeLink(g, "• " + addon.name(), addon.url(), left, yy);
            }
            return;
        }
        // No add-ons installed yet: say what they are.
        drawWrapped(g, "Optional compatibility patches. None installed — any you add will appear here, each opening its page.",
                left, yy, width, C_TEXT_DIM);
    }

    /** One external link row; returns the next y. */
    private int renderHomeLink(GuiGraphics g, String text, String url, int left, int y) {
        // The underline and hit area cover only the text, not the arrow appended when drawing.
        int w = this.font.width(text);
        boolean hovered = isInside(hoverX, hoverY, left, y - 1, w + 2, 10);
        int color = hovered ? C_WHITE : C_GOLD;
        g.drawString(this.font, text + " ↗", left, y, color);
        g.fill(left, y + 9, left + w, y + 10, color);
        links.add(new LinkRegion(left, y - 1, w + 2, 10, url));
        if (hovered) statusText = "Open " + url;
        return y + 11;
    }

    /** Catalogue entries downloaded right now. */
    private int installedCount() {
        // Counts catalogue entries only, so anything downloaded but not in the current catalogue
        // is left out of the total.
        int n = 0;
        for (CompanionCatalogEntry e : CompanionCatalog.entries()) {
            if (CompanionStorage.isDownloaded(e.id())) n++;
        }
        return n;
    }

    /** The site address: the catalogue URL up to and including its last slash (empty in this build). */
    private static String siteUrl() {
        String url = "";
        // With no slash the string is returned as it is; otherwise it is cut just after the last
        // one, so "a/b/c" becomes "a/b/".
        int slash = url.lastIndexOf('/');
        return slash >= 0 ? url.substring(0, slash + 1) : url;
    }

    /**
     * The Sync tab: check for and apply updates, and share the installed roster as a code
     * ({@value #SYNC_PREFIX} and the companion ids, comma separated, base64'd).
     */
    private void renderSync(GuiGraphics g, int left, int top, int right, int bottom) {
        // The tab's hit list is rebuilt here; the Copy and Import buttons only exist when there is
        // a code to show.
        syncButtons.clear();
        int width = right - left;
        // Counted across companion packs and add-ons together.
        int updatable = updatableCount();
        boolean checking = CompanionCatalog.status() == CompanionCatalog.Status.LOADING;
        g.drawString(this.font, "Roster", left, top, C_GOLD);
        int yy = top + 12;
        // A running check takes priority, then a failed catalogue, then the update count.
        String line = checking ? "Checking the site for updates…"
                : CompanionCatalog.status() == CompanionCatalog.Status.FAILED ? "The site is unreachable. Check again later."
                : updatable == 0 ? "All companions are up to date."
                : updatable + (updatable == 1 ? " companion has" : " companions have") + " an update.";
        g.drawString(this.font, line, left, yy, C_TEXT);
        yy += 12;
        drawSyncButton(g, "⟳ Check", left, yy, 46, 14, !checking, SyncAction.CHECK,
                checking ? "Already checking…" : "Ask the site whether anything has changed");
        // "Update all" is usable only with at least one update pending and no check running.
        drawSyncButton(g, "Update all", left + 52, yy, 66, 14, updatable > 0 && !checking,
                SyncAction.UPDATE_ALL, updatable > 0 ? "Update all companions with a new version"
                        : "Nothing to update — check first");
        yy += 20;

        g.fill(left, yy, right, yy + 1, C_BORDER);
        yy += 6;
        g.drawString(this.font, "Sync code", left, yy, C_GOLD);
        yy += 12;
        yy = drawWrappedReturn(g, "Share your installed roster: copy your code for a friend, or import theirs to install the same companions.", left, yy, width, C_TEXT_DIM) + 2;
        // An empty code means nothing is installed, and the Copy and Import buttons are not drawn.
        String code = buildSyncCode();
        if (code.isEmpty()) {
            g.drawString(this.font, "Install a companion to get a code.", left, yy, C_TEXT_DIM);
            return;
        }
        // The code line is shortened with an ellipsis to the body width; Copy still copies the
        // whole code.
        g.drawString(this.font, trimToWidth(code, width), left, yy, C_WHITE);
        yy += 13;
        drawSyncButton(g, "Copy", left, yy, 44, 14, true, SyncAction.COPY, "Copy your sync code to the clipboard");
        drawSyncButton(g, "Import from clipboard", left + 50, yy, 122, 14, true, SyncAction.IMPORT,
                "Install the roster from a code on your clipboard");
    }

    private void drawSyncButton(GuiGraphics g, String label, int x, int y, int w, int h,
                                boolean enabled, SyncAction action, String status) {
        // Same drawing rules as drawActionButton, but it registers a SyncButton that mouseClicked
        // dispatches by action.
        boolean hovered = enabled && isInside(hoverX, hoverY, x, y, w, h);
        g.fill(x, y, x + w, y + h, hovered ? C_TAB_ACTIVE : 0x50000000);
        drawFrame(g, x, y, w, h, hovered ? C_GOLD : C_BORDER);
        g.drawCenteredString(this.font, label, x + w / 2, y + 3, !enabled ? C_TEXT_DIM : (hovered ? C_GOLD : C_TEXT));
        if (enabled) syncButtons.add(new SyncButton(action, x, y, w, h));
        if (hovered) statusText = status;
    }

    /**
     * Counts over allPacks, so an add-on with a new version counts as well.
     */
    private int updatableCount() {
        int n = 0;
        for (CompanionCatalogEntry e : allPacks()) if (updatable(e)) n++;
        return n;
    }

    /**
     * Bundled companions never count as updatable, and neither does anything not downloaded.
     */
    private static boolean updatable(CompanionCatalogEntry e) {
        return !CompanionRegistry.isBuiltin(e.id()) && CompanionStorage.isDownloaded(e.id())
                && CompanionStorage.installedChecksum(e.id()) != e.checksum();
    }

    /** Companion packs and add-ons together: the install manager keeps both. */
    private static List<CompanionCatalogEntry> allPacks() {
        // A fresh list every call, holding the catalogue's entries followed by its add-ons.
        List<CompanionCatalogEntry> all = new ArrayList<>(CompanionCatalog.entries());
        all.addAll(CompanionCatalog.addons());
        return all;
    }

    private void checkForUpdates() {
        // The message goes out at once; the outcome follows in a second message when the refresh
        // finishes.
        chat("§6[Wanderers]§r Checking the catalogue…");
        // The callback runs on the client thread, since Minecraft is its own executor, so it can
        // read storage and send chat there.
        CompanionCatalog.refreshAsync().thenAcceptAsync(ok -> {
            if (!ok) { chat("§c[Wanderers]§r Could not reach the site. Check your connection."); return; }
            int n = updatableCount();
            if (n == 0) chat("§6[Wanderers]§r Catalogue refreshed. Everything is up to date.");
            else chat("§6[Wanderers]§r " + n + (n == 1 ? " companion has" : " companions have")
                    + " an update. Press 'Update all' on the Sync tab.");
        }, Minecraft.getInstance());
    }

    private void updateAll() {
        // Every updatable pack is downloaded together; the futures are gathered so the reload can
        // wait for all of them.
        List<java.util.concurrent.CompletableFuture<Boolean>> downloads = new ArrayList<>();
        for (CompanionCatalogEntry e : allPacks()) if (updatable(e)) downloads.add(CompanionDownloader.downloadOnly(e));
        if (downloads.isEmpty()) { chat("§6[Wanderers]§r Everything is already up to date."); return; }
        int n = downloads.size();
        chat("§6[Wanderers]§r Updating " + n + (n == 1 ? " companion…" : " companions…"));
        // One reload for the batch, once every pack has landed — never one per companion.
        java.util.concurrent.CompletableFuture.allOf(downloads.toArray(new java.util.concurrent.CompletableFuture[0]))
                .thenRunAsync(() -> {
                    // All futures are complete here, so getNow returns each one's result, and only
                    // TRUE counts as a success.
                    int done = 0;
                    for (java.util.concurrent.CompletableFuture<Boolean> f : downloads) {
                        if (Boolean.TRUE.equals(f.getNow(false))) done++;
                    }
                    if (done == 0) {
                        chat("§c[Wanderers]§r Nothing could be updated. The site may be unreachable — try again later.");
                        return;
                    }
                    // A single resource reload after the whole batch, and only when at least one
                    // pack arrived.
                    Minecraft.getInstance().reloadResourcePacks();
                    chat(done == n
                            ? "§6[Wanderers]§r Updated " + n + (n == 1 ? " companion." : " companions.")
                            : "§6[Wanderers]§r Updated " + done + " of " + n + " — the rest could not be fetched.");
                    WanderersSounds.playUpdateComplete();
                }, Minecraft.getInstance());
    }

    private String buildSyncCode() {
        // An empty set gives an empty code, which renderSync and copySyncCode treat as nothing to
        // share.
        Set<String> ids = CompanionStorage.installedIds();
        if (ids.isEmpty()) return "";
        List<String> parts = new ArrayList<>();
        // The default "wanderers:" namespace is stripped to shorten the code, while other
        // namespaces stay, so "wanderers:a" and "other:b" become "a,other:b".
        for (String id : ids) parts.add(id.startsWith("wanderers:") ? id.substring("wanderers:".length()) : id);
        String joined = String.join(",", parts);
        // URL-safe base64 without padding, over UTF-8 bytes.
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(joined.getBytes(StandardCharsets.UTF_8));
        return SYNC_PREFIX + encoded;
    }

    private void importSyncCode(String clipboard) {
        // Null, or text that does not start with the marker after trimming, reports no code.
        if (clipboard == null || !clipboard.trim().startsWith(SYNC_PREFIX)) {
            chat("§c[Wanderers]§r No valid sync code on the clipboard."); return;
        }
        String body = clipboard.trim().substring(SYNC_PREFIX.length());
        String joined;
        try {
            // The URL decoder accepts the unpadded form buildSyncCode writes; an invalid character
            // or length throws IllegalArgumentException, which is reported as malformed.
            joined = new String(Base64.getUrlDecoder().decode(body), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            chat("§c[Wanderers]§r That sync code is malformed."); return;
        }

        List<CompanionCatalogEntry> entries = allPacks();
        int installing = 0, already = 0, unknown = 0;
        // Blank parts, such as the one an extra comma leaves, are skipped and counted nowhere.
        for (String part : joined.split(",")) {
            if (part.isBlank()) continue;
            // A part without a colon gets the default namespace back, reversing buildSyncCode.
            String id = part.contains(":") ? part : "wanderers:" + part;
            CompanionCatalogEntry match = null;
            for (CompanionCatalogEntry e : entries) if (e.rawId().equals(id)) { match = e; break; }
            if (match == null) { unknown++; continue; }
            // Anything already downloaded is counted and left alone, even if it is disabled or out
            // of date.
            if (CompanionStorage.isDownloaded(match.id())) { already++; continue; }
            // Installs are only started here; the summary counts starts, not finished downloads.
            CompanionDownloader.install(match);
            installing++;
        }
        chat("§6[Wanderers]§r Sync: installing " + installing + ", already had " + already
                + (unknown > 0 ? ", " + unknown + " not in the catalogue" : "") + ".");
    }

    /**
     * Nothing is copied and no message sent when there is no code.
     */
    private void copySyncCode() {
        String code = buildSyncCode();
        if (code.isEmpty()) return;
        Minecraft.getInstance().keyboardHandler.setClipboard(code);
        chat("§6[Wanderers]§r Sync code copied to clipboard.");
    }

    private void chat(String message) {
        // Messages are shown only to the local player and are dropped when there is none, such as
        // outside a world.
        if (Minecraft.getInstance().player != null) {
            Minecraft.getInstance().player.sendSystemMessage(Component.literal(message));
        }
    }

    /**
     * The Chronicle tab: your companions, what you mean to them, where they are,
     * and what they remember.
     */
    private void renderChronicle(GuiGraphics g, int left, int top, int right, int bottom) {
        // Ask for the chronicle while the hub is open; the rows arrive when it is answered.
        com.lanvetix.wanderers.client.ChronicleCache.requestOnce();
        // Checked after the request is issued, so outside a world the request still goes out each
        // frame.
        if (minecraft == null || minecraft.level == null) {
            g.drawString(this.font, "Enter a world to see your companions.", left, top, C_TEXT_DIM);
            return;
        }
        java.util.List<com.lanvetix.wanderers.network.ChroniclePayload.Row> rows =
                com.lanvetix.wanderers.client.ChronicleCache.rows();
        // An empty list reads as "nobody yet" once the cache reports it loaded, and as still
        // loading before that.
        if (rows.isEmpty()) {
            g.drawString(this.font, com.lanvetix.wanderers.client.ChronicleCache.loaded()
                            ? "No one has crossed over yet. Look for them out in the world."
                            : "Reading the chronicle…",
                    left, top, C_TEXT_DIM);
            return;
        }
        int contentHeight = 0;
        // Every row's height is summed first so the scroll can be bounded before anything is
        // drawn.
        for (var row : rows) contentHeight += rowHeight(row);
        int viewHeight = bottom - top;
        int maxScroll = Math.max(0, contentHeight - viewHeight);
        chronicleScroll = net.minecraft.util.Mth.clamp(chronicleScroll, 0, maxScroll);
        // The scrollbar takes the strip at the view's right edge; rows are drawn to it.
        int textRight = right - (maxScroll > 0 ? 5 : 0);

        // Rows are clipped to the body, and rows entirely outside it are skipped but still advance
        // yy.
        g.enableScissor(left, top, right, bottom);
        int yy = top - chronicleScroll;
        for (var row : rows) {
            int height = rowHeight(row);
            // The companion id is parsed from its string only for rows that are drawn.
            if (yy + height >= top && yy <= bottom) {
                net.minecraft.resources.ResourceLocation id =
                        net.minecraft.resources.ResourceLocation.parse(row.companionId());
                String name = com.lanvetix.wanderers.companion.CompanionNames.familiar(id);
                // The top byte is forced to full opacity, so the companion colour never draws
                // transparent.
                int colour = 0xFF000000 | com.lanvetix.wanderers.companion.CompanionColors.of(id);
                g.drawString(this.font, name, left, yy, colour);
                String standing = "Lv " + row.level() + "   "
                        + com.lanvetix.wanderers.companion.AffinityPhase.fromAffinity(row.affinity()).displayName;
                g.drawString(this.font, standing, textRight - this.font.width(standing), yy, C_TEXT_DIM);
                g.drawString(this.font, "   " + whereIs(row), left, yy + 11, C_TEXT);
                int my = yy + 22;
                for (var mem : row.memories()) {
                    g.drawString(this.font, "      " + remembers(mem), left, my, C_TEXT_DIM);
                    my += 10;
                }
            }
            yy += height;
        }
        g.disableScissor();
        if (maxScroll > 0) {
            int thumbH = Math.max(12, (int) ((long) viewHeight * viewHeight / contentHeight));
            int thumbY = top + (int) ((long) (viewHeight - thumbH) * chronicleScroll / maxScroll);
            g.fill(right - 2, top, right, bottom, 0x20FFFFFF);
            g.fill(right - 2, thumbY, right, thumbY + thumbH, C_GOLD);
        }
    }

    /** The name-and-standing line, the where line, a line per memory, plus breathing room. */
    private static int rowHeight(com.lanvetix.wanderers.network.ChroniclePayload.Row row) {
        // Example: a row with 3 memories is 22 + 30 + 6 = 58 px.
        return 22 + row.memories().size() * 10 + 6;
    }

    private static String whereIs(com.lanvetix.wanderers.network.ChroniclePayload.Row row) {
        // A non-negative daysDead means the companion is dead; from 5 days on the line reports
        // that her relic will answer, and earlier it reports that it must settle, with the
        // singular for 1.
        if (row.daysDead() >= 0) {
            return row.daysDead() >= 5
                    ? "Gone " + row.daysDead() + " days — her relic will answer now"
                    : "Gone " + row.daysDead() + (row.daysDead() == 1 ? " day" : " days") + " — her relic must settle";
        }
        // The stage arrives as an ordinal and is compared against the enum's ordinals, so the
        // enum's order must match what the server sends.
        if (row.stage() == com.lanvetix.wanderers.companion.RecruitStage.RECRUITED.ordinal()) {
            return "Travelling with you";
        }
        if (!row.homeName().isEmpty()) return "Living at " + row.homeName();
        return row.stage() == com.lanvetix.wanderers.companion.RecruitStage.STRANGER.ordinal()
                ? "Somewhere out there, not yet met"
                : "Waiting where you left her";
    }

    private static String remembers(com.lanvetix.wanderers.network.ChroniclePayload.Mem mem) {
        // Zero or negative days read as "Today"; 1 takes the singular.
        String when = mem.daysAgo() <= 0 ? "Today"
                : mem.daysAgo() + (mem.daysAgo() == 1 ? " day ago" : " days ago");
        String what = switch (mem.kind()) {
            case "CREEPER_SCARE" -> "a creeper, far too close";
            case "NEAR_DEATH" -> "you almost died";
            case "BOSS_SLAIN" -> "a great foe fell";
            case "NOTABLE_KILL" -> "a hunt worth remembering";
            case "ALLY_FELL" -> "an ally was lost";
            case "FIRST_NETHER" -> "her first step into the Nether";
            case "FIRST_END" -> "her first step into the End";
            case "BIG_FALL" -> "a very long drop";
            case "HOME_FIRST_NIGHT" -> "her first night under that roof";
            case "HOME_STORM" -> "a storm, sat out indoors";
            case "HOME_LONG_WAIT" -> "you came back, after a long while";
            // An unknown kind is shown lowercased with spaces, so "DEEP_DIVE" reads "deep dive".
            default -> mem.kind().toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
        };
        // The place is shown only when present, with underscores turned into spaces.
        String where = mem.where().isEmpty() ? "" : "  ·  " + mem.where().replace('_', ' ');
        return when + "  —  " + what + where;
    }

    /**
     * Credited model partners: the characters they made, their name, and their page.
     */
    private record ModelPartner(String characters, String name, String url) {}

    /**
     * Order here is the order of the Model Partners rows, and renderCredits finds each partner by
     * its offset from partnersAt.
     */
    private static final List<ModelPartner> MODEL_PARTNERS = List.of(
            new ModelPartner("Cartethyia", "Model Studio One",
                    "https://studio-one.example/"),
            new ModelPartner("Remielle", "Model Artist Two",
                    "https://artist-two.example/"),
            new ModelPartner("Raiden Shogun, Yae Miko", "Model Artist Three",
                    "https://artist-three.example/"));

    /**
     * The Credits tab: additional art, model partners, each companion's authors, and the pages of
     * the bundled companions' model authors. Linked names open their page on click.
     */
    private void renderCredits(GuiGraphics g, int left, int top, int right, int bottom) {
        // Built fresh each frame so links match the drawn rows.
        List<CompanionCatalogEntry> entries = CompanionCatalog.entries();
        // Three parallel lists that always grow together, one element each per row: the text, its
        // indent and its colour.
        List<FormattedCharSequence> lines = new ArrayList<>();
        List<Integer> indents = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        int maxWidth = right - left - 6;

        // Additional art first; its one line is drawn as a link.
        lines.add(Component.literal("Additional Art").getVisualOrderText());
        indents.add(0); colours.add(C_GOLD);
        // Index of the row drawn as a link; the plain text added for it only reserves the row and
        // is never drawn.
        int linkAt = lines.size();
        lines.add(Component.literal("Female body: example_artist").getVisualOrderText());
        indents.add(0); colours.add(C_GOLD);
        lines.add(Component.literal("").getVisualOrderText());
        indents.add(0); colours.add(C_TEXT);

        // The model partners, each line drawn as a link to the partner's page.
        lines.add(Component.literal("Model Partners").getVisualOrderText());
        indents.add(0); colours.add(C_GOLD);
        // Start of the partner rows; their text also just reserves rows, which are drawn as links.
        int partnersAt = lines.size();
        for (ModelPartner partner : MODEL_PARTNERS) {
            lines.add(Component.literal(partner.characters() + ": " + partner.name()).getVisualOrderText());
            indents.add(0); colours.add(C_TEXT);
        }
        lines.add(Component.literal("").getVisualOrderText());
        indents.add(0); colours.add(C_TEXT);

        // Companions, by downloadable pack when the catalogue has loaded, plus every bundled
        // companion the catalogue does not list.
        if (entries.isEmpty()) {
            lines.add(Component.literal("Companions").getVisualOrderText());
            indents.add(0); colours.add(C_GOLD);
            // With no catalogue entries, every bundled companion not held back is credited from
            // its profile; wrapped lines after the first indent 8 px.
            for (CompanionProfile profile : CompanionRegistry.all()) {
                if (CompanionRegistry.isHeldBack(profile.id())) continue;
                List<FormattedCharSequence> wrapped = this.font.split(
                        Component.literal(profile.displayName() + " — " + creditLine(profile)), maxWidth);
                for (int i = 0; i < wrapped.size(); i++) {
                    lines.add(wrapped.get(i));
                    indents.add(i == 0 ? 0 : 8);
                    colours.add(C_TEXT);
                }
            }
        } else {
            lines.add(Component.literal("Companions").getVisualOrderText());
            indents.add(0); colours.add(C_GOLD);
            // Ids credited from the catalogue are remembered so the bundled pass below does not
            // credit them again.
            java.util.Set<ResourceLocation> listed = new java.util.HashSet<>();
            for (CompanionCatalogEntry e : entries) {
                listed.add(e.id());
                List<FormattedCharSequence> wrapped = this.font.split(
                        Component.literal(e.name() + " — " + creditLine(e.authors())), maxWidth);
                for (int i = 0; i < wrapped.size(); i++) {
                    lines.add(wrapped.get(i));
                    indents.add(i == 0 ? 0 : 8);
                    colours.add(C_TEXT);
                }
            }
            // A companion bundled with the jar but not in the catalogue still gets credited.
            for (CompanionProfile profile : CompanionRegistry.all()) {
                // Held-back companions are never credited, in either pass.
                if (CompanionRegistry.isHeldBack(profile.id()) || listed.contains(profile.id())) continue;
                List<FormattedCharSequence> wrapped = this.font.split(
                        Component.literal(profile.displayName() + " — " + creditLine(profile)), maxWidth);
                for (int i = 0; i < wrapped.size(); i++) {
                    lines.add(wrapped.get(i));
                    indents.add(i == 0 ? 0 : 8);
                    colours.add(C_TEXT);
                }
            }
        }

        // Links to the pages of the bundled companions' model authors, each author once.
        int authorLinksAt = lines.size();
        // Each pair is an author name and its page; companions sharing an author yield one link.
        List<String[]> authorLinks = new ArrayList<>();
        for (CompanionProfile profile : CompanionRegistry.all()) {
            if (CompanionRegistry.isHeldBack(profile.id())) continue;
            String url = CompanionRegistry.authorLink(profile.modelAuthor());
            // No link is added when the registry has no page for the author, or when that name
            // already has one.
            if (url != null && authorLinks.stream().noneMatch(a -> a[0].equals(profile.modelAuthor()))) {
                authorLinks.add(new String[]{profile.modelAuthor(), url});
            }
        }
        if (!authorLinks.isEmpty()) {
            lines.add(Component.literal("").getVisualOrderText());
            indents.add(0); colours.add(C_TEXT);
            // Moved past the blank spacer row; with no links it stays at the list's end and the
            // link range is empty.
            authorLinksAt = lines.size();
            for (String[] a : authorLinks) {
                lines.add(Component.literal(a[0]).getVisualOrderText());
                indents.add(0); colours.add(C_GOLD);
            }
        }

        int viewHeight = bottom - top;
        // Every row is 11 px, so the content height is the row count times 11.
        int contentHeight = lines.size() * 11;
        int maxScroll = Math.max(0, contentHeight - viewHeight);
        creditsScroll = net.minecraft.util.Mth.clamp(creditsScroll, 0, maxScroll);

        g.enableScissor(left, top, right, bottom);
        for (int i = 0; i < lines.size(); i++) {
            int yy = top + i * 11 - creditsScroll;
            if (yy + 10 < top || yy > bottom) continue;
            // The reserved rows are drawn by renderLinkCredit, which registers their links; every
            // other row draws its stored text.
            if (i == linkAt) {
                renderLinkCredit(g, "Female body", "example_artist",
                        "https://body-artist.example/",
                        left, yy, maxWidth);
            } else if (i >= partnersAt && i < partnersAt + MODEL_PARTNERS.size()) {
                ModelPartner mp = MODEL_PARTNERS.get(i - partnersAt);
                renderLinkCredit(g, mp.characters(), mp.name(), mp.url(), left, yy, maxWidth);
            } else if (i >= authorLinksAt && i < authorLinksAt + authorLinks.size()) {
                String[] a = authorLinks.get(i - authorLinksAt);
                renderLinkCredit(g, "Visit", a[0], a[1], left, yy, maxWidth);
            } else {
                g.drawString(this.font, lines.get(i), left + indents.get(i), yy, colours.get(i));
            }
        }
        g.disableScissor();

        if (maxScroll > 0) {
            int thumbH = Math.max(12, (int) ((long) viewHeight * viewHeight / contentHeight));
            int thumbY = top + (int) ((long) (viewHeight - thumbH) * creditsScroll / maxScroll);
            g.fill(right - 2, top, right, bottom, 0x20FFFFFF);
            g.fill(right - 2, thumbY, right, thumbY + thumbH, C_GOLD);
        }
    }

    /**
     * The credit line for a catalogue companion: each named author with the parts they made, e.g.
     * {@code Model and Textures by X, Animation by Y}.
     */
    private static String creditLine(CompanionCatalogEntry.Authors authors) {
        // Group the slots by author, preserving first-seen order.
        java.util.LinkedHashMap<String, java.util.List<String>> byAuthor = new java.util.LinkedHashMap<>();
        // Slots join under the same author in order, so model X, textures X and animation Y give
        // "Model and Textures by X, Animation by Y".
        gather(byAuthor, "Model", authors.model());
        gather(byAuthor, "Textures", authors.texture());
        gather(byAuthor, "Animation", authors.animation());
        gather(byAuthor, "VFX", authors.vfx());
        // Returned when no slot names anyone.
        if (byAuthor.isEmpty()) return "author unknown";
        java.util.List<String> clauses = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : byAuthor.entrySet()) {
            clauses.add(andList(e.getValue()) + " by " + e.getKey());
        }
        return String.join(", ", clauses);
    }

    private static void gather(java.util.LinkedHashMap<String, java.util.List<String>> byAuthor, String role,
                               CompanionCatalogEntry.Author a) {
        // Only named slots are added; a slot with just a note or URL adds nothing.
        if (a.isNamed()) byAuthor.computeIfAbsent(a.name(), k -> new ArrayList<>()).add(role);
    }

    /**
     * The credit line for a bundled companion, from her profile and the registry, voice included.
     */
    private static String creditLine(CompanionProfile profile) {
        LinkedHashMap<String, List<String>> byAuthor = new LinkedHashMap<>();
        gather(byAuthor, "Model", profile.modelAuthor());
        gather(byAuthor, "Textures", profile.textureAuthor());
        gather(byAuthor, "Animation", CompanionRegistry.animationAuthor(profile.id()));
        gather(byAuthor, "VFX", CompanionRegistry.vfxAuthor(profile.id()));
        gather(byAuthor, "Voice", profile.voiceAuthor());
        if (byAuthor.isEmpty()) return "author unknown";
        List<String> clauses = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : byAuthor.entrySet()) {
            clauses.add(andList(e.getValue()) + " by " + e.getKey());
        }
        return String.join(", ", clauses);
    }

    /** Adds the role under a name, skipping blank and "TODO" names. */
    private static void gather(java.util.LinkedHashMap<String, java.util.List<String>> byAuthor, String role,
                               String name) {
        if (name != null && !name.isBlank() && !"TODO".equals(name)) {
            byAuthor.computeIfAbsent(name, k -> new ArrayList<>()).add(role);
        }
    }

    /** "Model" alone, "Model and Textures", or "Model, Textures and Animation". */
    private static String andList(List<String> parts) {
        // Only reached with lists of one or more, since a list exists only after a role was added;
        // three give "Model, Textures and Animation".
        if (parts.size() == 1) return parts.getFirst();
        return String.join(", ", parts.subList(0, parts.size() - 1)) + " and " + parts.getLast();
    }

    /**
     * One "Role: Name" line whose name is a GOLD underlined link opening {@code url}.
     */
    private int renderLinkCredit(GuiGraphics g, String roleLabel, String name, String url, int left, int y,
                                 int maxWidth) {
        String prefix = roleLabel + ": ";
        // The underline and hit area span the untrimmed name width, even when the drawn name is
        // shortened.
        int px = left + this.font.width(prefix);
        int nameW = this.font.width(name);
        boolean hovered = isInside(hoverX, hoverY, px, y - 1, nameW + 2, 10);
        int color = (hovered) ? C_WHITE : C_GOLD;
        g.drawString(this.font, prefix, left, y, C_TEXT_DIM);
        g.drawString(this.font, trimToWidth(name, maxWidth - this.font.width(prefix)), px, y, color);
        g.fill(px, y + 9, px + nameW, y + 10, color); // underline
        links.add(new LinkRegion(px, y - 1, nameW + 2, 10, url));
        if (hovered) statusText = "Open " + url;
        return y + 10;
    }

    /**
     * The title splash: a gold "✦" mark above the title, over a dark scrim.
     */
    private void renderSplash(GuiGraphics g) {
        // Covers the whole window, and nothing of the hub is drawn behind it that frame.
        g.fill(0, 0, this.width, this.height, C_SCRIM);
        int cy = this.height / 2;
        g.drawCenteredString(this.font, "✦", this.width / 2, cy - 28, C_GOLD);
        g.drawCenteredString(this.font, "WANDERERS ACROSS WORLDS", this.width / 2, cy - 10, C_WHITE);
        g.drawCenteredString(this.font, "A Companion for Every World", this.width / 2, cy + 6, C_GOLD);
        g.drawCenteredString(this.font, "click to enter", this.width / 2, cy + 28, C_TEXT_DIM);
    }

    private void dismissSplash() {
        // Setting the static flag keeps the splash from showing again for later hub instances.
        showingSplash = false;
        splashShownThisSession = true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Any button dismisses the splash, and the click stops there.
        if (showingSplash) {
            dismissSplash();
            return true;
        }
        // Hit tests use the rectangles recorded by the last render; the mouse position is
        // truncated to whole pixels.
        for (TabRect r : tabRects) {
            if (isInside((int) mx, (int) my, r.x(), r.y(), r.w(), r.h())) {
                if (this.activeTab != r.tab()) WanderersSounds.playClick();
                this.activeTab = r.tab();
                return true;
            }
        }
        // Links come before tab content, so a credit or home link wins over a row beneath it.
        for (LinkRegion link : links) {
            if (isInside((int) mx, (int) my, link.x(), link.y(), link.w(), link.h())) {
                openLink(link.url());
                return true;
            }
        }
        if (activeTab == HubTab.COMPANIONS) {
            // Switching views resets the grid scroll; a click on the active view is still
            // consumed.
            for (ModeButton b : modeButtons) {
                if (isInside((int) mx, (int) my, b.x(), b.y(), b.w(), b.h())) {
                    if (companionsView != b.view()) {
                        companionsView = b.view();
                        installScroll = 0;
                    }
                    return true;
                }
            }
            // Clicking a portrait flips that companion; the action button still handles the browse detail panel.
            for (TileRect t : installTiles) {
                // A tile scrolled partly above the grid is still recorded, so clicks above the
                // grid top are excluded to keep them from toggling a hidden tile.
                if (my >= installGridTop && isInside((int) mx, (int) my, t.x(), t.y(), t.w(), t.h())) {
                    ResourceLocation id = t.entry().id();
                    CompanionStorage.setEnabled(id, !CompanionStorage.isEnabled(id));
                    return true;
                }
            }
            if (isInside((int) mx, (int) my, searchBox[0], searchBox[1], searchBox[2], searchBox[3])) {
                // The trailing × clears; anywhere else in the field opens it for typing.
                if (!searchQuery.isEmpty()
                        && isInside((int) mx, (int) my, searchBox[0] + searchBox[2] - 11, searchBox[1], 11, searchBox[3])) {
                    // Clearing also rewinds the list to the top; the focus is left as it was.
                    searchQuery = "";
                    browseScroll = 0;
                } else {
                    searchFocused = true;
                }
                return true;
            }
            // Any click on this tab outside the search box drops focus, even when nothing below
            // handles it.
            searchFocused = false;
            for (WorldHeader h : worldHeaders) {
                if (isInside((int) mx, (int) my, h.x(), h.y(), h.w(), h.h())) {
                    // remove returns false when the world was expanded, and then it is added; each
                    // click flips the fold.
                    if (!collapsedWorlds.remove(h.world())) collapsedWorlds.add(h.world());
                    return true;
                }
            }
            for (CompanionRow row : companionRows) {
                if (isInside((int) mx, (int) my, row.x(), row.y(), row.w(), row.h())) {
                    // Stored as the raw id so resolveSelected can find the entry again after a
                    // catalogue refresh.
                    selectedCompanionId = row.entry().rawId();
                    return true;
                }
            }
            // Both checks are needed: a button is only live when renderDetail drew one last frame.
            if (actionButtonVisible && actionEntry != null
                    && isInside((int) mx, (int) my, actionButton[0], actionButton[1], actionButton[2], actionButton[3])) {
                doCompanionAction(actionEntry);
                return true;
            }
            for (AddonButton b : addonButtons) {
                if (isInside((int) mx, (int) my, b.x(), b.y(), b.w(), b.h())) {
                    doAddonAction(b.entry());
                    return true;
                }
            }
        }
        if (activeTab == HubTab.SYNC) {
            // Only enabled buttons were recorded, so a disabled button never dispatches.
            for (SyncButton b : syncButtons) {
                if (isInside((int) mx, (int) my, b.x(), b.y(), b.w(), b.h())) {
                    switch (b.action()) {
                        case CHECK -> checkForUpdates();
                        case UPDATE_ALL -> updateAll();
                        case COPY -> copySyncCode();
                        case IMPORT -> importSyncCode(Minecraft.getInstance().keyboardHandler.getClipboard());
                    }
                    return true;
                }
            }
        }
        // A click above or below the scrolled view skips the sliders and rows, so a row clipped at
        // the edge cannot be hit.
        if (activeTab == HubTab.SETTINGS && (my < settingsViewTop || my > settingsViewBottom)) {
            return super.mouseClicked(mx, my, button);
        }
        if (activeTab == HubTab.SETTINGS) {
            // The sliders drag: the value is set live while dragging and saved on release.
            if (voiceSliderW > 0 && isInside((int) mx, (int) my, voiceSliderX, voiceSliderY, voiceSliderW, voiceSliderH)) {
                // The value is applied live on press and on each drag, and saved by flush in
                // mouseReleased.
                draggingVoice = true;
                com.lanvetix.wanderers.client.WanderersSettings
                        .setVoiceFrequencyLive(voiceValueAt(mx));
                return true;
            }
            if (catchSliderW > 0 && isInside((int) mx, (int) my, catchSliderX, catchSliderY, catchSliderW, catchSliderH)) {
                draggingCatch = true;
                com.lanvetix.wanderers.client.WanderersSettings
                        .setCatchUpDistanceLive(catchValueAt(mx));
                return true;
            }
            // Covers toggles, action buttons and add-on rows; only the regions recorded in the
            // last frame are checked.
            for (ClickRegion r : settingRows) {
                if (isInside((int) mx, (int) my, r.x(), r.y(), r.w(), r.h())) {
                    r.action().run();
                    return true;
                }
            }
        }
        // Anything unhandled goes to the Screen's default handling.
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dragX, double dragY) {
        // A drag keeps updating while the button is held, even when the pointer leaves the slider,
        // and the value clamps at the ends.
        if (draggingVoice) {
            com.lanvetix.wanderers.client.WanderersSettings.setVoiceFrequencyLive(voiceValueAt(mx));
            return true;
        }
        if (draggingCatch) {
            com.lanvetix.wanderers.client.WanderersSettings.setCatchUpDistanceLive(catchValueAt(mx));
            return true;
        }
        return super.mouseDragged(mx, my, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Each flag is cleared and the settings saved once per release; the release then also
        // passes to the parent.
        if (draggingVoice) {
            draggingVoice = false;
            com.lanvetix.wanderers.client.WanderersSettings.flush();
        }
        if (draggingCatch) {
            draggingCatch = false;
            com.lanvetix.wanderers.client.WanderersSettings.flush();
        }
        return super.mouseReleased(mx, my, button);
    }

    /**
     * Removes an add-on that is installed and current; otherwise installs or updates it.
     */
    private void doAddonAction(CompanionCatalogEntry addon) {
        // Removal happens only when installed and current; a stale or missing add-on is installed
        // instead, which also covers updating.
        ResourceLocation id = addon.id();
        boolean has = CompanionStorage.isDownloaded(id);
        // Removing reloads resources at once, so the add-on's assets leave the game before the
        // message.
        if (has && CompanionStorage.installedChecksum(id) == addon.checksum()) {
            CompanionStorage.uninstall(id);
            Minecraft.getInstance().reloadResourcePacks();
            chat("§6[Wanderers]§r Removed " + addon.name() + ".");
        } else {
            CompanionDownloader.install(addon);
        }
    }

    /**
     * The detail button: toggles a companion that is installed and current; otherwise installs or updates her.
     */
    private void doCompanionAction(CompanionCatalogEntry entry) {
        // A current companion toggles without any download; missing or stale ones go to the
        // downloader.
        ResourceLocation id = entry.id();
        boolean downloaded = CompanionStorage.isDownloaded(id);
        boolean upToDate = downloaded && CompanionStorage.installedChecksum(id) == entry.checksum();
        if (downloaded && upToDate) {
            CompanionStorage.setEnabled(id, !CompanionStorage.isEnabled(id));
        } else {
            CompanionDownloader.install(entry);
        }
    }

    /**
     * A tab in the tab row.
     */
    private record TabRect(HubTab tab, int x, int y, int w, int h) {}

    /**
     * A companion row on the browse list.
     */
    private record CompanionRow(CompanionCatalogEntry entry, int x, int y, int w, int h) {}

    /**
     * One clickable switch of the Companions tab's two views, with the view it selects.
     */
    private record ModeButton(CompanionsView view, int x, int y, int w, int h) {}

    /**
     * One toggleable companion portrait in the INSTALLED grid.
     */
    private record TileRect(CompanionCatalogEntry entry, int x, int y, int w, int h) {}

    /**
     * An add-on row on the BROWSE detail panel.
     */
    private record AddonButton(CompanionCatalogEntry entry, int x, int y, int w, int h) {}

    /**
     * A world-group heading on the browse list; clicking it collapses the group.
     */
    private record WorldHeader(String world, int x, int y, int w, int h) {}

    /**
     * A clickable rectangle on the Sync tab and what it does.
     */
    private record SyncButton(SyncAction action, int x, int y, int w, int h) {}

    /**
     * A clickable text link drawn this frame and the address it opens.
     */
    private record LinkRegion(int x, int y, int w, int h, String url) {}

    /**
     * A clickable row on the Settings tab — a toggle's pill, or a bordered button.
     */
    private record ClickRegion(int x, int y, int w, int h, Runnable action) {}

    /**
     * Four 1 px fills along the rectangle's inside edges, so a frame never reaches past w × h.
     */
    private void drawFrame(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Like drawWrappedReturn, but for callers that do not stack anything below.
     */
    private void drawWrapped(GuiGraphics g, String text, int x, int y, int maxWidth, int color) {
        int line = y;
        for (var formatted : this.font.split(Component.literal(text), maxWidth)) {
            g.drawString(this.font, formatted, x, line, color);
            line += 10;
        }
    }

    private static boolean isInside(int px, int py, int x, int y, int w, int h) {
        // Half-open bounds: the left and top edges count, the right and bottom do not, so
        // neighbouring rectangles never both match.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /** A stat value, without a trailing ".0" when it is whole. */
    private static String fmt(double value) {
        // Whole values drop the fraction, so 20.0 shows "20" and 7.5 stays "7.5".
        return value == Math.floor(value) ? String.valueOf((int) value) : String.valueOf(value);
    }

    /**
     * The mouse wheel scrolls whichever list or view the active tab shows.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Wheel up, a positive scrollY, reduces the offset by 18 px a notch; only 0 is enforced
        // here, and the next render clamps the maximum.
        if (activeTab == HubTab.COMPANIONS && companionsView == CompanionsView.INSTALLED && !showingSplash) {
            installScroll = Math.max(0, installScroll - (int) (scrollY * 18));
            return true;
        }
        if (activeTab == HubTab.COMPANIONS && companionsView == CompanionsView.BROWSE && !showingSplash
                && isInside((int) mx, (int) my, detailBox[0], detailBox[1], detailBox[2], detailBox[3])) {
            // The detail box takes the wheel first when the pointer is over it, in 10 px steps;
            // elsewhere on the Browse view the wheel scrolls the list.
            detailScroll = Math.max(0, detailScroll - (int) (scrollY * 10));
            return true;
        }
        if (activeTab == HubTab.COMPANIONS && companionsView == CompanionsView.BROWSE && !showingSplash) {
            // Any other wheel turn on the Browse view scrolls the list, whether or not the pointer
            // is over it.
            browseScroll = Math.max(0, browseScroll - (int) (scrollY * 18));
            return true;
        }
        if (activeTab == HubTab.CHRONICLE && !showingSplash) {
            chronicleScroll = Math.max(0, chronicleScroll - (int) (scrollY * 18));
            return true;
        }
        if (activeTab == HubTab.SETTINGS && !showingSplash) {
            settingsScroll = Math.max(0, settingsScroll - (int) (scrollY * 18));
            return true;
        }
        if (activeTab == HubTab.CREDITS && !showingSplash) {
            creditsScroll = Math.max(0, creditsScroll - (int) (scrollY * 18));
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    /**
     * Typing goes to the search field while it is focused.
     */
    @Override
    public boolean charTyped(char c, int modifiers) {
        // Control characters and DEL are ignored; each printed character appends and rewinds the
        // list to its top.
        if (activeTab == HubTab.COMPANIONS && searchFocused && !showingSplash && c >= 32 && c != 127) {
            searchQuery += c;
            browseScroll = 0;
            return true;
        }
        return super.charTyped(c, modifiers);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (showingSplash) {
            dismissSplash();
            return true;
        }
        // While the field is focused, Escape and Enter only unfocus it and are consumed, so Escape
        // does not close the hub.
        if (activeTab == HubTab.COMPANIONS && searchFocused) {
            switch (keyCode) {
                // Returning true here keeps the default Escape handling, which would close the
                // screen, from running.
                case org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE -> { searchFocused = false; return true; }
                case org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER -> {
                    searchFocused = false;
                    return true;
                }
                case org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE -> {
                    // Removes one char from the end; an empty query stays empty, and the key is
                    // still consumed.
                    if (!searchQuery.isEmpty()) searchQuery = searchQuery.substring(0, searchQuery.length() - 1);
                    return true;
                }
                default -> { }
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
