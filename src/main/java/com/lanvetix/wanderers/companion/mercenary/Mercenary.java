/*
 * Runs the mercenary's side of the mod. A high-priority interaction hook catches clicks on her or
 * on anyone in the room, and openFor asks treeFor which dialogue tree fits the running contract
 * and her recruit stage before sending it. Each option chosen in those trees reaches onAction as
 * one packed integer, which is split into an op and an argument and routed to recruiting, quoting,
 * haggling, paying or the job helpers. Quotes live in a per-player Offer kept only in this class's
 * memory, while the running contract and each player's ledger come from MercData for the level.
 * Recruit and haggle checks build their DC and modifiers as Roll terms, so every part of the check
 * is printed in chat.
 */
package com.lanvetix.wanderers.companion.mercenary;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionNames;
import com.lanvetix.wanderers.companion.CompanionProfile;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.CompanionRegistry;
import com.lanvetix.wanderers.companion.CompanionStorage;
import com.lanvetix.wanderers.companion.GiftTaste;
import com.lanvetix.wanderers.companion.RecruitStage;
import com.lanvetix.wanderers.companion.WandererArrival;
import com.lanvetix.wanderers.companion.WandererHaunt;
import com.lanvetix.wanderers.companion.social.CombatRole;
import com.lanvetix.wanderers.companion.social.CompanionClassification;
import com.lanvetix.wanderers.dialogue.CompanionDialogues;
import com.lanvetix.wanderers.dialogue.DialogueTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** The mercenary: recruitment, contracts and haggling. */
@EventBusSubscriber(modid = "wanderers")
public final class Mercenary {
    private Mercenary() {}

    /**
     * huntableWanderers uses this id to keep her off her own board of targets.
     */
    public static final ResourceLocation HARLEY =
            ResourceLocation.fromNamespaceAndPath("wanderers", "harley_quinn");

    // op codes
    static final int OP_RECRUIT_ROLL = 1;
    /**
     * onAction switches on the quotient of a packed code by 100000; ops 17 and 18 are matched
     * there by their bare numbers.
     */
    static final int OP_PICK_WANDERER = 3;
    static final int OP_PICK_KILL = 4;
    static final int OP_PICK_KIDNAP = 5;
    static final int OP_HAGGLE = 6; // arg: 1 half up front, otherwise everything on delivery
    static final int OP_PAY = 7;
    static final int OP_ROOM_PAY_REST = 8;
    static final int OP_UNTIE = 9;
    static final int OP_FLIP_HOME = 10;
    static final int OP_FLIP_TURN = 11;
    static final int OP_LEAVE_ROOM = 13;
    static final int OP_LEAVE_HER = 14;
    static final int OP_PICK_SNATCH = 15; // arg: offer index
    static final int OP_SNATCH_TALK = 16; // arg: passed on to MercSnatch

    /**
     * Base DC for the recruit roll; recruitRoll raises it 2 per past failure and lowers it 2 per
     * job done.
     */
    static final int RECRUIT_DC = 14;
    static final int HALF_DC = 12;  // easier than all on delivery
    /**
     * DC for asking to pay everything on delivery; losing that ask also adds 10% to the price in
     * haggle.
     */
    static final int END_DC = 16;

    /**
     * canRoll compares this against game time elapsed since lastRecruitRoll, which is stamped on
     * every roll.
     */
    static final long RECRUIT_RETRY = 72_000L; // an hour of game ticks

    /**
     * Base prices, later passed whole or in part to Gold.take; priceForWanderer adds distance and
     * role, priceForPlayer adds armour and party size.
     */
    static final int PRICE_WANDERER = 90;
    static final int PRICE_KILL = 135;
    static final int PRICE_KIDNAP = 270;

    /**
     * Packs an op and its argument into one int: code(OP_HAGGLE, 1) is 600001, which onAction
     * splits back into 6 and 1. Negative args become 0, and an arg of 100000 or more would carry
     * into the op part, so decoding only round-trips below that.
     */
    static int code(int op, int arg) {
        return op * 100_000 + Math.max(0, arg);
    }

    // ==== gating ====

    /** True for any companion whose profile id ends in {@code harley_quinn}. */
    public static boolean isHarley(CompanionEntity companion) {
        // A null profile id never matches; the suffix includes the colon, so this path in any
        // namespace counts.
        String id = companion.getProfileId();
        return id != null && id.endsWith(":harley_quinn");
    }

    /**
     * HIGH priority runs this ahead of normal-priority listeners, so it can cancel the click
     * first.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof CompanionEntity companion)) return;
        // Anyone standing in the room has the click cancelled here, whoever they are; treeFor then
        // decides whether there is anything to say.
        boolean inRoom = RoomBridge.isRoomLevel(companion.level(), companion.blockPosition());
        // Outside the room only her unrecruited, upright self is taken; once recruited or downed,
        // the event is left untouched.
        boolean hers = isHarley(companion)
                && !companion.isRecruited() && !companion.isDowned();
        if (!inRoom && !hers) return;

        // The off hand is swallowed too, so only the main hand opens the dialogue.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
            return;
        }
        // Cancelling comes before the ServerPlayer check, so the client-side firing of the event
        // is consumed too.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.CONSUME);
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only clicks on her, not on room occupants, hand out the calling card.
        if (hers) CallingCard.giveOnce(player);
        openFor(player, companion);
    }

    /** Sends the dialogue for whoever this companion is, if there is one. */
    public static void openFor(ServerPlayer player, CompanionEntity companion) {
        // A null tree means nothing here speaks to this player, so nothing is sent.
        DialogueTree tree = treeFor(player, companion);
        if (tree == null) return;
        // The payload pairs the entity's network id, not its UUID, with the whole tree.
        PacketDistributor.sendToPlayer(player, new MercDialoguePayload(companion.getId(), tree));
    }

    /** Who this is talking is decided here. Null means "not mine" and the caller moves on. */
    @Nullable
    static DialogueTree treeFor(ServerPlayer player, CompanionEntity companion) {
        ServerLevel level = player.serverLevel();
        // The one running contract for the level, or null; every UUID check below compares against
        // its fields.
        Contract c = MercData.get(level).active();
        UUID uuid = companion.getUUID();

        // Both room occupants trigger cutWelcome before any branch returns, whichever of them is
        // clicked.
        if (c != null && (uuid.equals(c.roomHarley) || uuid.equals(c.roomCaptive))) {
            MercHideout.cutWelcome(c);
        }

        // Her in the room
        if (c != null && uuid.equals(c.roomHarley)) return MercTrees.roomHarley(player, c);
        // Captives are handled before the isHarley gate, because the captive is some other
        // companion.
        if (c != null && uuid.equals(c.roomCaptive)) {
            if (c.untied) {
                // Once untied, the captive speaks through her own profile's dialogue for her
                // current stage; the silent line is used when that profile has no tree.
                ResourceLocation id = ResourceLocation.parse(companion.getProfileId());
                DialogueTree own = CompanionDialogues.treeFor(id, companion.getStage());
                return own != null ? own : MercTrees.line("She rubs her wrists and says nothing.");
            }
            return MercTrees.captive(player, c, companion);
        }

        // From here on only she is served; anyone else clicked in the room gets null.
        if (!isHarley(companion)) return null;

        // Her on the job / in the camp
        if (c != null && uuid.equals(c.body)) {
            // A player she is hired against who talks to her while she hunts or camps gets the
            // flip tree, ahead of the hirer and bystander lines.
            if (c.kind.onPlayer() && player.getUUID().equals(c.targetPlayer)
                    && (c.phase == Contract.Phase.HUNTING || c.phase == Contract.Phase.CAMP)) {
                return MercTrees.flip(player, c, level);
            }
            // Camp and every other phase differ only in wording: the hirer gets the friendly
            // version, everyone else the warning.
            if (c.phase == Contract.Phase.CAMP) {
                return MercTrees.line(player.getUUID().equals(c.hirer)
                        ? "Takin' five, sugar. I'll get there."
                        : "Just restin' my feet. Hands where I can see 'em.");
            }
            return MercTrees.line(player.getUUID().equals(c.hirer)
                    ? "I'm workin', sugar. Go on, shoo. I'll write."
                    : "Busy, busy, busy! Come back when I'm not on the clock.");
        }

        // With no job of hers in play the tree follows her recruit stage; only STRANGER is handed
        // the player's offer.
        return switch (companion.getStage()) {
            case STRANGER -> MercTrees.stranger(player, companion, offerOf(player));
            case TASKED -> MercTrees.tasked(player, companion);
            case READY -> MercTrees.ready(player, companion);
            case RECRUITED -> null;
        };
    }

    // ==== her offer, per player ====

    static final class Offer {
        /**
         * kind stays null until a pick fills the quote, which is how haggle and pay tell that no
         * quote exists.
         */
        Contract.Kind kind;
        String target = "";
        @Nullable UUID targetPlayer;
        int price;
        /**
         * Reset to FULL by every startOffer; only a won haggle moves it to HALF or END.
         */
        Contract.Deal deal = Contract.Deal.FULL;
        /**
         * Set by the first haggle on a quote, won or lost, and cleared only by startOffer, so each
         * quote allows one haggle roll.
         */
        boolean haggled;
        boolean afterFail; // set after a failed recruit roll
        /**
         * The PICK ops read their arg as an index into these lists, so their order must match the
         * menu the player saw; indexes past the end are ignored.
         */
        List<ResourceLocation> wanderers = new ArrayList<>();
        List<UUID> players = new ArrayList<>();
        /** Wanderers she offers to snatch back. */
        List<ResourceLocation> snatch = new ArrayList<>();
    }

    /**
     * Held only in memory and keyed by player UUID, so quotes do not survive a restart; an entry
     * is removed only when a paid job is attempted.
     */
    private static final Map<UUID, Offer> OFFERS = new HashMap<>();

    static Offer offerOf(Player player) {
        // Creates an empty Offer the first time a player is seen, so callers never get null.
        return OFFERS.computeIfAbsent(player.getUUID(), k -> new Offer());
    }

    // ==== what is on the board ====

    /** Wanderers she can be hired to fetch: still strangers, available, not held back, not a spirit,
        not Harley herself and not Columbina, and either arrived or reachable through a live crossing. */
    static List<ResourceLocation> huntableWanderers(ServerLevel level) {
        // Each registry profile is filtered in turn; the last test keeps those that have already
        // arrived, or any with a haunt while a crossing can be made.
        CompanionProgress store = CompanionProgress.get(level);
        boolean canCross = WandererArrival.crossingReady(level);
        List<ResourceLocation> out = new ArrayList<>();
        for (CompanionProfile p : CompanionRegistry.all()) {
            ResourceLocation id = p.id();
            // Skips her own id, any profile that is the spirit of another, and one path excluded
            // by name in any namespace.
            if (id.equals(HARLEY) || p.spiritOf() != null || "columbina".equals(id.getPath())) continue;
            if (CompanionRegistry.isHeldBack(id)) continue;
            if (!CompanionStorage.availableInWorld(id)) continue;
            if (store.stage(id) != RecruitStage.STRANGER) continue;
            if (store.hasArrived(id) || (canCross && WandererHaunt.of(id) != null)) out.add(id);
        }
        return out;
    }

    /** Other players she can be hired against. None unless PvP is on. */
    static List<ServerPlayer> huntablePlayers(ServerPlayer hirer) {
        List<ServerPlayer> out = new ArrayList<>();
        // With PvP off the list is empty, so no kill or kidnap can be picked, and pay refuses any
        // earlier quote.
        if (!hirer.server.isPvpAllowed()) return out;
        for (ServerPlayer p : hirer.server.getPlayerList().getPlayers()) {
            // Spectators and creative players are never targets, nor is anyone on the hirer's
            // team.
            if (p == hirer || p.isSpectator() || p.isCreative()) continue;
            if (p.isAlliedTo(hirer)) continue; // can't murder your own team
            out.add(p);
        }
        return out;
    }

    static int priceForWanderer(ServerLevel level, ServerPlayer hirer, ResourceLocation id) {
        CompanionProgress store = CompanionProgress.get(level);
        // With no stored position the price assumes 300 blocks. At 200 blocks the price is 90 + 20
        // = 110, and a TANK, BRUISER or PALADIN role raises it to 165; with no position it is 120,
        // or 180 for those roles.
        BlockPos at = store.wanderPos(id);
        double distance = at == null ? 300 : Math.sqrt(at.distSqr(hirer.blockPosition()));
        double price = PRICE_WANDERER + distance / 10.0;
        CombatRole role = CompanionClassification.of(id).role();
        if (role == CombatRole.TANK || role == CombatRole.BRUISER || role == CombatRole.PALADIN) {
            price *= 1.5; // Some things hit back
        }
        return (int) Math.round(price);
    }

    static int priceForPlayer(ServerPlayer target, Contract.Kind kind) {
        // Base 135 for a kill or 270 for a kidnap, plus 9 per armour point.
        double price = (kind == Contract.Kind.KIDNAP ? PRICE_KIDNAP : PRICE_KILL)
                + 9 * target.getArmorValue();
        // Counts recruited companions owned by the target within 16 blocks of their bounding box.
        long party = target.serverLevel().getEntitiesOfClass(CompanionEntity.class,
                target.getBoundingBox().inflate(16),
                c -> c.isRecruited() && target.equals(c.getOwner())).size();
        // Every two companions at their side multiply the price by 1.5.
        price *= Math.pow(1.5, party / 2L);
        // Example: a kill on a target with 10 armour and 3 companions near is 135 + 90 = 225,
        // times 1.5 once (3 / 2 = 1 in integer division) = 337.5, rounded to 338.
        return (int) Math.round(price);
    }

    // ==== the whole conversation funnels here ====

    public static void onAction(ServerPlayer player, CompanionEntity companion, int code) {
        // Reverses code(); an op with no case falls to default and does nothing.
        int op = code / 100_000;
        int arg = code % 100_000;
        ServerLevel level = player.serverLevel();
        // Fetching the offer creates one even for ops that never read it.
        Offer offer = offerOf(player);

        switch (op) {
            case OP_RECRUIT_ROLL -> recruitRoll(level, player, companion, offer);

            case OP_PICK_WANDERER -> {
                // Picks count only when made to her and with an index inside the stored menu.
                if (!isHarley(companion) || arg >= offer.wanderers.size()) return;
                ResourceLocation id = offer.wanderers.get(arg);
                // The list is rebuilt now, since a wanderer's stage, availability or the crossing
                // can change after the menu was built.
                if (!huntableWanderers(level).contains(id)) {
                    send(player, companion, MercTrees.line("Huh. Somebody beat me to that one, hon."));
                    return;
                }
                startOffer(level, player, offer, Contract.Kind.WANDERER, id.toString(), null,
                        priceForWanderer(level, player, id));
                send(player, companion, MercTrees.quote(player, offer, null));
            }

            case OP_PICK_KILL, OP_PICK_KIDNAP -> {
                if (!isHarley(companion) || arg >= offer.players.size()) return;
                // The stored UUID is looked up among online players; a target who logged off gets
                // the same refusal as one no longer huntable.
                ServerPlayer target = player.server.getPlayerList().getPlayer(offer.players.get(arg));
                if (target == null || !huntablePlayers(player).contains(target)) {
                    send(player, companion, MercTrees.line("Can't find hide nor hair of 'em. Try me again later."));
                    return;
                }
                Contract.Kind kind = op == OP_PICK_KILL ? Contract.Kind.KILL : Contract.Kind.KIDNAP;
                startOffer(level, player, offer, kind, target.getGameProfile().getName(),
                        target.getUUID(), priceForPlayer(target, kind));
                send(player, companion, MercTrees.quote(player, offer, null));
            }

            // Only arg 1 asks for HALF; every other argument asks for END.
            case OP_HAGGLE -> haggle(level, player, companion, offer,
                    arg == 1 ? Contract.Deal.HALF : Contract.Deal.END);

            case OP_PAY -> pay(level, player, companion, offer);

            // Room, flip and leave ops skip the isHarley check here and hand the companion
            // straight to MercJobs.
            case OP_ROOM_PAY_REST -> MercJobs.payRest(level, player, companion);
            case OP_UNTIE -> MercJobs.untie(level, player, companion);
            case OP_FLIP_HOME -> MercJobs.flip(level, player, companion, false);
            case OP_FLIP_TURN -> MercJobs.flip(level, player, companion, true);
            case OP_LEAVE_ROOM -> {
                // The player is sent home only when actually in the room; otherwise this op does
                // nothing.
                if (RoomBridge.isIn(player)) RoomBridge.sendHome(player);
            }
            case OP_LEAVE_HER -> MercJobs.leaveHerToHarley(level, player, companion);

            case OP_PICK_SNATCH -> {
                if (!isHarley(companion) || arg >= offer.snatch.size()) return;
                ResourceLocation id = offer.snatch.get(arg);
                if (!MercSnatch.snatchable(player).contains(id)) {
                    send(player, companion, MercTrees.line("Huh. She ain't where she was, hon. Try me later."));
                    return;
                }
                // A snatch passes the wanderer's recorded last owner as the target player, and its
                // price comes from MercSnatch rather than the price helpers here.
                startOffer(level, player, offer, Contract.Kind.SNATCH, id.toString(),
                        CompanionProgress.get(level).lastOwner(id),
                        MercSnatch.price(level, id));
                send(player, companion, MercTrees.quote(player, offer, null));
            }

            case OP_SNATCH_TALK -> MercSnatch.talk(level, player, companion, arg);
            case 17 -> MercSettle.choose(level, player, companion, arg);

            // Only arg 1 counts as a yes answer.
            case 18 -> MercRuse.answer(level, player, companion, arg == 1);
            default -> {}
        }
    }

    /**
     * The doubling is applied before the debt, so debt is never doubled: a 110 quote with
     * payDouble becomes 220, and a debt of 30 makes it 250.
     */
    private static void startOffer(ServerLevel level, ServerPlayer player, Offer offer,
                                   Contract.Kind kind, String target, @Nullable UUID targetPlayer, int price) {
        // A pay-double mark doubles the asking price; any debt is added on top.
        MercData.Ledger ledger = MercData.get(level).ledger(player.getUUID());
        price = ledger.payDouble ? price * 2 : price;
        price += ledger.debt;

        offer.kind = kind;
        offer.target = target;
        offer.targetPlayer = targetPlayer;
        offer.price = price;
        // Resetting deal and haggled gives each new pick a fresh FULL quote and a fresh haggle,
        // even after a failed one; a lost END's 10% is gone because the price is recomputed.
        offer.deal = Contract.Deal.FULL;
        offer.haggled = false;
    }

    /**
     * The same payload as openFor, used for each reply inside a conversation.
     */
    static void send(ServerPlayer player, CompanionEntity companion, DialogueTree tree) {
        PacketDistributor.sendToPlayer(player, new MercDialoguePayload(companion.getId(), tree));
    }

    // ==== the recruitment roll ====

    /** On the table at all? After a failure, only once a job has been done since, or an hour has passed. */
    static boolean canRoll(ServerLevel level, Player player) {
        MercData.Ledger l = MercData.get(level).ledger(player.getUUID());
        // A player who never failed may always roll. After a failure at game time 1000 with 2 jobs
        // done, rolling opens again once jobsDone reaches 3 or game time reaches 73000.
        if (l.recruitFails == 0) return true;
        return l.jobsDone > l.jobsAtLastFail || level.getGameTime() - l.lastRecruitRoll >= RECRUIT_RETRY;
    }

    private static void recruitRoll(ServerLevel level, ServerPlayer player, CompanionEntity harley,
                                    Offer offer) {
        // Only a stranger can be recruited this way.
        if (!isHarley(harley) || harley.getStage() != RecruitStage.STRANGER) return;
        if (!canRoll(level, player)) return;

        MercData data = MercData.get(level);
        MercData.Ledger l = data.ledger(player.getUUID());
        List<Roll.Term> terms = new ArrayList<>();
        // Example: two past failures and three jobs give 14 + 4 - 6 = 12. A natural 20 or 1 in
        // Roll decides the outcome whatever the DC.
        terms.add(new Roll.Term("her guard", RECRUIT_DC));
        if (l.recruitFails > 0) terms.add(new Roll.Term("you've failed before", 2 * l.recruitFails));
        if (l.jobsDone > 0) terms.add(new Roll.Term("paid jobs", -2 * l.jobsDone));
        int dc = Roll.sum(terms);

        // Held-item reaction plus RollInfluence terms; Roll sums them and lists each in chat.
        List<Roll.Term> mods = new ArrayList<>(heldItem(player, harley));
        mods.addAll(RollInfluence.of(level, player, harley));
        var outcome = Roll.roll(level, player, "Persuasion", dc, mods);
        // Stamped on wins and losses alike, starting the retry clock that canRoll reads.
        l.lastRecruitRoll = level.getGameTime();
        data.touch();

        if (outcome.won()) {
            harley.speak("Ooh, a sweet talker. Fine, fine! But I don't come cheap, puddin'. Bring me somethin' that goes BOOM.");
            // On a win she takes on the task and the player sees the tasked tree instead of the
            // jobs board.
            harley.acceptTask();
            send(player, harley, MercTrees.tasked(player, harley));
            return;
        }

        l.recruitFails++;
        // Snapshotting jobsDone here is what lets canRoll reopen the roll after one more job.
        l.jobsAtLastFail = l.jobsDone;
        data.touch();
        harley.speak("Aw, sugar. I don't do friends. I do jobs.");
        // Marks the offer so the jobs board shown next knows it follows a failed pitch.
        offer.afterFail = true;
        send(player, harley, MercTrees.jobs(player, harley, offer,
                "Aw, sugar. I don't do friends. I do jobs. So, whatcha need?"));
    }

    /** Modifier for the item in the player's main hand, by her gift taste. */
    static List<Roll.Term> heldItem(ServerPlayer player, CompanionEntity harley) {
        // Her gift taste comes from the registry by the companion's profile id; the main-hand item
        // picks at most one term.
        GiftTaste taste = CompanionRegistry.getOrMissing(ResourceLocation.parse(harley.getProfileId())).giftTaste();
        return switch (taste.reactionFor(player.getMainHandItem().getItem())) {
            case LOVED -> List.of(new Roll.Term("something she loves in your hand", 3));
            case LIKED -> List.of(new Roll.Term("something she likes in your hand", 1));
            case DISLIKED -> List.of(new Roll.Term("something she dislikes in your hand", -1));
            case NEUTRAL -> List.of();
        };
    }

    // ==== the payment roll ====

    /** One roll on the offered split per quote. Fail and it sticks. */
    private static void haggle(ServerLevel level, ServerPlayer player, CompanionEntity harley,
                               Offer offer, Contract.Deal want) {
        // No quote, or a quote already haggled, ends here with no roll and no message.
        if (!isHarley(harley) || offer.kind == null || offer.haggled) return;
        MercData.Ledger l = MercData.get(level).ledger(player.getUUID());

        // Example: asking for half with one paid job and two unpaid jobs is 12 - 2 + 4 = 14.
        List<Roll.Term> terms = new ArrayList<>();
        terms.add(new Roll.Term(want == Contract.Deal.HALF ? "half now, half later" : "all on delivery",
                want == Contract.Deal.HALF ? HALF_DC : END_DC));
        if (l.jobsDone > 0) terms.add(new Roll.Term("paid jobs", -2 * l.jobsDone));
        if (l.unpaid > 0) terms.add(new Roll.Term("jobs you never paid for", 2 * l.unpaid));
        int dc = Roll.sum(terms);

        List<Roll.Term> mods = new ArrayList<>(heldItem(player, harley));
        mods.addAll(RollInfluence.of(level, player, harley));
        var outcome = Roll.roll(level, player, "Persuasion", dc, mods);

        // Set whatever the outcome, so a lost haggle can't be retried on the same quote.
        offer.haggled = true;
        String said;
        if (outcome.won()) {
            offer.deal = want;
            said = want == Contract.Deal.HALF
                    ? "Ugh, fine. Half now, half when I bring the goods. Don't make me regret it."
                    : "You're lucky I like your face. Pay me when it's done. And you WILL pay me.";
        } else {
            offer.deal = Contract.Deal.FULL;
            // Only a lost END ask costs extra, turning a 200 quote into 220; a lost HALF ask keeps
            // the price.
            if (want == Contract.Deal.END) {
                offer.price = (int) Math.round(offer.price * 1.10); // 10% more for asking
                said = "Nice try. All up front, plus a little extra for wastin' my time.";
            } else {
                said = "Nope. Cash up front, sugar. I ain't a bank.";
            }
        }
        harley.speak(said);
        send(player, harley, MercTrees.quote(player, offer, said));
    }

    /**
     * Amount taken at payment. HALF rounds up, so a 165 price takes 83 now; END takes nothing now.
     */
    static int dueNow(Offer offer) {
        return switch (offer.deal) {
            case FULL -> offer.price;
            case HALF -> (offer.price + 1) / 2;
            case END -> 0;
        };
    }

    private static void pay(ServerLevel level, ServerPlayer player, CompanionEntity harley, Offer offer) {
        // Needs a quote and an unrecruited her.
        if (!isHarley(harley) || offer.kind == null || harley.isRecruited()) return;
        MercData data = MercData.get(level);
        // Only one contract runs per level at a time, whoever hired it.
        if (data.active() != null) {
            send(player, harley, MercTrees.line("One job at a time, sugar. I'm booked."));
            return;
        }
        // The target may have changed since the quote. Recheck it.
        if (offer.kind == Contract.Kind.WANDERER
                && !huntableWanderers(level).contains(ResourceLocation.parse(offer.target))) {
            send(player, harley, MercTrees.line("Huh. Somebody beat me to that one, hon."));
            return;
        }
        // Kill and kidnap targets are looked up again by UUID and must still be online and
        // huntable.
        if (offer.kind.onPlayer()) {
            ServerPlayer target = offer.targetPlayer == null ? null
                    : player.server.getPlayerList().getPlayer(offer.targetPlayer);
            if (target == null || !huntablePlayers(player).contains(target)) {
                send(player, harley, MercTrees.line("Can't find hide nor hair of 'em. Try me again later."));
                return;
            }
        }

        int now = dueNow(offer);
        // Nothing starts when take reports false.
        if (!Gold.take(player, now)) {
            send(player, harley, MercTrees.line(
                    "That ain't " + Gold.describe(now) + ", hon. Come back when your pockets are heavier."));
            return;
        }

        // The offer is dropped before the result is checked, so even a failed start clears the
        // quote.
        Contract c = MercJobs.begin(level, player, harley, offer, now);
        OFFERS.remove(player.getUUID());
        if (c == null) {
            // When no contract could be started, the same amount that was taken is handed back.
            Gold.give(player, now);
            send(player, harley, MercTrees.line("Huh. Can't find a trail. Keep your gold, sugar."));
            return;
        }

        String line = switch (c.kind) {
            case WANDERER -> "Pleasure doin' business! I'll have " + MercTrees.nameOf(c)
                    + " gift-wrapped. Watch your mail.";
            case KILL -> "Ooh, a hit! " + c.target + " won't know what hit 'em. Well, they will. It'll be me.";
            case KIDNAP -> "A grab job! I'll bring " + c.target + " somewhere cozy. Watch your mail, sugar.";
            case SNATCH -> "A little light borrowin'! I'll bring " + c.target()
                    + " round, and you do the sweet-talkin'.";
        };
        // She says the line aloud and the same text is sent as a one-line tree.
        harley.speak(line);
        send(player, harley, MercTrees.line(line));
    }

    public static void onLeftRoom(ServerPlayer player) {
        // Room-exit handling is passed straight through to MercJobs.
        MercJobs.onLeftRoom(player);
    }

    static void tell(ServerPlayer player, String text, ChatFormatting colour) {
        // The styled system message goes to this one player only.
        player.sendSystemMessage(Component.literal(text).withStyle(colour));
    }

    static String familiar(ResourceLocation id) {
        // Delegates to CompanionNames for the familiar form of a wanderer's name.
        return CompanionNames.familiar(id);
    }
}
