package com.lanvetix.wanderers.companion.party;

import com.lanvetix.wanderers.companion.CommandMode;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.social.CombatRole;
import com.lanvetix.wanderers.companion.social.CompanionClassification;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Role-based party formation, derived from each companion's
 * CompanionClassification role. Marching uses {@link #marchOrder} and
 * {@link #travelSlot} (an offset in the owner's yaw frame); combat uses
 * {@link #combatStand} (a fanned point around the target at the preferred
 * range). Same-role members are spread apart by their slot index.
 */
public final class PartyFormation {
    /** How close to its slot counts as "arrived". */
    public static final double SLOT_REACHED = 1.6;
    /** Party-detection radius around the owner. */
    private static final double PARTY_RANGE = 24.0;
    /** Lateral spread between the two members of a same-role pair (blocks). */
    private static final double PAIR_SPREAD = 1.2;
    /** Depth stagger between a same-role pair. */
    private static final double PAIR_DEPTH = 0.9;

    private PartyFormation() {}

    /** Column depth (lower = nearer the front): anchors first, duelists next,
     *  healers and supports, then casters and summoners, assassins at the very
     *  back. Unknown roles sit in the middle band. */
    public static int marchOrder(CompanionEntity companion) {
        CombatRole role = roleOf(companion);
        // A null role gets depth 3. No named role uses 3, so unknown roles march between healers
        // and casters.
        if (role == null) return 3;
        switch (role) {
            case BRUISER:
            case TANK:
            case PALADIN:
                return 0;
            case DUELIST:
                return 1;
            case HEALER:
            case SUPPORT:
                return 2;
            case CASTER:
            case SUMMONER:
                return 4;
            case ASSASSIN:
                return 5;
            default:
                return 3;
        }
    }

    /** World position this companion marches toward under {@code owner}: an
     *  offset in the owner's yaw frame (forward / right), so the column follows
     *  the owner wherever she turns. Sides alternate down each pair so two
     *  same-role companions don't stack on the same block. */
    public static Vec3 travelSlot(CompanionEntity companion, LivingEntity owner) {
        int index = slotIndex(companion, owner);
        CombatRole role = roleOf(companion);
        int tier = index / 2;                 // depth rank within the pair
        // Even indices take the right side and odd indices the left.
        double side = (index % 2 == 0) ? 1.0 : -1.0;
        double forward;
        double right;
        // A null role gets the same offsets as the default branch.
        if (role == null) { forward = -2.8; right = 1.6; }
        else switch (role) {
            case BRUISER:
            case TANK:
            case PALADIN:
                forward = 2.6; right = 1.4; break;   // anchors rest close ahead
            case DUELIST:
                forward = 0.5; right = 3.0; break;   // flanks wide, level
            case HEALER:
            case SUPPORT:
                forward = -2.4; right = 0.9; break;  // stays near the owner
            case ASSASSIN:
                forward = -4.5; right = 2.2; break;  // ranges furthest behind
            case CASTER:
            case SUMMONER:
                forward = -3.2; right = 2.0; break;  // holds the rear corner
            default:
                forward = -2.8; right = 1.6; break;
        }
        // Step the same-role pair back so they don't stack side by side.
        forward -= tier * PAIR_DEPTH;
        // Example for tanks: index 1 gives forward 2.6, right -1.4. Index 2 gives forward 2.6 -
        // 0.9 = 1.7, right (1.4 + 1.2) = 2.6.
        right = (right + tier * PAIR_SPREAD) * side;
        return toWorld(owner, forward, right);
    }

    /** A fighting stand around {@code target} at {@code preferredRange}: the
     *  fan faces the owner (or this companion when no owner is in the same
     *  level), and members fan out alternately left and right by slot index. */
    public static Vec3 combatStand(CompanionEntity companion, LivingEntity target, double preferredRange) {
        LivingEntity owner = companion.getOwner();
        Vec3 from = (owner != null && owner.level() == companion.level())
                ? owner.position() : companion.position();
        Vec3 axis = from.subtract(target.position());
        double axisLen = Math.sqrt(axis.x * axis.x + axis.z * axis.z);
        // When the owner stands almost on the target, the axis has no usable direction, so it
        // falls back to +x.
        if (axisLen < 0.1) { axis = new Vec3(1, 0, 0); axisLen = 1.0; }
        double dx = axis.x / axisLen;
        double dz = axis.z / axisLen;

        // Without an owner, every member takes index 0 and the same stand.
        int index = owner == null ? 0 : slotIndex(companion, owner);
        int band = index / 2;
        double sign = (index % 2 == 0) ? 1.0 : -1.0;
        // Rotate the axis by an alternating bearing that widens with each pair.
        double bearing = Math.toRadians(22.0 * band * sign
                + ((index % 2 == 0) ? 11.0 : -11.0));
        double cos = Math.cos(bearing);
        double sin = Math.sin(bearing);
        // A standard 2D rotation of the unit axis by the bearing.
        double fanDx = dx * cos - dz * sin;
        double fanDz = dx * sin + dz * cos;
        // Height is copied from the target. The axis ignores Y.
        return new Vec3(target.getX() + fanDx * preferredRange, target.getY(),
                target.getZ() + fanDz * preferredRange);
    }

    /** Index of {@code companion} among {@code owner}'s like-role following
     *  party. A lone member gets 0. Deterministic (sorted by profile id) so
     *  every member agrees on who takes which spot. */
    public static int slotIndex(CompanionEntity companion, LivingEntity owner) {
        List<CompanionEntity> party = new ArrayList<>(owner.level().getEntitiesOfClass(CompanionEntity.class,
                owner.getBoundingBox().inflate(PARTY_RANGE),
                c -> c.isAlive() && c.isRecruited() && !c.isSpirit()
                        && owner.equals(c.getOwner()) && c.getCommandMode() == CommandMode.FOLLOW));
        // An empty or single-member party returns 0 without sorting.
        if (party.size() <= 1) return 0;
        // Ties in profile id keep the order the level returned them in.
        party.sort(Comparator.comparing(CompanionEntity::getProfileId));
        CombatRole mine = roleOf(companion);
        int index = 0;
        for (CompanionEntity other : party) {
            // If the companion isn't in this party, for example when it isn't on FOLLOW, the
            // result is the count of all same-role members.
            if (other == companion) break;
            // Unknown roles compare equal to each other (null == null), so they share one index
            // sequence.
            if (roleOf(other) == mine) index++;
        }
        return index;
    }

    public static CombatRole roleOf(CompanionEntity companion) {
        return CompanionClassification.of(ResourceLocation.parse(companion.getProfileId())).role();
    }

    /** Rotate an owner-local (forward, right) offset into a world position. */
    private static Vec3 toWorld(LivingEntity owner, double forward, double right) {
        // Uses the body yaw, so head turning alone doesn't move the column.
        double rad = owner.yBodyRot * Math.PI / 180.0;  // facing yaw, in radians
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);
        // forward = (-sin, cos) facing; right = (-cos, -sin) to the owner's right.
        double x = owner.getX() + forward * -sin + right * -cos;
        double z = owner.getZ() + forward * cos + right * -sin;
        return new Vec3(x, owner.getY(), z);
    }
}
