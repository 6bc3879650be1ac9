package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.home.Furniture;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Idle life of a resident at its home base. Every pause it either visits a nearby object
 * (sitting on seats, looking at the rest) or strolls to a point inside its restriction,
 * preferring roofed spots.
 */
public class CompanionHomeLifeGoal extends Goal {

    private static final int MIN_PAUSE = 100;
    private static final int PAUSE_SPREAD = 200;
    private static final int TRIES = 8;
    /** Chance that a stroll prefers roofed spots. */
    private static final float INDOOR_BIAS = 0.75F;
    /** Kept clear of the restriction edge when picking points. */
    private static final float EDGE_MARGIN = 2.0F;
    /** Odds that an errand visits an object rather than a random point. */
    private static final float FOCUS_CHANCE = 0.45F;
    /** How far the resident looks for something worth walking to. */
    private static final int FOCUS_REACH = 6;
    /**
     * Vertical reach of the object search, in blocks above and below.
     */
    private static final int FOCUS_RISE = 2;
    /** How long to linger at an object, and how long to sit on a seat. */
    private static final int DWELL_MIN = 80;
    private static final int DWELL_SPREAD = 100;
    private static final int SIT_MIN = 300;
    private static final int SIT_SPREAD = 600;
    /**
     * Seat weighting constant; the seat choice below uses a fixed 0.75 chance instead.
     */
    private static final float SEAT_BIAS = 3.0F;
    /** Number of recently visited objects excluded from selection. */
    private static final int FOCUS_MEMORY = 3;

    private final CompanionEntity companion;
    private final double speed;
    private int cooldown;

    /** The object visited this errand, or null (plain stroll). */
    private BlockPos focus;
    /** Whether this errand ends in sitting rather than looking. */
    private boolean focusIsSeat;
    private int dwell;
    /** Visited lately, oldest first; excluded from selection. */
    private final ArrayDeque<BlockPos> lastFocuses = new ArrayDeque<>();

    public CompanionHomeLifeGoal(CompanionEntity companion, double speed) {
        this.companion = companion;
        this.speed = speed;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    /** true when this goal has any right to touch the mob. */
    private boolean resident() {
        // Only unrecruited residents with a home base and a restriction area, and not asleep or
        // interacting.
        return !companion.isRecruited() && companion.getHomeBaseId() != 0
                && companion.hasRestriction()
                && !companion.isSleeping() && !companion.isInteracting();
    }

    @Override
    public boolean canUse() {
        // The cooldown counts down only on canUse calls that pass resident(), so it pauses while
        // the resident is busy.
        if (!resident() || cooldown-- > 0) return false;
        // Starts only once any earlier path is finished.
        return this.companion.getNavigation().isDone();
    }

    @Override
    public boolean canContinueToUse() {
        if (!resident()) return false;
        // Walking, or staying and looking at their focus until the errand wears off.
        return !this.companion.getNavigation().isDone() || dwell > 0 || focus != null;
    }

    @Override
    public void tick() {
        if (focus == null) return; // plain stroll: nav drives, nothing to do
        // Wait until the walk is over.
        if (!this.companion.getNavigation().isDone()) return;
        // Dwell 0 after arrival means the stay has not begun; it is set once here.
        if (dwell == 0) {
            // A seat that can't be used falls back to looking at it like any other object.
            if (focusIsSeat && this.companion.canSit()) {
                sitDown();
                dwell = SIT_MIN + this.companion.getRandom().nextInt(SIT_SPREAD);
            } else {
                dwell = DWELL_MIN + this.companion.getRandom().nextInt(DWELL_SPREAD);
                this.companion.playActionAnim("interact");
            }
        }
        // Sitting sets its own facing, so only standing visitors turn to look.
        if (!this.companion.isSitting()) this.companion.getLookControl()
                .setLookAt(Vec3.atCenterOf(focus));
        // Once the dwell runs out, the focus clears and canContinueToUse ends the goal when
        // navigation is also done.
        if (--dwell <= 0) {
            dwell = 0;
            focus = null; // errand done
        }
    }

    @Override
    public void stop() {
        // Also frees the seat claim, so peers may pick the seat again.
        this.companion.setSitting(false);
        this.companion.setSitTargetBlock(null);
        focus = null;
        focusIsSeat = false;
        dwell = 0;
    }

    /**
     * Sit on the focused seat, raised by the seat's lift and facing the way it faces.
     */
    private void sitDown() {
        // Stops navigation before moving onto the seat so the path doesn't pull the companion off.
        this.companion.getNavigation().stop();
        BlockState state = this.companion.level().getBlockState(focus);
        double lift = Furniture.lift(state, this.companion.level(), focus);
        // Face the way the block does, if it has a facing.
        float yaw = this.companion.getYRot();
        for (Property<?> property : state.getProperties()) {
            // Only the horizontal FACING property sets the yaw; other blocks keep the current yaw.
            if (property == HorizontalDirectionalBlock.FACING) {
                yaw = state.getValue(HorizontalDirectionalBlock.FACING).toYRot();
                break;
            }
        }
        this.companion.moveTo(focus.getX() + 0.5D, focus.getY() + lift, focus.getZ() + 0.5D, yaw, 0.0F);
        this.companion.setDeltaMovement(Vec3.ZERO);
        this.companion.setYBodyRot(yaw);
        this.companion.setYHeadRot(yaw);
        this.companion.setSitting(true);
    }

    @Override
    public void start() {
        focus = null;
        dwell = 0;
        // Sometimes visit an object; if that fails, stroll to a random point instead.
        if (this.companion.getRandom().nextFloat() < FOCUS_CHANCE && goToSomething()) {
            cooldown = MIN_PAUSE + this.companion.getRandom().nextInt(PAUSE_SPREAD);
            return;
        }
        BlockPos anchor = this.companion.getRestrictCenter();
        // Keeps at least 3 blocks of range even in a small restriction.
        double range = Math.max(3.0, this.companion.getRestrictRadius() - EDGE_MARGIN);
        boolean preferIn = this.companion.getRandom().nextFloat() < INDOOR_BIAS;
        for (int attempt = 0; attempt < TRIES; attempt++) {
            double angle = this.companion.getRandom().nextDouble() * Math.PI * 2;
            double distance = 1 + this.companion.getRandom().nextDouble() * range;
            double x = anchor.getX() + 0.5D + Math.cos(angle) * distance;
            double z = anchor.getZ() + 0.5D + Math.sin(angle) * distance;
            // Checks the block above the anchor level, the height where the resident would stand.
            BlockPos spot = BlockPos.containing(x, anchor.getY() + 1, z);
            // Prefer roofed spots, but accept any in the last two tries.
            if (!this.companion.isWithinRestriction(spot)) continue;
            // When preferring indoors, the first 6 tries skip open sky; the last 2 take any spot.
            if (preferIn && !roofed(spot) && attempt < TRIES - 2) continue;
            // Stops at the first reachable point; if all 8 tries fail, the resident just waits for
            // the cooldown.
            if (this.companion.getNavigation().moveTo(x, anchor.getY(), z, this.speed)) break;
        }
        cooldown = MIN_PAUSE + this.companion.getRandom().nextInt(PAUSE_SPREAD);
    }

    /**
     * Pick and walk to an object worth an errand, mostly a seat when one is around.
     * True if a walk started.
     */
    private boolean goToSomething() {
        BlockPos center = this.companion.blockPosition();
        // Seats other companions have claimed are skipped.
        Set<BlockPos> claimed = seatsClaimedByPeers();
        List<BlockPos> worthLooking = new ArrayList<>();
        for (int dx = -FOCUS_REACH; dx <= FOCUS_REACH; dx++) {
            for (int dz = -FOCUS_REACH; dz <= FOCUS_REACH; dz++) {
                for (int dy = -FOCUS_RISE; dy <= FOCUS_RISE; dy++) {
                    BlockPos candidate = center.offset(dx, dy, dz);
                    if (!this.companion.isWithinRestriction(candidate)) continue;
                    // Skips the last 3 places visited so visits rotate.
                    if (lastFocuses.contains(candidate)) continue;
                    if (worthALook(candidate) && !claimed.contains(candidate)) {
                        // Copied with immutable() so the list keeps its own positions.
                        worthLooking.add(candidate.immutable());
                    }
                }
            }
        }
        if (worthLooking.isEmpty()) return false;
        List<BlockPos> seats = new ArrayList<>();
        for (BlockPos candidate : worthLooking) {
            if (Furniture.isSeat(this.companion.level().getBlockState(candidate))) {
                seats.add(candidate);
            }
        }
        // Mostly seats when there are any.
        BlockPos pick = !seats.isEmpty() && this.companion.getRandom().nextFloat() < 0.75F
                ? seats.get(this.companion.getRandom().nextInt(seats.size()))
                : worthLooking.get(this.companion.getRandom().nextInt(worthLooking.size()));
        focusIsSeat = Furniture.isSeat(this.companion.level().getBlockState(pick));
        // If the path can't start, returns false; focus stays null and no memory is recorded.
        if (!this.companion.getNavigation().moveTo(pick.getX() + 0.5D, pick.getY(),
                pick.getZ() + 0.5D, this.speed)) {
            return false;
        }
        focus = pick;
        // Claim the seat while walking so other residents don't pick it too.
        if (focusIsSeat) {
            this.companion.setSitTargetBlock(pick);
        }
        lastFocuses.addLast(pick);
        while (lastFocuses.size() > FOCUS_MEMORY) lastFocuses.removeFirst();
        return true;
    }

    /** Seats already claimed by other companions nearby. */
    private Set<BlockPos> seatsClaimedByPeers() {
        Set<BlockPos> claimed = new HashSet<>();
        for (CompanionEntity peer : this.companion.level().getEntitiesOfClass(CompanionEntity.class,
                this.companion.getBoundingBox().inflate(12.0), p -> p != this.companion)) {
            BlockPos reserved = peer.getSitTargetBlock();
            if (reserved != null) claimed.add(reserved);
        }
        return claimed;
    }

    /** Seats, workstations, fires and small plants worth a visit. */
    private boolean worthALook(BlockPos pos) {
        BlockState state = this.companion.level().getBlockState(pos);
        if (Furniture.isSeat(state)) return true;
        Block block = state.getBlock();
        return block == Blocks.CAMPFIRE || block == Blocks.SOUL_CAMPFIRE
                || block == Blocks.FURNACE || block == Blocks.SMOKER || block == Blocks.BLAST_FURNACE
                || block == Blocks.CRAFTING_TABLE || block == Blocks.LOOM
                || block == Blocks.SMITHING_TABLE || block == Blocks.CARTOGRAPHY_TABLE
                || block == Blocks.FLETCHING_TABLE || block == Blocks.BREWING_STAND
                || block == Blocks.ENCHANTING_TABLE || block == Blocks.CAULDRON
                || block == Blocks.WATER_CAULDRON || block == Blocks.COMPOSTER
                || block == Blocks.BOOKSHELF || block == Blocks.CHISELED_BOOKSHELF
                || block == Blocks.LECTERN || block == Blocks.FLOWER_POT
                || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.CANDLES)
                || state.is(BlockTags.SAPLINGS)
                || state.is(BlockTags.CROPS);
    }

    /** Open sky check: any motion-blocking block above the column counts as a roof. */
    private boolean roofed(BlockPos pos) {
        // A heightmap top above the spot means something solid overhead; leaves don't count.
        return this.companion.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                pos.getX(), pos.getZ()) > pos.getY();
    }
}
