// Stand-in for Minecraft's TagParser, written from the mod's calls.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads SNBT text ({a:1,b:"x",c:[1.5d,2.0d]}) into tags. */
public class TagParser {
    private final String s;
    private int i;

    private TagParser(String s) { this.s = s; }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        Tag t = p.value();
        p.ws();
        if (!(t instanceof CompoundTag c)) throw p.err("Expected compound tag");
        if (p.i != text.length()) throw p.err("Unexpected trailing data");
        return c;
    }

    private CommandSyntaxException err(String msg) { return CommandSyntaxException.simple(msg + " at position " + i + ": " + s); }
    private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    private char peek() { return i < s.length() ? s.charAt(i) : '\0'; }
    private void expect(char c) throws CommandSyntaxException {
        ws();
        if (peek() != c) throw err("Expected '" + c + "'");
        i++;
    }

    private Tag value() throws CommandSyntaxException {
        ws();
        char c = peek();
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.valueOf(quoted());
        return scalar(unquoted());
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag t = new CompoundTag();
        ws();
        if (peek() == '}') { i++; return t; }
        while (true) {
            ws();
            String key = peek() == '"' || peek() == '\'' ? quoted() : unquoted();
            if (key.isEmpty()) throw err("Expected key");
            expect(':');
            t.put(key, value());
            ws();
            if (peek() == ',') { i++; continue; }
            expect('}');
            return t;
        }
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        if (i + 1 < s.length() && s.charAt(i + 1) == ';' && "BIL".indexOf(s.charAt(i)) >= 0) {
            char kind = s.charAt(i);
            i += 2;
            java.util.List<Integer> vals = new java.util.ArrayList<>();
            ws();
            while (peek() != ']') {
                Tag v = value();
                if (!(v instanceof NumericTag n)) throw err("Expected number in array");
                // Any numeric element is accepted and cut to an int (2.9d gives 2), where
                // Minecraft rejects an element whose type differs from the array's.
                vals.add(n.getAsInt());
                ws();
                if (peek() == ',') i++;
                ws();
            }
            i++;
            // Byte and long arrays are read and then rejected in this stub, unlike Minecraft,
            // which builds byte and long array tags from them.
            if (kind != 'I') throw err("Only int arrays are supported");
            return new IntArrayTag(vals.stream().mapToInt(Integer::intValue).toArray());
        }
        ListTag l = new ListTag();
        ws();
        if (peek() == ']') { i++; return l; }
        while (true) {
            try { l.add(value()); } catch (UnsupportedOperationException e) { throw err("Mixed list types"); }
            ws();
            if (peek() == ',') { i++; continue; }
            expect(']');
            return l;
        }
    }

    private String quoted() throws CommandSyntaxException {
        char q = s.charAt(i++);
        StringBuilder sb = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == '\\' && i < s.length()) sb.append(s.charAt(i++));
            else if (c == q) return sb.toString();
            else sb.append(c);
        }
        throw err("Unclosed quoted string");
    }

    private String unquoted() {
        int st = i;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '+') i++;
            else break;
        }
        return s.substring(st, i);
    }

    private Tag scalar(String t) throws CommandSyntaxException {
        if (t.isEmpty()) throw err("Expected value");
        if (t.equals("true")) return ByteTag.valueOf(true);
        if (t.equals("false")) return ByteTag.valueOf(false);
        try {
            char last = Character.toLowerCase(t.charAt(t.length() - 1));
            String body = t.substring(0, t.length() - 1);
            switch (last) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(body));
                case 's': return ShortTag.valueOf(Short.parseShort(body));
                case 'l': return LongTag.valueOf(Long.parseLong(body));
                case 'f': return FloatTag.valueOf(Float.parseFloat(body));
                case 'd': return DoubleTag.valueOf(Double.parseDouble(body));
                default:
            }
            if (t.matches("[-+]?\\d+")) return IntTag.valueOf(Integer.parseInt(t));
            if (t.matches("[-+]?(\\d+\\.\\d*|\\.\\d+|\\d+)([eE][-+]?\\d+)?")) return DoubleTag.valueOf(Double.parseDouble(t));
        } catch (NumberFormatException ignored) {
        }
        return StringTag.valueOf(t);
    }
}
