package com.lanvetix.wanderers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J29, J36: in the bundled edition (a wanderer to hunt is installed), the hirer visits Harley's hideout and leaves by its door;
 *  the freed wanderer then crosses over near him. */
class HideoutJobsTest {
    @Test
    void theHirerVisitsTheCaptiveInHarleysHideoutAndLeavesByTheDoor(@TempDir Path dir) throws Exception {
        String out = Play.bundled(dir, "/summon wanderers:companion ~3 ~ ~ {ProfileId:\"wanderers:harley_quinn\"}\n/wanderers merc hire wanderer rem\n"
                + "/wanderers merc resolve 20\n/harley visit\ntick 205\nstatus\ninteract wanderers:companion\nclickat 200 120\nscreen\nesc\n"
                + "useon -1 65 6\nclick Leave\ntick 20\nstatus\n/wanderers merc status\ntick 100\nentities");
        assertTrue(out.contains("Welcome to Chez Quinn. One Rem, gift-wrapped") && out.contains("in wanderers:harley_room, health"), out);
        assertTrue(out.contains("I would very much like to know who arranged"), "the captive speaks: " + out);
        assertTrue(out.contains("open HarleyDoorScreen \"Leave the hideout?\""), out);
        assertTrue(out.contains("Rem is somewhere nearby. She knows your face now.") && out.contains("in minecraft:overworld, health"), out);
        assertTrue(out.contains("Harley has no job."), "the job is settled: " + out);
        assertTrue(out.matches("(?s).*overworld \\(here\\):\\n  #1 minecraft:player [^\\n]*\\n  #\\d+ wanderers:companion .*"), "Rem comes by: " + out);
    }
}
