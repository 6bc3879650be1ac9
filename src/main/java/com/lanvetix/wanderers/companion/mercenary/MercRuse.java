package com.lanvetix.wanderers.companion.mercenary;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.social.PartyBanterEngine;
import com.lanvetix.wanderers.dialogue.DialogueChoice;
import com.lanvetix.wanderers.dialogue.DialogueNode;
import com.lanvetix.wanderers.dialogue.DialogueTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The ruse. Harley hides and watches the mark. When she is spotted or done watching, she
 * either asks the player to let her come along or drops the act. While she's along she
 * chatters and waits for her moment, then turns.
 *
 * All decisions are server-side; the dialogue node is a presentation of a state we own.
 */
public final class MercRuse {

    /** Dialogue operation id for answering the ruse. */
    static final int OP_RUSE = 18;

    // Values of Contract.approach.
    static final int WATCH   = 0;
    static final int ASKING  = 1;
    static final int ALONG   = 2;
    static final int GO      = 3;

    private static final double SPOTTED      = 8.0;   // player sees her inside this
    private static final long   ASK_TIMEOUT  = 400L;  // 20s to answer before she tags along anyway
    private static final long   PRETEND_MAX  = 6000L; // five minutes pretending, then she takes the moment

    private MercRuse() {}

    /** One step while hunting. Returns true while the ruse is still running. */
    static boolean tick(Contract c, CompanionEntity h, ServerPlayer p, LivingEntity mark, long now) {
        // GO is terminal, so once she has turned every later tick ends the ruse at once.
        if (c.approach == GO) return false;
        ServerLevel lvl = (ServerLevel) h.level();

        // An approachAt of zero marks a contract whose ruse hasn't started. The watch then lasts
        // 600 to 999 ticks, roughly 30 to 50 seconds.
        if (c.approachAt == 0) { c.approachAt = now; c.approach = WATCH;
            c.watchUntil = now + 600 + lvl.getRandom().nextInt(400); }

        switch (c.approach) {
            case WATCH -> {
                h.setShiftKeyDown(true);
                // spotted by the player: she breaks cover early
                boolean seen = p.distanceTo(h) < SPOTTED;
                // "Seen" is only a distance check, with no line of sight, so she can be spotted
                // through walls inside 8 blocks.
                if (!seen && now < c.watchUntil) {
                    // she's hiding properly: find a ring position around the player she can hold
                    if (now % 40L == 0L || c.watchSpot == null) c.watchSpot = hidingSpot(lvl, h, p);
                    if (c.watchSpot != null && now % 10L == 0L)
                        h.getNavigation().moveTo(c.watchSpot.x, c.watchSpot.y, c.watchSpot.z, 0.9);
                    h.getLookControl().setLookAt(mark, 20f, 20f); // watching the mark, not the player
                    return true;
                }
                h.setShiftKeyDown(false);
                if (seen) say(h, p, "Whoops. Hi there!");
                // talk to you? depends how much cover there is around the player
                var cover = cover(lvl, p.blockPosition());
                // Cover counts up to 147 blocks (7×7×3), so fewer than 6 means the player stands
                // almost in the open.
                boolean caught = cover < 6;
                float chance = caught ? 0.7f : 0.25f;
                if (lvl.getRandom().nextFloat() < chance) { c.approach = ASKING; c.approachAt = now; }
                else go(c, h, p, null); // she decided on her own
                // This is false only when she chose to turn here instead of asking.
                return c.approach != GO;
            }
            case ASKING -> {
                if (!c.asked) {
                    if (now % 5L == 0L) h.getNavigation().moveTo(p, 1.0);
                    h.getLookControl().setLookAt(p);
                    if (h.distanceTo(p) < 4f) {
                        h.getNavigation().stop();
                        // The clock restarts at the ask, so ASK_TIMEOUT counts from when the
                        // dialogue opened, not from entering ASKING.
                        c.asked = true; c.approachAt = now;
                        say(h, p, "Hey! Hey, sugar! Ya gotta help me, I got folks chasin' me!");
                        // the dialogue: "can I come along?" — the answer arrives through answer()
                        Mercenary.send(p, h, askTree());
                    }
                } else if (now - c.approachAt > ASK_TIMEOUT) {
                    // ignored? she doesn't take no for an answer.
                    along(c, h, now);
                }
                return true;
            }
            case ALONG -> {
                // walks with the player and chatters while she waits
                if (now % 10L == 0L) {
                    double d = h.distanceTo(p);
                    if (d > 5.0) h.getNavigation().moveTo(p, d > 12 ? 1.3 : 1.0);
                    else h.getNavigation().stop();
                }
                if (now >= c.chatterAt) {
                    say(h, p, CHATTER[lvl.getRandom().nextInt(CHATTER.length)]);
                    // The next chatter line comes 400 to 799 ticks later.
                    c.chatterAt = now + 400 + lvl.getRandom().nextInt(400);
                }
                // keep pretending until her moment comes or she's bored waiting for it
                if (!moment(c, p, mark) && now - c.approachAt <= PRETEND_MAX) return true;
                go(c, h, p, "Nothin' personal, sweetie!");
                return false;
            }
        }
        return false;
    }

    private static final String[] CHATTER = {
        "So! Nice weather for... whatever this is.",
        "You guys ever been to Gotham? Don't.",
        "I'm a great travelin' companion. Ask anybody. Well, don't ask anybody.",
        "Is it just me, or does everybody here look kinda... stabbable? Kiddin'! Kiddin'.",
        "My feet hurt. Anybody wanna carry me? No? Rude.",
    };

    /** The player answered the ask. */
    static void answer(ServerLevel lvl, ServerPlayer p, CompanionEntity h, boolean yes) {
        var c = MercData.get(lvl).active();
        // Late or mismatched answers are dropped: a different contract, body or player, or any
        // state but ASKING leaves everything as it was.
        if (c == null || c.phase != Contract.Phase.HUNTING || !h.getUUID().equals(c.body)
            || !p.getUUID().equals(c.targetPlayer) || c.approach != ASKING) return;
        long now = lvl.getServer().overworld().getGameTime();
        if (yes) {
            say(h, p, "Aww, you're a doll! I'll be no trouble. Promise!");
            along(c, h, now);
        } else {
            go(c, h, p, "I tried to be nice, sugar. You didn't want nice.");
        }
    }

    private static void along(Contract c, CompanionEntity h, long now) {
        c.approach = ALONG; c.approachAt = now; c.chatterAt = now + 300;
    }

    private static void go(Contract c, CompanionEntity h, ServerPlayer p, @Nullable String line) {
        // This must be read before approach is overwritten. Turning straight from WATCH is not
        // counted as a betrayal.
        c.betrayed = c.approach == ALONG || c.approach == ASKING;
        c.approach = GO;
        h.setShiftKeyDown(false);
        if (line != null) say(h, p, line);
    }

    /** Has her moment arrived? */
    private static boolean moment(Contract c, ServerPlayer p, LivingEntity mark) {
        // For example, a mark with 20 max health is "badly hurt" below 8.
        if (mark.getHealth() < mark.getMaxHealth() * 0.4f) return true; // the mark is badly hurt
        if (c.kind == Contract.Kind.SNATCH)
            return mark.level() != p.level() || mark.distanceTo(p) >= 12; // best when it breaks off alone
        // otherwise: when every companion of the player's party loaded in her level has strayed
        // more than 16 blocks from the player
        var band = new ArrayList<CompanionEntity>();
        for (var e : p.serverLevel().getAllEntities())
            if (e instanceof CompanionEntity m && m.isRecruited() && p.equals(m.getOwner())) band.add(m);
        // With no recruited companions loaded in her level there is never a moment here.
        return !band.isEmpty() && band.stream().allMatch(m -> m.distanceTo(p) > 16);
    }

    private static void say(CompanionEntity h, ServerPlayer p, String s) {
        h.speak(s);
        // shown to the target player and anyone within 24 blocks of her
        Component line = PartyBanterEngine.styledLine(Mercenary.HARLEY, s);
        for (ServerPlayer other : ((ServerLevel) h.level()).players())
            if (other == p || other.distanceTo(h) < 24) other.sendSystemMessage(line);
    }

    private static DialogueTree askTree() {
        Map<String, DialogueNode> nodes = new HashMap<>();
        List<DialogueChoice> c0 = new ArrayList<>();
        // The last argument is the payload: 1 means yes and 0 means no.
        c0.add(MercTrees.merc("Sure, tag along.", "yes", OP_RUSE, 1));
        c0.add(MercTrees.merc("Get lost, clown.", "no", OP_RUSE, 0));
        nodes.put("start", new DialogueNode(
            "Hiya! Name's Harley. Some real creeps are after me, and you look like the type who "
          + "can handle yourself. Mind if I stick with ya for a bit? I'm real good company!", c0));
        nodes.put("yes", DialogueNode.end("She beams and falls in beside you."));
        nodes.put("no", DialogueNode.end("Her smile goes very still."));
        return new DialogueTree("start", nodes);
    }

    // ---- where to hide ----------------------------------------------------------------------

    /** Samples spots on a ring 16–26 blocks around the player. Being hidden from the player and
     *  cover nearby outweigh distance from her. */
    @Nullable
    private static Vec3 hidingSpot(ServerLevel lvl, CompanionEntity h, ServerPlayer p) {
        // The very low start lets the first sampled spot win. The result stays null only if all 14
        // samples are skipped.
        Vec3 best = null; double bestScore = -1e9;
        for (int i = 0; i < 14; i++) {
            double a = lvl.getRandom().nextDouble() * Math.PI * 2;
            double r = 16 + lvl.getRandom().nextDouble() * 10;
            int x = (int) Math.floor(p.getX() + Math.cos(a) * r);
            int z = (int) Math.floor(p.getZ() + Math.sin(a) * r);
            // Columns in unloaded chunks are skipped before any height lookup.
            if (!lvl.hasChunkAt(new BlockPos(x, 0, z))) continue;
            int y = lvl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Spots more than 8 blocks above or below the player are rejected.
            if (Math.abs(y - p.getY()) > 8) continue;
            Vec3 spot = new Vec3(x + .5, y, z + .5);
            // occluded from the player's eyes?
            boolean occluded = lvl.clip(new ClipContext(p.getEyePosition(),
                spot.add(0, 1, 0), ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, p)).getType() != HitResult.Type.MISS;
            // and cover nearby (leaves, logs, solid blocks)
            double score = (occluded ? 4 : 0) + cover(lvl, BlockPos.containing(spot)) * 0.4
                         - spot.distanceTo(h.position()) * 0.05;
            // Example: an occluded spot (4) with cover 10 (4.0) that is 20 blocks from her (−1.0)
            // scores 7.0.
            if (score > bestScore) { bestScore = score; best = spot; }
        }
        return best;
    }

    static int cover(ServerLevel lvl, BlockPos at) {
        int n = 0;
        var p = new BlockPos.MutableBlockPos();
        // The scan covers a 7×7 footprint and three layers from the floor up. On the floor layer
        // only leaves and logs count, so plain ground adds nothing.
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++)
            for (int dy = 0; dy <= 2; dy++) {
                p.set(at.getX() + dx, at.getY() + dy, at.getZ() + dz);
                BlockState s = lvl.getBlockState(p);
                if (s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS)
                    || (dy > 0 && s.isSolidRender(lvl, p))) n++;
            }
        return n;
    }
}
