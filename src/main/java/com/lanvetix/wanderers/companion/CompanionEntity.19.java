package com.lanvetix.wanderers.companion;
import com.lanvetix.wanderers.companion.combat.BattleIqEvents;
import com.lanvetix.wanderers.companion.combat.FightLedger;
import com.lanvetix.wanderers.companion.home.HomeBase;
import com.lanvetix.wanderers.companion.memory.Episode;
import com.lanvetix.wanderers.companion.memory.EpisodeKind;
import com.lanvetix.wanderers.companion.memory.MemoryEvents;
import com.lanvetix.wanderers.companion.memory.MemoryRegistry;
import com.lanvetix.wanderers.companion.party.FormationTalk;
import com.lanvetix.wanderers.companion.senses.CompanionSenses;
import com.lanvetix.wanderers.companion.social.Audience;
import com.lanvetix.wanderers.companion.social.BanterRegistry;
import com.lanvetix.wanderers.companion.social.BanterScene;
import com.lanvetix.wanderers.companion.social.BanterTopic;
import com.lanvetix.wanderers.companion.social.CombatBarks;
import com.lanvetix.wanderers.companion.social.CombatState;
import com.lanvetix.wanderers.companion.social.CommentConditions;
import com.lanvetix.wanderers.companion.social.CommentRegistry;
import com.lanvetix.wanderers.companion.social.FollowupCategory;
import com.lanvetix.wanderers.companion.social.ManaPact;
import com.lanvetix.wanderers.companion.social.PartyBanterEngine;
import com.lanvetix.wanderers.companion.social.PeacemakerElection;
import com.lanvetix.wanderers.companion.social.PeacemakerReaction;
import com.lanvetix.wanderers.companion.social.PlayerComment;
import com.lanvetix.wanderers.companion.social.RelationCompatibility;
import com.lanvetix.wanderers.companion.social.village.VillageTalkEngine;
import com.lanvetix.wanderers.compat.Villagers;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A tamable companion with a synced speech bubble, follow-up and peacemaker state, plus home,
 * combat and chatter behaviour driven from the server.
 */
public class CompanionEntity extends TamableAnimal implements GeoEntity {

    /**
     * Both int fields hold an enum ordinal + 1, so 0 means none.
     */
    private static final EntityDataAccessor<Integer> FOLLOWUP =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PEACEMAKER_PENDING =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<String> SPEECH =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> SPEECH_ID =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    private String pendingVoice;
    private int pendingVoiceExpiry;
    private final Map<String, Long> lastReflection = new HashMap<>();

    private final FightLedger fightLedger = new FightLedger();

    /* What she perceives around her. */
    private final CompanionSenses senses = new CompanionSenses(this);

    /*
     * Homecoming: how long and how far the player was away when he came back to her, and the game
     * time until which the reunion counts as current.
     */
    private long absenceTicks;
    private int absenceBlocks;
    private long homecomingUntil;

    private static final double PRESENCE_RADIUS = 16.0;
    private static final int PRESENCE_WEIGHT = 3;

    public long getAbsenceTicks() { return absenceTicks; }
    public int getAbsenceBlocks()  { return absenceBlocks; }
    /**
     * True for 600 ticks after a homecoming is noticed.
     */
    public boolean isHomecoming()  { return level().getGameTime() < homecomingUntil; }

    /** Not recruited, but living at a home base. */
    public boolean isResident()    { return !isRecruited() && getHomeBaseId() != 0; }

    /** Notices a player she has travelled with coming back after a long gap, and otherwise keeps
     *  track of how far her last owner is from her home. */
    private void updateHomecoming(ServerLevel server) {
        ResourceLocation id = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        long now = server.getGameTime();

        Player home = server.getNearestPlayer(this, 20.0);
        if (home != null && hasTravelledWith(home)) {
            long last = store.lastSeenTick(id);
            // Long.MIN_VALUE means she has never seen this player, so a first meeting counts as no
            // absence and never starts a homecoming.
            long gone = (last == Long.MIN_VALUE) ? 0L : now - last;
            if (gone >= 6000L) {
                absenceTicks = gone;
                absenceBlocks = store.awayBlocks(id); // the distance side, folded in too
                homecomingUntil = now + 600;
                // Passes rollChance false, so a comment that qualifies is spoken without its
                // chance roll, but only when the owner's chatter clock is ready.
                if (PartyBanterEngine.chatterReady(home.getUUID(), now)) {
                    tryPlayerComment(server, false);
                }
                MemoryEvents.rememberAtHome(this, EpisodeKind.HOME_LONG_WAIT, "");
            }
            // Runs on every pass where a fellow traveller is near, so an absence is measured from
            // the last time he was seen here, not from the last homecoming.
            store.markSeen(id, now);
            return;
        }

        // No returning player nearby: record how far her last owner is from this home.
        UUID owner = store.lastOwnerPlayer(id);
        if (owner == null) {
            return;
        }
        Player him = server.getPlayerByUUID(owner);
        HomeBase base = homeBase(server);
        if (him == null || base == null) {
            return;
        }
        // The player's dimension id as a string must equal the base's stored dimension string to
        // count as the same dimension.
        if (!him.level().dimension().location().toString().equals(base.dimension())) {
            // Another dimension: no measurable distance, so record a very large one.
            store.noteAwayBlocks(id, 1073741823);
            return;
        }
        double dx = him.getX() - base.center().getX();
        double dz = him.getZ() - base.center().getZ();
        // Horizontal distance only, truncated to whole blocks. For example, dx 30 and dz 40 give
        // 50.
        int blocks = (int) Math.sqrt(dx * dx + dz * dz);
        store.noteAwayBlocks(id, blocks);
    }

    private void updateHomeMood(ServerLevel server) {
        Temperament t = temperament();

        // Her temperament's baseline emotion, if it has one.
        if (t.hasBaseline()) {
            // Each home moodlet lasts 13 seconds. It fades unless this runs again within that time
            // while the condition still holds.
            addOrRefreshMoodlet(Moodlet.ofSeconds(t.baselineEmotion, t.baselineWeight, 13,
                    gender().possessiveCap() + " nature"));
        }

        // Company: another resident of the same home nearby.
        boolean housemate = !level().getEntitiesOfClass(CompanionEntity.class,
                        getBoundingBox().inflate(16.0),
                        c -> c != this && !c.isRecruited()
                                && c.getHomeBaseId() == getHomeBaseId())
                .isEmpty();
        if (housemate) {
            addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.HAPPY, 3, 13, "Good company at home"));
        } else {
            addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.BORED, 3, 13, "Keeping the house alone"));
        }
        // Darkness in the house unsettles.
        if (level().getMaxLocalRawBrightness(blockPosition()) <= 3) {
            addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.TENSE, 3, 13, "The house is dark"));
        }
        // Weather: thunder unsettles, less so under a roof; rain is cosy under a roof.
        boolean underRoof = server.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                blockPosition().getX(), blockPosition().getZ()) > blockPosition().getY();
        if (server.isThundering()) {
            // Thunder weighs 2 under a roof and 4 in the open. A storm memory is only recorded
            // under a roof.
            addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.TENSE, underRoof ? 2 : 4,
                    13, underRoof ? "Thunder over the roof" : "Out in the storm"));
            if (underRoof) {
                MemoryEvents.rememberAtHome(this, EpisodeKind.HOME_STORM, "");
            }
        } else if (server.isRaining() && underRoof) {
            addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.HAPPY, 3, 13,
                    "Warm and dry while it rains"));
        }
        // No bed: nowhere of her own to rest.
        if (bedPos(server) == null) {
            addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.BORED, 2, 13,
                    "Nowhere of " + gender().possessive + " own to sleep"));
        }
    }

    /**
     * Residents of the same home drift one step at a time toward their compatibility resting point;
     * a pair without a relation yet starts right at it.
     */
    private void updateHomeRelationships(ServerLevel server) {
        ResourceLocation myId = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        for (CompanionEntity other : level().getEntitiesOfClass(CompanionEntity.class,
                getBoundingBox().inflate(32.0), c -> c != this && !c.isRecruited()
                        && c.getHomeBaseId() == getHomeBaseId())) {
            ResourceLocation otherId = ResourceLocation.parse(other.getProfileId());
            // Only the companion whose profile id sorts lower writes the pair, so each pair moves
            // once per pass and not once from each side. Equal ids are skipped as well.
            if (myId.toString().compareTo(otherId.toString()) >= 0) {
                continue; // one writer per pair
            }
            int resting = RelationCompatibility.restingPoint(profile(), other.profile());
            if (!store.hasRelation(myId, otherId)) {
                store.setRelation(myId, otherId, resting);
            } else if (store.relation(myId, otherId) != resting) {
                // Moves the stored value one step toward the resting point and never past it. For
                // example, relation 5 with resting 8 becomes 6; relation 8 with resting 5 becomes
                // 7.
                store.addRelation(myId, otherId, Integer.signum(resting - store.relation(myId, otherId)));
            }
        }
    }

    /* ============================================================ */
    /* Speech bubble                                                */
    /* ============================================================ */

    private int speechTicks;
    private int seenSpeechId = -1;
    private int speechAge;

    public static int bubbleTicks(String line) {
        // The tick count is cast to int before clamping. Example: 20 chars gives 40 + 48 = 88,
        // raised to 100; 50 chars gives 160; 100 chars gives 280, capped at 260. Lines of about 25
        // chars or fewer all show for 100 ticks.
        return Mth.clamp(40 + (int) (line.length() * 2.4f), 100, 260);
    }

    public void speak(String line) {
        speak(line, true);
    }

    /* For lines she says aloud: shows the bubble without the chat blip. */
    public void speakVoiced(String line) {
        speak(line, false);
    }

    /** Queues a reflective voice line for this event, at most once per game hour per event. */
    private void speakWhenQuiet(String event) {
        Long last = lastReflection.get(event);
        long now = level().getGameTime();
        // The cooldown is 3600 ticks of game time per event. It starts only when the line is
        // actually voiced, so a queued line that goes stale leaves the event free. A new call
        // replaces any line still waiting.
        if (last != null && now - last < 3600) return;
        pendingVoice = event;
        // The expiry counts the entity's own tickCount, not game time: the line must be voiced
        // within 200 of her ticks.
        pendingVoiceExpiry = this.tickCount + 200;
    }

    /** Voices the queued line once she is free to speak; drops it once it has gone stale or she has died. */
    private void tickPendingVoice() {
        if (pendingVoice == null) return;
        // Staleness is checked before whether she is free, so a line that waited too long is
        // dropped and never voiced late.
        if (this.tickCount > pendingVoiceExpiry || !isAlive()) { pendingVoice = null; return; }
        if (speechTicks > 0 || isSleeping() || isSpiritResting()) return; // wait for her to be free
        String evt = pendingVoice;
        pendingVoice = null;
        lastReflection.put(evt, level().getGameTime());
        CompanionSounds.speak(this, evt);
    }

    private void speak(String line, boolean blip) {
        if (!(level() instanceof ServerLevel)) return;
        // Don't overwrite the conversation the player is in. An empty line still passes so the
        // bubble can be cleared.
        if (isInteracting() && line != null && !line.isEmpty()) {
            return;
        }
        if (line == null || line.isEmpty()) {
            entityData.set(SPEECH, "");
            speechTicks = 0;
        } else {
            entityData.set(SPEECH, line);
            // The counter changes even when the same text is said twice, so the client sees a new
            // bubble and restarts its age.
            entityData.set(SPEECH_ID, entityData.get(SPEECH_ID) + 1);
            speechTicks = bubbleTicks(line);
            if (blip) {
                CompanionSounds.play(this, "chat");
            }
        }
    }

    public String getSpeech() {
        return entityData.get(SPEECH);
    }

    public int getSpeechAge() {
        return speechAge;
    }

    /** Client: ages the current bubble. Server: clears the bubble once its time runs out. */
    private void tickSpeech() {
        if (level().isClientSide()) {
            int id = entityData.get(SPEECH_ID);
            // A new id starts the bubble's age at 0. After that, age only grows while some text is
            // showing.
            if (id != seenSpeechId) {
                seenSpeechId = id;
                speechAge = 0;
            } else if (!getSpeech().isEmpty()) {
                speechAge++;
            }
            return;
        }
        // Only the server counts down. The pre-decrement clears the text exactly once, on the tick
        // it reaches 0, and a count already at 0 does nothing.
        if (speechTicks > 0 && --speechTicks == 0) {
            entityData.set(SPEECH, "");
        }
    }

    /* ============================================================ */
    /* Combat chatter                                                */
    /* ============================================================ */

    /** Whether we're currently in a "fight session" (the window between engaged and victory). */
    private boolean inFightSession = false;
    /** How long we've been out of combat while in a fight session. Once it passes the grace, victory fires. */
    private int quietCombatTicks = 0;
    /** Fire "victory" only after 15 real seconds with no combat. */
    private static final int FIGHT_SESSION_GRACE = 15 * 20;
    /** Track whether we've shouted for help this fight so we don't spam every tick. */
    private boolean criedForHelp = false;

    private static final int COMBAT_VOICE_INTERVAL = 20;

    private static final int ONE_MC_DAY = 24_000;

    /** Engage bark when a fight starts, victory once it has been quiet long enough, and a single
     *  call for help when dangerously hurt. */
    private void updateCombatVoice() {
        if (isSpiritResting()) return;
        boolean fighting = CombatState.fightingFoe(this);
        if (fighting) {
            quietCombatTicks = 0;
            if (!inFightSession) {
                inFightSession = true;
                fightLedger.open();
                CombatBarks.engaged(this);
            }
        } else if (inFightSession) {
            // Each quiet call adds COMBAT_VOICE_INTERVAL ticks, so the 300-tick grace is reached
            // after 15 quiet calls in a row. Any call where she is fighting starts the count
            // again.
            quietCombatTicks += COMBAT_VOICE_INTERVAL;
            if (quietCombatTicks >= FIGHT_SESSION_GRACE) {
                inFightSession = false; // session over, bark once
                BattleIqEvents.bank(this);
                CombatBarks.victory(this);
                FormationTalk.fightEnded(this);
            }
        }
        // The call for help resets once she is back above half health.
        if (fighting && !criedForHelp && CombatBarks.isDangerouslyHurt(this)) {
            CombatBarks.lowHealth(this);
            criedForHelp = true;
        } else if (getHealth() > getMaxHealth() * 0.5F) {
            criedForHelp = false;
        }
    }

    /** Whether she, or any companion nearby, is currently in a conversation with the owner. */
    private boolean partyIsBeingSpokenTo(ServerLevel server, ServerPlayer owner) {
        if (isInteracting()) return true;
        for (CompanionEntity mate : server.getEntitiesOfClass(CompanionEntity.class,
                getBoundingBox().inflate(35.0), c -> c.isInteracting())) {
            if (owner.equals(mate.getInteractingPlayer())) return true;
        }
        return false;
    }

    /** Idle chatter with the owner on the shared party cadence: a peacemaker scene, a mana pact,
     *  village talk, a memory, a player comment, an ambient voice line or banter, in that order. */
    private void tryPartyChatter(ServerLevel server) {
        if (isSpiritResting()) return;
        if (!(getOwner() instanceof ServerPlayer owner)) return;
        if (distanceToSqr(owner) > 1225.0) return; // 35 blocks
        if (CombatState.partyFighting(this, owner)) return;
        if (senses.stealthy()) return;
        if (partyIsBeingSpokenTo(server, owner)) return;
        long now = server.getGameTime();
        if (!PartyBanterEngine.chatterReady(owner, now)) return;
        // The attempt is claimed before the 22% roll, so a failed roll still goes through the
        // claim.
        if (!PartyBanterEngine.claimChatterAttempt(owner, now)) return;
        if (getRandom().nextFloat() >= 0.22F) return;
        if (PeacemakerElection.maybeStart(server, this, owner)) return;
        if (getRandom().nextFloat() < 0.15F && ManaPact.maybeRaise(server, this, owner)) return;
        if (getRandom().nextFloat() < 0.45F && VillageTalkEngine.tryTalk(this, Audience.party(owner), now)) return;
        // One roll serves the last three choices. Below 0.18 all three may be tried in turn, from
        // 0.18 to 0.5 the comment and idle voice, from 0.5 to 0.72 only the idle voice, and at
        // 0.72 or above it goes straight to banter. Any option that fails falls through to the
        // next.
        float r = getRandom().nextFloat();
        if (r < 0.18F && tryReminisce(server)) return;
        if (r < 0.5F && tryPlayerComment(server, true)) return;
        if (r < 0.72F && trySpeakIdleVoice(owner, now)) return;
        PartyBanterEngine.tryBanter(server, this);
    }

    private boolean trySpeakIdleVoice(ServerPlayer owner, long now) {
        // Only counts as spoken when a line was actually played, and only then is the chatter
        // clock marked.
        if (CompanionSounds.hasVoice(this, "ambient") && CompanionSounds.speakLine(this, "ambient") != null) {
            PartyBanterEngine.markChatter(owner, now);
            return true;
        }
        return false;
    }

    /** Who hears her comments: her owner, or, for a resident, a nearby player she has travelled with. */
    private ServerPlayer listener(ServerLevel server) {
        if (getOwner() instanceof ServerPlayer owner) {
            return owner;
        }
        if (!isResident()) {
            return null;
        }
        Player near = server.getNearestPlayer(this, 20.0);
        // A resident speaks only to a player she has travelled with who is within 20 blocks.
        // Anyone else gives null and no comment.
        return near instanceof ServerPlayer visitor && hasTravelledWith(visitor) ? visitor : null;
    }

    private final Map<String, Long> commentCooldowns = new HashMap<>();
    /** Ticks after a conversation in which a follow-up can still be spoken. */
    private static final int FOLLOWUP_WINDOW = 2400;

    /** The last conversation she had worth following up on, or null once it's been talked through. */
    private RecentConversation recentConversation;

    private static final double RELATION_RANGE = 32.0;
    private static final int AMBIENT_TICKS = 260;
    private static final double LONELY_RANGE = 40.0;
    private static final int COMPLAINT_FLOOR = 10;
    private static final long COMPLAINT_COOLDOWN = 7000L;
    private static final double WITNESS_RANGE_SQR = 576.0;
    private static final float MISSION_NEAR_DEATH = 0.25F;
    private static final int HYDRO_WARN_COOLDOWN = 160;
    private static final double HYDRO_WARN_RANGE = 24.0;
    private static final double CALM_WATER_DAMAGE = 0.3;
    private static final double KOKOMI_AURA_RANGE = 10.0;
    private static final float CALM_WATER_DISTRACT = 0.35F;
    private static final float STAGGERING_BLOW = 0.25F;
    private static final int BLOODED_LEVEL = 10;
    private static final double OUTNUMBERED_RANGE = 8.0;
    private static final int OUTNUMBERED_BY = 3;

    /**
     * Picks and delivers one player comment if one qualifies. Say-once comments that qualify are
     * preferred over the rest.
     */
    public boolean tryPlayerComment(ServerLevel server, boolean rollChance) {
        ServerPlayer owner = listener(server);
        if (owner == null) {
            return false;
        }
        long now = server.getGameTime();
        ResourceLocation id = ResourceLocation.parse(getProfileId());
        List<PlayerComment> pool = CommentRegistry.get(id);
        if (pool.isEmpty()) {
            return false;
        }
        CompanionProgress store = CompanionProgress.get(server);
        List<PlayerComment> eligible = new ArrayList<>();
        for (PlayerComment comment : pool) {
            if (comment.sayOnce() && store.hasSaidComment(id, comment.id())) {
                continue;
            }
            Long readyAt = commentCooldowns.get(comment.id());
            if (readyAt != null && now < readyAt) {
                continue;
            }
            if (!CommentConditions.matches(this, owner, comment.conditions())) {
                continue;
            }
            eligible.add(comment);
        }
        if (eligible.isEmpty()) {
            return false;
        }
        List<PlayerComment> once = new ArrayList<>();
        for (PlayerComment comment : eligible) {
            if (comment.sayOnce()) {
                once.add(comment);
            }
        }
        // If any say-once comment qualifies, only say-once comments are drawn from.
        if (!once.isEmpty()) {
            eligible = once;
        }
        PlayerComment chosen = eligible.get(getRandom().nextInt(eligible.size()));
        // The chance is rolled after a comment is chosen. A failed roll returns early without a
        // cooldown or a say-once mark, so the comment can come up again next time.
        if (rollChance && getRandom().nextFloat() >= chosen.chance()) {
            return false;
        }
        String line = chosen.pick(getRandom())
                .replace("{player}", owner.getName().getString())
                .replace("{self}", CompanionNames.familiar(id));
        line = Villagers.substitute(this, owner, line);
        speak(line);
        owner.displayClientMessage(PartyBanterEngine.styledLine(id, line), false);
        PartyBanterEngine.markChatter(owner, now);
        // Repeatable comments wait at least a day before coming round again.
        long cooldown = chosen.sayOnce() ? (long) chosen.cooldownTicks() : Math.max(chosen.cooldownTicks(), ONE_MC_DAY);
        // Nothing is stored when the cooldown is 0, so such a say-once comment is held back only
        // by its said mark.
        if (cooldown > 0L) {
            commentCooldowns.put(chosen.id(), now + cooldown);
        }
        if (chosen.sayOnce()) {
            store.markCommentSaid(id, chosen.id());
        }
        if (chosen.unlocks() != null) {
            unlockTopic(chosen.unlocks());
        }
        return true;
    }

    public boolean tryReminisce(ServerLevel server) {
        if (getOwner() instanceof ServerPlayer owner) {
            return tryReminisce(server, Audience.party(owner));
        }
        return getHomeBaseId() != 0
                && tryReminisce(server, Audience.household(server, blockPosition(), getHomeBaseId()));
    }

    /**
     * Recalls one stored memory at least a day old and not recalled in the last two days.
     */
    public boolean tryReminisce(ServerLevel server, Audience audience) {
        Player listener = audience.owner();
        if (listener == null) {
            listener = server.getNearestPlayer(getX(), getY(), getZ(), 24.0, false);
        }
        if (listener == null) {
            return false;
        }
        long now = server.getGameTime();
        ResourceLocation id = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        List<Episode> log = store.memories(id);
        if (log.isEmpty()) {
            return false;
        }
        // Day index from day time. Ticks 0 to 23999 are day 0.
        int today = (int) (server.getDayTime() / 24000L);
        List<Integer> eligible = new ArrayList<>();
        for (int i = 0; i < log.size(); i++) {
            Episode ep = log.get(i);
            boolean aged = Episode.daysSince(today, ep.gameDay()) >= 1;
            // A negative recall day means never recalled, which always passes.
            boolean freshEnough = ep.lastRecallDay() < 0 || Episode.daysSince(today, ep.lastRecallDay()) >= 2;
            if (aged && freshEnough) {
                eligible.add(i);
            }
        }
        if (eligible.isEmpty()) {
            return false;
        }
        int idx = eligible.get(getRandom().nextInt(eligible.size()));
        Episode episode = log.get(idx);
        String line = MemoryRegistry.line(id, episode.kind(), getRandom());
        if (line == null) {
            return false;
        }
        // The day count shown is kept between 1 and 9999.
        int days = Math.max(1, Math.min(9999, Episode.daysSince(today, episode.gameDay())));
        line = line.replace("{days}", String.valueOf(days))
                .replace("{player}", listener.getName().getString())
                .replace("{self}", CompanionNames.familiar(id))
                .replace("{mob}", pretty(episode.subject()))
                .replace("{biome}", pretty(episode.biome()))
                .replace("{dim}", pretty(episode.dimension()));
        speak(line);
        // The chatter clock only advances when the audience actually took the line.
        if (audience.deliver(PartyBanterEngine.styledLine(id, line), now)) {
            PartyBanterEngine.markChatter(audience.clock(), now);
        }
        // Recall is stored by position in the log list read above, so the list order must not
        // change between reading and this call.
        store.recallMemory(id, idx, today);
        addMoodlet(Moodlet.ofSeconds(episode.kind().mood, 4, 40, "Reminiscing"));
        return true;
    }

    private static String pretty(String token) {
        return token == null ? "" : token.replace('_', ' ');
    }

    /** A conversation she's just had, and the thread of it worth picking up. */
    private static final class RecentConversation {
        final ResourceLocation other;
        final FollowupCategory category;
        final long time;
        boolean otherToldPlayer;

        RecentConversation(ResourceLocation other, FollowupCategory category, long time) {
            this.other = other;
            this.category = category;
            this.time = time;
        }
    }

    /** Remembers a conversation; the synced follow-up holds its category's ordinal + 1, 0 = none. */
    public void rememberConversation(ResourceLocation other, FollowupCategory category, long now) {
        recentConversation = new RecentConversation(other, category, now);
        // Stores ordinal + 1 so that 0 can mean no follow-up.
        entityData.set(FOLLOWUP, category.ordinal() + 1);
    }

    public FollowupCategory getPendingFollowup() {
        // Passes -1 when nothing is pending.
        return FollowupCategory.byOrdinal(entityData.get(FOLLOWUP) - 1);
    }

    private void clearFollowup() {
        recentConversation = null;
        entityData.set(FOLLOWUP, 0);
    }

    /** Tells the player about her recent conversation, if it is still fresh. */
    public boolean speakFollowup(ServerPlayer player) {
        RecentConversation rc = recentConversation;
        if (rc == null) {
            return false;
        }
        long now = player.level().getGameTime();
        // A follow-up goes stale after 2400 ticks and is only cleared when asked for after that.
        if (now - rc.time > FOLLOWUP_WINDOW) {
            clearFollowup();
            return false;
        }
        // When chatter is not ready the conversation is kept, so it can still be told later inside
        // the window.
        if (!PartyBanterEngine.chatterReady(player, now)) {
            return false;
        }
        ResourceLocation id = ResourceLocation.parse(getProfileId());
        // Once the other side has already told the player, she speaks the "after" topic instead.
        BanterTopic topic = rc.otherToldPlayer ? rc.category.after : rc.category.normal;
        BanterScene scene = isRecruited() ? BanterScene.TRAVEL : BanterScene.HOME;
        String line = BanterRegistry.line(id, topic, scene, getRandom(), CompanionNames.familiar(id),
                CompanionNames.familiar(rc.other));
        // Cleared when no line exists for the topic, so the same missing line is not looked up
        // again.
        if (line == null) {
            clearFollowup();
            return false;
        }
        line = line.replace("{player}", player.getName().getString());
        speak(line);
        player.displayClientMessage(PartyBanterEngine.styledLine(id, line), false);
        PartyBanterEngine.markChatter(player, now);
        // Called before her own follow-up is cleared, with the other side's id from the
        // conversation.
        markOtherToldPlayer(rc.other, player);
        clearFollowup();
        return true;
    }

    /** Synced as the reaction's ordinal + 1, 0 = none. */
    public void setPeacemakerPending(PeacemakerReaction reaction) {
        entityData.set(PEACEMAKER_PENDING, reaction == null ? 0 : reaction.ordinal() + 1);
    }

    public void clearPeacemakerPending() {
        entityData.set(PEACEMAKER_PENDING, 0);
    }

    public PeacemakerReaction getPeacemakerPending() {
        int v = entityData.get(PEACEMAKER_PENDING);
        PeacemakerReaction[] values = PeacemakerReaction.values();
        // Synced values outside 1..values.length, including 0, give null.
        return v >= 1 && v <= values.length ? values[v - 1] : null;
    }

    public void setArgumentWith(ResourceLocation other) {
        setArgument(other, false);
    }
}
