/*
 * Holds the single shared VerificadorConfig and keeps it in step with verificador.json in the
 * Fabric config folder. init loads or creates the file once. The getters normalize the profile and
 * rebuild the API URL from it on every call, so a stored URL never overrides the profile.
 * setActiveProfile updates the shared config and always saves it.
 */
package com.zenvivex.verificador.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VerificadorConfigManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("verificador");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "verificador.json";

    /**
     * Replaced as a whole on load, so a reference taken from get() before init can go stale.
     */
    private static VerificadorConfig CONFIG = new VerificadorConfig();

    private VerificadorConfigManager() {
    }

    public static void init() {
        try {
            loadOrCreate();
        } catch (Throwable t) {
            LOGGER.error("[Subastas] No se pudo cargar config, usando defaults", t);
            CONFIG = new VerificadorConfig();
        }
    }

    public static VerificadorConfig get() {
        return CONFIG;
    }

    public static String getActiveProfileKey() {
        if (CONFIG == null) CONFIG = new VerificadorConfig();
        // The normalized value is written back, so any unknown or null profile becomes lobos here.
        CONFIG.activeProfile = VerificadorConfig.normalizeProfile(CONFIG.activeProfile);
        return CONFIG.activeProfile;
    }

    public static String getActiveProfileDisplayName() {
        return VerificadorConfig.displayNameFor(getActiveProfileKey());
    }

    public static String getApiBaseUrl() {
        if (CONFIG == null) CONFIG = new VerificadorConfig();
        CONFIG.activeProfile = VerificadorConfig.normalizeProfile(CONFIG.activeProfile);
        CONFIG.apiBaseUrl = VerificadorConfig.apiBaseUrlFor(CONFIG.activeProfile);
        return CONFIG.apiBaseUrl;
    }

    public static boolean setActiveProfile(String profile) {
        if (CONFIG == null) CONFIG = new VerificadorConfig();
        String normalized = VerificadorConfig.normalizeProfile(profile);
        boolean changed = !normalized.equals(VerificadorConfig.normalizeProfile(CONFIG.activeProfile));
        CONFIG.activeProfile = normalized;
        CONFIG.apiBaseUrl = VerificadorConfig.apiBaseUrlFor(normalized);
        // Saves even when changed is false.
        save();
        return changed;
    }

    public static void save() {
        try {
            Path p = getConfigPath();
            String json = GSON.toJson(CONFIG);
            Files.writeString(p, json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("[Subastas] No se pudo guardar config", e);
        }
    }

    private static void loadOrCreate() throws IOException {
        Path p = getConfigPath();
        // On first run the directory is created and the current in-memory config, normally the
        // defaults, is written out.
        if (!Files.exists(p)) {
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(CONFIG), StandardCharsets.UTF_8);
            return;
        }

        String raw = Files.readString(p, StandardCharsets.UTF_8);
        if (raw == null || raw.trim().isEmpty()) {
            CONFIG = new VerificadorConfig();
            Files.writeString(p, GSON.toJson(CONFIG), StandardCharsets.UTF_8);
            return;
        }

        // A file holding only the JSON literal null gives null here, which is replaced by
        // defaults.
        VerificadorConfig loaded = GSON.fromJson(raw, VerificadorConfig.class);
        if (loaded == null) loaded = new VerificadorConfig();

        if (loaded.activeProfile == null || loaded.activeProfile.isBlank()) {
            // The stored URL is only consulted when no profile is set. For example, a URL
            // containing "auction-two.example" selects hermandad, and that URL is then replaced on
            // the next line.
            loaded.activeProfile = VerificadorConfig.profileFromUrl(loaded.apiBaseUrl);
        }
        loaded.activeProfile = VerificadorConfig.normalizeProfile(loaded.activeProfile);
        loaded.apiBaseUrl = VerificadorConfig.apiBaseUrlFor(loaded.activeProfile);

        if (loaded.payRecipient == null || loaded.payRecipient.isBlank()) loaded.payRecipient = "Cobrador7";
        if (loaded.guiProfile == null || loaded.guiProfile.isBlank()) loaded.guiProfile = "x3";

        String gp = loaded.guiProfile.trim().toLowerCase(Locale.ROOT);
        // Trimmed and lowercased first, so " X4 " is stored as "x4", while "x5" falls back to
        // "x3".
        if (!gp.equals("x2") && !gp.equals("x3") && !gp.equals("x4")) {
            loaded.guiProfile = "x3";
        } else {
            loaded.guiProfile = gp;
        }
        if (loaded.menuScale < 0.2) loaded.menuScale = 0.2;
        // Not a clamp: any scale of 0.1 or below, such as 0.05, resets to 1.0, whereas menuScale
        // is raised to a 0.2 floor and the Y offset is clamped to ±260.
        if (loaded.modelScale <= 0.1) loaded.modelScale = 1.0;
        if (loaded.modelYOffset < -260) loaded.modelYOffset = -260;
        if (loaded.modelYOffset > 260) loaded.modelYOffset = 260;
        if (loaded.leftPanel == null) loaded.leftPanel = new VerificadorConfig.PanelAdjust();
        if (loaded.centerPanel == null) loaded.centerPanel = new VerificadorConfig.PanelAdjust();
        if (loaded.rightPanel == null) loaded.rightPanel = new VerificadorConfig.PanelAdjust();
        if (loaded.paddleRelayModKey == null) loaded.paddleRelayModKey = "";

        CONFIG = loaded;
        // Rewrites the file with the normalized values, so fixes made while loading persist on
        // disk.
        Files.writeString(p, GSON.toJson(CONFIG), StandardCharsets.UTF_8);
    }

    private static Path getConfigPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }
}
