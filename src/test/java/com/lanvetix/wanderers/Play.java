package com.lanvetix.wanderers;

import java.nio.file.Path;

import net.minecraft.client.main.Console;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Boots the game as the console's start does, in a fresh world folder for each test. */
abstract class Play {
    @TempDir
    Path dir;
    Console game;

    @BeforeEach
    void boot() {
        game = Console.boot(dir);
    }

    @AfterEach
    void quit() {
        game.quit();
    }

    /** Runs the console lines as the player would and returns what they printed. */
    String play(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(game.capture(line));
        return out.toString();
    }

    /** Runs the lines in the bundled edition (its own game, started as `-Pbundled` does) and returns its output. */
    static String bundled(Path dir, String... lines) throws Exception {
        String cp = "src/bundled/resources" + java.io.File.pathSeparator
                + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", cp, Console.class.getName(), dir.toString()).redirectErrorStream(true).start();
        try (var in = game.getOutputStream()) {
            in.write((String.join("\n", lines) + "\nquit\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        String out = new String(game.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        org.junit.jupiter.api.Assertions.assertTrue(game.waitFor(60, java.util.concurrent.TimeUnit.SECONDS), "the game quits: " + out);
        return out;
    }

    /** Beats the corrupted teardrop's siege; Columbina descends and, met where she lands, joins. */
    String columbinaJoins() {
        play("/effect give @s resistance 1000 4", "hand wanderers:corrupted_teardrop", "use", "tick 5", "use");
        for (int wave = 0; wave < 7; wave++)
            play("tick 200", "/kill @e[type=wanderers:corrupt_zombie]", "/kill @e[type=minecraft:skeleton]");
        return play("tick 400", "tp 0.5 64 3", "tick 40", "interact wanderers:companion", "clickat 200 120", "screen",
                "click really here", "clickat 200 120", "click What happens now", "clickat 200 120", "click Farewell", "esc");
    }

    /** Meets Rem, brings her the iron she asks for and takes her on once she is ready. */
    String recruitRem() {
        return recruit("rem", "iron_ingot", "maid", "nothing to hide", "some iron");
    }

    /** Meets Rose Quartz, hears her out and asks her along; she needs no item. */
    String recruitRose() {
        String out = play("/summon wanderers:companion ~2 ~ ~1 {ProfileId:\"wanderers:rose_quartz\"}", "interact wanderers:companion");
        for (int i = 0; i < 4; i++) out += play("clickat 200 120", "click ❯");
        return out + play("clickat 200 120", "click Come with me", "clickat 200 120", "click Farewell");
    }

    /**
     * Meets the wanderer, answers her with the picks (the last one hands her the item she asked for),
     * then, once she is ready, takes the first answer: she joins.
     */
    String recruit(String profile, String item, String... picks) {
        String out = play("/give @s " + item, "/summon wanderers:companion ~2 ~ ~1 {ProfileId:\"wanderers:" + profile + "\"}");
        String talk = "interact " + out.replaceAll("(?s).*Summoned new Companion \\(#(\\d+)\\).*", "$1");
        out += play(talk);
        for (String pick : picks) out += play("clickat 200 120", "click " + pick);
        return out + play("clickat 200 120", "click Farewell", "tick 100", talk, "clickat 200 120", "click ❯", "clickat 200 120", "click Farewell");
    }
}
