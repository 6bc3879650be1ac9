// Stand-in for Mojang's com.mojang.blaze3d.platform.InputConstants, written from the mod's calls.
package com.mojang.blaze3d.platform;

/** Key codes (GLFW numbering) and the key handle type. */
public class InputConstants {
    public static final int KEY_H = 72;
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1, "key.keyboard.unknown");

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        public Key(Type type, int value, String name) {
            this.type = type;
            this.value = value;
            this.name = name;
        }

        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return name; }

        @Override
        public String toString() { return name; }
    }
}
