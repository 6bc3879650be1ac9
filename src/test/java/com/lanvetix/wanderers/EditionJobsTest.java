package com.lanvetix.wanderers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J3, J4: the bundled edition (its own game, started as `-Pbundled` does) and its astrolabe. */
class EditionJobsTest {
    @Test
    void bundledEditionWarnsInTheHubAndItsAstrolabeCallsAWandererThrough(@TempDir Path dir) throws Exception {
        // A pick whose haunt this flat world lacks finds no spot and starts no cooldown: she tries again.
        String out = Play.bundled(dir, "key key.wanderers.open_hub\nclickat 200 120\nscreen\nesc\nhand wanderers:astrolabe\n"
                + "use 3\n".repeat(11) + "use 3");
        assertTrue(out.contains("text \"Warning\" at") && out.contains("⚠ CurseForge edition"), out);
        assertTrue(out.contains("Something tears, far away. Someone has fallen into this world."), out);
        assertTrue(out.matches("(?s).*\\[actionbar\\] [^\\n]+ — \\d+ blocks away.*"), "held aloft, it points to her: " + out);
    }
}
