package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.MoonFlower;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.joml.Vector3f;

/**
 * MoonlitMelancholy — the singer's moon domain. A field opens around the singer that blesses the
 * singer, its owner and their recruited companions with Strength and Speed, and spares each of
 * them one lethal hit per field. Also draws the wing particles of the cast and can carpet the
 * ground with display flowers.
 */
public final class MoonlitMelancholy {
    private MoonlitMelancholy() {}

    /** Base open-field duration and cooldown. */
    public static final int DURATION = 400;
    public static final int COOLDOWN = 1200;
    /** Delay before the domain opens during the cast. */
    public static final int OPEN_DELAY = 27;

    /** The casting gesture's total length. */
    public static final int CAST_TICKS = 40;
    /** Base field radius. */
    public static final double RADIUS = 21;
    public static final int REFRESH = 20;

    // Moon domain particle colours.
    private static final DustParticleOptions LILAC = new DustParticleOptions(new Vector3f(0.78f, 0.66f, 0.91f), 0.7f);
    private static final DustParticleOptions MOONWHITE = new DustParticleOptions(new Vector3f(0.94f, 0.95f, 1.0f), 0.8f);

    public static final double DOMAIN_BONUS = 1.4;
    public static final int REACTION_ICD = 20;

    /** One open field. Who is in it is read LIVE from the world — a teammate that wanders in
     *  benefits, one that wanders out does not — so the only per-field memory is who has already
     *  spent their one miracle in THIS domain. */
    private static final class Domain {
        /**
         * Fixed where the singer stood when the field opened; the field does not follow the
         * singer.
         */
        final net.minecraft.world.phys.Vec3 centre;
        final double radius;
        /**
         * One entry per ally that has already been spared in this field. A fresh Domain starts
         * empty.
         */
        final java.util.Set<java.util.UUID> graceSpent = new java.util.HashSet<>();
        Domain(net.minecraft.world.phys.Vec3 centre, double radius) {
            this.centre = centre;
            this.radius = radius;
        }

        boolean contains(net.minecraft.world.phys.Vec3 at) {
            // A sphere, not a column: height counts too. The boundary is inside. Radius 21
            // compares against 441.
            return at.distanceToSqr(centre) <= radius * radius;
        }
    }

    /**
     * Keys are held weakly, so a singer's entry goes once nothing else references it. The map is
     * shared by every level, so each reader filters by level and by the singer being alive.
     */
    private static final java.util.Map<CompanionEntity, Domain> DOMAINS = new java.util.WeakHashMap<>();

    /** Is this singer's domain open around {@code at}? */
    public static boolean inside(CompanionEntity singer, net.minecraft.world.phys.Vec3 at) {
        Domain d = DOMAINS.get(singer);
        // A dead singer's field counts as closed even while its entry is still in the map.
        return d != null && singer.isAlive() && d.contains(at);
    }

    /** Is ANY live domain covering {@code at} in this level? */
    public static boolean anyAt(Level level,
            net.minecraft.world.phys.Vec3 at) {
        if (DOMAINS.isEmpty()) {
            return false;
        }
        for (java.util.Map.Entry<CompanionEntity, Domain> e : DOMAINS.entrySet()) {
            if (e.getKey().level() == level && e.getKey().isAlive() && e.getValue().contains(at)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Moon Domain's ONE opportunity per ally per field: an ally standing inside their
     * singer's field is left at 1 HP with a moment of invulnerability. Returns true when the
     * miracle fired.
     */
    public static boolean tryGrace(LivingEntity ally) {
        if (!(ally.level() instanceof net.minecraft.server.level.ServerLevel level)
                || DOMAINS.isEmpty()) {
            return false;
        }
        java.util.UUID side = com.lanvetix.wanderers.companion.combat.Threat.sideOf(ally);
        for (java.util.Map.Entry<CompanionEntity, Domain> e : DOMAINS.entrySet()) {
            CompanionEntity singer = e.getKey();
            Domain d = e.getValue();
            if (singer.level() != level || !singer.isAlive() || !d.contains(ally.position())) {
                continue;
            }
            // Only the singer itself and allies on the singer's owner's side.
            boolean ours = ally == singer
                    || (side != null && side.equals(singer.getOwnerUUID()));
            // Set.add returns false for a repeat, so each ally is spared at most once per field.
            if (!ours || !d.graceSpent.add(ally.getUUID())) {
                continue;
            }
            ally.setHealth(1.0f);
            // Brief invulnerability so follow-up hits cannot finish the ally at once.
            ally.invulnerableTime = 20;
            ReactionFx.particles(level, ReactionFx.Kind.COL_GRACE, LunarReactions.MOONWHITE,
                    ally.getX(), ally.getY(0.6), ally.getZ(),
                    50, 0.5, 0.8, 0.5, 0.0);
            ReactionFx.particles(level, ReactionFx.Kind.COL_GRACE, net.minecraft.core.particles.ParticleTypes.END_ROD,
                    ally.getX(), ally.getY(0.6), ally.getZ(),
                    20, 0.3, 0.6, 0.3, 0.05);
            ReactionFx.send(level, ReactionFx.Kind.COL_GRACE, ally.position(), ally, Element.HYDRO, 0, 0);
            level.playSound(null, ally.blockPosition(), net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.4f);
            DevHooks.server.noteGrace(singer, ally);
            // Stops at the first field that qualifies, so overlapping fields never spend two
            // graces on one hit.
            return true;
        }
        return false;
    }

    /**
     * The lifesave test for players, at LivingDamageEvent.Pre: newDamage {@code >=} health means
     * "this hit kills", so a survivable hit costs nothing. Damage that bypasses invulnerability
     * is never graced.
     */
    @EventBusSubscriber(modid = "wanderers")
    public static final class GraceEvents {
        private GraceEvents() {}

        @SubscribeEvent
        static void onDamage(LivingDamageEvent.Pre event) {
            LivingEntity victim = event.getEntity();
            if (!(victim instanceof Player) || victim.level().isClientSide() || DOMAINS.isEmpty()) {
                return;
            }
            // Damage equal to current health counts as lethal. Only strictly survivable hits skip
            // the grace.
            if (event.getNewDamage() < victim.getHealth()) {
                return;
            }
            if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                return;
            }
            // Read before tryGrace, which drops health to 1.
            float before = victim.getHealth();
            if (tryGrace(victim)) {
                // Let the hit itself bring the player down to 1 HP.
                victim.setHealth(before);
                // Worked example: health 8 and a 20-point hit becomes a 7-point hit, leaving 1.
                // With health 0.5 the hit is cut to 0 and health stays at 0.5.
                event.setNewDamage(Math.max(0.0f, before - 1.0f));
            }
        }
    }

    public static final int WINGS_FORM_AT = 20;
    public static final int WINGS_GATHER_PEAK = 19;
    public static final int WINGS_FADE_AT = 41;
    public static final int WINGS_GONE_AT = 70;
    /** Tag carried by moon flower entities; any that join a level are discarded. */
    public static final String FLOWER_TAG = "wanderers_moonflower";
    /**
     * Repeats act as weights: allium 3 in 8, lily of the valley 2 in 8, the others 1 in 8 each.
     */
    private static final Block[] BLOOM = {Blocks.ALLIUM, Blocks.ALLIUM, Blocks.ALLIUM,
            Blocks.LILY_OF_THE_VALLEY, Blocks.LILY_OF_THE_VALLEY, Blocks.AZURE_BLUET,
            Blocks.WHITE_TULIP, Blocks.OXEYE_DAISY};
    private static final int MAX_FLOWERS = 90;
    private static final double ROOT_Y = 1.05;
    private static final double ROOT_BACK = 0.07;
    private static final double SPAN = 2.92;
    private static final double TIP_RISE = 1.44;
    private static final double TIP_DROP = 1.26;
    private static final double DEPTH = 0.16;
    private static final double GATHER_SPLIT = 0.16;

    /**
     * b[0] is the sideways axis. b[1] points behind the singer. At yaw 0 the singer faces +Z, b[0]
     * is (1,0,0) and b[1] is (0,0,-1).
     */
    private static net.minecraft.world.phys.Vec3[] basis(CompanionEntity singer) {
        float yaw = singer.yBodyRot * Mth.DEG_TO_RAD;
        return new net.minecraft.world.phys.Vec3[]{
                new net.minecraft.world.phys.Vec3(Mth.cos(yaw), 0, Mth.sin(yaw)),
                new net.minecraft.world.phys.Vec3(Mth.sin(yaw), 0, -Mth.cos(yaw))
        };
    }

    /** Particle density ramps up until {@code step} reaches 29. */
    public static void dissolve(CompanionEntity singer, net.minecraft.server.level.ServerLevel level, int step) {
        double p = Math.min(1.0, step / 29.0);
        // Count per wing: 3 at step 0 and 12 from step 29 on. Step 15 gives 3 + 4 = 7.
        int n = 3 + (int) (p * 9);
        RandomSource rng = level.getRandom();
        // Runs with side = -1 and side = +1, one pass per wing.
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < n; i++) {
                net.minecraft.world.phys.Vec3 at = wingPoint(singer, side, rng);
                ReactionFx.particles(level, ReactionFx.Kind.COL_DOMAIN, rng.nextBoolean() ? MOONWHITE : LILAC,
                        at.x, at.y, at.z, 1, 0.02, 0.05, 0.02, 0.014);
            }
        }
    }

    private static net.minecraft.world.phys.Vec3 wingRoot(CompanionEntity singer, int side) {
        net.minecraft.world.phys.Vec3[] b = basis(singer);
        return singer.position().add(b[1].scale(ROOT_BACK))
                .add(0, ROOT_Y, 0)
                .add(b[0].scale(side * DEPTH));
    }

    private static net.minecraft.world.phys.Vec3 wingPoint(CompanionEntity singer, int side,
            RandomSource rng) {
        net.minecraft.world.phys.Vec3[] b = basis(singer);
        // The square root skews t toward the tip (density 2t), so the spread is even across a fan
        // that widens outward.
        double t = Math.sqrt(rng.nextDouble());
        double out = t * SPAN;
        // At the root (t = 0) points sit at ROOT_Y. At the tip they range from 1.26 below to 1.44
        // above it.
        double y = ROOT_Y + (rng.nextDouble() * (TIP_RISE + TIP_DROP) - TIP_DROP) * t;
        return singer.position().add(b[1].scale(ROOT_BACK + rng.nextDouble() * 0.16))
                .add(0, y, 0)
                .add(b[0].scale(side * out));
    }

    public static void gather(CompanionEntity singer, net.minecraft.server.level.ServerLevel level, int step) {
        double p = Math.min(1.0, step / 20.0);
        // The sphere shrinks from 3.04 at step 0 to 0.12 from step 20 on.
        double r = SPAN * (1.0 - p) + 0.12;
        RandomSource rng = level.getRandom();
        for (int side = -1; side <= 1; side += 2) {
            net.minecraft.world.phys.Vec3 wing = wingRoot(singer, side);
            // Grows by one per step with no cap. Step 20 gives 24 per wing.
            int n = 4 + step;
            for (int i = 0; i < n; i++) {
                double a = rng.nextDouble() * Math.PI * 2;
                double e = (rng.nextDouble() - 0.5) * 1.5;
                net.minecraft.world.phys.Vec3 from = wing.add(Math.cos(a) * r, e * r, Math.sin(a) * r);
                // Aims 24% of the way back to the wing root, so motes converge on it.
                net.minecraft.world.phys.Vec3 go = wing.subtract(from).scale(0.24);
                // The count is 0 and the speed 1.0, so go sits in the offset slots, as vanilla
                // sendParticles does for a directed particle.
                ReactionFx.particles(level, ReactionFx.Kind.COL_DOMAIN, i % 2 == 0 ? LILAC : MOONWHITE,
                        from.x, from.y, from.z, 0, go.x, go.y, go.z, 1.0);
            }
        }
    }

    public static void formed(CompanionEntity singer, net.minecraft.server.level.ServerLevel level) {
        for (int side = -1; side <= 1; side += 2) {
            net.minecraft.world.phys.Vec3 wing = wingRoot(singer, side);
            ReactionFx.particles(level, ReactionFx.Kind.COL_DOMAIN, MOONWHITE,
                    wing.x, wing.y, wing.z, 18, 0.20, 0.28, 0.20, 0.02);
            ReactionFx.particles(level, ReactionFx.Kind.COL_DOMAIN, net.minecraft.core.particles.ParticleTypes.END_ROD,
                    wing.x, wing.y, wing.z, 10, 0.16, 0.24, 0.16, 0.03);
        }
    }

    /** Live tuning. The param ADDS to the defaults rather than replacing them, so a dial left at
     *  0 means "as authored". */
    public static int durationFor(CompanionEntity singer) {
        // Truncated to whole ticks. A param of 100 gives 500; a negative param shortens the field.
        return DURATION + (int) singer.abilityParam("trilune_blessing", "duration_ticks");
    }

    public static double radiusFor(CompanionEntity singer) {
        return RADIUS + singer.abilityParam("trilune_blessing", "radius");
    }

    /** Who the field touches: the singer, its owner, and recruited companions of the same owner. */
    public static List<LivingEntity> within(CompanionEntity singer, net.minecraft.server.level.ServerLevel level, double radius) {
        Domain d = DOMAINS.get(singer);
        // With no open field the singer's own position stands in, so this also works before open.
        net.minecraft.world.phys.Vec3 centre = d != null ? d.centre : singer.position();
        List<LivingEntity> out = new ArrayList<>();
        LivingEntity owner = singer.getOwner();
        if (singer.position().distanceToSqr(centre) <= radius * radius) {
            out.add(singer);
        }
        if (owner != null && owner.isAlive() && owner.position().distanceToSqr(centre) <= radius * radius) {
            out.add(owner);
        }
        // The box is a cube. The distance check below trims it back to the sphere.
        for (CompanionEntity mate : level.getEntitiesOfClass(CompanionEntity.class,
                new net.minecraft.world.phys.AABB(centre, centre).inflate(radius),
                c -> c != singer && c.isAlive() && c.isRecruited()
                        && owner != null && owner.equals(c.getOwner()))) {
            if (mate.position().distanceToSqr(centre) <= radius * radius) {
                out.add(mate);
            }
        }
        return out;
    }

    public static void open(CompanionEntity singer, net.minecraft.server.level.ServerLevel level,
            double radius, int duration) {
        // Must come before bless: within reads the centre from this entry. Reopening replaces the
        // old Domain, so every ally gets a new grace.
        DOMAINS.put(singer, new Domain(singer.position(), radius));
        ReactionFx.send(level, ReactionFx.Kind.COL_DOMAIN, singer.position(), null, Element.HYDRO,
                ReactionFx.radiusFlags(radius), duration);
        ReactionFx.send(level, ReactionFx.Kind.COL_DOMAIN_FLOOR, singer.position(), null,
                Element.HYDRO, ReactionFx.radiusFlags(radius), duration);
        bless(singer, level, radius, duration);
        // The field carpets its ground with moon flowers; close() withers them.
        bloom(singer, level, radius);
        level.playSound(null, singer.blockPosition(),
                net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                net.minecraft.sounds.SoundSource.NEUTRAL, 1f, 0.6f);
    }

    public static void bless(CompanionEntity singer, net.minecraft.server.level.ServerLevel level,
            double radius, int remaining) {
        // At least 20 ticks, even when little or no time remains.
        int span = Math.max(20, remaining);
        for (LivingEntity ally : within(singer, level, radius)) {
            ally.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.DAMAGE_BOOST, span, 0, true, true, true));
            ally.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.MOVEMENT_SPEED, span, 0, true, true, true));
        }
    }

    public static void close(CompanionEntity singer, net.minecraft.server.level.ServerLevel level,
            double radius) {
        // Returns null when no field was open. Visuals are then left alone, but flowers are still
        // withered.
        Domain gone = DOMAINS.remove(singer);
        if (gone != null) {
            // Clear the field's visuals where it stood.
            ReactionFx.send(level, ReactionFx.Kind.COL_DOMAIN, gone.centre, null, Element.HYDRO, 0, 0);
            ReactionFx.send(level, ReactionFx.Kind.COL_DOMAIN_FLOOR, gone.centre, null, Element.HYDRO, 0, 0);
        }
        wither(singer, level);
    }

    private static void bloom(CompanionEntity singer, net.minecraft.server.level.ServerLevel level, double radius) {
        List<net.minecraft.world.entity.Entity> sown = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        BlockPos centre = singer.blockPosition();
        RandomSource rng = level.getRandom();
        // Deliberately sparse: about a hundred chances spread over the whole field, at most
        // 0.34 per block, and never more than MAX_FLOWERS flowers.
        float chance = (float) Math.min(0.34, 99.00000000000001 / (Math.PI * radius * radius));
        for (int dx = -r; dx <= r && sown.size() < MAX_FLOWERS; dx++) {
            for (int dz = -r; dz <= r && sown.size() < MAX_FLOWERS; dz++) {
                // Trims the square scan to a disc. Height is not checked here; surface() handles
                // it.
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }
                if (rng.nextFloat() > chance) {
                    continue;
                }
                // Blocks with no standable surface are skipped and do not count toward
                // MAX_FLOWERS.
                BlockPos at = surface(level, centre.offset(dx, 0, dz));
                if (at != null) {
                    net.minecraft.world.entity.Entity flower = plant(level, at,
                            BLOOM[rng.nextInt(BLOOM.length)].defaultBlockState(), rng);
                    if (flower != null) {
                        sown.add(flower);
                    }
                }
            }
        }
        singer.setMoonlitFlowers(sown);
    }

    private static net.minecraft.world.entity.Entity plant(net.minecraft.server.level.ServerLevel level,
            BlockPos at, net.minecraft.world.level.block.state.BlockState state, RandomSource rng) {
        MoonFlower display = com.lanvetix.wanderers.registry.ModEntities.MOON_FLOWER.get().create(level);
        // When creation fails, nothing is planted and the caller skips the flower.
        if (display == null) {
            return null;
        }
        // Build the flower with its block state already in its load data, so it never exists
        // without knowing what it is.
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        net.minecraft.nbt.ListTag pos = new net.minecraft.nbt.ListTag();
        // Offset up to 0.2 either way on x and z from the block corner.
        pos.add(net.minecraft.nbt.DoubleTag.valueOf(at.getX() + (rng.nextDouble() - 0.5) * 0.4));
        pos.add(net.minecraft.nbt.DoubleTag.valueOf(at.getY()));
        pos.add(net.minecraft.nbt.DoubleTag.valueOf(at.getZ() + (rng.nextDouble() - 0.5) * 0.4));
        net.minecraft.nbt.ListTag zero = new net.minecraft.nbt.ListTag();
        zero.add(net.minecraft.nbt.DoubleTag.valueOf(0));
        zero.add(net.minecraft.nbt.DoubleTag.valueOf(0));
        zero.add(net.minecraft.nbt.DoubleTag.valueOf(0));
        net.minecraft.nbt.ListTag rot = new net.minecraft.nbt.ListTag();
        rot.add(net.minecraft.nbt.FloatTag.valueOf(0));
        rot.add(net.minecraft.nbt.FloatTag.valueOf(0));
        tag.put("Pos", pos);
        tag.put("Motion", zero);
        tag.put("Rotation", rot);
        tag.putBoolean("NoGravity", true);
        tag.put("block_state", net.minecraft.nbt.NbtUtils.writeBlockState(state));
        // Loaded before addFreshEntity, so the flower enters the level with its state already set.
        display.load(tag);
        level.addFreshEntity(display);
        // Tagged once it has joined, so the sweeper lets this flower in but drops it on a reload.
        display.addTag(FLOWER_TAG);
        return display;
    }

    /** Safe removal only — the underlying world surface is intentionally untouched. */
    public static void wither(CompanionEntity singer, net.minecraft.server.level.ServerLevel level) {
        // Flowers already gone are skipped. The list is cleared either way.
        for (net.minecraft.world.entity.Entity flower : singer.getMoonlitFlowers()) {
            if (flower.isAlive()) {
                ReactionFx.particles(level, ReactionFx.Kind.COL_DOMAIN,
                        net.minecraft.core.particles.ParticleTypes.END_ROD,
                        flower.getX() + 0.5, flower.getY() + 0.2, flower.getZ() + 0.5,
                        1, 0.1, 0.05, 0.1, 0.01);
                flower.discard();
            }
        }
        singer.setMoonlitFlowers(List.of());
    }

    /** Moon flowers never survive a reload: any that join a level are dropped at once. */
    @EventBusSubscriber(modid = "wanderers")
    public static final class Sweeper {
        private Sweeper() {}

        @SubscribeEvent
        static void onJoin(EntityJoinLevelEvent event) {
            // Fires for fresh spawns as well as loads from disk. Any entity carrying the tag at
            // that moment is discarded, whatever its type.
            if (event.getEntity().getTags().contains(FLOWER_TAG)) {
                event.getEntity().discard();
            }
        }
    }

    private static BlockPos surface(net.minecraft.server.level.ServerLevel level, BlockPos near) {
        // Scans from 3 above down to 4 below and takes the highest air block over a sturdy top
        // face. Returns null when none is found.
        for (int dy = 3; dy >= -4; dy--) {
            BlockPos at = near.offset(0, dy, 0);
            if (level.getBlockState(at).isAir()
                    && level.getBlockState(at.below()).isFaceSturdy(level, at.below(), net.minecraft.core.Direction.UP)) {
                return at;
            }
        }
        return null;
    }
}
