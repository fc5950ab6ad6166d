/*
 * Writes raw JSON into config/verificador.json under a temporary game folder, runs
 * VerificadorConfigManager.init and checks what get returns for unknown, blank, null, out-of-range
 * and unparsable input, including the file written back.
 */
package com.zenvivex.verificador.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VerificadorConfigManagerTest {
    @TempDir
    Path dir;

    /**
     * FabricLoader is one shared instance, so each call repoints its game folder at this test's
     * temp dir before init reads the config.
     */
    VerificadorConfig load(String json) throws Exception {
        FabricLoader.getInstance().setGameDir(dir);
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/verificador.json"), json);
        VerificadorConfigManager.init();
        return VerificadorConfigManager.get();
    }

    @Test
    void outOfRangeValuesAreNormalisedAndWrittenBack() throws Exception {
        VerificadorConfig c = load("{\"activeProfile\":\"Oscura\",\"apiBaseUrl\":\"http://elsewhere\",\"guiProfile\":\" X2 \","
                + "\"menuScale\":0.05,\"modelScale\":0.1,\"modelYOffset\":999,\"payRecipient\":\" \",\"leftPanel\":null}");
        assertEquals("hermandad", c.activeProfile);
        assertEquals(VerificadorConfig.HERMANDAD_API_BASE_URL, c.apiBaseUrl);
        assertEquals("x2", c.guiProfile);
        // Worked limits: menuScale 0.05 comes back as 0.2, modelScale 0.1 as 1.0 and modelYOffset
        // 999 as 260; the second test expects -999 as -260.
        assertEquals(0.2, c.menuScale);
        assertEquals(1.0, c.modelScale);
        assertEquals(260, c.modelYOffset);
        assertEquals("Cobrador7", c.payRecipient);
        assertNotNull(c.leftPanel);
        // The normalised guiProfile, trimmed and lower-cased, is saved as pretty-printed JSON with
        // a space after the colon.
        assertTrue(Files.readString(dir.resolve("config/verificador.json")).contains("\"guiProfile\": \"x2\""));
    }

    @Test
    void missingProfileComesFromTheStoredUrlAndUnknownGuiProfileResets() throws Exception {
        VerificadorConfig c = load("{\"activeProfile\":\"\",\"apiBaseUrl\":\"https://auction-two.example/\",\"guiProfile\":\"x9\",\"modelYOffset\":-999}");
        assertEquals("hermandad", c.activeProfile);
        assertEquals("x3", c.guiProfile);
        assertEquals(-260, c.modelYOffset);
    }

    @Test
    void blankOrBrokenFileGivesDefaults() throws Exception {
        assertEquals("lobos", load("  ").activeProfile);
        assertEquals("x3", load("{not json").guiProfile);
    }
}
