package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.client.catalog.CompanionCatalog;
import com.lanvetix.wanderers.client.catalog.CompanionCatalogEntry;
import com.lanvetix.wanderers.client.catalog.CompanionPortraits;
import com.lanvetix.wanderers.client.gui.CompanionIcons;
import com.lanvetix.wanderers.companion.AffinityPhase;
import com.lanvetix.wanderers.companion.CommandMode;
import com.lanvetix.wanderers.companion.CompanionColors;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionNames;
import com.lanvetix.wanderers.companion.CompanionProfile;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.CompanionRegistry;
import com.lanvetix.wanderers.companion.Emotion;
import com.lanvetix.wanderers.companion.Moodlet;
import com.lanvetix.wanderers.companion.RaidenKit;
import com.lanvetix.wanderers.companion.RecruitStage;
import com.lanvetix.wanderers.companion.combat.BattleIq;
import com.lanvetix.wanderers.companion.conversation.Conversation;
import com.lanvetix.wanderers.companion.conversation.ConversationRegistry;
import com.lanvetix.wanderers.companion.conversation.ConverseCategory;
import com.lanvetix.wanderers.companion.social.CompanionClassification;
import com.lanvetix.wanderers.companion.social.PeacemakerReaction;
import com.lanvetix.wanderers.companion.social.RelationCompatibility;
import com.lanvetix.wanderers.companion.social.RelationTier;
import com.lanvetix.wanderers.companion.social.SocialTrait;
import com.lanvetix.wanderers.companion.stat.StatBlock;
import com.lanvetix.wanderers.companion.stat.StatKey;
import com.lanvetix.wanderers.companion.topic.TalkTopic;
import com.lanvetix.wanderers.companion.topic.TopicRegistry;
import com.lanvetix.wanderers.dialogue.ConversationDialogue;
import com.lanvetix.wanderers.dialogue.DialogueAction;
import com.lanvetix.wanderers.dialogue.DialogueNode;
import com.lanvetix.wanderers.dialogue.DialogueTree;
import com.lanvetix.wanderers.dialogue.DreamTalkDialogue;
import com.lanvetix.wanderers.dialogue.PactDialogue;
import com.lanvetix.wanderers.dialogue.PeacemakerDialogue;
import com.lanvetix.wanderers.dialogue.TopicDialogue;
import com.lanvetix.wanderers.network.CompanionActionPayload;
import com.lanvetix.wanderers.network.HomeBaseListPayload;
import com.lanvetix.wanderers.network.OpenCompanionInventoryPayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The owner-control dialog for a companion. One centred modal: a status card on the left, a
 * navigable menu on the right (Talk, Interact, Command, Character, Bonds, Skill Tree, Inventory, Dismiss).
 *
 * <p>A captioned portrait shows who she is; the card below it carries her health, affinity and
 * dominant emotion.
 */
@OnlyIn(Dist.CLIENT)
public class CompanionFrameworkScreen extends Screen {

    private static final int LEFT_W = 116;
    private static final int RIGHT_W = 150;
    private static final int GAP = 4;
    private static final int PANEL_H = 184;

    // Theme: dark panels, a hairline border, gold for primary action.
    private static final int C_GOLD = 0xFFB89759;
    private static final int C_WHITE = 0xFFFFFFFF;
    private static final int C_TEXT = 0xFFC4B59D;
    private static final int C_DIM = 0xFF6B6358;
    private static final int C_PANEL = 0xFF0A0A0F;
    private static final int C_BORDER = 0xFF2A251E;
    private static final int C_BTN_BG = 0x66000000;
    private static final int C_BTN_HL = 0x44B89759;

    private final CompanionEntity companion;
    private final CompanionCatalogEntry catalogEntry;

    /** A recorded button: bounds plus what to do, so clicks resolve against the last frame's layout. */
    private record Btn(int x, int y, int w, int h, Runnable onClick) {}

    /** A top-level Talk choice: its label and the action it sends. */
    private record TalkOption(String label, DialogueAction action) {}

    private final List<Btn> buttons = new ArrayList<>();
    private Page page = Page.ROOT;

    /** In-panel confirmation for the destructive dismiss action. */
    private boolean confirmingDismiss = false;

    /** Set when the inventory hand-off replaces this screen, so we do not send END_INTERACT. */
    private boolean handingOffToInventory = false;

    /** Captured during render, drawn once at the end so it sits above every panel. */
    private List<Component> pendingTooltip;

    private enum Page { ROOT, TALK, TALK_CONVERSE, TALK_STORY, TALK_JOKE, TALK_ADVISE, INTERACT, COMMAND, COMMAND_HOME, COMMAND_HOME_BASE, COMMAND_HOME_BED, STATS, BONDS, CONFLICT, INVENTORY }

    public CompanionFrameworkScreen(CompanionEntity companion) {
        super(Component.literal("Companion"));
        this.companion = companion;
        // The catalog is searched once, at construction. A miss leaves this null, and the portrait
        // falls back to a placeholder.
        this.catalogEntry = findCatalogEntry(companion.getProfileId());
    }

    private static CompanionCatalogEntry findCatalogEntry(String profileId) {
        for (CompanionCatalogEntry e : CompanionCatalog.entries()) {
            if (e.rawId().equals(profileId)) return e;
        }
        return null;
    }

    /** The game keeps running while this screen is open. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Tells the server the interaction has begun; removed() sends the matching END_INTERACT. */
    @Override
    public void added() {
        sendAction(DialogueAction.BEGIN_INTERACT);
    }

    /** Shows a one-time hint on first use. */
    @Override
    protected void init() {
        super.init();
        // One-time hint about this screen and the Ledger of Homes.
        if (!WanderersSettings.toldAboutCompanionGui()) {
            // The setting is written before the hint is shown, so the hint appears only on the
            // first opening.
            WanderersSettings.setToldAboutCompanionGui(true);
            hint("Talk to her, hand her things, or give her an order here. "
                    + "The Ledger of Homes item founds a place for her to live.");
        }
    }

    /** Dims the world behind the panels with a vertical gradient. */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fillGradient(0, 0, width, height, 0x55050507, 0x99050507);
    }

    private static void hint(String text) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.literal(text)
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
        }
    }

    @Override
    public void removed() {
        // Ends the interaction however the screen is closed, unless the inventory screen is taking over.
        if (!handingOffToInventory) sendAction(DialogueAction.END_INTERACT);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Close if the companion died or is no longer recruited while the screen was open.
        if (!companion.isAlive() || companion.getStage() != RecruitStage.RECRUITED) {
            // Closing here goes through removed(), so the server still gets END_INTERACT. The
            // early return keeps the panels from drawing for a companion that is gone.
            onClose();
            return;
        }

        super.render(g, mouseX, mouseY, partialTick);
        // The clickable list is rebuilt on every frame, and a click is matched against whatever
        // the last frame recorded, so a button drawn in one frame and gone in the next can no
        // longer be clicked.
        buttons.clear();
        // Every hover check below assigns pendingTooltip, so when zones overlap, the one checked
        // last wins.
        pendingTooltip = null;

        int totalW = LEFT_W + GAP + RIGHT_W;
        // The two panels are centred as one 270-pixel block. For example, on a 480-wide screen,
        // left is 105 and the menu starts at 225.
        int left = (width - totalW) / 2;
        int right = left + LEFT_W + GAP;
        int top = (height - PANEL_H) / 2;

        drawStatusCard(g, left, top, mouseX, mouseY);
        drawMenu(g, right, top, mouseX, mouseY);

        // Drawn last so it sits above the panels.
        if (pendingTooltip != null) {
            g.renderComponentTooltip(this.font, pendingTooltip, mouseX, mouseY);
        }
    }

    // Status card

    private void drawStatusCard(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        g.fill(x, y, x + LEFT_W, y + PANEL_H, C_PANEL);
        drawFrame(g, x, y, LEFT_W, PANEL_H, C_BORDER);
        // Gold accent along the top edge.
        g.fill(x, y, x + LEFT_W, y + 1, C_GOLD);

        final int portraitW = 60;
        final int portraitH = 80; // 3:4
        // The portrait is centred in the card, (116 - 60) / 2 = 28 pixels in from the left.
        int px = x + (LEFT_W - portraitW) / 2;
        drawPortrait(g, px, y + 8, portraitW, portraitH);

        String name = CompanionRegistry.getOrMissing(ResourceLocation.parse(companion.getProfileId())).displayName();
        g.drawCenteredString(this.font, trim(name, LEFT_W - 8), x + LEFT_W / 2, y + 92, C_WHITE);
        g.drawCenteredString(this.font, "Level " + companion.getLevel(), x + LEFT_W / 2, y + 103, C_DIM);
        // Show progress and the cap on hover.
        if (mouseX >= x && mouseX < x + LEFT_W && mouseY >= y + 101 && mouseY < y + 112) {
            int lvl = companion.getLevel();
            // Level 50 or above is shown as the maximum, and no XP target is looked up for it.
            if (lvl >= 50) {
                pendingTooltip = List.of(
                        Component.literal("Level " + lvl + " (MAX)").withColor(C_GOLD),
                        Component.literal("Fully grown").withColor(0xFF8FA98F));
            } else {
                int need = CompanionProgress.xpToNext(lvl);
                pendingTooltip = List.of(
                        Component.literal("Level " + lvl).withColor(C_WHITE),
                        Component.literal("XP: " + companion.getXp() + " / " + need + " to next")
                                .withColor(0xFF8FA98F));
            }
        }

        // Health, ultimate energy and affinity as bars.
        int barX = x + 8;
        int barW = LEFT_W - 16;

        // Divider above the combat block.
        g.fill(x + 8, y + 112, x + LEFT_W - 8, y + 113, C_BORDER);

        int hp = (int) Math.ceil(companion.getHealth());
        int maxHp = (int) Math.ceil(companion.getMaxHealth());
        // Health is rounded up before the fraction so the bar agrees with the numbers shown. A
        // zero maximum gives an empty bar instead of dividing by zero.
        float hpFrac = maxHp <= 0 ? 0f : Math.max(0f, Math.min(1f, (float) hp / maxHp));
        // Green -> yellow -> red as her health drops.
        int hpColor = hpFrac > 0.5f ? 0xFF6CCF6C : hpFrac > 0.25f ? 0xFFE0C860 : 0xFFD05050;
        g.drawString(this.font, "\u2764 " + hp + " / " + maxHp, x + 8, y + 116, hpColor);
        int hpBarY = y + 126;
        g.fill(barX, hpBarY, barX + barW, hpBarY + 2, 0x40000000);
        g.fill(barX, hpBarY, barX + (int) (barW * hpFrac), hpBarY + 2, hpColor);

        // The ultimate meter, hidden when the shown energy is negative.
        float energy = companion.getUltimateEnergyShown();
        // A negative value hides the meter and its tooltip entirely. A value of 1 or more draws
        // the bar full and gold.
        if (energy >= 0f) {
            g.fill(barX, hpBarY + 2, barX + barW, hpBarY + 4, 0x40000000);
            // Gold once full.
            g.fill(barX, hpBarY + 2, barX + (int) (barW * energy), hpBarY + 4,
                    energy >= 1f ? C_GOLD : 0xFF62B8F0);
            if (mouseX >= x && mouseX < x + LEFT_W && mouseY >= hpBarY && mouseY < hpBarY + 5) {
                // Say "ready" rather than "100%".
                pendingTooltip = List.of(Component.literal(
                        energy >= 1f ? "Ultimate ready" : "Ultimate energy: " + (int) (energy * 100f) + "%")
                        .withColor(C_WHITE));
            }
        }
        // Her resolve meter, shown only for her kit.
        if (RaidenKit.isHer(companion)) {
            float resolve = companion.getResolveShown();
            g.fill(barX, hpBarY + 4, barX + barW, hpBarY + 5, 0x40000000);
            // Resolve fills the bar at 60, and anything above that is capped.
            g.fill(barX, hpBarY + 4, barX + (int) (barW * Math.min(1f, resolve / 60f)), hpBarY + 5, 0xFF8A5CFF);
            // This zone is one pixel taller than the energy zone and is checked after it, so over
            // the shared rows the combined energy and resolve tooltip replaces the plain energy
            // one.
            if (mouseX >= x && mouseX < x + LEFT_W && mouseY >= hpBarY && mouseY < hpBarY + 6) {
                pendingTooltip = List.of(Component.literal(
                        energy >= 1f ? "Ultimate ready" : "Ultimate energy: " + (int) (energy * 100f) + "%")
                        .withColor(C_WHITE),
                        Component.literal("Resolve: " + (int) resolve + " / 60").withColor(0xFFB9A8FF));
            }
        }

        // Affinity phase and progress through it.
        int affinity = companion.getAffinity();
        AffinityPhase phase = companion.getAffinityPhase();
        CompanionIcons.draw(g, heartFor(affinity), x + 8, y + 131);
        g.drawString(this.font, trim(phase.displayName, barW - 12), barX + 18, y + 134,
                phase.isNegative() ? 0xFFD08080 : C_GOLD);
        int affBarY = y + 145;
        g.fill(barX, affBarY, barX + barW, affBarY + 2, 0x40000000);
        // progressIn is clamped to 0 to 1 so the fill never leaves the track.
        int affFill = (int) (barW * Math.max(0f, Math.min(1f, phase.progressIn(affinity))));
        g.fill(barX, affBarY, barX + affFill, affBarY + 2, phase.isNegative() ? 0xFFC06060 : C_GOLD);
        if (mouseX >= x && mouseX < x + LEFT_W && mouseY >= y + 129 && mouseY < y + 148) {
            pendingTooltip = buildAffinityTooltip(phase, affinity);
        }

        // What she feels - the dominant emotion; the tooltip lists every active moodlet.
        Emotion emotion = companion.getDominantEmotion();
        g.drawString(this.font, trim(emotion.symbol + " " + emotion.displayName, barW),
                x + 8, y + 153, emotion.color | 0xFF000000);
        if (mouseX >= x && mouseX < x + LEFT_W && mouseY >= y + 151 && mouseY < y + 163) {
            pendingTooltip = buildFeelingTooltip(emotion);
        }

        g.drawString(this.font, companion.getCommandMode().label, x + 8, y + 165, C_DIM);
    }

    /** Her Battle IQ, its rank, the tactics she knows and the next one she has not yet earned. */
    private List<Component> buildBattleIqTooltip(int iq) {
        BattleIq.Rank rank = BattleIq.rank(iq);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Battle IQ " + iq + " \u00b7 " + rank.displayName).withColor(rank.color));

        List<BattleIq.Tactic> known = BattleIq.known(iq);
        if (known.isEmpty()) {
            lines.add(Component.literal("No tactics yet: she fights on instinct.").withColor(C_DIM));
        }
        for (BattleIq.Tactic t : known) {
            lines.add(Component.literal("  \u2714 " + t.displayName).withColor(C_GOLD));
        }
        BattleIq.Tactic next = BattleIq.next(iq);
        if (next != null) {
            lines.add(Component.literal("Next: " + next.displayName + " at " + next.threshold)
                    .withColor(0xFF8FA98F));
        } else {
            lines.add(Component.literal("She knows every tactic.").withColor(0xFF8FA98F));
        }
        lines.add(Component.literal("Grows as she fights well. Never lost.").withColor(C_DIM));
        return lines;
    }

    /**
     * What she feels, how strongly, and for how much longer - two lines per moodlet. A sustained
     * moodlet reads as ongoing. Intensity is a five-pip weight bar.
     */
    private List<Component> buildFeelingTooltip(Emotion dominant) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(dominant.symbol + " " + dominant.displayName).withColor(dominant.color | 0xFF000000));

        // Read the live stack rather than caching it.
        List<Moodlet> moodlets = new ArrayList<>(companion.getMoodlets());
        if (moodlets.isEmpty()) {
            lines.add(Component.literal("Nothing stirring right now.").withColor(C_DIM));
            return lines;
        }
        // Strongest first.
        moodlets.sort((a, b) -> Integer.compare(b.weight, a.weight));
        for (Moodlet m : moodlets) {
            lines.add(Component.literal("  " + m.emotion.symbol + " " + m.reason)
                    .withColor(m.emotion.color | 0xFF000000));
            String time = m.sustained ? "\u221e ongoing" : formatDuration(m.remainingTicks);
            lines.add(Component.literal("      " + time + "  \u00b7  " + intensityBar(m.weight))
                    .withColor(0xFF7A7268));
        }
        return lines;
    }

    /** Her standing, what it means, and how much further it has to go to reach the next. */
    private List<Component> buildAffinityTooltip(AffinityPhase phase, int affinity) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(phase.displayName).withColor(phase.isNegative() ? 0xFFD08080 : C_GOLD));
        lines.add(Component.literal("Affinity: " + (affinity >= 0 ? "+" : "") + affinity)
                .withColor(0xFF8FA98F));
        AffinityPhase[] all = AffinityPhase.values();
        int nextIdx = phase.ordinal() + 1;
        // The next phase is found by declaration order, so AffinityPhase has to list phases from
        // lowest to highest threshold. Negative phases show no "to next" line at all.
        if (!phase.isNegative() && nextIdx < all.length) {
            // For example, at affinity 30 with the next phase at 50, this reads "20 to" that
            // phase.
            int need = all[nextIdx].threshold - affinity;
            lines.add(Component.literal(need + " to " + all[nextIdx].displayName).withColor(C_DIM));
        } else if (!phase.isNegative()) {
            lines.add(Component.literal("Deepest bond").withColor(C_DIM));
        }
        return lines;
    }

    /** "42s" under a minute, "3m 0s" beyond. */
    private static String formatDuration(int ticks) {
        // A second is 20 ticks. For example, 3600 ticks is 180 s and reads "3m 0s". Negative
        // counts show as "0s".
        int seconds = Math.max(0, ticks / 20);
        if (seconds >= 60) return (seconds / 60) + "m " + (seconds % 60) + "s";
        return seconds + "s";
    }

    /** A five-pip bar for a moodlet weight, at least one pip filled. */
    private static String intensityBar(int weight) {
        // The weight is divided by 2.5, rounded and clamped to 1 through 5. Weight 6 gives 2 pips,
        // 13 gives 5, and 0 or less still shows 1.
        int pips = Math.max(1, Math.min(5, Math.round(weight / 2.5f)));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) sb.append(i < pips ? '\u25cf' : '\u25cb');
        return sb.toString();
    }

    // Menu

    private void drawMenu(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        g.fill(x, y, x + RIGHT_W, y + PANEL_H, C_PANEL);
        drawFrame(g, x, y, RIGHT_W, PANEL_H, C_BORDER);
        g.fill(x, y, x + RIGHT_W, y + 1, C_GOLD);

        // Page title.
        String header = confirmingDismiss ? "Dismiss?" : switch (page) {
            case ROOT -> "Companion";
            case TALK -> "Talk";
            case TALK_CONVERSE -> "Converse";
            case TALK_STORY -> "Tell a story";
            case TALK_JOKE -> "Tell a joke";
            case TALK_ADVISE -> "A word of advice";
            case INTERACT -> "Interact";
            case COMMAND -> "Command";
            case COMMAND_HOME -> "Home";
            case COMMAND_HOME_BASE -> "Her home";
            case COMMAND_HOME_BED -> "Her bed";
            case STATS -> "Stats";
            case BONDS -> "Bonds";
            case CONFLICT -> "Quarrel";
            case INVENTORY -> "Inventory";
        };
        g.drawCenteredString(this.font, header, x + RIGHT_W / 2, y + 7,
                page == Page.ROOT && !confirmingDismiss ? C_WHITE : C_GOLD);
        g.fill(x + 6, y + 19, x + RIGHT_W - 6, y + 20, C_BORDER);

        final int bx = x + 10;
        final int bw = RIGHT_W - 20;
        int y0 = y + 26;

        if (confirmingDismiss) {
            String who = CompanionRegistry.getOrMissing(ResourceLocation.parse(companion.getProfileId())).displayName();
            drawWrapped(g, "Send " + who + " away? You can recruit them again later.", bx, y + 28, bw, C_TEXT);
            // The two buttons split the width around a 4-pixel gap. With bw 130, each is 63 wide.
            int half = (bw - 4) / 2;
            int by = y + PANEL_H - 24;
            button(g, "Yes", bx, by, half, mouseX, mouseY, true, () -> {
                sendAction(DialogueAction.DISMISS);
                onClose();
            });
            button(g, "No", bx + half + 4, by, half, mouseX, mouseY, true, () -> confirmingDismiss = false);
            return;
        }

        switch (page) {
            case ROOT -> {
                button(g, "Talk", bx, y0, bw, mouseX, mouseY, true, () -> page = Page.TALK);
                y0 += 18;
                button(g, "Interact", bx, y0, bw, mouseX, mouseY, true, () -> page = Page.INTERACT);
                y0 += 18;
                button(g, "Command", bx, y0, bw, mouseX, mouseY, true, () -> page = Page.COMMAND);
                y0 += 18;
                button(g, "Character", bx, y0, bw, mouseX, mouseY, true, () -> {
                    page = Page.STATS;
                    // The list scrolls back to the top each time the Character page is entered.
                    statsScroll = 0;
                });
                // Flag an open quarrel on the Bonds button.
                String bondsLabel = companion.getArgumentWith() != null ? "Bonds  (!)" : "Bonds";
                y0 += 18;
                button(g, bondsLabel, bx, y0, bw, mouseX, mouseY, true, () -> page = Page.BONDS);
                y0 += 18;
                button(g, "Skill Tree", bx, y0, bw, mouseX, mouseY, true,
                        () -> Minecraft.getInstance()
                                .setScreen(new SkillTreeScreen(companion, this)));
                // The flag has to be set before the request goes out, because the inventory screen
                // replaces this one and removed() then checks it to skip END_INTERACT.
                button(g, "Inventory", bx, y0 + 18, bw, mouseX, mouseY, true, () -> {
                    handingOffToInventory = true;
                    // Asks the server to open this companion's inventory screen.
                    PacketDistributor.sendToServer(new OpenCompanionInventoryPayload(companion.getId()));
                });

                // Divider, then the destructive action set apart from the rest.
                g.fill(bx, y + PANEL_H - 30, x + RIGHT_W - 10, y + PANEL_H - 29, C_BORDER);
                button(g, "\u2715 Dismiss", bx, y + PANEL_H - 24, bw, mouseX, mouseY, true,
                        () -> confirmingDismiss = true);
            }
            case TALK -> {
                backButton(g, bx, y0, bw, mouseX, mouseY, Page.ROOT);
                // A pending peacemaker nomination is talked over first.
                PeacemakerReaction pmReaction = companion.getPeacemakerPending();
                if (pmReaction != null) {
                    y0 += 22;
                    button(g, "About being our peacemaker", bx, y0, bw, mouseX, mouseY, true,
                            () -> openPeacemakerTalk(pmReaction),
                            "The party nominated " + companion.gender().object + ". Talk it over.");
                    y0 += 18;
                } else {
                    y0 += 22;
                }
                // The optional talks share one floor; those that do not fit above it are counted
                // and announced below instead of being drawn over the fixed buttons.
                final int talkFloor = y + PANEL_H - 82;
                int hiddenTalks = 0;
                if (companion.canFormPact()) {
                    if (y0 + 18 <= talkFloor) {
                        button(g, "About your horn", bx, y0, bw, mouseX, mouseY, true,
                                this::openPactTalk,
                                companion.hasPact() ? "The pact holds." : "Someone must lend "
                                        + companion.gender().object + " their mana.");
                        y0 += 18;
                    } else hiddenTalks++;
                }
                for (String topicId : companion.getOpenTopics()) {
                    TalkTopic topic = TopicRegistry.topic(companion.getProfileId(), topicId);
                    if (topic == null) continue;
                    // Topics that do not fit are still counted, so the total shown below covers
                    // every open topic that has a registry entry. Ids with no topic are skipped
                    // and never counted.
                    if (y0 + 18 > talkFloor) { hiddenTalks++; continue; }
                    button(g, "\u2726 " + topic.title(), bx, y0, bw, mouseX, mouseY, true,
                            () -> openTopic(topic), topic.hint());
                    y0 += 18;
                }
                // Advice for a vision-locked companion, once she has complained about it.
                if (companion.isVisionLocked() && companion.hasComplained()) {
                    if (y0 + 18 <= talkFloor) {
                        button(g, "A word of advice", bx, y0, bw, mouseX, mouseY, true,
                                () -> page = Page.TALK_ADVISE,
                                "Teach " + companion.gender().object
                                        + " how to keep safe until " + companion.gender().subject
                                        + " can fight.");
                        y0 += 18;
                    } else hiddenTalks++;
                }
                // The dream talk, when this companion can discuss it.
                if (DreamQuestClient.canDiscuss(companion.getProfileId())) {
                    if (y0 + 18 <= talkFloor) {
                        button(g, "About a strange dream", bx, y0, bw, mouseX, mouseY, true,
                                this::openDreamTalk,
                                "Tell " + companion.gender().object + " about the dream, and ask if "
                                        + companion.gender().subject + " has had it too.");
                        y0 += 18;
                    } else hiddenTalks++;
                }
                // This line takes the space of a row, so the fixed buttons below it move down by
                // 18.
                if (hiddenTalks > 0) {
                    // Say how many are waiting rather than silently hiding them.
                    g.drawString(this.font, "\u2026 " + hiddenTalks + " more, once these are done",
                            bx + 4, y0 + 5, C_DIM, false);
                    y0 += 18;
                }
                button(g, "Converse", bx, y0, bw, mouseX, mouseY, true, () -> page = Page.TALK_CONVERSE);
                y0 += 18;
                button(g, "Tell a story", bx, y0, bw, mouseX, mouseY, true, () -> page = Page.TALK_STORY);
                // This is the last row, so y0 is not advanced after it.
                button(g, "Tell a joke", bx, y0 + 18, bw, mouseX, mouseY, true, () -> page = Page.TALK_JOKE);
            }
            case TALK_CONVERSE -> {
                backButton(g, bx, y0, bw, mouseX, mouseY, Page.TALK);
                drawConverseCategories(g, bx, y0, bw, mouseX, mouseY);
            }
            case TALK_STORY -> {
                backButton(g, bx, y0, bw, mouseX, mouseY, Page.TALK);
                drawTalkOptions(g, storyOptions(), bx, y0, bw, mouseX, mouseY);
            }
            case TALK_JOKE -> {
                backButton(g, bx, y0, bw, mouseX, mouseY, Page.TALK);
                drawTalkOptions(g, jokeOptions(), bx, y0, bw, mouseX, mouseY);
            }
            case TALK_ADVISE -> {
                backButton(g, bx, y0, bw, mouseX, mouseY, Page.TALK);
                // Marked like the command set, so the advice she is following shows at a glance.
                boolean hide = companion.hasBehaviorFlag("hide_behind_fighter");
                boolean stay = companion.hasBehaviorFlag("stay_with_me");
                String s1 = marker(hide) + "Hide behind a fighter, not a healer";
                y0 += 22;
                button(g, s1, bx, y0, bw, mouseX, mouseY, true,
                        () -> sendAction(DialogueAction.ADVISE_HIDE),
                        hide ? "She keeps to the sturdiest of you.\nAdvise again to undo it."
                                : "She'll shelter behind a Bruiser or Tank instead of the nearest ally.");
                String s2 = marker(stay) + "Stay close to me";
                y0 += 18;
                button(g, s2, bx, y0, bw, mouseX, mouseY, true,
                        () -> sendAction(DialogueAction.ADVISE_STAY),
                        stay ? "She sticks to your side.\nAdvise again to undo it."
                                : "She'll keep to you rather than run off to another companion.");
            }
            case INTERACT -> {
                backButton(g, bx, y0, bw, mouseX, mouseY, Page.ROOT);
                y0 += 22;
                button(g, "Head pat", bx, y0, bw, mouseX, mouseY, true,
                        () -> sendAction(DialogueAction.HEAD_PAT),
                        "You reach out and pat " + companion.gender().possessive + " head.");
                boolean held = companion.isHoldingHands();
                String s1 = held ? "Let go of " + companion.gender().possessive + " hand" : "Hold hands";
                y0 += 18;
                button(g, s1, bx, y0, bw, mouseX, mouseY, true,
                        () -> sendAction(DialogueAction.HOLD_HANDS),
                        held ? "Sneak to let go."
                                : "You take " + companion.gender().possessive + " hand and lead "
                                + companion.gender().object + ".\nSneak to let go.");
                y0 += 18;
                button(g, "Play around", bx, y0, bw, mouseX, mouseY, true,
                        () -> sendAction(DialogueAction.JOKE));
                // Her reaction depends on what you hold, so say so before you commit it.
                button(g, "Give a gift", bx, y0 + 18, bw, mouseX, mouseY, true,
                        () -> sendAction(DialogueAction.GIVE_GIFT),
                        "Gives " + companion.gender().object + " the item in your main hand.\n"
                                + companion.gender().possessiveCap() + " reaction depends on "
                                + companion.gender().possessive + " tastes.");
            }
            case COMMAND -> {
                backButton(g, bx, y0, bw, mouseX, mouseY, Page.ROOT);
                // Mark the current mode and disable its row.
                CommandMode mode = companion.getCommandMode();
                String s1 = marker(mode == CommandMode.FOLLOW) + "Follow me";
                y0 += 22;
                // The mode she is already in is drawn disabled, so it can't be clicked again,
                // though its tooltip still shows.
                button(g, s1, bx, y0, bw, mouseX, mouseY, mode != CommandMode.FOLLOW,
                        () -> sendAction(DialogueAction.CMD_FOLLOW), "Follows you around.");
                String s2 = marker(mode == CommandMode.STAY) + "Stay here";
                y0 += 18;
                button(g, s2, bx, y0, bw, mouseX, mouseY, mode != CommandMode.STAY,
                        () -> sendAction(DialogueAction.CMD_STAY), "Waits right here, rooted to the spot.");
                String s3 = marker(mode == CommandMode.RELAX) + "Relax nearby";
                y0 += 18;
                button(g, s3, bx, y0, bw, mouseX, mouseY, mode != CommandMode.RELAX,
                        () -> sendAction(DialogueAction.CMD_RELAX),
                        "Wanders and idles within a few\nblocks of this spot.");
                // Her attack policy says who she may fight; clicking cycles it.
                String s4 = "Attack: " + companion.getAttackPolicy().label;
                y0 += 18;
                button(g, s4, bx, y0, bw, mouseX, mouseY, true,
                        () -> sendAction(DialogueAction.ATTACK_CYCLE),
                        "Click to change who " + companion.gender().subject + " will fight.");
                // Her home and her bed.
                y0 += 18;
                button(g, "Home & bed", bx, y0, bw, mouseX, mouseY, true,
                        () -> page = Page.COMMAND_HOME,
                        "Where " + companion.gender().subject + " goes to live\nwhen you dismiss "
                                + companion.gender().object + ", and the bed " + companion.gender().subject + " sleeps in.");
                // Which form to wear, offered once she has agreed to the other form.
                if (companion.hasStoryFlag("pink_form_agreed")) {
                    int policy = companion.formPolicy();
                    List<String> bodies = CompanionRegistry.formsOf(ResourceLocation.parse(companion.getProfileId()));
                    // Only the first listed form is named. With no forms, a generic label is used.
                    String form = bodies.isEmpty() ? "Other form" : CompanionRegistry.formDisplayName(bodies.get(0));
                    // Policy 1 means in a fight, 2 means always, and any other value is treated as
                    // never.
                    String label = switch (policy) {
                        case 1 -> form + " form: in a fight";
                        case 2 -> form + " form: always";
                        default -> form + " form: never";
                    };
                    y0 += 18;
                    button(g, label, bx, y0, bw, mouseX, mouseY, true,
                            () -> sendAction(DialogueAction.CYCLE_FORM_POLICY),
                            "What " + companion.gender().subject + " should wear.\nClick to change: always, only in a fight, or never.");
                }
                // Her authority, for companions that have it.
                if (companion.hasAuthority()) {
                    boolean holding = companion.isAuthorityActive();
                    int cooling = companion.authorityCooldownTicks();
                    // Say why the button is off - active or cooling down - or what it does.
                    String why = holding ? companion.gender().subjectCap() + " is speaking now."
                            : cooling > 0
                            ? companion.gender().subjectCap() + " cannot speak that way again yet.\nReady in "
                                    + Math.max(1, cooling / 20) + "s."
                            : "Ask " + companion.gender().object + " to take the shape "
                                    + companion.gender().subject + " left behind.\n" + companion.gender().subjectCap()
                                    + " will not fight while it lasts;\n"
                                    + "the lesser creatures nearby will stop, and\nstand with you. "
                                    + "It costs " + companion.gender().object + " something.";
                    y0 += 18;
                    button(g, "Use your authority", bx, y0, bw, mouseX, mouseY,
                            !holding && cooling <= 0,
                            () -> sendAction(DialogueAction.USE_AUTHORITY), why);
                }
                // Her clairvoyance, toggled on and off from here.
                if (companion.hasClairvoyance()) {
                    boolean looking = companion.isRevealing();
                    // This button is drawn one row below y0 without advancing it, so it must stay
                    // the last row on the page.
                    button(g, looking ? "Stop looking" : "Look around us", bx, y0 + 18, bw, mouseX, mouseY, true,
                            () -> sendAction(DialogueAction.TOGGLE_CLAIRVOYANCE),
                            (looking ? "Bring " + companion.gender().object + " out of the trance."
                                    : "Ask " + companion.gender().object + " to reveal every creature nearby.\n"
                                    + companion.gender().subjectCap() + " cannot fight while looking, and a blow\n"
                                    + "will break " + companion.gender().possessive + " concentration."));
                }
            }
            case COMMAND_HOME -> drawHomeHub(g, bx, y0, bw, y, mouseX, mouseY);
            case COMMAND_HOME_BASE -> drawHomeBasePage(g, bx, y0, bw, y, mouseX, mouseY);
            case COMMAND_HOME_BED -> drawHomeBedPage(g, bx, y0, bw, y, mouseX, mouseY);
            case STATS -> drawStats(g, bx, y0, bw, y, mouseX, mouseY);
            case BONDS -> drawBonds(g, bx, y0, bw, y, mouseX, mouseY);
            case CONFLICT -> drawConflict(g, bx, y0, bw, y, mouseX, mouseY);
            case INVENTORY -> {
                backButton(g, bx, y0, bw, mouseX, mouseY, Page.ROOT);
                drawWrapped(g, companion.gender().possessiveCap()
                        + " inventory and equipment. Coming soon.", bx, y0 + 24, bw, C_DIM);
            }
        }
    }

    /** The shared back button used by every sub-page. */
    private void backButton(GuiGraphics g, int bx, int y0, int bw, int mouseX, int mouseY, Page target) {
        button(g, "\u2190 Back", bx, y0, bw, mouseX, mouseY, true, () -> page = target);
    }

    /** Prefix marking the row a choice currently holds. */
    private static String marker(boolean active) {
        return active ? "\u00bb " : "";
    }

    /** Draw a column of top-level talk choices and dispatch each to its action when clicked. */
    private void drawTalkOptions(GuiGraphics g, List<TalkOption> options, int bx, int y0, int bw,
                                 int mouseX, int mouseY) {
        int oy = y0 + 22;
        for (TalkOption option : options) {
            button(g, option.label(), bx, oy, bw, mouseX, mouseY, true,
                    () -> sendAction(option.action()));
            oy += 18;
        }
    }

    /** How long the cached Converse offers are reused before they are rebuilt. */
    private static final long CONVERSE_REFRESH_MS = 250L;
    private long converseCheckedAt = -1L;
    /**
     * These start empty so that Converse draws nothing before the first refresh.
     */
    private List<Map.Entry<ConverseCategory, Conversation>> converseAnnounced = List.of();
    private List<ConverseCategory> converseCategories = List.of();

    /** Rebuilds the announced conversations and open categories, at most once per refresh interval. */
    private void refreshConverseOffers() {
        long now = Util.getMillis();
        // The -1 start value forces a build on the first call. After that, offers are reused for
        // 250 ms, so Converse does not query the registry on every frame.
        if (converseCheckedAt >= 0 && now - converseCheckedAt < CONVERSE_REFRESH_MS) return;
        converseCheckedAt = now;
        ResourceLocation id = ResourceLocation.parse(companion.getProfileId());
        int affinity = companion.getAffinity();
        Emotion feeling = companion.getDominantEmotion();
        int stage = DreamQuestClient.stage();
        boolean dreamt = DreamQuestClient.wasDreamToldWith(companion.getProfileId());
        Set<String> seen = DreamQuestClient.seenConversations();
        // The announced list and the open categories are rebuilt from the same inputs in the same
        // pass, so the two never disagree about affinity, feeling or dream state.
        converseAnnounced = ConversationRegistry.announced(id, affinity, feeling, stage, dreamt, seen,
                companion::hasStoryFlag);
        List<ConverseCategory> open = new ArrayList<>();
        for (ConverseCategory category : ConverseCategory.values()) {
            if (ConversationRegistry.has(id, category, affinity, feeling, stage, dreamt, seen, companion::hasStoryFlag)) {
                open.add(category);
            }
        }
        converseCategories = open;
    }

    /**
     * The Converse choices: conversations she has been waiting to have come first, then the
     * categories that actually have something open.
     */
    private void drawConverseCategories(GuiGraphics g, int bx, int y0, int bw, int mouseX, int mouseY) {
        refreshConverseOffers();
        int oy = y0 + 22;
        boolean any = false;
        for (var pending : converseAnnounced) {
            any = true;
            ConverseCategory category = pending.getKey();
            Conversation conv = pending.getValue();
            button(g, "\u2726 " + conv.title(), bx, oy, bw, mouseX, mouseY, true,
                    () -> openConversation(category, conv),
                    companion.gender().subjectCap() + " has been waiting to say this.");
            oy += 18;
        }
        for (ConverseCategory category : converseCategories) {
            any = true;
            button(g, category.label(), bx, oy, bw, mouseX, mouseY, true,
                    () -> openConversation(category));
            oy += 18;
        }
        if (!any) {
            g.drawString(this.font, "Nothing on her mind just now.", bx, oy + 4, 0xFF8A7E66, false);
        }
    }

    /** Open the next conversation in a category, or a polite decline once she has talked enough. */
    private void openConversation(ConverseCategory category) {
        Minecraft mc = Minecraft.getInstance();
        // Once she has talked enough, every category shows the same one-node decline instead, and
        // the decline returns here.
        if (companion.isConversationSpent()) {
            // withReturnTo(this) brings the player back here after the decline.
            mc.setScreen(new DialogueScreen(companion, declineTree()).withReturnTo(this));
            return;
        }
        ResourceLocation id = ResourceLocation.parse(companion.getProfileId());
        Emotion feeling = companion.getDominantEmotion();
        Conversation conv = ConversationRegistry.next(id, category, companion.getAffinity(), feeling,
                DreamQuestClient.stage(), DreamQuestClient.wasDreamToldWith(companion.getProfileId()),
                DreamQuestClient.seenConversations(), companion::hasStoryFlag);
        // When no conversation is open, the click does nothing and this screen stays up.
        if (conv == null) return; // nothing open
        play(category, conv, feeling);
    }

    /** Like {@link #openConversation(ConverseCategory)} but for a specific conversation the player picked. */
    private void openConversation(ConverseCategory category, Conversation conv) {
        if (companion.isConversationSpent()) {
            Minecraft.getInstance().setScreen(new DialogueScreen(companion, declineTree()).withReturnTo(this));
            return;
        }
        play(category, conv, companion.getDominantEmotion());
    }

    private void play(ConverseCategory category, Conversation conv, Emotion feeling) {
        Minecraft mc = Minecraft.getInstance();
        // This fallback name is used when no local player exists.
        String name = mc.player != null ? mc.player.getName().getString() : "traveller";
        mc.setScreen(new DialogueScreen(companion, ConversationDialogue.build(conv, companion, name, feeling))
                .withConversation(category.id(), conv.id(), conv.start())
                .withReturnTo(this));
    }

    /** A one-line exchange shown when she has nothing more to say for now. */
    private DialogueTree declineTree() {
        String line = "\"Forgive me \u2014 I find I have nothing more worth saying just now.\" A small, "
                + "apologetic smile. \"Ask me again in a little while?\"";
        // This is a single-node tree whose start id and only key are both "only". If either key
        // changed, the start would not resolve.
        return new DialogueTree("only", Map.of("only", DialogueNode.end(line)));
    }

    /** Story prompts; the setting-dependent ones appear once the player has been there, or at night. */
    private List<TalkOption> storyOptions() {
        List<TalkOption> list = new ArrayList<>();
        list.add(new TalkOption("A tale from home", DialogueAction.STORY));
        list.add(new TalkOption("The brave hero", DialogueAction.STORY));
        if (TalkContext.visitedNether) list.add(new TalkOption("A story of the Nether", DialogueAction.STORY));
        if (TalkContext.visitedEnd) list.add(new TalkOption("A story of the End", DialogueAction.STORY));
        if (isNight()) list.add(new TalkOption("A ghost story", DialogueAction.STORY));
        return list;
    }

    /** Joke prompts; a creeper gag is always on offer. */
    private List<TalkOption> jokeOptions() {
        return List.of(new TalkOption("A silly pun", DialogueAction.JOKE),
                new TalkOption("A knock-knock joke", DialogueAction.JOKE),
                new TalkOption("A joke about creepers", DialogueAction.JOKE),
                new TalkOption("A classic dad joke", DialogueAction.JOKE));
    }

    /** True between dusk and dawn by the level's day time - when a ghost story fits. */
    private boolean isNight() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return false;
        // Day time keeps growing across days, so it is reduced to the 24000-tick day. Ticks 13000
        // through 23000, both included, count as night.
        long time = player.level().getDayTime() % 24000L;
        return time >= 13000L && time <= 23000L;
    }

    private void button(GuiGraphics g, String label, int x, int y, int w, int mouseX, int mouseY,
                        boolean enabled, Runnable onClick) {
        button(g, label, x, y, w, mouseX, mouseY, enabled, onClick, null);
    }

    private void button(GuiGraphics g, String label, int x, int y, int w, int mouseX, int mouseY,
                        boolean enabled, Runnable onClick, String tooltip) {
        // Buttons are 16 pixels tall on an 18-pixel row step, which leaves a 2-pixel gap between
        // rows.
        int h = 16;
        boolean over = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        boolean hovered = enabled && over;

        g.fill(x, y, x + w, y + h, hovered ? C_BTN_HL : C_BTN_BG);
        drawFrame(g, x, y, w, h, hovered ? C_GOLD : C_BORDER);

        // Labels wider than the button scroll rather than being cut off.
        int color = !enabled ? C_DIM : hovered ? C_GOLD : C_TEXT;
        drawButtonLabel(g, label, x, y, w, h, color);

        // Only enabled buttons are recorded, so a click on a disabled one falls through to the
        // base screen.
        if (enabled) {
            buttons.add(new Btn(x, y, w, h, onClick));
            DevHooks.client.target(label, x, y, w, h);
        }

        // The tooltip shows on hover, whether or not the button is enabled.
        if (tooltip != null && over) {
            List<Component> lines = new ArrayList<>();
            for (String line : tooltip.split("\n")) lines.add(Component.literal(line).withColor(C_TEXT));
            pendingTooltip = lines;
        }
    }

    /** Draw a button's label, scrolling when it is wider than the button rather than cutting it short. Scissored so the scroll cannot spill past the frame. */
    private void drawButtonLabel(GuiGraphics g, String label, int x, int y, int w, int h, int color) {
        int inner = w - 6;
        // Labels that fit inside a 3-pixel margin on each side are simply centred, and only longer
        // ones scroll.
        if (font.width(label) <= inner) {
            g.drawCenteredString(this.font, label, x + w / 2, y + 4, color);
            return;
        }
        // The scissor is inset 2 pixels so the scrolling text stays inside the hairline frame.
        g.enableScissor(x + 2, y, x + w - 2, y + h);
        int span = font.width(label) - (w - 8);
        // Scrolls back and forth once every 3.6 seconds.
        double t = (Util.getMillis() % 3600L) / 3600.0;
        // This is a triangle wave: the offset goes from 0 up to span at t = 0.5 and back to 0. For
        // example, with span 30 at 900 ms into the cycle, t = 0.25 and the offset is 15.
        int offset = (int) ((1.0 - Math.abs(2.0 * t - 1.0)) * span);
        g.drawString(this.font, label, x + 4 - offset, y + 4, color);
        g.disableScissor();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // The first recorded button under the cursor takes the click, and the search stops there.
        for (Btn b : buttons) {
            if (mx >= b.x && mx < b.x + b.w && my >= b.y && my < b.y + b.h) {
                b.onClick.run();
                return true;
            }
        }
        return super.mouseClicked(mx, my, btn);
    }

    private void sendAction(DialogueAction action) {
        PacketDistributor.sendToServer(new CompanionActionPayload(companion.getId(), action));
    }

    private void sendAction(DialogueAction action, int target) {
        // The extra int carries the chosen home id, with 0 meaning none.
        PacketDistributor.sendToServer(new CompanionActionPayload(companion.getId(), action, target));
    }

    /**
     * Talk over her peacemaker nomination in a {@link DialogueScreen} running {@link PeacemakerDialogue},
     * with the other nearby peacemakers in the player's party.
     */
    private void openPeacemakerTalk(PeacemakerReaction reaction) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        String name = player != null ? player.getName().getString() : "traveller";

        // Other recruited peacemakers owned by the player, within 24 blocks.
        List<CompanionEntity> others = new ArrayList<>();
        if (player != null && mc.level != null) {
            // The search is a box around the player, 24 blocks along each axis. The filter keeps
            // only other companions of the player's that are recruited and carry the PEACEMAKER
            // trait.
            for (CompanionEntity c : mc.level.getEntitiesOfClass(
                    CompanionEntity.class,
                    player.getBoundingBox().inflate(24),
                    e -> e != companion
                            && e.getStage() == RecruitStage.RECRUITED
                            && player.getUUID().equals(e.getOwnerUUID())
                            && CompanionClassification
                                    .of(ResourceLocation.parse(e.getProfileId()))
                                    .has(SocialTrait.PEACEMAKER))) {
                others.add(c);
            }
        }

        mc.setScreen(new DialogueScreen(companion, PeacemakerDialogue.build(companion, reaction, name, others)));
    }

    /** Put the pact question to her, with the player's nearby companions as possible allies. */
    private void openPactTalk() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        String name = player != null ? player.getName().getString() : "traveller";

        List<CompanionEntity> allies = new ArrayList<>();
        // Possible allies are gathered only while she has no pact. Once one holds, the dialogue
        // gets an empty list.
        if (player != null && mc.level != null && !companion.hasPact()) {
            allies.addAll(mc.level.getEntitiesOfClass(CompanionEntity.class,
                    player.getBoundingBox().inflate(24),
                    e -> e != companion
                            && e.getStage() == RecruitStage.RECRUITED
                            && player.getUUID().equals(e.getOwnerUUID())));
        }

        mc.setScreen(new DialogueScreen(companion, PactDialogue.build(companion, name, allies)));
    }

    /** Talk to her about the strange dream, returning here afterwards. */
    private void openDreamTalk() {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new DialogueScreen(companion, DreamTalkDialogue.build(companion)).withReturnTo(this));
    }

    /** Open a player-chosen topic. */
    private void openTopic(TalkTopic topic) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        String name = player != null ? player.getName().getString() : "traveller";
        mc.setScreen(new DialogueScreen(companion, TopicDialogue.build(topic, companion, name))
                .withTopic(topic.id(), topic.start()));
    }

    // Icons and stats

    private CompanionIcons.Icon heartFor(int affinity) {
        // Negative affinity shows the negative heart. TRUSTED's threshold or above shows the high
        // one, and everything between shows neutral.
        if (affinity < 0) return CompanionIcons.AFFINITY_NEGATIVE;
        return affinity >= AffinityPhase.TRUSTED.threshold ? CompanionIcons.AFFINITY_HIGH : CompanionIcons.AFFINITY_NEUTRAL;
    }

    // Stats page
    private int statsScroll = 0;
    private int statsMaxScroll = 0;

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // While the dismiss confirmation is up, wheel input goes to the base screen even on the
        // stats page.
        if (page == Page.STATS && !confirmingDismiss) {
            // One wheel notch moves 12 pixels, and scrolling up (positive scrollY) lowers the
            // offset. The upper bound is statsMaxScroll from the previous frame, because drawStats
            // measures the content only while it draws.
            statsScroll = Math.max(0, Math.min(statsMaxScroll, statsScroll - (int) Math.round(scrollY * 12)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Her computed combat stats, Battle IQ and known tactics, what she scales with and the tastes
     * learned so far, in a scrollable list.
     */
    private void drawStats(GuiGraphics g, int bx, int y0, int bw, int y, int mouseX, int mouseY) {
        backButton(g, bx, y0, bw, mouseX, mouseY, Page.ROOT);

        CompanionProfile profile = CompanionRegistry.getOrMissing(ResourceLocation.parse(companion.getProfileId()));
        StatBlock stats = companion.computeStats();
        boolean canCrit = stats.canCrit();

        // The list scrolls inside a scissored view below the back button.
        final int top = y + 46;
        final int bottom = y + PANEL_H - 5;
        // Rows scrolled out of the scissored view are still laid out, so hover only counts inside
        // it. Otherwise a hidden row could raise a tooltip.
        boolean inView = mouseY >= top && mouseY < bottom;
        g.enableScissor(bx - 4, top, bx + bw + 4, bottom);
        // The list starts 4 pixels into the view and moves up by the current scroll offset.
        int sy = top + 4 - statsScroll;

        sy = statHeader(g, "Offense", bx, sy, bw);
        sy = statRow(g, "Attack", num(stats.get(StatKey.ATTACK_DAMAGE)), bx, sy, bw, C_TEXT);
        sy = statRow(g, "Crit Rate", canCrit ? pct(stats.get(StatKey.CRIT_RATE)) : "Cannot crit",
                bx, sy, bw, canCrit ? C_TEXT : 0xFFD08080);
        sy = statRow(g, "Crit DMG", signedPct(stats.get(StatKey.CRIT_DMG)), bx, sy, bw,
                canCrit ? C_TEXT : C_DIM);
        sy = statRow(g, "Ability Power", pct(stats.get(StatKey.ABILITY_POWER)), bx, sy, bw, C_TEXT);

        sy = statHeader(g, "Vitality", bx, sy, bw);
        sy = statRow(g, "Max Health", num(companion.getMaxHealth()), bx, sy, bw, C_TEXT);
        sy = statRow(g, "Armor", num(companion.getAttributeValue(Attributes.ARMOR)), bx, sy, bw, C_TEXT);
        sy = statRow(g, "Move Speed", num(companion.getAttributeValue(Attributes.MOVEMENT_SPEED)), bx, sy, bw, C_TEXT);

        sy = statHeader(g, "Support", bx, sy, bw);
        sy = statRow(g, "Healing Power", pct(stats.get(StatKey.HEALING_POWER)), bx, sy, bw, C_TEXT);

        int iq = companion.getBattleIq();
        BattleIq.Rank rank = BattleIq.rank(iq);
        sy = statHeader(g, "Battle IQ", bx, sy, bw);
        // The full breakdown lives on hover.
        if (inView && mouseX >= bx && mouseX < bx + bw && mouseY >= sy - 1 && mouseY < sy + 13) {
            pendingTooltip = buildBattleIqTooltip(iq);
        }
        sy = statRow(g, rank.displayName, String.valueOf(iq), bx, sy, bw, rank.color);

        // Progress from the last known tactic to the next one; full once every tactic is known.
        BattleIq.Tactic next = BattleIq.next(iq);
        int from = 0;
        // The loop keeps the last threshold in the list BattleIq.known returns.
        for (BattleIq.Tactic t : BattleIq.known(iq)) from = t.threshold;
        int to = next != null ? next.threshold : 100;
        // The bar measures progress between the last learned threshold and the next one, and is
        // full when nothing is left to learn. For example, with IQ 45, a known tactic at 30 and
        // the next at 60, it is 15 / 30, half full.
        float frac = to <= from ? 1f : Math.max(0f, Math.min(1f, (float) (iq - from) / (to - from)));
        g.fill(bx, sy, bx + bw, sy + 2, 0x40000000);
        g.fill(bx, sy, bx + (int) (bw * frac), sy + 2, rank.color);
        sy += 5;

        // One row per tactic: its name, and the threshold if not yet learned. The blurb is on hover.
        for (BattleIq.Tactic t : BattleIq.Tactic.values()) {
            boolean knows = BattleIq.knows(iq, t);
            String label = (knows ? "\u2714 " : "\u00b7 ") + t.displayName;
            String at = knows ? "" : String.valueOf(t.threshold);
            if (inView && mouseX >= bx && mouseX < bx + bw && mouseY >= sy - 1 && mouseY < sy + 9) {
                pendingTooltip = List.of(
                        Component.literal(t.displayName).withColor(knows ? C_GOLD : C_DIM),
                        Component.literal(t.blurb).withColor(0xFF8FA98F),
                        Component.literal(knows ? "Learned"
                                : "Unlocks at Battle IQ " + t.threshold).withColor(C_DIM));
            }
            sy = statRow(g, trim(label, bw - 20), at, bx, sy, bw, knows ? C_GOLD : C_DIM);
        }

        // What she scales with, then her known tastes.
        sy += 3;
        g.drawString(this.font, trim("Scales with " + profile.identity().scalesWith().displayName, bw),
                bx, sy, C_GOLD);
        sy += 13;
        int end = drawKnownTastes(g, bx, sy, bw);

        g.disableScissor();

        // Measure the content to bound the scroll.
        int contentH = end + statsScroll - (top + 4);
        int viewH = bottom - top - 4;
        statsMaxScroll = Math.max(0, contentH - viewH);
        // If the content shrank since the last frame, the scroll is pulled back so the view never
        // starts below the end of the list.
        if (statsScroll > statsMaxScroll) statsScroll = statsMaxScroll;
        // A scrollbar, so the player can tell that there is more.
        if (statsMaxScroll > 0) {
            int trackX = bx + bw + 2;
            int trackH = bottom - top;
            // The thumb is as tall as the share of the content in view, with a minimum of 12. For
            // example, a 133-pixel track showing 129 of 258 pixels gives a 66-pixel thumb.
            int thumbH = Math.max(12, trackH * viewH / Math.max(1, contentH));
            // This division is safe because this branch only runs when statsMaxScroll > 0. At full
            // scroll the thumb sits at the bottom of the track.
            int thumbY = top + (trackH - thumbH) * statsScroll / statsMaxScroll;
            g.fill(trackX, top, trackX + 2, bottom, 0x30FFFFFF);
            g.fill(trackX, thumbY, trackX + 2, thumbY + thumbH, C_GOLD);
        }
    }

    /**
     * Her learned tastes, one line per tier with the item names sorted. The raw entries are
     * {@code "<TIER>|<item id>"}; returns the y below the last line drawn.
     */
    private int drawKnownTastes(GuiGraphics g, int bx, int yTop, int bw) {
        List<String> known = companion.knownTastes();
        if (known.isEmpty()) {
            g.drawString(this.font, trim("Tastes: nothing learned yet", bw), bx, yTop, C_DIM);
            // The 10-pixel step matches the per-tier line height, so the caller can keep stacking
            // below either way.
            return yTop + 10;
        }

        Map<String, List<String>> byTier = new LinkedHashMap<>();
        for (String entry : known) {
            // Entries with no '|' or with an empty tier are skipped.
            int bar = entry.indexOf('|');
            if (bar <= 0) continue;
            String tier = entry.substring(0, bar);
            String item = entry.substring(bar + 1);
            int colon = item.indexOf(':');
            // The namespace is dropped and underscores become spaces, so "minecraft:golden_apple"
            // shows as "golden apple".
            String pretty = (colon >= 0 ? item.substring(colon + 1) : item).replace('_', ' ');
            byTier.computeIfAbsent(tier, k -> new ArrayList<>()).add(pretty);
        }

        int y = yTop;
        // Only these three tiers are drawn, in this order. Any other tier parsed above is never
        // shown.
        for (String tier : List.of("LOVED", "LIKED", "DISLIKED")) {
            List<String> items = byTier.get(tier);
            if (items == null || items.isEmpty()) continue;
            // This sorts the list stored in byTier. That list is built fresh on each call, so
            // nothing outside this method is reordered.
            Collections.sort(items);
            String label = switch (tier) {
                case "LOVED" -> "Loves";
                case "LIKED" -> "Likes";
                case "DISLIKED" -> "Dislikes";
                default -> "Accepts";
            };
            int colour = switch (tier) {
                case "LOVED" -> 0xFFE58FB0;
                case "LIKED" -> C_GOLD;
                case "DISLIKED" -> 0xFF9A6A6A;
                default -> C_TEXT;
            };
            g.drawString(this.font, trim(label + ": " + String.join(", ", items), bw), bx, y, colour);
            y += 10;
        }
        return y;
    }

    /**
     * Her bonds, one row per companion: their name, the bond value, its tier and any canon
     * relationship by word, and a centre-out meter. The tier words and the canon label come from
     * {@link RelationTier} and {@link RelationCompatibility}.
     */
    private void drawBonds(GuiGraphics g, int bx, int yTop, int bw, int y, int mouseX, int mouseY) {
        backButton(g, bx, yTop, bw, mouseX, mouseY, Page.ROOT);

        CompanionProfile self = CompanionRegistry.getOrMissing(ResourceLocation.parse(companion.getProfileId()));
        List<CompanionEntity.Bond> bonds = companion.getBonds();

        int sy = y + 50;
        // The settle button takes the first slot, so the bond list starts 18 pixels lower.
        if (companion.getArgumentWith() != null) {
            button(g, "Settle the quarrel", bx, y + 44, bw, mouseX, mouseY, true,
                    () -> page = Page.CONFLICT, "She's at odds with a party-mate.\nSmooth it over.");
            sy = y + 68;
        }

        if (bonds.isEmpty()) {
            drawWrapped(g, "No companions are travelling with " + companion.gender().object
                    + " right now. Bonds grow as they journey side by side.", bx, sy, bw, C_DIM);
            return;
        }

        for (CompanionEntity.Bond bond : bonds) {
            // Each row is 30 pixels, but it only needs 24 to fit above the 6-pixel bottom margin.
            if (sy + 24 > y + PANEL_H - 6) {
                // This counts the bonds not yet drawn, including this one. For example, with five
                // bonds and three drawn, it reads "+2 more".
                g.drawString(this.font, "+" + (bonds.size() - bonds.indexOf(bond)) + " more\u2026", bx, sy, C_DIM);
                break;
            }
            CompanionProfile other = CompanionRegistry.getOrMissing(bond.otherId());
            RelationTier tier = RelationTier.forValue(bond.value());

            // A name in its own colour, so the eye finds whose row it is before reading a word of it.
            int nameColor = CompanionColors.of(bond.otherId()) | 0xFF000000;
            g.drawString(this.font, trim(other.displayName(), bw - 30), bx, sy, nameColor);
            String val = (bond.value() >= 0 ? "+" : "") + bond.value();
            g.drawString(this.font, val, bx + bw - this.font.width(val), sy, tier.color | 0xFF000000);

            // The canon relationship alongside the tier word, when there is one.
            String canon = RelationCompatibility.label(self, other);
            String line2 = canon != null ? tier.displayName + "  \u00b7  " + canon : tier.displayName;
            g.drawString(this.font, trim(line2, bw), bx + 6, sy + 10, tier.color | 0xFF000000);

            // Centre-out: a notch in the middle, the bar growing right for affection and left for
            // grudge, so the eye reads the sign before the number.
            int barY = sy + 21;
            int mid = bx + bw / 2;
            g.fill(bx, barY, bx + bw, barY + 2, 0x40000000);
            g.fill(mid, barY - 1, mid + 1, barY + 3, C_BORDER);
            int half = bw / 2;
            // ±100 fills half the bar, and larger values are capped there. For example, with bw
            // 130, a bond of -40 draws 26 pixels left of the notch.
            int len = (int) (half * Math.min(1f, Math.abs(bond.value()) / 100f));
            if (bond.value() >= 0) g.fill(mid, barY, mid + len, barY + 2, tier.color | 0xFF000000);
            else g.fill(mid - len, barY, mid, barY + 2, tier.color | 0xFF000000);

            sy += 30;
        }
    }

    // Home & bed

    /** Her home and her bed, from the command page. A bed can only be set once she has a home. */
    private void drawHomeHub(GuiGraphics g, int bx, int yTop, int bw, int y, int mouseX, int mouseY) {
        backButton(g, bx, yTop, bw, mouseX, mouseY, Page.COMMAND);

        int homeId = companion.getHomeBaseId();
        // A home id of 0 means no home. The bed button stays disabled until she has one.
        boolean homeless = homeId == 0;
        int sy = y + 44;

        button(g, "Home: " + (homeless ? "none" : trim(HomeBaseCache.nameOf(homeId), bw - 44)),
                bx, sy, bw, mouseX, mouseY, true, () -> page = Page.COMMAND_HOME_BASE,
                "Where " + companion.gender().subject + " lives once dismissed.");
        String bed = companion.getBedLabel();
        button(g, "Bed: " + (bed == null ? "none" : trim(bed, bw - 36)),
                bx, sy + 20, bw, mouseX, mouseY, !homeless, () -> page = Page.COMMAND_HOME_BED,
                homeless ? "Give " + companion.gender().object + " a home first \u2014\n"
                        + "a bed needs a roof over it."
                        : "The bed " + companion.gender().subject + " sleeps in at night.");

        if (homeless) drawWrapped(g, "A bed only means something inside a home. "
                + "Give " + companion.gender().object + " one first.", bx, sy + 46, bw, C_DIM);
    }

    /**
     * Her bed. "Point out a bed" closes this screen and arms {@link BedPicker}, which catches the
     * next right-click on a bed.
     */
    private void drawHomeBedPage(GuiGraphics g, int bx, int yTop, int bw, int y, int mouseX, int mouseY) {
        backButton(g, bx, yTop, bw, mouseX, mouseY, Page.COMMAND_HOME);

        String bed = companion.getBedLabel();
        drawWrapped(g, bed == null
                        ? companion.gender().subjectCap() + " has no bed, and stays up through the night."
                        : companion.gender().subjectCap() + " sleeps at " + bed + ".",
                bx, y + 44, bw, bed == null ? C_DIM : C_TEXT);

        int sy = y + 78;
        button(g, "Point out a bed", bx, sy, bw, mouseX, mouseY, true, () -> {
            // The picker is armed before the screen closes. The close still sends END_INTERACT
            // through removed().
            BedPicker.arm(companion.getId());
            onClose();
        }, "Closes this menu. Right-click the\nbed you want " + companion.gender().object + " to use.");
        button(g, "Let " + companion.gender().object + " choose", bx, sy + 20, bw, mouseX, mouseY, true,
                () -> sendAction(DialogueAction.SET_BED_SELF),
                companion.gender().subjectCap() + " takes a free bed\ninside "
                        + companion.gender().possessive + " home, if there is one.");
        // There is nothing to forget without a bed, so the button is disabled.
        button(g, "Forget the bed", bx, sy + 40, bw, mouseX, mouseY, bed != null,
                () -> sendAction(DialogueAction.CLEAR_BED),
                companion.gender().subjectCap() + " will no longer\nturn in at night.");
    }

    /** Her home, picked from the player's own founded places rather than by id. */
    private void drawHomeBasePage(GuiGraphics g, int bx, int yTop, int bw, int y, int mouseX, int mouseY) {
        backButton(g, bx, yTop, bw, mouseX, mouseY, Page.COMMAND_HOME);

        List<HomeBaseListPayload.Row> homes = HomeBaseCache.owned();
        if (homes.isEmpty()) {
            drawWrapped(g, "You've founded no homes yet. Use the Ledger of Homes to found one, "
                    + "then send " + companion.gender().object + " there.", bx, y + 46, bw, C_DIM);
            return;
        }

        int homeId = companion.getHomeBaseId();
        int sy = y + 44;
        // "Nowhere" sends home id 0 and is disabled while she already has no home.
        button(g, marker(homeId == 0) + "Nowhere", bx, sy, bw, mouseX, mouseY, homeId != 0,
                () -> sendAction(DialogueAction.SET_HOME, 0),
                "Dismissing " + companion.gender().object + " leaves " + companion.gender().object
                        + " right where " + companion.gender().subject + " stands.");
        sy += 20;
        for (HomeBaseListPayload.Row home : homes) {
            // Rows step 18 pixels and need 16 above the 6-pixel bottom margin. Homes that don't
            // fit are left to the Ledger.
            if (sy + 16 > y + PANEL_H - 6) {
                g.drawString(this.font, "\u2026more in the Ledger", bx, sy, C_DIM);
                break;
            }
            boolean current = home.id() == homeId;
            // Her current home is disabled, so only a different one can be picked. The tooltip
            // shows its coordinates.
            button(g, marker(current) + trim(home.name(), bw - 30), bx, sy, bw, mouseX, mouseY, !current,
                    () -> sendAction(DialogueAction.SET_HOME, home.id()),
                    home.x() + ", " + home.y() + ", " + home.z());
            sy += 18;
        }
    }

    // Conflict

    /** Settle an argument she is having with another companion, from her own Bonds page. */
    private void drawConflict(GuiGraphics g, int bx, int yTop, int bw, int y, int mouseX, int mouseY) {
        backButton(g, bx, yTop, bw, mouseX, mouseY, Page.BONDS);

        ResourceLocation otherId = companion.getArgumentWith();
        // The quarrel can end while this page is open, so it is checked again on every frame.
        if (otherId == null) {
            drawWrapped(g, "They've made their peace \u2014 no quarrel to settle.", bx, y + 50, bw, C_DIM);
            return;
        }
        String selfName = CompanionRegistry.getOrMissing(ResourceLocation.parse(companion.getProfileId())).displayName();
        String otherName = CompanionNames.familiar(otherId);

        // The details of each option live in its tooltip.
        drawWrapped(g, selfName + " and " + otherName + " are at odds. "
                + "How do you want to smooth it over?", bx, y + 46, bw, C_TEXT);

        int sy = y + 96;
        // Once a peacemaker has tried and failed, that choice gives way to a note, and only
        // reconciling yourself remains.
        if (companion.isArgumentPeacemakerTried()) {
            drawWrapped(g, "The peacemaker couldn't calm them.", bx, sy, bw, C_DIM);
            sy += 22;
        } else if (peacemakerAvailable(otherId)) {
            button(g, "Ask the peacemaker to step in", bx, sy, bw, mouseX, mouseY, true,
                    () -> sendAction(DialogueAction.SETTLE_ASK_PEACEMAKER),
                    "The party's peacemaker tries to\n" + "defuse it. She may or may not\n" + "succeed, by her mood.");
            sy += 22;
        }
        button(g, "Reconcile them yourself", bx, sy, bw, mouseX, mouseY, true,
                () -> sendAction(DialogueAction.SETTLE_SELF),
                "You talk them down. It works,\n" + "but costs a little of your\n" + "standing with both of them.");
    }

    /**
     * Whether another recruited peacemaker of the player's, other than the one she quarrels with,
     * is within 24 blocks.
     */
    private boolean peacemakerAvailable(ResourceLocation other) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player or a level there is nobody to search around, so no peacemaker is
        // available.
        if (mc.player == null || mc.level == null) return false;
        for (CompanionEntity c : mc.level.getEntitiesOfClass(
                CompanionEntity.class,
                mc.player.getBoundingBox().inflate(24),
                e -> e != companion
                        && e.getStage() == RecruitStage.RECRUITED
                        && mc.player.getUUID().equals(e.getOwnerUUID()))) {
            ResourceLocation id = ResourceLocation.parse(c.getProfileId());
            // The companion she quarrels with is matched by profile id, not by entity, so any
            // companion sharing that profile is excluded too.
            if (!id.equals(other)
                    && CompanionClassification.of(id)
                            .has(SocialTrait.PEACEMAKER)) {
                return true;
            }
        }
        return false;
    }

    /** A two-column stat row, the value right-aligned so digits line up down the panel. */
    private int statRow(GuiGraphics g, String label, String value, int x, int y, int w, int valueColor) {
        g.drawString(this.font, label, x, y, C_DIM);
        // The value is right-aligned against the row's right edge.
        g.drawString(this.font, value, x + w - this.font.width(value), y, valueColor);
        return y + 10;
    }

    private int statHeader(GuiGraphics g, String text, int x, int y, int w) {
        g.drawString(this.font, text, x, y, C_GOLD);
        // The header is underlined one pixel below the text, and the next row starts 13 pixels
        // down.
        g.fill(x, y + 9, x + w, y + 10, C_BORDER);
        return y + 13;
    }

    /** A plain number, trimmed to one decimal so 130.0 reads as 130. */
    private static String num(double v) {
        // This rounds to one decimal place, then drops a trailing ".0". For example, 12.34 gives
        // "12.3" and 130.04 gives "130". Locale.ROOT keeps the decimal point a dot in every
        // language.
        double r = Math.round(v * 10.0) / 10.0;
        return Math.abs(r - Math.rint(r)) < 0.001 ? String.valueOf((int) Math.rint(r)) : String.format(Locale.ROOT, "%.1f", r);
    }

    /** A 0-1 fraction as a whole percentage. */
    private static String pct(double v) {
        // Halves round up, so 0.155 shows as "16%".
        return Math.round(v * 100.0) + "%";
    }

    /** A fraction as a signed whole percentage, for Crit DMG. */
    private static String signedPct(double v) {
        // The "+" is always prefixed, whatever the sign of v.
        return "+" + Math.round(v * 100.0) + "%";
    }

    /**
     * Draw the companion's portrait into a box, scaled from the 224x300 source texture, or a faint
     * placeholder if the entry or texture is missing.
     */
    private void drawPortrait(GuiGraphics g, int x, int y, int w, int h) {
        ResourceLocation tex = catalogEntry != null ? CompanionPortraits.get(catalogEntry) : null;
        if (tex != null) {
            // The whole 224x300 source is scaled into w x h. A 60x80 box keeps the same 3:4 shape.
            g.blit(tex, x, y, w, h, 0, 0, 224, 300, 224, 300);
        } else {
            g.fill(x, y, x + w, y + h, 0x40000000);
        }
        drawFrame(g, x, y, w, h, C_BORDER);
    }

    /** Word-wrap and draw a block of text within maxWidth. */
    private void drawWrapped(GuiGraphics g, String text, int x, int y, int maxWidth, int color) {
        int line = y;
        // font.split wraps on word boundaries at maxWidth, and each line drops 10 pixels.
        for (FormattedCharSequence seq : this.font.split(Component.literal(text), maxWidth)) {
            g.drawString(this.font, seq, x, line, color);
            line += 10;
        }
    }

    /** Truncate text with an ellipsis so it fits maxWidth. */
    private String trim(String text, int maxWidth) {
        if (this.font.width(text) <= maxWidth) return text;
        // Characters are dropped one at a time until the text plus the ellipsis fits. It stops at
        // one character, so a very narrow width can still overflow.
        while (text.length() > 1 && this.font.width(text + "\u2026") > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "\u2026";
    }

    /** One-pixel hairline frame. */
    private void drawFrame(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }
}
