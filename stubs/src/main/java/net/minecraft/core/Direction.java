// Stand-in for Minecraft's Direction, written from the mod's calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

/** The six block faces with their unit steps. */
public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, "down", 0, -1, 0, Axis.Y),
    UP(1, 0, -1, "up", 0, 1, 0, Axis.Y),
    NORTH(2, 3, 2, "north", 0, 0, -1, Axis.Z),
    SOUTH(3, 2, 0, "south", 0, 0, 1, Axis.Z),
    WEST(4, 5, 1, "west", -1, 0, 0, Axis.X),
    EAST(5, 4, 3, "east", 1, 0, 0, Axis.X);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};
    private final int data3d, opposite, data2d, sx, sy, sz;
    private final String name;
    private final Axis axis;

    Direction(int data3d, int opposite, int data2d, String name, int sx, int sy, int sz, Axis axis) {
        this.data3d = data3d; this.opposite = opposite; this.data2d = data2d; this.name = name;
        this.sx = sx; this.sy = sy; this.sz = sz; this.axis = axis;
    }

    public int getStepX() { return sx; }
    public int getStepY() { return sy; }
    public int getStepZ() { return sz; }
    public Axis getAxis() { return axis; }
    public Direction getOpposite() { return values()[opposite]; }
    public String getName() { return name; }
    @Override public String getSerializedName() { return name; }
    public int get2DDataValue() { return data2d; }
    public float toYRot() { return (data2d & 3) * 90f; }
    public Direction getClockWise() {
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); };
    }
    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }

    public static Direction from2DDataValue(int v) { return BY_2D[Math.abs(v % 4)]; }
    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }
    public static Direction byName(String n) {
        if (n == null) return null;
        for (Direction d : values()) if (d.name.equals(n)) return d;
        return null;
    }
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        // A zero vector gives every face a dot product of 0, so this stub returns DOWN, the first
        // value; Minecraft starts the best score at Float.MIN_VALUE and returns NORTH for that
        // input.
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.sx + y * d.sy + z * d.sz;
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }
    public static Direction getNearest(float x, float y, float z) { return getNearest((double) x, y, z); }

    public enum Axis implements StringRepresentable {
        X("x"), Y("y"), Z("z");
        private final String name;
        Axis(String name) { this.name = name; }
        public boolean isVertical() { return this == Y; }
        public String getName() { return name; }
        @Override public String getSerializedName() { return name; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);
        private final List<Direction> faces;
        Plane(Direction... faces) { this.faces = List.of(faces); }
        public Stream<Direction> stream() { return faces.stream(); }
        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
