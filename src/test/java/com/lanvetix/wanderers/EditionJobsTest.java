package com.lanvetix.wanderers;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.main.Console;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J3, J4: the bundled edition (its own game, started as `-Pbundled` does) and its astrolabe. */
class EditionJobsTest {
    @Test
    void bundledEditionWarnsInTheHubAndItsAstrolabeCallsAWandererThrough(@TempDir Path dir) throws Exception {
        String cp = "src/bundled/resources" + File.pathSeparator
                + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", cp, Console.class.getName(), dir.toString()).redirectErrorStream(true).start();
        try (var in = game.getOutputStream()) {
            // A pick whose haunt this flat world lacks finds no spot and starts no cooldown: she tries again.
            in.write(("key key.wanderers.open_hub\nclickat 200 120\nscreen\nesc\nhand wanderers:astrolabe\n"
                    + "use 3\n".repeat(12) + "quit\n").getBytes(UTF_8));
        }
        String out = new String(game.getInputStream().readAllBytes(), UTF_8);
        assertTrue(game.waitFor(60, TimeUnit.SECONDS));
        assertTrue(out.contains("text \"Warning\" at") && out.contains("⚠ CurseForge edition"), out);
        assertTrue(out.contains("Something tears, far away. Someone has fallen into this world."), out);
        assertTrue(out.matches("(?s).*\\[actionbar\\] [^\\n]+ — \\d+ blocks away.*"), "held aloft, it points to her: " + out);
    }
}
