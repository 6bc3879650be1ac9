// Stand-in for GeckoLib's loading.math.MathParser (Molang), written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.loading.math;

import com.lanvetix.wanderers.lib.geckolib.loading.math.function.MathFunction;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleBinaryOperator;
import java.util.function.Function;

/**
 * Parses a Molang expression into a MathValue: numbers, variables/queries (MolangQueries), math.*
 * functions and registered functions (ysm.*), + - * / %, comparisons, && || !, ?: and parentheses.
 */
public final class MathParser {
    private final String src;
    private int pos;

    private MathParser(String src) {
        this.src = src;
    }

    /** Parses one expression, or statements separated by ';' (name = expr assignments, then a value). */
    public static MathValue parse(String expression) {
        String[] statements = expression.trim().split(";");
        if (statements.length == 1) return single(statements[0]);
        List<Runnable> assigns = new ArrayList<>();
        MathValue result = new MathValue.Constant(0);
        for (String st : statements) {
            String t = st.trim();
            if (t.isEmpty()) continue;
            int eq = assignment(t);
            if (eq > 0) {
                String name = t.substring(0, eq).trim();
                MathValue v = single(t.substring(eq + 1));
                assigns.add(() -> MolangQueries.assign(name, v.get()));
            } else {
                result = single(t);
            }
        }
        MathValue value = result;
        return () -> {
            for (Runnable r : assigns) r.run();
            return value.get();
        };
    }

    /** Index of a lone '=' (not ==, <=, >=, !=), or -1. */
    private static int assignment(String s) {
        for (int i = 1; i < s.length() - 1; i++)
            if (s.charAt(i) == '=' && "=<>!".indexOf(s.charAt(i - 1)) < 0 && s.charAt(i + 1) != '=') return i;
        return -1;
    }

    private static MathValue single(String expression) {
        String s = expression.trim();
        if (s.toLowerCase(Locale.ROOT).startsWith("return ")) s = s.substring(7);
        try {
            return new MathValue.Constant(Double.parseDouble(s));
        } catch (NumberFormatException ignored) {
        }
        MathParser p = new MathParser(s);
        MathValue v = p.ternary();
        p.skip();
        if (p.pos < p.src.length()) throw new IllegalArgumentException("Unexpected '" + p.src.substring(p.pos) + "' in " + s);
        return v;
    }

    private void skip() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) pos++;
    }

    private boolean eat(String tok) {
        skip();
        if (src.startsWith(tok, pos)) {
            pos += tok.length();
            return true;
        }
        return false;
    }

    private MathValue ternary() {
        MathValue c = or();
        if (eat("?")) {
            MathValue a = ternary();
            if (!eat(":")) throw new IllegalArgumentException("Missing ':' in " + src);
            MathValue b = ternary();
            return () -> c.get() != 0 ? a.get() : b.get();
        }
        return c;
    }

    private MathValue or() {
        MathValue l = and();
        while (eat("||")) { MathValue a = l, b = and(); l = () -> a.get() != 0 || b.get() != 0 ? 1 : 0; }
        return l;
    }

    private MathValue and() {
        MathValue l = compare();
        while (eat("&&")) { MathValue a = l, b = compare(); l = () -> a.get() != 0 && b.get() != 0 ? 1 : 0; }
        return l;
    }

    private MathValue compare() {
        MathValue l = additive();
        while (true) {
            DoubleBinaryOperator op;
            if (eat("==")) op = (a, b) -> a == b ? 1 : 0;
            else if (eat("!=")) op = (a, b) -> a != b ? 1 : 0;
            else if (eat("<=")) op = (a, b) -> a <= b ? 1 : 0;
            else if (eat(">=")) op = (a, b) -> a >= b ? 1 : 0;
            else if (eat("<")) op = (a, b) -> a < b ? 1 : 0;
            else if (eat(">")) op = (a, b) -> a > b ? 1 : 0;
            else return l;
            l = bin(l, additive(), op);
        }
    }

    private MathValue additive() {
        MathValue l = term();
        while (true) {
            if (eat("+")) l = bin(l, term(), Double::sum);
            else if (eat("-")) l = bin(l, term(), (a, b) -> a - b);
            else return l;
        }
    }

    private MathValue term() {
        MathValue l = unary();
        while (true) {
            if (eat("*")) l = bin(l, unary(), (a, b) -> a * b);
            else if (eat("/")) l = bin(l, unary(), (a, b) -> b == 0 ? 0 : a / b);
            else if (eat("%")) l = bin(l, unary(), (a, b) -> b == 0 ? 0 : a % b);
            else return l;
        }
    }

    private static MathValue bin(MathValue a, MathValue b, DoubleBinaryOperator op) {
        if (!a.isMutable() && !b.isMutable()) return new MathValue.Constant(op.applyAsDouble(a.get(), b.get()));
        return () -> op.applyAsDouble(a.get(), b.get());
    }

    private MathValue unary() {
        if (eat("-")) { MathValue v = unary(); return bin(new MathValue.Constant(0), v, (a, b) -> -b); }
        if (eat("+")) return unary();
        if (eat("!")) { MathValue v = unary(); return () -> v.get() == 0 ? 1 : 0; }
        return primary();
    }

    private MathValue primary() {
        skip();
        if (eat("(")) {
            MathValue v = ternary();
            if (!eat(")")) throw new IllegalArgumentException("Missing ')' in " + src);
            return v;
        }
        int start = pos;
        if (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) {
            while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) pos++;
            return new MathValue.Constant(Double.parseDouble(src.substring(start, pos)));
        }
        while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_' || src.charAt(pos) == '.')) pos++;
        if (start == pos) throw new IllegalArgumentException("Unexpected '" + src.substring(pos) + "' in " + src);
        String name = src.substring(start, pos).toLowerCase(Locale.ROOT);
        if (eat("(")) {
            List<MathValue> args = new ArrayList<>();
            if (!eat(")")) {
                do args.add(ternary()); while (eat(","));
                if (!eat(")")) throw new IllegalArgumentException("Missing ')' after arguments in " + src);
            }
            return call(name, args.toArray(MathValue[]::new));
        }
        return switch (name) {
            case "math.pi" -> new MathValue.Constant(Math.PI);
            case "true" -> new MathValue.Constant(1);
            case "false" -> new MathValue.Constant(0);
            default -> () -> MolangQueries.getValue(name);
        };
    }

    private static MathValue call(String name, MathValue[] a) {
        Function<MathValue[], MathFunction> registered = MolangQueries.getFunction(name);
        if (registered != null) return registered.apply(a);
        return switch (name) {
            case "math.sin" -> () -> Math.sin(Math.toRadians(a[0].get()));
            case "math.cos" -> () -> Math.cos(Math.toRadians(a[0].get()));
            case "math.abs" -> () -> Math.abs(a[0].get());
            case "math.sqrt" -> () -> Math.sqrt(a[0].get());
            case "math.floor" -> () -> Math.floor(a[0].get());
            case "math.ceil" -> () -> Math.ceil(a[0].get());
            case "math.round" -> () -> Math.round(a[0].get());
            case "math.trunc" -> () -> (long) a[0].get();
            case "math.exp" -> () -> Math.exp(a[0].get());
            case "math.ln" -> () -> Math.log(a[0].get());
            case "math.pow" -> () -> Math.pow(a[0].get(), a[1].get());
            case "math.mod" -> () -> a[0].get() % a[1].get();
            case "math.min" -> () -> Math.min(a[0].get(), a[1].get());
            case "math.max" -> () -> Math.max(a[0].get(), a[1].get());
            case "math.atan2" -> () -> Math.toDegrees(Math.atan2(a[0].get(), a[1].get()));
            case "math.clamp" -> () -> Math.max(a[1].get(), Math.min(a[2].get(), a[0].get()));
            case "math.lerp" -> () -> a[0].get() + (a[1].get() - a[0].get()) * a[2].get();
            case "math.random" -> () -> a[0].get() + Math.random() * (a[1].get() - a[0].get());
            // Any name not matched here becomes a fixed 0 in this stub, with no error. That
            // includes functions GeckoLib does evaluate, such as math.asin, math.acos, math.atan,
            // math.random_integer, math.die_roll, math.hermite_blend and math.min_angle.
            default -> new MathValue.Constant(0);
        };
    }
}
