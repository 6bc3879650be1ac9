package com.lanvetix.wanderers.companion;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * A companion's personality: a baseline emotion with its weight, and per-emotion
 * multipliers applied to palette weights. Emotions not in the map get weight 1.0.
 */
public enum Temperament {

    /**
     * A zero weight and NEUTRAL baseline make hasBaseline false, so STEADFAST adds no baseline
     * entry.
     */
    STEADFAST(Emotion.NEUTRAL, 0, Map.of()),

    SERENE(Emotion.CONFIDENT, 2, Map.of(
            Emotion.TENSE, 0.55f, Emotion.ANGRY, 0.5f, Emotion.SAD, 0.7f, Emotion.CONFIDENT, 1.2f)),

    RADIANT(Emotion.HAPPY, 2, Map.of(
            Emotion.HAPPY, 1.3f, Emotion.ENCHANTED, 1.3f, Emotion.SAD, 1.3f, Emotion.ANGRY, 0.7f)),

    DRAMATIC(Emotion.PLAYFUL, 3, Map.of(
            Emotion.PLAYFUL, 1.5f, Emotion.ENCHANTED, 1.4f, Emotion.SAD, 1.4f,
            Emotion.CONFIDENT, 1.3f, Emotion.BORED, 1.4f)),

    PROUD(Emotion.CONFIDENT, 3, Map.of(
            Emotion.CONFIDENT, 1.4f, Emotion.ANGRY, 1.3f, Emotion.ENCHANTED, 0.7f, Emotion.SAD, 0.7f)),

    IMPISH(Emotion.PLAYFUL, 3, Map.of(
            Emotion.PLAYFUL, 1.5f, Emotion.TENSE, 0.6f, Emotion.BORED, 1.3f));

    public final Emotion baselineEmotion;
    public final int baselineWeight;
    private final Map<Emotion, Float> bias;

    Temperament(Emotion baselineEmotion, int baselineWeight, Map<Emotion, Float> bias) {
        this.baselineEmotion = baselineEmotion;
        this.baselineWeight = baselineWeight;
        // Copied into an EnumMap so lookups by emotion use the enum's own map rather than the
        // given Map.of.
        this.bias = new EnumMap<>(Emotion.class);
        this.bias.putAll(bias);
    }

    /** Scales a palette entry's raw weight by this personality. Entries not in the map are neutral. */
    public int adjust(Emotion emotion, int weight) {
        float mult = bias.getOrDefault(emotion, 1.0f);
        // Never drops to zero, so a strong damping still leaves the emotion pickable, e.g. weight
        // 1 × 0.5 rounds to 1.
        return Math.max(1, Math.round(weight * mult));
    }

    public boolean hasBaseline() {
        return baselineEmotion != Emotion.NEUTRAL && baselineWeight > 0;
    }

    /** Named companions get their defined temperament; all others are STEADFAST. */
    public static Temperament of(ResourceLocation companionId) {
        // Only the path is matched, so the namespace of the id has no effect.
        return switch (companionId.getPath()) {
            case "rem", "kokomi", "columbina" -> SERENE;
            case "rose_quartz", "pink_diamond", "emilia" -> RADIANT;
            case "furina" -> DRAMATIC;
            case "ram" -> PROUD;
            case "puck" -> IMPISH;
            default -> STEADFAST;
        };
    }
}
