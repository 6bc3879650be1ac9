/*
 * Turns a letter kind plus two text fields into a signed written book from Harley and gets it to a
 * player. send delivers right away to an online player, or else stores the letter as one string in
 * that player's ledger in MercData. deliverPending, run for a player who is present, pays any
 * stored refund, replays the queued letters and hands over stored book items meant for that
 * player. deliver builds the pages, marks link-bearing letters with a custom-data flag and tries
 * MercCourier first, falling back to handOver, which puts the item in the inventory and announces
 * it.
 */
package com.lanvetix.wanderers.companion.mercenary;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.lanvetix.wanderers.Wanderers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * Everything Harley sends you. Every letter is a written book.
 */
public final class MercLetters
{
    /**
     * Kind keys. They are stored inside "kind|who|detail" strings that are later split on "|" with
     * a limit of three, so a kind or who holding "|" would shift the fields, while detail may hold
     * it safely.
     */
    public static final String WANDERER_OK = "wanderer_ok";
    public static final String WANDERER_FAIL = "wanderer_fail";
    public static final String WANDERER_VOID = "wanderer_void";
    public static final String KILL_OK = "kill_ok";
    public static final String KILL_FAIL = "kill_fail";
    public static final String KIDNAP_OK = "kidnap_ok";
    public static final String KIDNAP_FAIL = "kidnap_fail";
    public static final String BOUGHT_OUT = "bought_out";
    public static final String SNATCH_OK = "snatch_ok";
    public static final String SNATCH_TAKEN = "snatch_taken";
    public static final String SNATCH_FAIL = "snatch_fail";

    /** Custom data flag set on a letter that carries a visit link. */
    public static final String VISIT_FLAG = "wanderers_harley_visit";

    private MercLetters() {}

    /**
     * Delivers the letter now if the player is online, otherwise queues it in
     * their ledger until they are.
     */
    public static void send(ServerLevel level, UUID to, String kind, String who, String detail)
    {
        // getPlayer yields null when the UUID is not online, which selects the queued path.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(to);
        // Example: an offline hirer gets the entry "kill_ok|Rem|a souvenir" added to their ledger
        // and nothing else happens until deliverPending runs for them.
        if (player == null) { MercData.get(level).ledger(to).letters.add(kind + "|" + who + "|" + detail); return; }
        deliver(player, kind, who, detail);
    }

    /** Pay out money she owed you, then hand over anything she wrote while you
     * were away. */
    public static void deliverPending(ServerPlayer player)
    {
        MercData data = MercData.get(player.serverLevel());
        MercData.Ledger ledger = data.ledger(player.getUUID());
        // The refund is paid first and then zeroed, so a second call does not pay it again.
        if (ledger.refundDue > 0)
        {
            Gold.give(player, ledger.refundDue);
            Mercenary.tell(player, "Harley left you " + Gold.describe(ledger.refundDue) + " while you were away.", ChatFormatting.GOLD);
            ledger.refundDue = 0;
        }
        // Each queued string is split back into at most three parts; missing parts become empty
        // strings, so a bare "kill_ok" yields who "" and detail "". The list is cleared only after
        // every entry has been delivered.
        for (String waiting : List.copyOf(ledger.letters))
        {
            String[] parts = waiting.split("\\|", 3);
            deliver(player, parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
        }
        ledger.letters.clear();
        // Stored books are kept as "uuid|visit|item tag"; hand over the ones meant
        // for this player.
        Iterator<String> it = data.pendingBooks.iterator();
        while (it.hasNext())
        {
            String[] parts = it.next().split("\\|", 3);
            // Entries that are malformed or belong to another player are skipped and stay in
            // pendingBooks.
            if (parts.length != 3 || !parts[0].equals(player.getUUID().toString())) continue;
            try
            {
                // parts[1] gives the visit flag; only the text "true", in any letter case, yields
                // true with parseBoolean. An item that parses to an empty stack is dropped without
                // a handover.
                ItemStack bag = ItemStack.parseOptional(player.registryAccess(), TagParser.parseTag(parts[2]));
                if (!bag.isEmpty()) handOver(player, bag, Boolean.parseBoolean(parts[1]));
            }
            catch (CommandSyntaxException e)
            {
                Wanderers.LOGGER.error("[Wanderers] a lost letter could not be read", e);
            }
            // Reached after both a successful parse and a logged failure, so an unreadable entry
            // is removed rather than retried on every later call.
            it.remove();
        }
        // Called after the ledger and pendingBooks have been changed above.
        data.touch();
    }


    /** Whether a letter of this kind carries a link to the hideout. */
    private static boolean hasVisitLink(String kind)
    {
        // The same three kinds share the "Special Delivery!" title.
        return WANDERER_OK.equals(kind) || KIDNAP_OK.equals(kind) || SNATCH_OK.equals(kind);
    }

    private static void deliver(ServerPlayer player, String kind, String who, String detail)
    {
        // One page per entry of the body.
        List<Filterable<Component>> pages = new ArrayList<>();
        // Each string from body becomes one page; WANDERER_OK gives two pages, and the P.S. below
        // makes three.
        for (String line : body(kind, who, detail))
            pages.add(Filterable.passThrough(Component.literal(line)));

        if (hasVisitLink(kind))
        {
            MutableComponent p = visitLink(
                Component.literal("P.S. Come see! Just follow the arrow, sugar.\n\n"));
            pages.add(Filterable.passThrough(p));
        }

        ItemStack letter = new ItemStack(Items.WRITTEN_BOOK);
        // Generation 0 and resolved set to true; the author is fixed to "Harley Quinn" for every
        // kind.
        letter.set(DataComponents.WRITTEN_BOOK_CONTENT,
            new WrittenBookContent(Filterable.passThrough(title(kind)), "Harley Quinn", 0, pages, true));

        // The custom-data flag goes only on letters that also got the link page, so VISIT_FLAG and
        // the P.S. page always appear together.
        boolean visitable = hasVisitLink(kind);
        if (visitable)
        {
            CompoundTag marked = new CompoundTag();
            marked.putBoolean(VISIT_FLAG, true);
            letter.set(DataComponents.CUSTOM_DATA, CustomData.of(marked));
        }

        // Let the courier bring it; if it can't, hand it over directly.
        if (!MercCourier.dispatch(player, letter, visitable))
        {
            handOver(player, letter, visitable);
        }
    }

    /** Puts the letter in the player's inventory, or at their feet if it is full,
     * and announces it in chat. */
    static void handOver(ServerPlayer player, ItemStack letter, boolean visitable)
    {
        // When the inventory has no room, the item is dropped at the player's feet instead of
        // being lost.
        if (!player.getInventory().add(letter)) player.drop(letter, false);

        // A null player argument sends the sound to everyone nearby, the recipient included.
        player.serverLevel().playSound(null, player.blockPosition(),
            SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0F, 1.0F);

        MutableComponent line = Component.literal("A letter from Harley Quinn arrives. ")
            .withStyle(ChatFormatting.LIGHT_PURPLE);
        // Link-bearing letters also get the same clickable button in the chat notice.
        if (visitable) line = visitLink(line);
        player.sendSystemMessage(line);
    }

    /** Appends the clickable "Go see" link that runs the visit command. */
    private static MutableComponent visitLink(MutableComponent line)
    {
        // Clicking runs "/harley visit" as the player who clicked; the hover text only describes
        // it.
        MutableComponent button = Component.literal("[ Go see Harley Quinn ]")
            .withStyle(Style.EMPTY.withColor(ChatFormatting.GOLD).withUnderlined(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/harley visit"))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    Component.literal("Go to her hideout. The door there takes you back."))));
        return line.append(button);
    }

    private static String title(String kind)
    {
        // The failure kinds, WANDERER_VOID and any unknown kind all fall through to the default
        // title.
        return switch (kind)
        {
            case WANDERER_OK, KIDNAP_OK, SNATCH_OK -> "Special Delivery!";
            case SNATCH_TAKEN -> "Missing Somebody?";
            case KILL_OK -> "Job's Done";
            case BOUGHT_OUT -> "Change of Plans";
            default -> "Bad News, Sugar";
        };
    }

    private static List<String> body(String kind, String who, String detail)
    {
        // Each list element is one page. who and detail are spliced in as given, so an empty field
        // leaves only the surrounding text.
        return switch (kind)
        {
            case WANDERER_OK -> List.of(
                "Hiya, puddin'!\n\nGuess who I found? " + who + "! All tied up with a bow, waitin' for ya in my little hideout.\n\n" + detail,
                "Come say hi. Bring the rest of my money if ya owe me any. She ain't goin' anywhere till ya do.\n\nXOXO,\nHarley");
            case WANDERER_FAIL -> List.of(
                "Sugar,\n\nShe slipped through my fingers. " + who + " is a slippery one.\n\n" + detail + "\n\nI kept half for my trouble. That's business.\n\nHarley");
            case WANDERER_VOID -> List.of(
                "Sugar,\n\nSomebody beat me to " + who + ". Job's off. Ya got all your gold back, 'cause I'm a professional.\n\nHarley");
            case KILL_OK -> List.of(
                "Puddin',\n\n" + who + " won't be botherin' ya no more. Well, till they respawn. Here's a little souvenir.\n\n" + detail + "\n\nHarley");
            case KILL_FAIL -> List.of(
                "Sugar,\n\nThat " + who + " fights dirty. I had to skedaddle.\n\n" + detail + "\n\nI kept half. Ya know how it is.\n\nHarley");
            case KIDNAP_OK -> List.of(
                "Puddin'!\n\nGot " + who + " all comfy in my hideout. Come visit before they wriggle loose!\n\n" + detail + "\n\nHarley");
            case KIDNAP_FAIL -> List.of(
                "Sugar,\n\nCouldn't make the grab on " + who + ". Next time.\n\n" + detail + "\n\nI kept half.\n\nHarley");
            case BOUGHT_OUT -> List.of(
                "Sugar,\n\nFunny thing. " + who + " made me a better offer. Nothin' personal! Here's what's left of your money.\n\n" + detail + "\n\nHarley");
            // For SNATCH_OK, detail is the name of whoever the target was taken from, not extra
            // news.
            case SNATCH_OK -> List.of(
                "Puddin'!\n\nGot " + who + " away from " + detail + ", easy-peasy. She's in my hideout, waitin'.\n\n"
                    + "Now remember: I bring 'em, you do the talkin'. If she won't listen, she goes home. That's the deal.\n\n"
                    + "Harley");
            case SNATCH_TAKEN -> List.of(
                "Hiya!\n\nNothin' personal, but I got " + who + ". Somebody named " + detail + " wanted a word with her.\n\n"
                    + "If she's sweet on ya, she'll come home. If not... well.\n\nXOXO,\nHarley");
            case SNATCH_FAIL -> List.of(
                "Sugar,\n\n" + who + " had friends. Couldn't make the grab.\n\n" + detail + "\n\nI kept half.\n\nHarley");
            // An unknown kind still yields a one-page letter rather than failing.
            default -> List.of(
                "Harley says hi.");
        };
    }

    /**
     * Gives the target a calling card and tells them about it.
     */
    public static void callingCard(ServerPlayer target)
    {
        // A plain paper item whose only marks are its custom name and lore.
        ItemStack card = new ItemStack(net.minecraft.world.item.Items.PAPER);
        card.set(DataComponents.CUSTOM_NAME,
            Component.literal("Calling Card").withStyle(Style.EMPTY.withColor(ChatFormatting.RED).withItalic(false)));
        card.set(DataComponents.LORE, new ItemLore(List.of(
            Component.literal("A harlequin diamond, and a kiss.").withStyle(ChatFormatting.GRAY),
            Component.literal("\"Somebody paid good money for a playdate.\"").withStyle(ChatFormatting.LIGHT_PURPLE))));
        // Same full-inventory fallback as handOver: the card drops at the target's feet.
        if (!target.getInventory().add(card)) target.drop(card, false);
        target.sendSystemMessage(Component.literal("A calling card is tucked into your pocket: "
            + "\"Somebody paid good money for a playdate.\"").withStyle(ChatFormatting.LIGHT_PURPLE));
    }
}
