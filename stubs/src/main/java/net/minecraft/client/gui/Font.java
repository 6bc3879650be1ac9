// Stand-in for Minecraft's net.minecraft.client.gui.Font, written from the mod's calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/** A fixed-width font: every glyph is 6 px wide, lines are 9 px high. Drawing in a batch records the text. */
public class Font {
    public static final int GLYPH_WIDTH = 6;
    public final int lineHeight = 9;
    /** Text drawn in the world (name tags, bubbles) in the last frame, for the console's `hud` verb. */
    public static final List<String> WORLD_TEXT = new ArrayList<>();

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    /** Plain text of a String, Component or FormattedCharSequence. */
    public static String plain(Object text) {
        if (text == null) return "";
        if (text instanceof String s) return s;
        if (text instanceof Component c) return c.getString();
        if (text instanceof FormattedCharSequence f) return f.asString();
        return String.valueOf(text);
    }

    /** Six pixels per character; formatting codes (\u00a7 and the char after it) take no room. */
    public int width(String text) {
        if (text == null) return 0;
        int n = 0;
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) i++;
            else n++;
        }
        return n * GLYPH_WIDTH;
    }

    public int width(Component text) { return width(plain(text)); }

    public int width(FormattedCharSequence text) { return width(plain(text)); }

    /** Longest prefix that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int n = Math.max(0, maxWidth / GLYPH_WIDTH);
        if (text.codePointCount(0, text.length()) <= n) return text;
        return text.substring(0, text.offsetByCodePoints(0, n));
    }

    /** Word-wraps the text into lines no wider than maxWidth (long words are cut); styles are kept. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<int[]> cps = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.getVisualOrderText().accept((i, style, cp) -> {
            cps.add(new int[]{cp});
            styles.add(style);
            return true;
        });
        StringBuilder plain = new StringBuilder();
        for (int[] cp : cps) plain.appendCodePoint(cp[0]);
        List<FormattedCharSequence> out = new ArrayList<>();
        int pos = 0; // code point index into cps
        for (String line : wrap(plain.toString(), maxWidth)) {
            int n = line.codePointCount(0, line.length());
            // skip the separator (space or newline) the wrap dropped before this line
            while (pos < cps.size() && n > 0 && cps.get(pos)[0] != line.codePointAt(0)) pos++;
            List<FormattedCharSequence> parts = new ArrayList<>();
            int i = 0;
            while (i < n && pos + i < cps.size()) {
                Style st = styles.get(pos + i);
                StringBuilder run = new StringBuilder();
                while (i < n && pos + i < cps.size() && styles.get(pos + i) == st) run.appendCodePoint(cps.get(pos + i++)[0]);
                parts.add(FormattedCharSequence.forward(run.toString(), st));
            }
            pos += n;
            if (pos < cps.size() && (cps.get(pos)[0] == ' ' || cps.get(pos)[0] == '\n')) pos++;
            out.add(parts.size() == 1 ? parts.get(0) : FormattedCharSequence.composite(parts));
        }
        return out;
    }

    /** Wraps plain text into lines; explicit newlines are kept. */
    public static List<String> wrap(String text, int maxWidth) {
        int max = Math.max(1, maxWidth / GLYPH_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder cur = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                String candidate = cur.length() == 0 ? word : cur + " " + word;
                if (candidate.codePointCount(0, candidate.length()) <= max) {
                    cur.setLength(0);
                    cur.append(candidate);
                    continue;
                }
                if (cur.length() > 0) lines.add(cur.toString());
                cur.setLength(0);
                while (word.codePointCount(0, word.length()) > max) {
                    int cut = word.offsetByCodePoints(0, max);
                    lines.add(word.substring(0, cut));
                    word = word.substring(cut);
                }
                cur.append(word);
            }
            lines.add(cur.toString());
        }
        return lines;
    }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        WORLD_TEXT.add(text);
        return (int) x + width(text);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return drawInBatch(plain(text), x, y, color, shadow, pose, buffers, mode, background, light);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return drawInBatch(plain(text), x, y, color, shadow, pose, buffers, mode, background, light);
    }

    /** Text with an outline (glowing sign style); recorded like any other text. */
    public void drawInBatch8xOutline(FormattedCharSequence text, float x, float y, int color, int outlineColor, Matrix4f pose,
                                     MultiBufferSource buffers, int light) {
        WORLD_TEXT.add(plain(text));
    }
}
