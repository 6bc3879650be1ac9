package com.lanvetix.wanderers.companion;

import org.jetbrains.annotations.Nullable;

/**
 * A companion's expression: an emote emoji shown above her head and an
 * optional face overlay, packed together into one int.
 */
public final class CompanionExpression {
    public static final int POP = 50;
    public static final int BUBBLE = 70;
    public static final int BLUSH = 120, LONG_BLUSH = 160;

    private CompanionExpression() {}

    /** The emotes available above the head. */
    public enum Emoji { NONE, ANGER, SWEAT, EMBARRASSED, ELLIPSIS, HEART, QUESTION, ZZZ }

    /** The face overlays available. */
    public enum Face { NONE, SHY, DARK }

    /** The emotion → emote mapping. Null for emotions with no emote. */
    @Nullable
    public static Emoji forEmotion(Emotion emotion) {
        return switch (emotion) {
            case ANGRY -> Emoji.ANGER;
            case TENSE, UNCOMFORTABLE -> Emoji.SWEAT;
            case SAD, BORED -> Emoji.ELLIPSIS;
            case ENCHANTED -> Emoji.HEART;
            default -> null;
        };
    }

    /** Pack a display state: emoji in the low four bits, face in the next four. */
    static int pack(Emoji emoji, Face face) {
        // Each ordinal gets four bits, so neither enum may grow past 16 constants. Packed values
        // follow declaration order, so reordering constants changes what stored ints mean. For
        // example, HEART (5) with DARK (2) packs to 5 | 32 = 37.
        return emoji.ordinal() | (face.ordinal() << 4);
    }

    /** The emote carried by a packed state (out-of-range values read as NONE). */
    public static Emoji emojiOf(int packed) {
        Emoji[] all = Emoji.values();
        int index = packed & 0xF;
        // Indices 8 to 15 fit in the mask but name no Emoji, so they read as NONE.
        return index < all.length ? all[index] : Emoji.NONE;
    }

    /** The face overlay carried by a packed state. */
    public static Face faceOf(int packed) {
        Face[] all = Face.values();
        // The mask drops anything above the face bits. Indices 3 to 15 read as NONE.
        int index = (packed >> 4) & 0xF;
        return index < all.length ? all[index] : Face.NONE;
    }
}
