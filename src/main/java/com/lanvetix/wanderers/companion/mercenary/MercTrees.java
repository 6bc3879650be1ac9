/*
 * Builds each dialogue tree the mercenary companion can show. Every tree is a map of named nodes
 * entered at "start", and each choice either jumps to another node or fires a mercenary action
 * that merc packs from an op number and an argument. The public builders cover the stage of the
 * encounter: first meeting, her pre-join task, ready to join, a price quote, the delivery room,
 * the tied-up captive and the target's buy-off fork. addJobs is shared by the greeting trees and
 * writes its candidate lists into the Mercenary.Offer, so the index carried by a clicked choice is
 * resolved against the lists from the latest build of the board.
 */
package com.lanvetix.wanderers.companion.mercenary;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.dialogue.DialogueAction;
import com.lanvetix.wanderers.dialogue.DialogueChoice;
import com.lanvetix.wanderers.dialogue.DialogueNode;
import com.lanvetix.wanderers.dialogue.DialogueTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

/**
 * Every line Harley Quinn speaks.
 */
final class MercTrees {

    /**
     * Only static builders live here, so the class is never instantiated.
     */
    private MercTrees() {
    }

    /** A choice that fires a mercenary action, encoded from {@code op} and {@code arg}. */
    static DialogueChoice merc(String text, String next, int op, int arg) {
        // The op and arg are folded by Mercenary.code into one action target; for example op 3
        // with arg 2 asks to find the wanderer at index 2 of offer.wanderers.
        return DialogueChoice.actTarget(text, next, DialogueAction.MERC, Mercenary.code(op, arg));
    }

    /**
     * A one-node tree that shows the text and ends the talk.
     */
    static DialogueTree line(String text) {
        Map<String, DialogueNode> nodes = new HashMap<>();
        nodes.put("start", DialogueNode.end(text));
        return new DialogueTree("start", nodes);
    }

    /**
     * Room lines use the contract's target string exactly as stored.
     */
    static String nameOf(Contract c) {
        return c.target();
    }

    /** First words. */
    static DialogueTree stranger(ServerPlayer player, CompanionEntity harley, Mercenary.Offer offer) {
        Map<String, DialogueNode> nodes = new HashMap<>();
        List<DialogueChoice> root = new ArrayList<>();
        // Recruitment is only offered while the player may still roll for it.
        if (Mercenary.canRoll(player.serverLevel(), player)) {
            // Op 1 with arg 0 is the recruitment attempt; the talk then ends on "wait".
            root.add(merc("[Persuasion] Come travel with me.", "wait", 1, 0));
        }
        root.add(DialogueChoice.of("I have a job for you.", "jobs"));
        root.add(DialogueChoice.of("Just passing through.", "bye"));
        nodes.put("start", new DialogueNode(
                "Well, well! Ya lost, sugar? Name's Harley. Harley Quinn. I do odd jobs. The odder the better.",
                root));
        // The board must be built before the "wait" put below, which replaces the default wait
        // text that addJobs would leave.
        addJobs(nodes, player, offer);
        nodes.put("wait", DialogueNode.end("She looks you up and down, grinning."));
        nodes.put("bye", DialogueNode.end("Toodles!"));
        return new DialogueTree("start", nodes);
    }

    /** Opens straight on the job board, behind the given opening line. */
    static DialogueTree jobs(ServerPlayer player, CompanionEntity harley, Mercenary.Offer offer, String opening) {
        Map<String, DialogueNode> nodes = new HashMap<>();
        addJobs(nodes, player, offer);
        DialogueNode jobs = nodes.get("jobs");
        // The board's choices are reused under the caller's opening, so start behaves like the
        // jobs node with a different line.
        nodes.put("start", new DialogueNode(opening, jobs.choices()));
        nodes.put("bye", DialogueNode.end("Toodles!"));
        return new DialogueTree("start", nodes);
    }

    private static void addJobs(Map<String, DialogueNode> nodes, ServerPlayer player, Mercenary.Offer offer) {
        ServerLevel level = player.serverLevel();
        // One contract at a time.
        if (MercData.get(level).active() != null) {
            nodes.put("jobs", DialogueNode.end("One job at a time, sugar. I'm booked."));
            nodes.putIfAbsent("bye", DialogueNode.end("Toodles!"));
            return;
        }
        List<DialogueChoice> kinds = new ArrayList<>();
        kinds.add(DialogueChoice.of("Find someone for me.", "find"));
        List<ServerPlayer> players = Mercenary.huntablePlayers(player);
        // Finding a wanderer is always offered, but kill and kidnap appear only when at least one
        // huntable player exists.
        if (!players.isEmpty()) {
            kinds.add(DialogueChoice.of("There's someone I want dead.", "kill"));
            kinds.add(DialogueChoice.of("Someone I want brought to me.", "kidnap"));
        }
        List<ResourceLocation> taken = MercSnatch.snatchable(player);
        if (!taken.isEmpty()) {
            kinds.add(DialogueChoice.of("Someone's got a wanderer I want.", "snatch"));
        }
        kinds.add(DialogueChoice.of("Never mind.", "bye"));
        // The candidate lists are kept on the offer so a clicked index maps back to the same target.
        offer.snatch = taken;
        List<DialogueChoice> snatch = new ArrayList<>();
        // Each entry carries op 15 and its index i into taken, labelled with the wanderer, her
        // last owner and the price, for example "Name, Owner's (price)".
        for (int i = 0; i < taken.size(); i++) {
            ResourceLocation id = taken.get(i);
            String owner = MercSnatch.ownerName(level.getServer(),
                    CompanionProgress.get(level).lastOwner(id));
            snatch.add(merc(Mercenary.familiar(id) + ", " + owner + "'s (" + Gold.describe(MercSnatch.price(level, id)) + ")",
                    "wait", 15, i));
        }
        // "Never mind" is appended after the indexed entries, so it never shifts their indices.
        snatch.add(DialogueChoice.of("Never mind.", "bye"));
        // The snatch node is built even when taken is empty, but then no board choice leads to it.
        nodes.put("snatch", new DialogueNode(
                "Ooh, a little light borrowin'! I bring her, you sweet-talk her. Talkin's all ya get, mind. Who?", snatch));
        nodes.put("jobs", new DialogueNode("Whatcha need? I find people. I hurt people. I take people. Prices vary.",
                kinds));
        // The wanderer list is stored before the choices are numbered, so op 3 with arg i means
        // offer.wanderers.get(i).
        offer.wanderers = Mercenary.huntableWanderers(level);
        List<DialogueChoice> find = new ArrayList<>();
        for (int i = 0; i < offer.wanderers.size(); i++) {
            ResourceLocation id = offer.wanderers.get(i);
            find.add(merc(Mercenary.familiar(id) + " (" + Gold.describe(Mercenary.priceForWanderer(level, player, id)) + ")",
                    "wait", 3, i));
        }
        find.add(DialogueChoice.of("Never mind.", "bye"));
        // With no wanderers, the node holds only "Never mind" and the waiting line.
        nodes.put("find", new DialogueNode(offer.wanderers.isEmpty()
                ? "Nobody's come through lately, hon. Gimme a few days."
                : "Who're we lookin' for?", find));
        // A fresh list of UUIDs in the same order as players, so index i in both op 4 (kill) and
        // op 5 (kidnap) resolves to the same player.
        offer.players = new ArrayList<>();
        List<DialogueChoice> kill = new ArrayList<>();
        List<DialogueChoice> kidnap = new ArrayList<>();
        for (int i = 0; i < players.size(); i++) {
            ServerPlayer p = players.get(i);
            offer.players.add(p.getUUID());
            String name = p.getGameProfile().getName();
            kill.add(merc(name, "wait", 4, i));
            kidnap.add(merc(name, "wait", 5, i));
        }
        kill.add(DialogueChoice.of("Never mind.", "bye"));
        kidnap.add(DialogueChoice.of("Never mind.", "bye"));
        nodes.put("kill", new DialogueNode("Ooh. Who's the lucky guy?", kill));
        nodes.put("kidnap", new DialogueNode("A grab job! Who're we takin'?", kidnap));
        // putIfAbsent keeps any wait or bye node the caller has already placed; tasked and ready
        // rely on these defaults.
        nodes.putIfAbsent("wait", DialogueNode.end("She counts on her fingers."));
        nodes.putIfAbsent("bye", DialogueNode.end("Toodles!"));
    }

    /** The quote page. {@code reaction}, when given, replaces her opening question. */
    static DialogueTree quote(ServerPlayer player, Mercenary.Offer offer, @Nullable String reaction) {
        Map<String, DialogueNode> nodes = new HashMap<>();
        // The amount due now comes from the offer's state and may be less than offer.price after a
        // haggle.
        int now = Mercenary.dueNow(offer);
        List<DialogueChoice> ch = new ArrayList<>();
        ch.add(merc("[Pay] Here. (" + Gold.describe(now) + ")", "wait", 7, 0));
        // Both haggle options use op 6, with arg 1 for half now (DC 12) and arg 2 for pay on
        // delivery (DC 16), and they are hidden once the offer has been haggled.
        if (!offer.haggled) {
            ch.add(merc("[Persuasion] Half now, half when you deliver. (DC 12)", "wait", 6, 1));
            ch.add(merc("[Persuasion] I'll pay you when it's done. (DC 16)", "wait", 6, 2));
        }
        ch.add(DialogueChoice.of("Too rich for me.", "bye"));
        // Wanderer and snatch targets are stored as resource-location strings and shown by
        // familiar name; player targets are shown as stored.
        String who = (offer.kind == Contract.Kind.WANDERER || offer.kind == Contract.Kind.SNATCH)
                ? Mercenary.familiar(ResourceLocation.parse(offer.target)) : offer.target;
        // With no reaction and a target "Bob", the text reads "Bob? That's <price>. You pay <now>
        // now."
        String text = (reaction != null ? reaction + " " : who + "? ")
                + "That's " + Gold.describe(offer.price) + ". You pay " + Gold.describe(now) + " now.";
        nodes.put("start", new DialogueNode(text, ch));
        nodes.put("wait", DialogueNode.end("She holds out her hand."));
        nodes.put("bye", DialogueNode.end("Your loss, sugar."));
        return new DialogueTree("start", nodes);
    }

    /** Her task before she joins: something that goes boom. */
    static DialogueTree tasked(ServerPlayer player, CompanionEntity harley) {
        Map<String, DialogueNode> nodes = new HashMap<>();
        List<DialogueChoice> ch = new ArrayList<>();
        // Only TNT convinces her.
        ch.add(DialogueChoice.deliver("Here. Something that goes BOOM.", "thanks", Items.TNT));
        ch.add(DialogueChoice.of("I have a job for you.", "jobs"));
        ch.add(DialogueChoice.of("Not yet.", "bye"));
        nodes.put("start", new DialogueNode("Got somethin' that goes BOOM for me, puddin'?", ch));
        // These trees fetch the offer with Mercenary.offerOf instead of taking it as a parameter,
        // so their job choices write to the same offer the actions read.
        addJobs(nodes, player, Mercenary.offerOf(player));
        nodes.put("thanks", DialogueNode.end("Ooh! Now we're talkin'."));
        return new DialogueTree("start", nodes);
    }

    /** Task done: she is ready to join. */
    static DialogueTree ready(ServerPlayer player, CompanionEntity harley) {
        Map<String, DialogueNode> nodes = new HashMap<>();
        List<DialogueChoice> ch = new ArrayList<>();
        // Recruiting uses the plain RECRUIT action, not an encoded mercenary op.
        ch.add(DialogueChoice.act("Let's go, Harley.", "joined", DialogueAction.RECRUIT));
        ch.add(DialogueChoice.of("I have a job for you.", "jobs"));
        ch.add(DialogueChoice.of("Later.", "bye"));
        nodes.put("start", new DialogueNode("So... we doin' this, or what?", ch));
        addJobs(nodes, player, Mercenary.offerOf(player));
        nodes.put("joined", DialogueNode.end("Road trip! I call shotgun."));
        return new DialogueTree("start", nodes);
    }

    // ----- the room ---------------------------------------------------------------------

    /** Harley in her room with the delivered target. Only the hirer gets the full page. */
    static DialogueTree roomHarley(ServerPlayer player, Contract c) {
        Map<String, DialogueNode> nodes = new HashMap<>();
        // Anyone but the hirer, including the captive's owner, gets a single closing line with no
        // choices.
        if (!player.getUUID().equals(c.hirer)) {
            nodes.put("start", DialogueNode.end(
                    "Comfy? Don't answer that. Your ride's comin', sugar. Or not! Either way, it's a party."));
            return new DialogueTree("start", nodes);
        }
        String who = nameOf(c);
        String opening;
        // The checks run in order, so a contract hired after a failed recruitment gets its line
        // even if it was also haggled.
        if (c.hiredAfterFail) {
            opening = "Ta-da! " + who + ", special delivery. Still think I'd'a made a good friend? Ha! Ya might be right.";
        } else if (c.haggled && c.deal != Contract.Deal.FULL) {
            opening = "There's my favourite cheapskate! " + who + ", as ordered. Now about the rest of my money...";
        } else {
            opening = "One " + who + ", gift-wrapped and everything. Pleasure doin' business, sugar.";
        }
        List<DialogueChoice> ch = new ArrayList<>();
        // An outstanding balance adds the demand to the opening and offers op 8 to pay it off in
        // full.
        if (c.owed > 0) {
            opening += " You owe me " + Gold.describe(c.owed) + ", and she stays put till I see it.";
            ch.add(merc("[Pay] Here's the rest. (" + Gold.describe(c.owed) + ")", "wait", 8, 0));
        }
        // MercSettle adds its own choices after the payment option and before the kind-specific
        // and leave options.
        MercSettle.choices(c, ch);
        // The snatch talk lines appear only once nothing is owed, and they switch after the
        // hirer's one talking attempt.
        if (c.kind == Contract.Kind.SNATCH && c.owed <= 0) {
            opening += c.talked ? " Well? Did she bite?"
                    : " She's all yours to talk to. Talkin's all ya get, mind.";
        }
        // Op 14 lets the hirer leave the untying to her, offered only for a paid wanderer job
        // while the captive is still tied.
        if (c.kind == Contract.Kind.WANDERER && !c.untied && c.owed <= 0) {
            ch.add(merc("You untie her, then. I'm off.", "bye", 14, 0));
        }
        // Op 13, leaving, is offered to the hirer in every case.
        ch.add(merc("I'm leaving.", "bye", 13, 0));
        ch.add(DialogueChoice.of("Just looking around.", "look"));
        nodes.put("start", new DialogueNode(opening, ch));
        nodes.put("look", DialogueNode.end("Don't touch the hammer. Or do. I ain't your mom."));
        nodes.put("wait", DialogueNode.end("She counts it twice."));
        nodes.put("bye", DialogueNode.end("Toodles!"));
        return new DialogueTree("start", nodes);
    }

    // ----- the captive ------------------------------------------------------------

    /** The captive's own tree while she is tied up. */
    static DialogueTree captive(ServerPlayer player, Contract c, CompanionEntity captive) {
        Map<String, DialogueNode> nodes = new HashMap<>();
        // Only the path part of the captive's profile id picks her line, and unknown paths get the
        // default.
        String path = ResourceLocation.parse(captive.getProfileId()).getPath();
        String line = switch (path) {
            case "rem" -> "Good evening. Forgive me for not rising to greet you. I would very much like to know who arranged this. Very much.";
            case "ram" -> "So you are the one who sent the clown. How fitting. Untie me, and I may forget your face. Eventually.";
            case "kokomi" -> "I would have spoken with you, had you simply asked. This was... unnecessary.";
            case "emilia" -> "Why would you do this? I wasn't hurting anyone! ...Please, just untie me.";
            case "furina" -> "How DARE you! Do you have any idea who I am? This is an outrage! A scandal!";
            case "rose_quartz" -> "Oh, I'm not angry. I'm only sad that you thought this was how to meet me.";
            default -> "A clown. You sent a clown.";
        };
        List<DialogueChoice> ch = new ArrayList<>();
        if (c.kind == Contract.Kind.SNATCH) {
            // The hirer gets one attempt at talking her round.
            if (player.getUUID().equals(c.hirer) && !c.talked) {
                // All three approaches share op 16, and arg 0, 1 or 2 selects persuasion,
                // deception or intimidation.
                ch.add(merc("[Persuasion] Come with me. You'd be better off.", "wait", 16, 0));
                ch.add(merc("[Deception] " + c.ownerName + " isn't coming. They sold you to her.", "wait", 16, 1));
                ch.add(merc("[Intimidation] You're coming with me. One way or another.", "wait", 16, 2));
            } else if (c.talked) {
                line = c.succeeded ? "...Let's go, then. Before I change my mind."
                        : "I have nothing more to say to you.";
            }
        } else if (player.getUUID().equals(c.hirer)) {
            // For the other kinds, only the hirer may untie her, through op 9.
            ch.add(merc("Let me untie you.", "untied", 9, 0));
        }
        ch.add(DialogueChoice.of("Sorry.", "bye"));
        nodes.put("start", new DialogueNode(line, ch));
        nodes.put("untied", DialogueNode.end("The ropes fall away."));
        nodes.put("wait", DialogueNode.end("She studies your face."));
        nodes.put("bye", DialogueNode.end("She looks away."));
        return new DialogueTree("start", nodes);
    }

    // ----- the fork ----------------------------------------------------------------

    /** Her target can buy her off, or pay her to turn on the hirer. */
    static DialogueTree flip(ServerPlayer player, Contract c, ServerLevel level) {
        Map<String, DialogueNode> nodes = new HashMap<>();
        List<DialogueChoice> ch = new ArrayList<>();
        // The buy-off price is computed once and shown on both paid options.
        String price = Gold.describe(MercJobs.buyOffPrice(c));
        // canBeBought gates the paid options and also picks the opening text below, so the page
        // never offers a deal while saying she won't switch.
        if (MercJobs.canBeBought(level, c)) {
            ch.add(merc("[Pay " + price + "] Go home, Harley.", "wait", 10, 0));
            // Turning her on the hirer is never offered for snatch jobs, and otherwise only while
            // the hirer is found in the server's player list.
            if (c.kind != Contract.Kind.SNATCH && level.getServer().getPlayerList().getPlayer(c.hirer) != null) {
                ch.add(merc("[Pay " + price + "] Turn around. Go after " + c.hirerName + " instead.", "wait", 11, 0));
            }
        }
        // Fighting is always available, so the page has at least one choice even when she can't be
        // bought.
        ch.add(DialogueChoice.of("Bring it on.", "fight"));
        nodes.put("start", new DialogueNode(c.kind == Contract.Kind.SNATCH
                ? (MercJobs.canBeBought(level, c)
                    ? "Well, if it ain't the owner! Somebody paid me good money for " + c.target()
                        + ". Unless... ya got better?"
                    : "Sorry, sugar. I don't switch sides twice. Nothin' personal!")
                : (MercJobs.canBeBought(level, c)
                    ? "Well, if it ain't the guest of honour! Somebody paid me good money for ya. Unless... ya got better?"
                    : "Sorry, sugar. I don't switch sides twice. Nothin' personal!"), ch));
        nodes.put("wait", DialogueNode.end("She weighs the gold in her palm."));
        nodes.put("fight", DialogueNode.end("Ooh, feisty! I like that."));
        return new DialogueTree("start", nodes);
    }
}
