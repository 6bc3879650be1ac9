// Stand-in for Minecraft's Util, written from the mod's calls.
package net.minecraft;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/** Small shared helpers: clock, memoizing, the background executor, the platform. */
public final class Util {
    private Util() {}

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
    public static ExecutorService backgroundExecutor() { return BACKGROUND; }
    public static OS getPlatform() { return OS.current(); }

    /** A function that computes each input once and then returns the cached result. */
    public static <T, R> Function<T, R> memoize(Function<T, R> f) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return t -> cache.computeIfAbsent(t, f);
    }

    public enum OS {
        LINUX, WINDOWS, OSX, UNKNOWN;

        static OS current() {
            String n = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
            return n.contains("win") ? WINDOWS : n.contains("mac") ? OSX : n.contains("linux") || n.contains("unix") ? LINUX : UNKNOWN;
        }

        /** The stand-in never starts a browser: it prints the address. */
        public void openUri(URI uri) { System.out.println("[open] " + uri); }
        public void openUri(String uri) { openUri(URI.create(uri)); }
    }
}
