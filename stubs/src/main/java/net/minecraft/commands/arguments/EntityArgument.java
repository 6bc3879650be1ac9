// Stand-in for Minecraft's EntityArgument, written from the mod's calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A player selector: a name, "@s" (the source) or "@p" (nearest player). */
public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    public static EntityArgument player() { return new EntityArgument(); }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, Selector.class).findSinglePlayer(ctx.getSource());
    }

    @Override public Selector parse(StringReader r) throws CommandSyntaxException {
        int start = r.getCursor();
        if (r.canRead() && r.peek() == '@') {
            r.skip();
            String kind = r.readUnquotedString();
            // Only @s and @p are read, with no [...] options and no UUIDs, while the game parses
            // the full selector syntax.
            if (!kind.equals("s") && !kind.equals("p")) { r.setCursor(start); throw r.error("Unknown selector type '@" + kind + "'"); }
            return new Selector("@" + kind);
        }
        String n = r.readUnquotedString();
        if (n.isEmpty()) throw r.error("Invalid name or UUID");
        return new Selector(n);
    }

    public record Selector(String text) {
        public ServerPlayer findSinglePlayer(CommandSourceStack src) throws CommandSyntaxException {
            if (text.equals("@s")) return src.getPlayerOrException();
            ServerPlayer best = null;
            double bestD = Double.MAX_VALUE;
            if (src.getServer() != null) {
                for (ServerLevel level : src.getServer().getAllLevels()) {
                    for (ServerPlayer p : level.players()) {
                        if (text.equals("@p")) {
                            if (level != src.getLevel()) continue;
                            double d = p.position().distanceToSqr(src.getPosition());
                            if (d < bestD) { bestD = d; best = p; }
                        } else if (p.getName().getString().equals(text)) {
                            return p;
                        }
                    }
                }
            }
            if (best == null) throw CommandSyntaxException.simple("No player was found");
            return best;
        }
    }
}
