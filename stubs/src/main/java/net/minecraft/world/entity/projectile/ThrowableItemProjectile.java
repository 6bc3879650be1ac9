// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrowableItemProjectile, written from the mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A throwable that carries (and shows) an item stack. */
public abstract class ThrowableItemProjectile extends ThrowableProjectile {
    private ItemStack item = ItemStack.EMPTY;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) { super(type, level); }

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity shooter, Level level) {
        super(type, shooter, level);
    }

    /**
     * No synced item entry is defined, so the item stays a plain field and never reaches clients,
     * unlike the real class, which syncs it as entity data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public void setItem(ItemStack stack) { this.item = stack.copy(); }

    /**
     * An item never set gives ItemStack.EMPTY in this stub, where the real class falls back to its
     * default item.
     */
    public ItemStack getItem() { return item; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (!item.isEmpty()) tag.put("Item", item.save(level().registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        item = ItemStack.parseOptional(level().registryAccess(), tag.getCompound("Item"));
    }
}
