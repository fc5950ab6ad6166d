/*
 * Keeps a random installation id and secret for each active profile in identity.dat, under the
 * same per-profile folder scheme used for the paddle number. loadOrCreate returns the stored pair
 * when the file's header matches and both strings are non-blank. Otherwise it generates a fresh
 * pair and overwrites the file. Identity carries the two strings between read, write and callers.
 * The file is a UTF header followed by the id and the secret as two UTF strings, read back in the
 * order they were written.
 */
package com.jalvaro.balanceuploader.security;

import com.zenvivex.verificador.config.VerificadorConfig;
import com.zenvivex.verificador.config.VerificadorConfigManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;

import net.fabricmc.loader.api.FabricLoader;

public final class InstallationIdentityStore {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String MAGIC = "VERIFICADOR_ID_V1";

	private InstallationIdentityStore() {
	}

	public record Identity(String installationId, String installationSecret) {
	}

	public static Identity loadOrCreate() {
		Path dir = getProfileDir();
		Path file = dir.resolve("identity.dat");
		try {
			Files.createDirectories(dir);
			if (Files.exists(file)) {
				Identity existing = read(file);
				// A blank id or secret counts as unusable and triggers regeneration, the same as a
				// wrong header.
				if (existing != null
						&& !existing.installationId().isBlank()
						&& !existing.installationSecret().isBlank()) {
					return existing;
				}
			}

			// Each byte becomes two hex characters, so the id is 32 characters and the secret 64.
			Identity fresh = new Identity(generateId(16), generateId(32));
			write(file, fresh);
			return fresh;
		} catch (IOException e) {
			throw new RuntimeException("No se pudo cargar o crear la identidad de instalación", e);
		}
	}

	private static Path getProfileDir() {
		Path base = FabricLoader.getInstance().getConfigDir().resolve("verificador");
		String profile = VerificadorConfigManager.getActiveProfileKey();
		if (VerificadorConfig.PROFILE_LOBOS.equals(profile)) {
			return base;
		}
		return base.resolve(profile);
	}

	private static Identity read(Path file) throws IOException {
		try (InputStream input = Files.newInputStream(file);
				DataInputStream in = new DataInputStream(input)) {
			String magic = in.readUTF();
			if (!MAGIC.equals(magic)) {
				// null tells loadOrCreate to generate a new identity and overwrite this file.
				return null;
			}

			String installationId = in.readUTF();
			String installationSecret = in.readUTF();
			return new Identity(installationId, installationSecret);
		}
	}

	private static void write(Path file, Identity identity) throws IOException {
		try (OutputStream output = Files.newOutputStream(file);
				DataOutputStream out = new DataOutputStream(output)) {
			out.writeUTF(MAGIC);
			out.writeUTF(identity.installationId());
			out.writeUTF(identity.installationSecret());
		}
	}

	private static String generateId(int bytes) {
		byte[] buffer = new byte[bytes];
		RANDOM.nextBytes(buffer);
		StringBuilder out = new StringBuilder(bytes * 2);
		for (byte value : buffer) {
			// The mask is needed because shifting a negative byte keeps its sign: byte 0xFF shifts
			// to -1, and -1 & 0xF is 15, written as lowercase 'f'.
			out.append(Character.forDigit((value >> 4) & 0xF, 16));
			out.append(Character.forDigit(value & 0xF, 16));
		}
		return out.toString();
	}
}
