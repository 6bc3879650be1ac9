// Stand-in for Minecraft's net.minecraft.world.entity.Display, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A render-only entity (no physics, no hitbox) showing a block or an item with a transformation. */
public abstract class Display extends Entity {
    private final Vector3f translation = new Vector3f();
    private final Vector3f scale = new Vector3f(1, 1, 1);
    private final Quaternionf leftRotation = new Quaternionf();
    private final Quaternionf rightRotation = new Quaternionf();

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * Defines nothing, so the transformation, block state and item are not synced entity data
     * here; Minecraft syncs them along with interpolation, billboard and other display settings.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public Vector3f getTranslation() { return translation; }

    public Vector3f getScale() { return scale; }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("transformation")) {
            CompoundTag tf = tag.getCompound("transformation");
            // Only the decomposed form with float lists of the right length is read; Minecraft
            // also accepts a 16-number matrix and axis-angle rotations.
            readVec(tf.getList("translation", Tag.TAG_FLOAT), translation);
            readVec(tf.getList("scale", Tag.TAG_FLOAT), scale);
            readQuat(tf.getList("left_rotation", Tag.TAG_FLOAT), leftRotation);
            readQuat(tf.getList("right_rotation", Tag.TAG_FLOAT), rightRotation);
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        CompoundTag tf = new CompoundTag();
        tf.put("translation", floats(translation.x, translation.y, translation.z));
        tf.put("scale", floats(scale.x, scale.y, scale.z));
        tf.put("left_rotation", floats(leftRotation.x, leftRotation.y, leftRotation.z, leftRotation.w));
        tf.put("right_rotation", floats(rightRotation.x, rightRotation.y, rightRotation.z, rightRotation.w));
        tag.put("transformation", tf);
    }

    private static void readVec(ListTag l, Vector3f out) {
        if (l.size() == 3) out.set(l.getFloat(0), l.getFloat(1), l.getFloat(2));
    }

    private static void readQuat(ListTag l, Quaternionf out) {
        if (l.size() == 4) out.set(l.getFloat(0), l.getFloat(1), l.getFloat(2), l.getFloat(3));
    }

    private static ListTag floats(float... v) {
        ListTag l = new ListTag();
        for (float f : v) l.add(net.minecraft.nbt.FloatTag.valueOf(f));
        return l;
    }

    /** Shows a block state. */
    public static class BlockDisplay extends Display {
        private BlockState blockState = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }

        public BlockState getBlockState() { return blockState; }

        public void setBlockState(BlockState state) { this.blockState = state; }

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            if (tag.contains("block_state")) blockState = net.minecraft.nbt.NbtUtils.readBlockState(tag.getCompound("block_state"));
        }

        @Override
        protected void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            tag.put("block_state", net.minecraft.nbt.NbtUtils.writeBlockState(blockState));
        }
    }

    /** Shows an item stack. */
    public static class ItemDisplay extends Display {
        private ItemStack item = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) { super(type, level); }

        public ItemStack getItemStack() { return item; }

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            if (tag.contains("item")) item = ItemStack.parseOptional(level().registryAccess(), tag.getCompound("item"));
        }

        @Override
        protected void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            // The item_display transform mode that Minecraft saves beside the item is absent here.
            if (!item.isEmpty()) tag.put("item", item.save(level().registryAccess()));
        }
    }
}
