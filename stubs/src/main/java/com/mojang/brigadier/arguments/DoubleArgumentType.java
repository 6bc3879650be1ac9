// Stand-in for Mojang's brigadier DoubleArgumentType, written from the mod's calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A double argument with bounds. */
public final class DoubleArgumentType implements ArgumentType<Double> {
    private final double min, max;
    private DoubleArgumentType(double min, double max) { this.min = min; this.max = max; }

    public static DoubleArgumentType doubleArg() { return doubleArg(-Double.MAX_VALUE); }
    public static DoubleArgumentType doubleArg(double min) { return doubleArg(min, Double.MAX_VALUE); }
    public static DoubleArgumentType doubleArg(double min, double max) { return new DoubleArgumentType(min, max); }
    public static double getDouble(CommandContext<?> ctx, String name) { return ctx.getArgument(name, Double.class); }

    @Override public Double parse(StringReader r) throws CommandSyntaxException {
        int start = r.getCursor();
        double v = r.readDouble();
        if (v < min) { r.setCursor(start); throw r.error("Double must not be less than " + min + ", found " + v); }
        if (v > max) { r.setCursor(start); throw r.error("Double must not be more than " + max + ", found " + v); }
        return v;
    }
}
