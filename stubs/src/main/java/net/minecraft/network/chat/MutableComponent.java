// Stand-in for Minecraft's MutableComponent, written from the mod's calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

/** A component that can be styled and appended to in place. */
public class MutableComponent implements Component {
    private final String text;   // literal contents, or null for translatable
    private final String key;    // translation key
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;
    private static final java.util.regex.Pattern VANILLA_NAME = java.util.regex.Pattern.compile("(?:item|block|entity)\\.minecraft\\.([a-z0-9_]+)");

    MutableComponent(String text, String key, Object[] args) { this.text = text; this.key = key; this.args = args; }

    public String getKey() { return key; }
    public Object[] getArgs() { return args; }

    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public String contentsString() {
        if (text != null) return text;
        String fmt = TRANSLATIONS.get(key);
        return Component.format(fmt != null ? fmt : fallback(key), args);
    }

    /** Without a language entry: vanilla item/block/entity keys give the English name from the id, others the key. */
    private static String fallback(String key) {
        // Unlike Minecraft, which shows the bare key when no translation exists, this stub turns a
        // matching vanilla key into title-cased words: item.minecraft.diamond_sword gives Diamond
        // Sword.
        java.util.regex.Matcher m = VANILLA_NAME.matcher(key);
        if (!m.matches()) return key;
        StringBuilder sb = new StringBuilder();
        for (String w : m.group(1).split("_")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }
    @Override public MutableComponent plainCopy() { return new MutableComponent(text, key, args); }

    public MutableComponent setStyle(Style s) { style = s; return this; }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent append(String s) { return append(Component.literal(s)); }
    public MutableComponent withStyle(Style s) { style = s.applyTo(style); return this; }
    public MutableComponent withStyle(UnaryOperator<Style> op) { style = op.apply(style); return this; }
    public MutableComponent withStyle(ChatFormatting f) { style = style.applyFormat(f); return this; }
    public MutableComponent withStyle(ChatFormatting... fs) { style = style.applyFormats(fs); return this; }
    public MutableComponent withColor(int rgb) { style = style.withColor(rgb); return this; }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && Objects.equals(text, m.text) && Objects.equals(key, m.key)
                && Arrays.equals(args, m.args) && style.equals(m.style) && siblings.equals(m.siblings);
    }
    @Override public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), style, siblings); }
    /**
     * Gives the plain text, where Minecraft's toString gives a debug form naming contents, style
     * and siblings.
     */
    @Override public String toString() { return getString(); }
}
