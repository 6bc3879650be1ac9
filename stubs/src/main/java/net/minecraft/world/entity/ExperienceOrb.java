// Stand-in for Minecraft's net.minecraft.world.entity.ExperienceOrb, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Experience points lying in the world; a touching player gains them. */
public class ExperienceOrb extends Entity {
    private int value;
    private int age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        setYRot((float) (level.random.nextDouble() * 360.0));
        setDeltaMovement((level.random.nextDouble() * 0.2 - 0.1) * 2.0, level.random.nextDouble() * 0.2 * 2.0, (level.random.nextDouble() * 0.2 - 0.1) * 2.0);
        this.value = value;
    }

    /** Splits the amount into orbs of vanilla sizes at the position. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        while (amount > 0) {
            int v = getExperienceValue(amount);
            amount -= v;
            // Each piece always spawns a new orb, while vanilla first tries to merge it into a
            // nearby orb of the same value.
            level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, v));
        }
    }

    public static int getExperienceValue(int amount) {
        int[] sizes = {2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3, 1};
        for (int s : sizes) if (amount >= s) return s;
        return 1;
    }

    public int getValue() { return value; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected double getDefaultGravity() { return 0.03; }

    @Override
    public void tick() {
        super.tick();
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        float f = onGround() ? 0.54F : 0.98F;
        setDeltaMovement(getDeltaMovement().multiply(f, 0.98, f));
        if (++age >= 6000) discard();
    }

    @Override
    public void playerTouch(Player player) {
        // The whole value is given at once, while vanilla also sets a pickup delay and first
        // spends points repairing Mending items.
        if (level().isClientSide() || isRemoved()) return;
        player.giveExperiencePoints(value);
        discard();
    }

    @Override
    public boolean isAttackable() { return false; }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("Value", (short) value);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        age = tag.getShort("Age");
        value = tag.getShort("Value");
    }
}
