// Stand-in for Minecraft's Component, written from the mod's calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.util.FormattedCharSequence;

/** A chat text: literal or translatable contents, a style and appended siblings. */
public interface Component extends Message {
    /** Language key -> format ("%s" / "%1$s" take the arguments). The client fills it; missing keys show the key. */
    Map<String, String> TRANSLATIONS = new ConcurrentHashMap<>();

    Style getStyle();
    List<Component> getSiblings();
    /** The text of this component's own contents (no siblings). */
    String contentsString();
    MutableComponent plainCopy();

    /** The whole text: contents then every sibling. */
    @Override default String getString() {
        StringBuilder sb = new StringBuilder(contentsString());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    default MutableComponent copy() {
        MutableComponent m = plainCopy().setStyle(getStyle());
        for (Component c : getSiblings()) m.append(c.copy());
        return m;
    }

    /** Calls the visitor with each piece of text and its resolved style; stops when it returns false. */
    default boolean visitParts(Style parent, java.util.function.BiPredicate<Style, String> visitor) {
        Style s = getStyle().applyTo(parent);
        String own = contentsString();
        if (!own.isEmpty() && !visitor.test(s, own)) return false;
        for (Component c : getSiblings()) if (!c.visitParts(s, visitor)) return false;
        return true;
    }

    default FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        visitParts(Style.EMPTY, (s, t) -> parts.add(FormattedCharSequence.forward(t, s)));
        return FormattedCharSequence.composite(parts);
    }

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }
    static MutableComponent empty() { return literal(""); }
    static MutableComponent translatable(String key) { return new MutableComponent(null, key, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    /** Fills a translation format with arguments ("%s", "%1$s", "%%"). */
    static String format(String fmt, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < fmt.length(); i++) {
            char c = fmt.charAt(i);
            if (c != '%' || i + 1 >= fmt.length()) { sb.append(c); continue; }
            char d = fmt.charAt(i + 1);
            if (d == '%') { sb.append('%'); i++; continue; }
            if (d == 's') { sb.append(argString(args, next++)); i++; continue; }
            int j = i + 1;
            while (j < fmt.length() && Character.isDigit(fmt.charAt(j))) j++;
            if (j > i + 1 && j + 2 < fmt.length() + 1 && fmt.startsWith("$s", j)) {
                sb.append(argString(args, Integer.parseInt(fmt.substring(i + 1, j)) - 1));
                i = j + 1;
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static String argString(Object[] args, int i) {
        if (i < 0 || i >= args.length) return "";
        Object a = args[i];
        return a instanceof Component c ? c.getString() : String.valueOf(a);
    }
}
