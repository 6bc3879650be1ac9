// Stand-in for Mojang's brigadier CommandContext, written from the mod's calls.
package com.mojang.brigadier.context;

import java.util.Map;

/** The source and parsed arguments of a command being run. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
    }

    public S getSource() { return source; }
    public String getInput() { return input; }

    public <V> V getArgument(String name, Class<V> clazz) {
        // Values are stored bare, while Brigadier's map holds ParsedArgument entries with their
        // text range and reads getResult.
        Object v = arguments.get(name);
        if (v == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Class<?> boxed = clazz.isPrimitive() ? java.lang.invoke.MethodType.methodType(clazz).wrap().returnType() : clazz;
        if (!boxed.isInstance(v)) throw new IllegalArgumentException("Argument '" + name + "' is defined as " + v.getClass().getSimpleName() + ", not " + clazz);
        @SuppressWarnings("unchecked") V cast = (V) v;
        return cast;
    }
}
