// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.ChunkSerializer, written from the mod's calls.
package net.minecraft.world.level.chunk.storage;

import java.util.*;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Writes a chunk's written sections as palette + indices, and reads them back. */
public final class ChunkSerializer {
    private ChunkSerializer() {}

    public static CompoundTag write(ChunkAccess chunk) {
        CompoundTag tag = new CompoundTag();
        // Vanilla chunk data keeps the position in xPos and zPos, and each section's block states
        // as a palette with bit-packed long data. This stub writes X, Z and Sections with one int
        // per block, so its tags do not match vanilla chunk data in either direction.
        tag.putInt("X", chunk.getPos().x);
        tag.putInt("Z", chunk.getPos().z);
        ListTag sections = new ListTag();
        BlockState[][] all = chunk.sections();
        for (int i = 0; i < all.length; i++) {
            BlockState[] s = all[i];
            if (s == null) continue;
            Map<BlockState, Integer> palette = new LinkedHashMap<>();
            int[] data = new int[s.length];
            for (int k = 0; k < s.length; k++) data[k] = palette.computeIfAbsent(s[k], st -> palette.size());
            ListTag pal = new ListTag();
            for (BlockState st : palette.keySet()) pal.add(StringTag.valueOf(stateString(st)));
            CompoundTag sec = new CompoundTag();
            sec.putInt("Y", i);
            sec.put("Palette", pal);
            sec.put("Data", new IntArrayTag(data));
            sections.add(sec);
        }
        tag.put("Sections", sections);
        if (chunk.hasAttachments()) tag.put("Attachments", chunk.serializeAttachments());
        return tag;
    }

    public static void read(CompoundTag tag, ChunkAccess chunk) {
        if (tag.contains("Attachments")) chunk.deserializeAttachments(tag.getCompound("Attachments"));
        ListTag sections = tag.getList("Sections", Tag.TAG_COMPOUND);
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag sec = sections.getCompound(i);
            ListTag pal = sec.getList("Palette", Tag.TAG_STRING);
            BlockState[] palette = new BlockState[pal.size()];
            for (int p = 0; p < palette.length; p++) palette[p] = parseState(pal.getString(p));
            int[] data = sec.getIntArray("Data");
            BlockState[] states = new BlockState[data.length];
            for (int k = 0; k < data.length; k++) states[k] = palette[data[k]];
            chunk.setSection(sec.getInt("Y"), states);
        }
    }

    /** "minecraft:oak_door[facing=north,open=false]" */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String stateString(BlockState s) {
        ResourceLocation id = Blocks.idOf(s.getBlock());
        StringBuilder sb = new StringBuilder(id == null ? "minecraft:air" : id.toString());
        if (!s.getValues().isEmpty()) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            s.getValues().forEach((p, v) -> j.add(p.getName() + "=" + ((Property) p).getName((Comparable) v)));
            sb.append(j);
        }
        return sb.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockState parseState(String text) {
        int b = text.indexOf('[');
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(b < 0 ? text : text.substring(0, b)));
        if (block == null) return Blocks.AIR.defaultBlockState();
        BlockState state = block.defaultBlockState();
        if (b >= 0) {
            for (String kv : text.substring(b + 1, text.length() - 1).split(",")) {
                String[] p = kv.split("=", 2);
                Property prop = block.getStateDefinition().getProperty(p[0]);
                if (prop == null || p.length < 2) continue;
                Optional<Comparable> v = prop.getValue(p[1]);
                if (v.isPresent()) state = state.setValue(prop, v.get());
            }
        }
        return state;
    }
}
