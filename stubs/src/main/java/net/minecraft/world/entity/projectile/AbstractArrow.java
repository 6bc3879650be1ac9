// Stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractArrow, written from the mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** An arrow-like projectile with a pierce level. */
public abstract class AbstractArrow extends Projectile {
    private byte pierceLevel;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    /**
     * No synched data is defined, whereas Minecraft's arrow syncs its flags and pierce level.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public byte getPierceLevel() { return pierceLevel; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putByte("PierceLevel", pierceLevel);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        pierceLevel = tag.getByte("PierceLevel");
    }
}
