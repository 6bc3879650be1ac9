package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.client.catalog.CompanionCatalog;
import com.lanvetix.wanderers.client.catalog.CompanionCatalogEntry;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.RecruitStage;
import com.lanvetix.wanderers.dialogue.ConversationDialogue;
import com.lanvetix.wanderers.dialogue.DialogueAction;
import com.lanvetix.wanderers.dialogue.DialogueChoice;
import com.lanvetix.wanderers.dialogue.DialogueNode;
import com.lanvetix.wanderers.dialogue.DialogueTree;
import com.lanvetix.wanderers.dialogue.TopicDialogue;
import com.lanvetix.wanderers.network.CompanionActionPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Story dialogue cutscene UI. Shows the companion's portrait sprite (CompanionPortraits)
 * beside the text, which reveals letter-by-letter; clicking skips to the end, and the
 * choices show once the line has finished.
 */
@OnlyIn(Dist.CLIENT)
public class DialogueScreen extends Screen {

    // ---- theme ----
    private static final int C_GOLD = 0xFFB89759;
    private static final int C_TEXT = 0xFFE9E0D2;
    private static final int C_LOCKED = 0xFF7A7168;
    private static final int C_DIM = 0xFF8A8170;
    private static final int C_BOX = 0xE60A0A0F;
    private static final int C_BORDER = 0xFF2A251E;
    private static final int C_OPT_BG = 0x66000000;
    private static final int C_OPT_HL = 0x44B89759;

    /**
     * Reveal speed: at 20 client ticks per second, a 100-character line finishes in 50 ticks (2.5
     * s).
     */
    private static final int CHARS_PER_TICK = 2;

    // ---- layout ----
    /** Portrait shown in the cutscene: width x height in px. */
    private static final int PORTRAIT_W = 44;
    private static final int PORTRAIT_H = 58;
    /** Minimum dialogue-box height (fits the name plate + portrait). Grows for long text. */
    private static final int BOX_H_MIN = 66;
    /** Height of one answer row. */
    private static final int ROW_H = 16;
    /** Gap between consecutive answer rows. */
    private static final int ROW_GAP = 2;
    /** Space left below the answers at the bottom of the screen. */
    private static final int BOTTOM_MARGIN = 34;

    private final CompanionEntity companion;
    private final DialogueTree tree;
    /** Catalog card for this companion, or null if not found. */
    private final CompanionCatalogEntry catalogEntry;
    private DialogueNode currentNode;

    /** Story-topic tracking: while non-null, each picked answer marks this topic's progress (see withTopic). */
    private String topicId;
    private String topicNodeId;

    /** Ambient-conversation tracking: while non-null, each picked answer marks this conversation's progress (see withConversation). */
    private String conversationCategory;
    private String conversationId;
    private String conversationNodeId;

    /** Screen to return to when this dialogue closes, or null. */
    private Screen returnTo;

    /** True for the Dream Quest akin meeting: closing sends the dream-wake packet. */
    private boolean dreamWake;
    /** Whether a close-time packet has been sent (close can fire more than once). */
    private boolean wakeSent;

    /** True for the farewell Columbina meeting. */
    private boolean dreamFarewell;
    /** True for the Columbina meeting whose close sends the "met her" packet. */
    private boolean columbinaMet;

    /** Whether the scene was played out to its end (fully closed/seen). */
    private boolean scenePlayedOut;

    /** Characters revealed so far on the current node. */
    private int shownChars = 0;
    /**
     * Ticks since the current node started revealing; also drives the blinking cursor. Reset with
     * shownChars whenever the node changes.
     */
    private int ticks = 0;

    /** Hit-rects of the clickable answer rows, rebuilt each frame. */
    private final List<OptionRow> optionRows = new ArrayList<>();

    public DialogueScreen(CompanionEntity companion, DialogueTree tree) {
        super(Component.literal("Dialogue"));
        this.companion = companion;
        this.tree = tree;
        // Starts at the tree's root node; pick() swaps it as answers are chosen.
        this.currentNode = tree.start();
        // Looked up once here because the portrait is drawn every frame and the catalog is
        // searched linearly.
        this.catalogEntry = findCatalogEntry(companion.getProfileId());
    }

    /** Resolves the catalog card for a companion (matched by profile id), or null if it isn't catalogued. */
    private static CompanionCatalogEntry findCatalogEntry(String profileId) {
        for (CompanionCatalogEntry e : CompanionCatalog.entries()) {
            if (e.rawId().equals(profileId)) return e;
        }
        return null;
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void added() {
        super.added();
        // Tells the server the interaction has begun. removed() always sends the matching
        // END_INTERACT, so the two stay paired for each screen that is opened.
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new CompanionActionPayload(companion.getId(), DialogueAction.BEGIN_INTERACT));
    }

    /** After this cutscene ends, reopen {@code screen} instead of closing. */
    public DialogueScreen withReturnTo(Screen screen) {
        this.returnTo = screen;
        return this;
    }

    /** Marks this dialogue as the Dream Quest akin meeting, so closing it sends the dream-wake packet. */
    public DialogueScreen withDreamWake() {
        this.dreamWake = true;
        return this;
    }

    /** Marks this as the Columbina meeting: closing sends the "met her" packet. */
    public DialogueScreen withColumbinaMet() { this.columbinaMet = true; return this; }

    /** Marks this as the farewell akin meeting: closing sends the farewell packet instead of the wake packet. */
    public DialogueScreen withDreamFarewell() {
        // The farewell reuses the dreamWake flag. That hides the name and face like other dream
        // meetings and sends a close packet, and dreamFarewell decides which packet it is.
        this.dreamWake = true;
        this.dreamFarewell = true;
        return this;
    }

    @Override
    public void onClose() {
        // Both the Columbina packet and the wake packet share wakeSent, so at most one close
        // packet is sent per screen. If both flags are set, only the "met her" packet goes out.
        if (columbinaMet && !wakeSent) {
            wakeSent = true;
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.lanvetix.wanderers.network.ColumbinaMetPayload(companion.getId()));
        }
        if (dreamWake && !wakeSent) {
            wakeSent = true;
            // The farewell and the first meeting send different wake packets.
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(dreamFarewell
                    ? new com.lanvetix.wanderers.network.DreamFarewellPayload()
                    : new com.lanvetix.wanderers.network.DreamWakePayload());
        }
        // Reopening returnTo replaces this screen, which still fires removed() on it. END_INTERACT
        // is therefore sent before the parent screen is shown again.
        if (returnTo != null) {
            Minecraft.getInstance().setScreen(returnTo);
        } else {
            super.onClose();
        }
    }

    @Override
    public void removed() {
        // Always end the interaction when the cutscene UI closes, however it was closed
        // or whatever replaces it.
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new CompanionActionPayload(companion.getId(), DialogueAction.END_INTERACT));
        // Closing a talk-topic that was actually seen out marks it discussed (see withTopic);
        // an empty node id and index -1 mean no answer was picked.
        if (topicId != null && scenePlayedOut) {
            // Sent only when the scene ended through a Farewell row or a missing next node.
            // Closing with Escape leaves scenePlayedOut false, so the topic is not marked
            // discussed.
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.lanvetix.wanderers.network.TopicDiscussedPayload(companion.getId(), topicId, "", -1));
        }
        // Conversations track their own progress per chosen answer (see pick()), so there's
        // no close-time payload for them.
    }

    /**
     * Makes this dialogue a talk-topic scene: each picked answer sends a topic packet with
     * the node the answer was picked from and the answer's index. A scene played out to its
     * end sends one more packet on close (see removed()) to mark the topic discussed.
     */
    public DialogueScreen withTopic(String topicId, String startNodeId) {
        this.topicId = topicId;
        this.topicNodeId = startNodeId;
        return this;
    }

    /**
     * Makes this dialogue an ambient-conversation scene: each picked answer sends a
     * conversation-choice packet. No close-time packet is needed, unlike topics — see removed().
     */
    public DialogueScreen withConversation(String categoryId, String conversationId, String startNodeId) {
        this.conversationCategory = categoryId;
        this.conversationId = conversationId;
        this.conversationNodeId = startNodeId;
        return this;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // No blur — just a gradient scrim that darkens the world so the dialogue box reads.
        g.fillGradient(0, 0, width, height, 0x22000000, 0x99000000);
    }

    @Override
    public void tick() {
        super.tick();
        // The reveal advances only while text remains. A fully shown or empty line leaves ticks
        // frozen, which also stops the cursor blink.
        int total = currentNode.text().length();
        if (shownChars < total) {
            ticks++;
            // The result is clamped to the text length, so substring(0, shownChars) in render
            // never overruns. For example, a 7-character line at tick 4 gives min(7, 8) = 7.
            shownChars = Math.min(total, ticks * CHARS_PER_TICK);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);

        // ---- geometry ----
        int boxW = Math.min(width - 60, 380);
        int boxX = (width - boxW) / 2;
        // Wrap dialogue to the width the text will actually occupy (mirrors the layout below)
        // so lines never run under the portrait and we know exactly how many there are.
        int textXPre = boxX + 5 + PORTRAIT_W + 8;
        int textWPre = (boxX + boxW - 8) - textXPre;
        // At least one line is counted, so an empty or not-yet-revealed line still reserves a text
        // row.
        int lineCount = Math.max(1, font.split(styledDialogue(currentNode.text().substring(0, shownChars)), textWPre).size());

        // The dialogue box grows to fit the (wrapped) text instead of overflowing it.
        int boxH = Math.max(BOX_H_MIN, 25 + lineCount * (font.lineHeight + 1) + 8);
        // An end node shows one synthetic "Farewell." row, so space for it is reserved.
        int rowCount = currentNode.isEnd() ? 1 : currentNode.choices().size();
        int optionsH = rowCount * ROW_H + Math.max(0, rowCount - 1) * ROW_GAP;
        int optionsTop = height - BOTTOM_MARGIN - optionsH;
        // If a long dialogue would run into the answers, clamp the box.
        boxH = Math.min(boxH, Math.max(BOX_H_MIN + 2, optionsTop - 8 - 16));
        // The box top is kept at least 16 px below the screen top. On a short screen this can push
        // the box down into the answer area, which the next line corrects.
        int boxY = Math.max(16, optionsTop - 8 - boxH);
        // When the box was pushed down, the answers are moved below it, and they may run past the
        // bottom margin.
        optionsTop = Math.max(optionsTop, boxY + boxH + 6); // keep answers clear of the box even when clamped

        // ---- dialogue box ----
        g.fill(boxX, boxY, boxX + boxW, boxY + boxH, C_BOX);
        drawFrame(g, boxX, boxY, boxW, boxH, C_BORDER);
        g.fill(boxX, boxY, boxX + boxW, boxY + 1, C_GOLD); // gold top accent

        // ---- portrait: sprite or monogram stand-in, centred in the box ----
        int pX = boxX + 5;
        int pY = boxY + (boxH - PORTRAIT_H) / 2;
        drawPortrait(g, pX, pY);

        int textX = pX + PORTRAIT_W + 8;
        int textRight = boxX + boxW - 8;
        int textW = textRight - textX;

        // ---- name plate — hidden for strangers and during the dream ----
        // Columbina is named once the dream quest reaches stage 4, or on the last line
        // of the farewell meeting.
        boolean columbina = "wanderers:columbina".equals(companion.getProfileId());
        // Must stay in step with the reveal rule in drawPortrait so that the name and face appear
        // together.
        boolean named = columbina && (dreamFarewell
                ? currentNode.isEnd()
                : DreamQuestClient.stage() >= 4);
        boolean known = named
                || (companion.getStage() != RecruitStage.STRANGER && !dreamWake);
        String name = known ? companion.shownName() : "???";
        g.drawString(font, "✦ " + name, textX, boxY + 6, C_GOLD);

        // ---- body (reveal) — wraps to the available text width ----
        String shown = currentNode.text().substring(0, shownChars);
        int lineY = boxY + 19;
        for (net.minecraft.util.FormattedCharSequence line : font.split(styledDialogue(shown), textW)) {
            g.drawString(font, line, textX, lineY, C_TEXT);
            lineY += font.lineHeight + 1;
        }
        boolean typing = shownChars < currentNode.text().length();
        // The cursor blinks with a 6-tick period: shown for 3 ticks, hidden for 3.
        if (typing && (ticks / 3) % 2 == 0) {
            g.drawString(font, "▌", textRight - 4, boxY + boxH - 12, C_DIM);
        }

        // ---- answers: appear once the line has finished, anchored at the bottom ----
        optionRows.clear();
        // optionRows was cleared just above, so while text is typing there are no hit-rects and
        // clicks cannot pick an answer.
        if (typing) return; // wait for the line
        int oy = optionsTop;
        if (currentNode.isEnd()) {
            drawOptionRow(g, boxX, oy, boxW, ROW_H, mouseX, mouseY, "❯ Farewell.", null, false);
        } else {
            for (DialogueChoice choice : currentNode.choices()) {
                boolean locked = !isAvailable(choice);
                String label = "❯ " + choice.text();
                // Locked rows still show, with the requirement appended, rather than being hidden.
                if (locked) label += " — needs " + choice.required().describe();
                drawOptionRow(g, boxX, oy, boxW, ROW_H, mouseX, mouseY, label, choice, locked);
                oy += ROW_H + ROW_GAP;
            }
        }
    }

    /**
     * Draws one clickable answer row and registers its hit-rect. A hovered row gets a
     * highlighted plate and a gold left accent bar; a locked row is dim and non-clickable.
     */
    private void drawOptionRow(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY,
                               String label, DialogueChoice choice, boolean locked) {
        boolean hovered = !locked && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        g.fill(x, y, x + w, y + h, hovered ? C_OPT_HL : C_OPT_BG);
        g.fill(x, y, x + 1, y + h, hovered ? C_GOLD : C_BORDER); // gold accent on the focused row
        // Cut a label that doesn't fit the row and end it with an ellipsis.
        String shown = font.plainSubstrByWidth(label, w - 14);
        // The last fitting character is swapped for an ellipsis so the total width stays within
        // the cut. Labels that fit, or cuts of one character or fewer, are left as they are.
        if (shown.length() < label.length() && shown.length() > 1) {
            shown = shown.substring(0, shown.length() - 1) + "…";
        }
        g.drawString(font, shown, x + 7, y + 4, locked ? C_LOCKED : (hovered ? 0xFFFFFFFF : C_TEXT));
        // A null choice marks the Farewell row, and mouseClicked relies on that.
        optionRows.add(new OptionRow(choice, x, y, w, h, locked));
    }

    private boolean isAvailable(DialogueChoice choice) {
        // A choice with no requirement is always available. With a requirement, it needs a live
        // player whose inventory holds a matching item.
        if (choice.required() == null) return true;
        return minecraft != null && minecraft.player != null
                && minecraft.player.getInventory().hasAnyMatching(choice.required()::test);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // First click during typing snaps the line to completion.
        if (shownChars < currentNode.text().length()) {
            // Only the reveal is skipped; ticks is not advanced. The answers appear in this same
            // click's next frame, but this click does not select one.
            shownChars = currentNode.text().length();
            return true;
        }
        for (OptionRow row : optionRows) {
            if (mx >= row.x() && mx < row.x() + row.w() && my >= row.y() && my < row.y() + row.h()) {
                if (row.locked()) return true;             // click swallowed, nothing happens
                // The Farewell row counts as a played-out ending, which allows the topic-discussed
                // packet in removed().
                if (row.choice() == null) { scenePlayedOut = true; onClose(); } // the "Farewell." row ends the scene
                else pick(row.choice());
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    // Speech inside quotation marks is rendered warm-white; the narration around it gray italic.
    private static final net.minecraft.network.chat.Style SPEECH_STYLE =
            net.minecraft.network.chat.Style.EMPTY.withColor(
                    net.minecraft.network.chat.TextColor.fromRgb(0xE9E0D2));
    private static final net.minecraft.network.chat.Style NARRATION_STYLE =
            net.minecraft.network.chat.Style.EMPTY.withColor(
                    net.minecraft.network.chat.TextColor.fromRgb(0x8A8170)).withItalic(true);

    /** Splits the dialogue string into a styled component: quoted speech vs. narration, quote marks dropped. */
    private net.minecraft.network.chat.Component styledDialogue(String s) {
        // Fast path: text with no quote marks is plain narration-free literal text using the
        // default colour, not NARRATION_STYLE.
        if (s.indexOf('"') < 0) return net.minecraft.network.chat.Component.literal(s);
        net.minecraft.network.chat.MutableComponent out = net.minecraft.network.chat.Component.empty();
        StringBuilder seg = new StringBuilder();
        boolean inQuote = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                flushSeg(out, seg, inQuote);
                // Quotes toggle state without being kept. An unmatched final quote styles the rest
                // of the text as speech.
                inQuote = !inQuote;
            } else {
                seg.append(c);
            }
        }
        flushSeg(out, seg, inQuote);
        return out;
    }

    private static void flushSeg(net.minecraft.network.chat.MutableComponent out, StringBuilder seg, boolean speech) {
        // Empty segments, such as between adjacent quotes or at the text edges, add no component.
        if (seg.length() == 0) return;
        out.append(net.minecraft.network.chat.Component.literal(seg.toString())
                .setStyle(speech ? SPEECH_STYLE : NARRATION_STYLE));
        seg.setLength(0);
    }

    private void pick(DialogueChoice choice) {
        // A branch option ("converse:<category>" or "topic:<topicId>") opens an ambient
        // conversation/talk-topic scene instead of continuing this one, without sending
        // any action or progress packet.
        String nextId = choice.nextNodeId();
        if (nextId != null && nextId.startsWith("converse:")) {
            // The prefix literals here are repeated in CONVERSE_MARKER and TOPIC_MARKER, so both
            // must change together.
            openConverseCategory(nextId.substring("converse:".length()));
            return;
        }
        if (nextId != null && nextId.startsWith("topic:")) {
            openTalkTopic(nextId.substring("topic:".length()));
            return;
        }
        if (choice.action() != DialogueAction.NONE) {
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new CompanionActionPayload(companion.getId(), choice.action(), choice.targetEntityId()));
        }
        if (topicId != null) {
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.lanvetix.wanderers.network.TopicDiscussedPayload(companion.getId(), topicId,
                            topicNodeId == null ? "" : topicNodeId,
                            currentNode.choices().indexOf(choice)));
            // The next pick reports from the node this answer leads to. A null next id becomes ""
            // in that payload.
            topicNodeId = choice.nextNodeId();
        }
        // Only reported while a node id is known. After an answer whose next id is null, later
        // picks are not reported, though that answer also ends the scene.
        if (conversationCategory != null && conversationNodeId != null) {
            // Report the node the answer was picked from along with the answer's index.
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.lanvetix.wanderers.network.ConversationChoicePayload(companion.getId(),
                            conversationCategory, conversationId, conversationNodeId,
                            currentNode.choices().indexOf(choice)));
            conversationNodeId = choice.nextNodeId();
        }
        // A missing or unknown next node ends the scene.
        DialogueNode nextNode = choice.nextNodeId() == null ? null : tree.node(choice.nextNodeId());
        // Every path that reaches an unknown node counts as played out, so it also marks the topic
        // discussed on close.
        if (nextNode == null) {
            scenePlayedOut = true;
            onClose();
            return;
        }
        currentNode = nextNode;
        // Restarts the reveal for the new node, and clears stale hit-rects so a second click this
        // frame cannot hit the old answers.
        shownChars = 0;
        ticks = 0;
        optionRows.clear();
    }

    /** Next-node prefixes that open a conversation category or a talk topic (see pick()). */
    private static final String CONVERSE_MARKER = "converse:", TOPIC_MARKER = "topic:";

    /**
     * Picks the next ambient conversation in {@code categoryId} for this companion and opens
     * it as a cutscene that returns here when it ends. If she has nothing more to say for now,
     * shows a short decline instead; does nothing if the category is unknown or no
     * conversation applies.
     */
    private void openConverseCategory(String categoryId) {
        com.lanvetix.wanderers.companion.conversation.ConverseCategory category =
                com.lanvetix.wanderers.companion.conversation.ConverseCategory.byId(categoryId);
        if (category == null) return;
        Minecraft mc = Minecraft.getInstance();
        // The player's name is handed to the dialogue builder. "traveller" stands in when there is
        // no player.
        String name = mc.player != null ? mc.player.getName().getString() : "traveller";
        if (companion.isConversationSpent()) {
            // Out of conversation for now: a polite one-line decline.
            String decline = "\"Forgive me — I find I have nothing more worth saying just now.\" "
                    + "A small, apologetic smile. \"Ask me again in a little while?\"";
            // A one-node tree whose start is an end node, so the only row offered is Farewell,
            // which returns here.
            DialogueTree tree = new DialogueTree("only", java.util.Map.of(
                    "only", com.lanvetix.wanderers.dialogue.DialogueNode.end(decline)));
            mc.setScreen(new DialogueScreen(companion, tree).withReturnTo(this));
            return;
        }
        com.lanvetix.wanderers.companion.Emotion feeling = companion.getDominantEmotion();
        com.lanvetix.wanderers.companion.conversation.Conversation conv =
                com.lanvetix.wanderers.companion.conversation.ConversationRegistry.next(
                        net.minecraft.resources.ResourceLocation.parse(companion.getProfileId()),
                        category, companion.getAffinity(), feeling,
                        DreamQuestClient.stage(), DreamQuestClient.wasDreamToldWith(companion.getProfileId()),
                        DreamQuestClient.seenConversations(), companion::hasStoryFlag);
        // No screen opens, so the click leaves the current node unchanged.
        if (conv == null) return; // nothing applies in this category — a quiet no-op
        mc.setScreen(new DialogueScreen(companion, ConversationDialogue.build(conv, companion, name, feeling))
                .withConversation(category.id(), conv.id(), conv.start()).withReturnTo(this));
    }

    /**
     * Opens a single talk-topic as a cutscene that returns here when it ends; does nothing
     * if the topic isn't found.
     */
    private void openTalkTopic(String topicId) {
        com.lanvetix.wanderers.companion.topic.TalkTopic topic =
                com.lanvetix.wanderers.companion.topic.TopicRegistry.topic(companion.getProfileId(), topicId);
        if (topic == null) return;
        Minecraft mc = Minecraft.getInstance();
        String name = mc.player != null ? mc.player.getName().getString() : "traveller";
        mc.setScreen(new DialogueScreen(companion, TopicDialogue.build(topic, companion, name))
                .withTopic(topic.id(), topic.start()).withReturnTo(this));
    }

    private void drawPortrait(GuiGraphics g, int x, int y) {
        // The face stays hidden in the dream and for Columbina until she is revealed
        // (same rule as her name plate).
        boolean revealed = "wanderers:columbina".equals(companion.getProfileId())
                && (dreamFarewell
                    ? currentNode.isEnd()   // farewell: revealed on the last line
                    : DreamQuestClient.stage() >= 4);
        // Outside dream meetings, every companion other than Columbina shows her face. Columbina
        // only shows it once she has been revealed.
        if (revealed || (!dreamWake && !"wanderers:columbina".equals(companion.getProfileId()))) {
            net.minecraft.resources.ResourceLocation tex = catalogEntry != null
                    ? com.lanvetix.wanderers.client.catalog.CompanionPortraits.get(catalogEntry) : null;
            if (tex != null) {
                // Scale the whole 224x300 sprite sheet down to the portrait size.
                g.blit(tex, x, y, PORTRAIT_W, PORTRAIT_H, 0f, 0f, 224, 300, 224, 300);
            } else {
                // No sprite: show the profile's initial instead.
                g.fill(x, y, x + PORTRAIT_W, y + PORTRAIT_H, 0x40000000);
                // ResourceLocation.parse takes the part after the colon, so an id such as
                // "wanderers:columbina" yields "C".
                String initial = companion.getProfileId().isBlank() ? "?"
                        : net.minecraft.resources.ResourceLocation.parse(companion.getProfileId()).getPath()
                        .substring(0, 1).toUpperCase();
                g.drawCenteredString(font, initial, x + PORTRAIT_W / 2, y + PORTRAIT_H / 2 - 4, C_DIM);
            }
        } else {
            // Hidden face: a dark placeholder.
            g.fill(x, y, x + PORTRAIT_W, y + PORTRAIT_H, 0x40000000);
            g.drawCenteredString(font, "???", x + PORTRAIT_W / 2, y + PORTRAIT_H / 2 - 4, C_DIM);
        }
        drawFrame(g, x, y, PORTRAIT_W, PORTRAIT_H, C_BORDER);
    }

    /** Thin 1px hairline rectangle border. */
    private void drawFrame(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    private record OptionRow(DialogueChoice choice, int x, int y, int w, int h, boolean locked) {}
}
