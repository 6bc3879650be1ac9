// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate, written from the mod's data.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.*;
import java.util.zip.GZIPInputStream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A structure file (data/{ns}/structure/{path}.nbt, gzipped NBT): its size and its blocks by palette index. */
public record StructureTemplate(BlockPos size, List<Map.Entry<BlockPos, BlockState>> blocks) {
    /** Reads "size", "palette" ([{Name}]; block properties are not applied) and "blocks" ([{pos, state}]). */
    @SuppressWarnings("unchecked")
    public static StructureTemplate read(InputStream raw) throws IOException {
        DataInputStream in = new DataInputStream(new GZIPInputStream(raw));
        if (in.readByte() != 10) throw new IOException("Not a compound");
        in.readUTF();
        Map<String, Object> root = (Map<String, Object>) payload(in, 10);
        List<BlockState> palette = new ArrayList<>();
        // Only the single "palette" list is read; Minecraft also accepts a "palettes" list of
        // alternatives and keeps each block's "nbt" entry and the "entities" list, which are
        // dropped here.
        for (Object p : (List<Object>) root.get("palette")) {
            Block b = BuiltInRegistries.BLOCK.get(ResourceLocation.parse((String) ((Map<String, Object>) p).get("Name")));
            palette.add((b == null ? Blocks.AIR : b).defaultBlockState());
        }
        List<Map.Entry<BlockPos, BlockState>> blocks = new ArrayList<>();
        for (Object o : (List<Object>) root.get("blocks")) {
            Map<String, Object> b = (Map<String, Object>) o;
            List<Object> pos = (List<Object>) b.get("pos");
            blocks.add(Map.entry(new BlockPos((Integer) pos.get(0), (Integer) pos.get(1), (Integer) pos.get(2)), palette.get((Integer) b.get("state"))));
        }
        List<Object> size = (List<Object>) root.get("size");
        return new StructureTemplate(new BlockPos((Integer) size.get(0), (Integer) size.get(1), (Integer) size.get(2)), blocks);
    }

    /** One NBT payload of the given tag type as plain Java values (maps, lists, numbers, strings, arrays). */
    private static Object payload(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 8: return in.readUTF();
            case 7: case 11: case 12: {
                int n = in.readInt();
                List<Object> out = new ArrayList<>();
                for (int k = 0; k < n; k++) out.add(payload(in, type == 7 ? 1 : type == 11 ? 3 : 4));
                return out;
            }
            case 9: {
                int t = in.readByte(), n = in.readInt();
                List<Object> out = new ArrayList<>();
                for (int k = 0; k < n; k++) out.add(payload(in, t));
                return out;
            }
            case 10: {
                Map<String, Object> out = new LinkedHashMap<>();
                for (int t; (t = in.readByte()) != 0; ) { String name = in.readUTF(); out.put(name, payload(in, t)); }
                return out;
            }
            default: throw new IOException("Bad NBT tag type " + type);
        }
    }
}
