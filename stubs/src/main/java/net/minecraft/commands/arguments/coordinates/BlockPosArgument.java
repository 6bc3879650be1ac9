// Stand-in for Minecraft's BlockPosArgument, written from the mod's calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** "x y z" block coordinates; "~" and "~n" are relative to the source's position. */
public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> ctx, String name) {
        return ctx.getArgument(name, Coordinates.class).getBlockPos(ctx.getSource());
    }

    @Override public Coordinates parse(StringReader r) throws CommandSyntaxException {
        Part x = part(r);
        expectSpace(r);
        Part y = part(r);
        expectSpace(r);
        return new Coordinates(x, y, part(r));
    }

    private static void expectSpace(StringReader r) throws CommandSyntaxException {
        if (!r.canRead() || r.peek() != ' ') throw r.error("Incomplete (expected 3 coordinates)");
        r.skip();
    }

    private static Part part(StringReader r) throws CommandSyntaxException {
        // Rejected here; the game accepts ^ coordinates, measured along the source's facing.
        if (r.canRead() && r.peek() == '^') throw r.error("Local coordinates are not supported");
        boolean rel = r.canRead() && r.peek() == '~';
        if (rel) r.skip();
        if (rel && (!r.canRead() || r.peek() == ' ')) return new Part(true, 0);
        return new Part(rel, rel ? r.readDouble() : r.readInt());
    }

    public record Part(boolean relative, double value) {
        double get(double origin) { return relative ? origin + value : value; }
    }

    public record Coordinates(Part x, Part y, Part z) {
        public BlockPos getBlockPos(CommandSourceStack source) {
            Vec3 o = source.getPosition();
            return new BlockPos(Mth.floor(x.get(o.x)), Mth.floor(y.get(o.y)), Mth.floor(z.get(o.z)));
        }
    }
}
