package com.lanvetix.wanderers.companion.senses;

import com.lanvetix.wanderers.companion.CommandMode;
import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Moves her to the right vantage for what the player is doing: to one side
 * while building (a view down the work, not at it), alongside while fishing. */
public class SensesActivityGoal extends Goal {

	private static final double BUILD_CLEAR = 4.0;   // short of this she's in the way
	private static final double BUILD_STAND = 6.5;   // where she settles, off to the side
	private static final double FISH_NEAR = 2.5;

	private final CompanionEntity companion;
	private int ticks;

	public SensesActivityGoal(CompanionEntity companion) {
		this.companion = companion;
		// MOVE only, so goals that merely turn her head can run alongside.
		this.setFlags(EnumSet.of(Goal.Flag.MOVE));
	}

	@Override
	public boolean canUse() {
		// 144 is 12 blocks squared.
		if (!Senses.enabled || !companion.isRecruited() || companion.getTarget() != null
			|| companion.isCasting() || companion.isInteracting() || companion.isFlying()
			|| companion.getCommandMode() != CommandMode.FOLLOW
			|| !(companion.getOwner() instanceof Player owner)
			|| companion.distanceToSqr(owner) > 144.0)
			return false; // she falls back to following them first
		Vec3 dest = destination(owner);
		// canUse also issues the path. If no route is found, the goal never starts.
		return dest != null && companion.getNavigation().moveTo(dest.x, dest.y, dest.z, 0.9);
	}

	/** Where to go, or null to let follow handle it. */
	@Nullable
	private Vec3 destination(Player owner) {
		return switch (PlayerActivity.of(owner)) {
			case BUILDING -> {
				BlockPos placed = PlayerActivity.lastPlaced(owner);
				if (placed == null)
					yield null;
				Vec3 at = Vec3.atCenterOf(placed);
				// Horizontal offset only; height is ignored throughout.
				Vec3 off = companion.position().subtract(at).multiply(1, 0, 1);
				if (off.lengthSqr() >= BUILD_CLEAR * BUILD_CLEAR)
					yield null; // already off to the side, which is all it asks
				// move out along her own offset from the block, or the owner's
				// if she's right on top of it
				Vec3 dir = off.lengthSqr() < 0.01
					? owner.position().subtract(at).multiply(1, 0, 1)
					: off;
				if (dir.lengthSqr() < 0.01)
					dir = new Vec3(1, 0, 0); // everyone's on top of it; any flank will do
				// For example, standing one block east of the block sends her to 6.5 blocks east
				// of its centre, at her current height.
				Vec3 spot = at.add(dir.normalize().scale(BUILD_STAND));
				yield new Vec3(spot.x, companion.getY(), spot.z);
			}
			// abreast, not behind
			case FISHING -> {
				double d = companion.distanceTo(owner);
				// Half a block of slack beyond FISH_NEAR keeps small drift from triggering a
				// re-path.
				if (d <= FISH_NEAR + 0.5)
					yield null;
				// Somewhere that's land: either flank could be the lake itself.
				Vec3 look = owner.getLookAngle().multiply(1, 0, 1);
				if (look.lengthSqr() < 0.01)
					look = new Vec3(0, 0, 1);
				// Perpendicular to the owner's horizontal look. The left flank is tried first,
				// then the right.
				Vec3 left = new Vec3(look.z, 0, -look.x).normalize().scale(FISH_NEAR);
				for (Vec3 side : new Vec3[]{left, left.scale(-1)}) {
					Vec3 spot = owner.position().add(side);
					BlockPos feet = BlockPos.containing(spot);
					// A spot qualifies only with no fluid at the feet and a sturdy top face below.
					if (companion.level().getFluidState(feet).isEmpty()
						&& companion.level().getBlockState(feet.below())
							.isFaceSturdy(companion.level(), feet.below(), Direction.UP))
						yield spot;
				}
				yield null; // somewhere awkward is not somewhere better; just follow
			}
			default -> null;
		};
	}

	@Override
	public void start() {
		ticks = 0;
	}

	@Override
	public boolean canContinueToUse() {
		// At most 100 ticks (5 seconds) per run. After that canUse picks a fresh destination.
		return ++ticks < 100 && !companion.getNavigation().isDone()
			&& companion.getTarget() == null; // combat always outranks this
	}

	@Override
	public void stop() {
		// Clears the path so the move doesn't carry on after the goal ends.
		companion.getNavigation().stop();
	}
}
