package com.lanvetix.wanderers.companion.senses;

import com.lanvetix.wanderers.companion.CommandMode;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.combat.Threat;
import com.lanvetix.wanderers.companion.social.BanterTopic;
import com.lanvetix.wanderers.companion.social.CombatBarks;
import com.lanvetix.wanderers.companion.social.CombatState;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.gameevent.DynamicGameEventListener;
import net.minecraft.world.level.gameevent.EntityPositionSource;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.GameEventListener;
import net.minecraft.world.level.gameevent.PositionSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Companion's senses. Sight fills a suspicion meter per entity in view
 * (see {@link Senses#visibility}); hearing listens to vanilla game events up to
 * 20 blocks, with walls dampening. These feed the remembered stimuli, the
 * creeper-fuse evade, the reaction look and the investigation of unexplained
 * sounds.
 */
public final class CompanionSenses {

    // ── Tuning ───────────────────────────────────────────────────────────────
    /** sight sweep period (ticks). */
    private static final int SIGHT_PERIOD = 5;
    /** seconds covered by one sight sweep. */
    private static final float DT = SIGHT_PERIOD / 20f;
    /** meter drained per second while the entity is out of sight. */
    private static final float DRAIN = 0.25f;
    /** meter level at which a track counts as suspicious. */
    static final float SUSPICIOUS = 0.4f;
    /** hysteresis: she stops having noticed only when the meter drops below this. */
    private static final float FORGET = 0.3f;
    /** highest meter that hearing alone can seed. */
    private static final float HEARD_CAP = 0.6f;
    /** how long (ticks) a noticed non-foe keeps her look. */
    private static final int   NOTICE_LOOK = 40;
    /** stimuli kept; the weakest is evicted when full. */
    private static final int   MAX_STIMULI = 8;
    /** how old (ticks) a sound may be and still draw her look. */
    private static final int   STIMULUS_LOOK_AGE = 60;
    /** farthest the owner may be from a sound she investigates. */
    private static final double INVESTIGATE_LEASH = 8.0;
    /** Minimum ticks between investigations. */
    private static final int   INVESTIGATE_COOLDOWN = 400;

    /** Suspicion toward one entity. */
    static final class Track {
        float meter;
        /**
         * Visibility from the last sweep; zero once the entity is out of the scan.
         */
        float lastVis;
        boolean noticed;
        long noticedAt;
        /**
         * Set once heard and never cleared; it is only shown in describe().
         */
        boolean heard;
        /**
         * Set during the current sweep. Untouched tracks are drained in the cleanup loop.
         */
        boolean touched;
    }

    /** A heard sound she remembers: where, how loud-at-her-ears, how fresh. */
    public record Stimulus(Vec3 pos, int sourceId, float strength, long tick,
                           boolean fuse, String what) {}

    private final CompanionEntity self;
    private final Int2ObjectOpenHashMap<Track> tracks = new Int2ObjectOpenHashMap<>();
    private final List<Stimulus> stimuli = new ArrayList<>();
    private final DynamicGameEventListener<Ears> ears;
    @Nullable private Vec3 evadeFrom;
    /**
     * Game tick after which tick() drops evadeFrom.
     */
    private long evadeUntil;
    /**
     * Game tick before which no new investigation is handed out.
     */
    private long nextInvestigate;
    /** ambush statistics, shown by describe(). */
    public int ambushes;
    public int stealthHits;
    public float lastHitAngle;
    public String firstHit = "-";
    /** set while she investigates a sound; suppresses the reaction look. */
    boolean investigating;
    /** the profile id the cached profile was built for. */
    @Nullable private String profileFor;

    public CompanionSenses(CompanionEntity self) {
        this.self = self;
        this.ears = new DynamicGameEventListener<>(new Ears());
    }

    public DynamicGameEventListener<?> ears() { return ears; }

    private Senses.Profile profileCache = Senses.Profile.DEFAULT;

    private Senses.Profile profile() {
        String id = self.getProfileId();
        // A null id keeps the previous profile. The id is only reparsed when it changes, and only
        // its path selects the profile.
        if (id != null && !id.equals(profileFor)) {
            profileFor = id;
            profileCache = Senses.profile(ResourceLocation.parse(id).getPath());
        }
        return profileCache;
    }

    // ── The sight sweep + stimulus upkeep ────────────────────────────────────

    public void tick(ServerLevel level) {
        if (!Senses.enabled) {
            // disabling clears all state.
            if (!tracks.isEmpty() || !stimuli.isEmpty()) { tracks.clear(); stimuli.clear(); evadeFrom = null; }
            return;
        }
        // Runs every fifth tick, which is why DT is 0.25 s. One drain step is 0.25 × 0.25 =
        // 0.0625, so a full meter empties in 4 s.
        if (self.tickCount % SIGHT_PERIOD != 0) return;
        long now = level.getGameTime();
        see(level, now);
        // Sounds older than 200 ticks (10 s) are forgotten.
        stimuli.removeIf(s -> now - s.tick() > 200);
        if (evadeFrom != null && now > evadeUntil) evadeFrom = null;
    }

    private boolean blind() {
        return self.isDowned() || self.isSleeping() || self.isSpiritResting();
    }

    private void see(ServerLevel level, long now) {
        Senses.Profile p = profile();
        // Every sweep starts with all tracks untouched. While blind none get touched, so all of
        // them drain in the loop below.
        for (Track t : tracks.values()) t.touched = false;
        if (!blind()) {
            // Scanning 1.5× sight range keeps entities just out of sight in the list, so their
            // tracks drain here instead of as untouched.
            double reach = p.sightRange() * 1.5; // a margin beyond sight range so tracks can cool
            List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(self.blockPosition()).inflate(reach), this::interesting);
            for (LivingEntity e : near) {
                float vis = Senses.visibility(self, e, p);
                Track t = tracks.get(e.getId());
                // An existing track is kept and drained when unseen. Only new entities need
                // positive visibility to get a track.
                if (vis <= 0 && t == null) continue; // out of the cone/range: nothing exists
                if (t == null) { t = new Track(); tracks.put(e.getId(), t); }
                t.touched = true;
                t.lastVis = vis;
                // Gain grows with the square of visibility, so a half-seen entity fills four times
                // slower than a fully seen one. With awarenessRate 1 and DT 0.25, vis 1.0 adds
                // 0.25 per sweep (full in 4 s) and vis 0.5 adds 0.0625 (full in 16 s).
                if (vis > 0) t.meter = Math.min(1f, t.meter + vis * vis * p.awarenessRate() * DT);
                else         t.meter = Math.max(0f, t.meter - DRAIN * DT);
                // Noticing needs a full meter but is only dropped below FORGET (0.3), so a meter
                // wavering near 1 does not re-fire onNoticed.
                if (!t.noticed && t.meter >= 1f) {
                    t.noticed = true; t.noticedAt = now; onNoticed(e);
                } else if (t.noticed && t.meter < FORGET) {
                    t.noticed = false;
                }
            }
        }
        // untouched tracks cool; dead or gone entities and empty meters leave.
        var it = tracks.int2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            var en = it.next();
            Track t = en.getValue();
            Entity gone = level.getEntity(en.getIntKey());
            // Dead or unloaded entities leave even when blind.
            if (gone == null || !gone.isAlive()) { it.remove(); continue; }
            // The meter may go below zero here; the next line removes the track.
            if (!t.touched) { t.lastVis = 0; t.meter -= DRAIN * DT; }
            if (t.meter <= 0) it.remove();
        }
    }

    /** what's worth a meter: foes, players, companions and villagers, minus her owner and her own side. */
    private boolean interesting(LivingEntity e) {
        if (e == self || !e.isAlive() || e.isSpectator() || e instanceof ArmorStand) return false;
        LivingEntity owner = self.getOwner();
        if (e == owner) return false; // the boss is not a thing she watches
        // someone on her own side is an ally: no noticing.
        UUID side = Threat.sideOf(self);
        if (side != null && side.equals(Threat.sideOf(e))) return false;
        if (Threat.isFoeOf(self, e)) return true;
        // non-foes are tracked for the look only; onNoticed ignores them.
        return e instanceof Player || e instanceof CompanionEntity
                || e instanceof AbstractVillager;
    }

    private void onNoticed(LivingEntity e) {
        // Non-foes get tracks for the look only; every call-out below needs a foe while she is
        // recruited and without a target.
        if (!self.isRecruited() || self.getTarget() != null) return;  // she's already fighting
        if (!Threat.isFoeOf(self, e)) return;
        // no call-outs while the party is already fighting.
        if (self.getOwner() instanceof Player leader && CombatState.partyFighting(self, leader)) return;
        if (stealthy()) {
            // while sneaking she only whispers.
            String mob = e.getType().getDescription().getString().toLowerCase(Locale.ROOT);
            CombatBarks.bark(self, BanterTopic.SENSE_WHISPER, 0.6f, mob);
        } else if (self.getOwner() instanceof Player owner) {
            // warn the owner of what he can't see; otherwise just call it out.
            boolean ownerSees = Senses.visibility(owner, e, Senses.Profile.DEFAULT) > FORGET;
            String mob = e.getType().getDescription().getString().toLowerCase(Locale.ROOT);
            if (!ownerSees) CombatBarks.bark(self, BanterTopic.SENSE_BEHIND, 0.6f, mob);
            else            CombatBarks.bark(self, BanterTopic.SENSE_SPOTTED, 0.25f, mob);
        }
    }

    // ── Hearing ──────────────────────────────────────────────────────────────

    /** The ears: her server-side game-event listener. */
    private final class Ears implements GameEventListener {

        private final PositionSource source =
                new EntityPositionSource(self, self.getEyeHeight());

        @Override public PositionSource getListenerSource() { return source; }
        @Override public int getListenerRadius() { return 20; }

        @Override
        public boolean handleGameEvent(ServerLevel level, Holder<GameEvent> event, GameEvent.Context ctx, Vec3 pos) {
            if (!Senses.enabled) return false;
            onHeard(level, event, ctx, pos);
            return false; // never consumes the event
        }
    }

    private void onHeard(ServerLevel level, Holder<GameEvent> event, GameEvent.Context ctx, Vec3 pos) {
        Senses.Profile p = profile();
        float loud = Senses.loudness(event) * p.hearingGain();
        if (loud <= 0 || blind()) return;
        // ignore her own noise and her owner's.
        Entity src = ctx.sourceEntity();
        // a projectile's noise belongs to whoever shot it.
        Entity author = src instanceof Projectile shot && shot.getOwner() != null ? shot.getOwner() : src;
        if (src == self || author == self || (author != null && author == self.getOwner())) return;
        // noise from her own side is ignored.
        if (author != null) {
            UUID side = Threat.sideOf(self);
            if (side != null && side.equals(Threat.sideOf(author))) return;
        }
        boolean step = event.is(GameEvent.STEP.key());
        // Sneaking or careful steps are dropped entirely, before any distance check.
        if (step && src != null) {
            // sneaking steps are silent; other steps are damped by horizontal stride speed.
            if (src.isSteppingCarefully() || src.isCrouching()) return;
            // Horizontal blocks moved this tick. Full loudness at 0.2 blocks/tick or faster, never
            // below 30%; 0.1 blocks/tick gives 0.5.
            double speed = Math.sqrt(Math.pow(src.getX() - src.xo, 2) + Math.pow(src.getZ() - src.zo, 2));
            loud *= (float) Math.max(0.3, Math.min(1.0, speed / 0.20));
        }
        // steps of something she already sees are not news.
        if (step && src != null) {
            // Applies to steps only. Other sounds from a visible entity are still heard and seed
            // its meter.
            Track seen = tracks.get(src.getId());
            if (seen != null && (seen.noticed || seen.lastVis > 0)) return;
        }
        Vec3 eye = self.getEyePosition();
        double dist = eye.distanceTo(pos);
        // Linear falloff to zero at hearingRadius. With loud 1.0, dist 10 and radius 20, heard is
        // 0.5, or 0.25 after a wall.
        float heard = loud * (float) Math.max(0.0, 1.0 - dist / p.hearingRadius());
        // Checked before the raycast so faint sounds skip the clip.
        if (heard < 0.1f) return;
        // a wall between them muffles — the hearing equivalent of her sight check
        if (level.clip(new ClipContext(eye, pos.add(0, 0.5, 0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, self)).getType() != HitResult.Type.MISS) heard *= 0.5f;
        if (heard < 0.1f) return;

        long now = level.getGameTime();
        boolean fuse = event.is(GameEvent.PRIME_FUSE.key());
        // seed the meter of a source she can place, capped at HEARD_CAP.
        boolean sourceSeen = false;
        // Only the direct source is seeded, and only if it passes interesting(), so her owner's
        // and allies' noise never gets a track.
        if (src instanceof LivingEntity living && interesting(living)) {
            Track t = tracks.get(living.getId());
            if (t == null) { t = new Track(); tracks.put(living.getId(), t); }
            // Max keeps a higher meter already earned by sight. The cap of 0.6 means hearing alone
            // never reaches 1, so only sight can set noticed. It still clears SUSPICIOUS (0.4), so
            // a heard entity can draw her look.
            t.meter = Math.max(t.meter, Math.min(HEARD_CAP, heard * 0.9f));
            t.heard = true;
            sourceSeen = t.noticed;
        }
        // remember the sound itself, attributed or not.
        String what = event.unwrapKey().map(k -> k.location().getPath()).orElse("?")
                + (src == null ? "" : " by " + src.getType().toShortString());
        remember(new Stimulus(pos, src == null ? -1 : src.getId(), heard, now, fuse, what));

        // a fuse nearby is time to be elsewhere.
        if (fuse && dist < 6) {
            evadeFrom = pos; evadeUntil = now + 30;
            CombatBarks.bark(self, BanterTopic.SENSE_CREEPER, 0.9f, "creeper");
            return;
        }
        // a loud, unplaced, non-step sound gets a spoken reaction when she's free and not sneaking.
        boolean hunt = !sourceSeen && heard >= 0.45f && self.getTarget() == null && !step && !stealthy();
        if (hunt) CombatBarks.bark(self, BanterTopic.SENSE_HEARD, 0.2f, null);
    }

    /** remember a sound: merge it with one at the same spot, or evict the weakest when full. */
    private void remember(Stimulus s) {
        for (int i = 0; i < stimuli.size(); i++) {
            Stimulus old = stimuli.get(i);
            // Within 2 blocks (squared distance 4) counts as the same spot. Strength becomes the
            // larger of the decayed old (×0.8) and the new, and the tick refreshes, so a repeated
            // sound stays fresh.
            if (old.pos().distanceToSqr(s.pos()) < 4.0) { // same spot: upgrade in place
                stimuli.set(i, new Stimulus(s.pos(), s.sourceId(),
                        Math.max(old.strength() * 0.8f, s.strength()), s.tick(),
                        old.fuse() || s.fuse(), s.what())); // the newer sound keeps its name
                return;
            }
        }
        if (stimuli.size() >= MAX_STIMULI) {
            // Sorting ascending puts the weakest first. It also reorders the list, and
            // claimInvestigation takes the first match in list order.
            stimuli.sort((a, b) -> Float.compare(a.strength(), b.strength()));
            stimuli.remove(0);
        }
        stimuli.add(s);
    }

    // ── What the rest of her reads ────────────────────────────────────────────

    /**
     * Stealth mode: while recruited and following, she goes quiet when her owner
     * crouches on foot (not flying, gliding, riding or swimming) within 16 blocks,
     * or whenever {@code forceStealth} is set.
     */
    public boolean stealthy() {
        if (!Senses.enabled || !self.isRecruited()
                || self.getCommandMode() != CommandMode.FOLLOW
                || !(self.getOwner() instanceof Player owner)) return false;
        boolean crouched = Senses.forceStealth || owner.isShiftKeyDown() && !owner.getAbilities().flying
                && !owner.isFallFlying() && !owner.isPassenger() && !owner.isSwimming();
        // 256 is 16 squared, so the owner must be within 16 blocks.
        return crouched && self.distanceToSqr(owner) < 256.0;
    }

    /**
     * Points her head at the strongest interest: a noticed or suspicious entity,
     * a fresh sound, or otherwise her owner's work. Returns whether a look was set.
     */
    public boolean applyLook() {
        if (!Senses.enabled || blind() || investigating) return false;
        long now = self.level().getGameTime();
        LivingEntity best = null;
        float bestScore = 0f;
        for (var en : tracks.int2ObjectEntrySet()) {
            Track t = en.getValue();
            Entity e = self.level().getEntity(en.getIntKey());
            if (!(e instanceof LivingEntity living) || !living.isAlive()) continue;
            float score;
            if (!t.noticed) {
                // An unnoticed track below SUSPICIOUS scores nothing and cannot draw her look.
                score = t.meter >= SUSPICIOUS ? t.meter : 0f;
            } else if (Threat.isFoeOf(self, living)) {
                // 1.1 beats any meter (at most 1) and the 1.0 glance, so a noticed foe within 16
                // blocks outranks every other track.
                score = living.distanceToSqr(self) < 256.0 ? 1.1f : 0f; // a noticed foe nearby wins
            } else {
                score = now - t.noticedAt < NOTICE_LOOK ? 1.0f : 0f; // a brief glance at a noticed non-foe
            }
            if (score > bestScore) { bestScore = score; best = living; }
        }
        // the strongest fresh sound competes with the tracks.
        Stimulus sound = null;
        for (Stimulus s : stimuli) {
            if (now - s.tick() < STIMULUS_LOOK_AGE && s.strength() >= 0.30f
                    && (sound == null || s.strength() > sound.strength())) sound = s;
        }
        // A sound must strictly beat the best track score. With no track scoring, any fresh sound
        // of 0.30 or more wins.
        if (sound != null && sound.strength() > bestScore) {
            Entity src = sound.sourceId() >= 0 ? self.level().getEntity(sound.sourceId()) : null;
            // A tracked source is followed as an entity; otherwise she looks at the fixed spot,
            // half a block up.
            if (src instanceof LivingEntity living && tracks.containsKey(living.getId()))
                self.getLookControl().setLookAt(living, 30f, 30f);
            else self.getLookControl().setLookAt(sound.pos().x, sound.pos().y + 0.5, sound.pos().z, 30f, 30f);
            return true;
        }

        if (best != null) {
            self.getLookControl().setLookAt(best, 30f, 30f);
            return true;
        }

        return lookAtHisWork();
    }

    /** Nothing else holds her eyes: watch what her owner is doing. */
    private boolean lookAtHisWork() {
        if (!self.isRecruited() || !(self.getOwner() instanceof Player owner)
                || self.distanceToSqr(owner) > 256.0) return false;
        BlockPos stare = PlayerActivity.staringAt(owner);
        // 576 is 24 squared.
        if (stare != null && self.distanceToSqr(Vec3.atCenterOf(stare)) < 576.0) {
            self.getLookControl().setLookAt(stare.getX() + 0.5, stare.getY() + 0.5, stare.getZ() + 0.5, 30f, 30f);
            return true;
        }
        switch (PlayerActivity.of(owner)) {
            // Arrow cases never fall through. A BUILDING or FISHING owner with nothing to show
            // ends at return false.
            case BUILDING -> {
                BlockPos placed = PlayerActivity.lastPlaced(owner);
                if (placed != null) {
                    self.getLookControl().setLookAt(placed.getX() + 0.5, placed.getY() + 0.5, placed.getZ() + 0.5, 20f, 20f);
                    return true;
                }
            }
            case FISHING -> {
                if (owner.fishing != null) {
                    self.getLookControl().setLookAt(owner.fishing, 20f, 20f);
                    return true;
                }
            }
            case MINING -> {
                // watch his back: a point 8 blocks behind him, level with his eyes
                Vec3 back = owner.getEyePosition()
                        .subtract(owner.getLookAngle().multiply(1.0, 0.0, 1.0).normalize().scale(8.0));
                self.getLookControl().setLookAt(back.x, back.y, back.z, 10f, 20f);
                return true;
            }
            default -> { }
        }
        return false;
    }

    /** Where to flee from, or null. */
    @Nullable
    public Vec3 evadeFrom() {
        return Senses.enabled ? evadeFrom : null;
    }

    /** The evade was handled. */
    public void evaded() { evadeFrom = null; }

    /**
     * A fresh, loud, unexplained sound near her owner worth walking over to, or
     * null. Only while recruited, following and free; claiming one removes it
     * and starts a cooldown.
     */
    @Nullable
    public Vec3 claimInvestigation() {
        if (!Senses.enabled || blind()) return null;
        if (!self.isRecruited() || self.getTarget() != null
                || self.getCommandMode() != CommandMode.FOLLOW) return null;
        long now = self.level().getGameTime();
        if (now < nextInvestigate || !(self.getOwner() instanceof Player owner)) return null;
        for (Stimulus s : stimuli) {
            // Only sounds at most 40 ticks old and at least 0.35 strong qualify.
            if (s.fuse() || s.strength() < 0.35f || now - s.tick() > 40) continue; // a fuse is the evade's job
            // A sound from an entity she has already noticed is explained and not worth walking
            // to.
            if (s.sourceId() >= 0 && tracks.get(s.sourceId()) instanceof Track t && t.noticed) continue;
            double d = self.position().distanceTo(s.pos());
            // She must be 3 to 12 blocks from the sound.
            if (d < 3.0 || d > 12.0) continue;                     // too close to bother / too far
            if (owner.position().distanceTo(s.pos()) > INVESTIGATE_LEASH) continue; // only sounds near him
            // Removing inside the for-each is only sound because the method returns at once.
            nextInvestigate = now + INVESTIGATE_COOLDOWN;
            stimuli.remove(s);
            return s.pos();
        }
        return null;
    }

    // ── Surfaces ──────────────────────────────────────────────────────────────

    public String describe() {
        StringBuilder b = new StringBuilder();
        b.append("Senses ").append(Senses.enabled ? "ON" : "OFF").append(stealthy() ? " · STEALTH" : "")
                .append(" · ambushes ").append(ambushes).append("/").append(stealthHits)
                .append(String.format(Locale.ROOT, " (last %.0f°, first: %s)", lastHitAngle, firstHit))
                .append(" · target ").append(self.getTarget() == null ? "none" : self.getTarget().getName().getString()).append('\n');
        for (var en : tracks.int2ObjectEntrySet()) {
            Track t = en.getValue();
            Entity e = self.level().getEntity(en.getIntKey());
            String name = e == null ? "#" + en.getIntKey() : e.getName().getString();
            b.append(String.format(Locale.ROOT, "  %s: meter %.2f vis %.2f%s%s%n", name,
                    t.meter, t.lastVis, t.noticed ? " NOTICED" : t.meter >= SUSPICIOUS ? " suspicious" : "",
                    t.heard ? " (heard)" : ""));
        }
        long now = self.level().getGameTime();
        for (Stimulus s : stimuli) b.append(String.format(Locale.ROOT,
                "  sound %.2f '%s' at %.0f %.0f %.0f, %ds ago%s%n",
                s.strength(), s.what(), s.pos().x, s.pos().y, s.pos().z, (now - s.tick()) / 20,
                s.fuse() ? " FUSE" : ""));
        if (tracks.isEmpty() && stimuli.isEmpty()) b.append("  nothing has her attention\n");
        if (self.getOwner() instanceof Player o)
            b.append("  his ").append(PlayerActivity.describe(o));
        return b.toString();
    }

    /** Has she noticed this entity. */
    public boolean hasNoticed(Entity e) {
        Track t = tracks.get(e.getId());
        return t != null && t.noticed;
    }

    public float meterOf(Entity e) {
        Track t = tracks.get(e.getId());
        return t == null ? 0 : t.meter;
    }
}
