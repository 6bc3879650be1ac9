package com.lanvetix.wanderers;

import java.io.InputStream;
import java.util.Properties;

import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Per-distribution switches, read from {@code wanderers_build.properties} on the classpath.
 */
public final class BuildFlags {

    /** False only when {@code remote_content} is set to {@code false}; true if the file or key is missing. */
    public static final boolean REMOTE_CONTENT = loadRemoteContent();

    /**
     * True outside production builds; force it on with {@code -Dwanderers.preview=true}.
     */
    public static final boolean PREVIEW_ROSTER = !FMLEnvironment.production
            || Boolean.getBoolean("wanderers.preview");

    private BuildFlags() {
    }

    private static boolean loadRemoteContent() {
        try (InputStream in = BuildFlags.class.getResourceAsStream("/wanderers_build.properties")) {
            if (in == null) {
                return true;
            }
            Properties props = new Properties();
            props.load(in);
            // Trimmed and compared ignoring case, so " FALSE " also turns remote content off. Any
            // other value, including an empty one, leaves it on.
            return !"false".equalsIgnoreCase(props.getProperty("remote_content", "true").trim());
        } catch (Exception e) {
            // A read or parse failure falls back to enabled, the same as a missing file.
            return true;
        }
    }
}
