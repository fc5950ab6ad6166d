package com.jalvaro.balanceuploader.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Holds the balance config and keeps it in step with balanceuploader.json in the Fabric config
 * directory.
 */
public final class ModConfigManager {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String FILE_NAME = "balanceuploader.json";

	private static ModConfig CONFIG = new ModConfig();

	private ModConfigManager() {
	}

	public static void init() {
		Path p = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
		try {
			ModConfig loaded = null;
			if (Files.exists(p)) {
				String raw = Files.readString(p, StandardCharsets.UTF_8);
				// A blank file or a JSON null falls back to the defaults.
				if (!raw.isBlank()) loaded = GSON.fromJson(raw, ModConfig.class);
			}
			CONFIG = (loaded == null) ? new ModConfig() : loaded;
			// Written back on every load, so a missing file is created and missing fields appear.
			Files.createDirectories(p.getParent());
			Files.writeString(p, GSON.toJson(CONFIG), StandardCharsets.UTF_8);
		} catch (Throwable t) {
			System.out.println("[BalanceUploader] No se pudo cargar la config, usando valores por defecto: " + t.getMessage());
			CONFIG = new ModConfig();
		}
	}

	public static ModConfig get() {
		return CONFIG;
	}
}
