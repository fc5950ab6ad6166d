/*
 * Keeps one number from 1 to 999 for each active profile in paddle_number.dat, in a folder under
 * the Fabric config directory. loadOrCreate returns the stored number, or draws a random one and
 * writes it when the file is missing, has a different header, or holds a value outside that range.
 * save clamps the number to the range, then overwrites the file. Both find the folder through
 * getProfileDir and use write, which stores a UTF header followed by a 4-byte int that read checks
 * in the same order.
 */
package com.jalvaro.balanceuploader.paddle;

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

public final class PaddleNumberStore {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String MAGIC = "VERIFICADOR_PADDLE_V1";
	private static final int MIN_NUMBER = 1;
	private static final int MAX_NUMBER = 999;

	private PaddleNumberStore() {
	}

	public static int loadOrCreate() {
		Path dir = getProfileDir();
		Path file = dir.resolve("paddle_number.dat");
		try {
			Files.createDirectories(dir);
			if (Files.exists(file)) {
				int current = read(file);
				if (current >= MIN_NUMBER && current <= MAX_NUMBER) {
					return current;
				}
			}

			// nextInt(999) yields 0 to 998, so adding MIN_NUMBER gives 1 to 999 inclusive.
			int generated = MIN_NUMBER + RANDOM.nextInt((MAX_NUMBER - MIN_NUMBER) + 1);
			write(file, generated);
			return generated;
		} catch (IOException e) {
			throw new RuntimeException("No se pudo cargar o crear el número de paleta", e);
		}
	}

	public static void save(int paddleNumber) {
		// Clamps into range, for example 0 becomes 1 and 1500 becomes 999, so later loads never
		// discard it.
		int safe = Math.max(MIN_NUMBER, Math.min(MAX_NUMBER, paddleNumber));
		Path dir = getProfileDir();
		Path file = dir.resolve("paddle_number.dat");
		try {
			Files.createDirectories(dir);
			write(file, safe);
		} catch (IOException e) {
			throw new RuntimeException("No se pudo guardar el número de paleta", e);
		}
	}

	private static Path getProfileDir() {
		Path base = FabricLoader.getInstance().getConfigDir().resolve("verificador");
		String profile = VerificadorConfigManager.getActiveProfileKey();
		// The PROFILE_LOBOS profile uses the base folder itself; every other profile gets a
		// subfolder named by its key.
		if (VerificadorConfig.PROFILE_LOBOS.equals(profile)) {
			return base;
		}
		return base.resolve(profile);
	}

	private static int read(Path file) throws IOException {
		try (InputStream input = Files.newInputStream(file);
				DataInputStream in = new DataInputStream(input)) {
			String magic = in.readUTF();
			if (!MAGIC.equals(magic)) {
				// -1 is outside the valid range, so loadOrCreate replaces the file with a new
				// number.
				return -1;
			}
			return in.readInt();
		}
	}

	private static void write(Path file, int paddleNumber) throws IOException {
		try (OutputStream output = Files.newOutputStream(file);
				DataOutputStream out = new DataOutputStream(output)) {
			out.writeUTF(MAGIC);
			out.writeInt(paddleNumber);
		}
	}
}
