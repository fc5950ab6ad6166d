/*
 * Watches for balance queries, reads the server's reply from chat and hands the parsed amount to
 * BalanceHttpUploader, while also keeping a local paddle number shown on special items. Outgoing
 * chat or commands that look like a balance query, and the optional timed poll, arm a short
 * capture window held in expectingUntilMs. Incoming game messages are parsed only while that
 * window is open, and the first parsed balance closes it and is uploaded. Each client tick also
 * sets the model id of matching paddle items to the current paddle number. The static paddleNumber
 * is loaded at init and by reloadProfileState, and changed through setActivePaddleNumber, which
 * also saves it.
 */
package com.jalvaro.balanceuploader;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.jalvaro.balanceuploader.config.ModConfig;
import com.jalvaro.balanceuploader.config.ModConfigManager;
import com.jalvaro.balanceuploader.net.BalanceHttpUploader;
import com.jalvaro.balanceuploader.paddle.PaddleNumberStore;
import com.jalvaro.balanceuploader.util.BalanceParser;

import java.net.URI;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_9334;

public class BalanceUploaderClient implements ClientModInitializer {
	// Ventana de captura temporal; solo leemos chat mientras esta abierta
	private static final AtomicLong expectingUntilMs = new AtomicLong(0L);
	/**
	 * Earliest time for the next automatic poll; starting at 0 lets the first eligible tick poll
	 * at once.
	 */
	private static long nextPollMs = 0L;

	// Fallback si la config no define una ventana valida
	private static final long DEFAULT_ARM_WINDOW_MS = 5_000L;
	private static final String OPEN_AUCTION_COMMAND = "lnopenauction";
	private static final String PADDLE_NUMBER_COMMAND = "mipaleta";
	/**
	 * Zero until onInitializeClient loads it; formatPaddleNumber clamps any value to 1..999 for
	 * display.
	 */
	private static int paddleNumber = 0;

	@Override
	public void onInitializeClient() {
		// Config and uploader are set up before the paddle number is loaded and before any
		// listener is registered, because the handlers below read ModConfigManager.get() on every
		// call.
		ModConfigManager.init();
		BalanceHttpUploader.init();
		paddleNumber = PaddleNumberStore.loadOrCreate();
		registerClientCommands();
		registerTooltip();

		ModConfig cfg = ModConfigManager.get();
		if (cfg.debug) {
			System.out.println("[BalanceUploader] ¡Cargado! Flujo nuevo: register -> challenge -> verify-balance -> launchUrl");
			System.out.println("[BalanceUploader] Número de paleta base: " + formatPaddleNumber(paddleNumber));
		}

		// Armar ventana si el jugador envia un comando que activa balance
		ClientSendMessageEvents.ALLOW_CHAT.register(message -> {
			// Returning true lets every message through; the listener only observes it.
			maybeArmForBalance(message, ModConfigManager.get());
			return true;
		});
		ClientSendMessageEvents.ALLOW_COMMAND.register(command -> {
			// Command events carry the text without its slash, so one is prepended to match the
			// "/balance" style patterns.
			maybeArmForBalance("/" + command, ModConfigManager.get());
			return true;
		});

		// Procesar los mensajes del juego recibidos
		ClientReceiveMessageEvents.GAME.register((message, overlay) -> handleIncoming(message, ModConfigManager.get()));

		// Modelos de paleta y polling opcional
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Paddle models are updated on every tick, before the optional poll.
			tickApplyPaddleModels(client);
			tickPoll(client, ModConfigManager.get());
		});
	}

	private static void registerClientCommands() {
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
			dispatcher.register(ClientCommandManager.literal(OPEN_AUCTION_COMMAND)
				.then(ClientCommandManager.argument("target", StringArgumentType.greedyString())
					.executes(context -> {
						// greedyString takes the rest of the line as one argument, so a URL stays
						// whole; it is trimmed before opening.
						String target = StringArgumentType.getString(context, "target").trim();
						openAuctionUrl(target);
						// Reports success whether or not the page opens, because openAuctionUrl
						// reports failures itself.
						return 1;
					})))
		);

		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
			dispatcher.register(ClientCommandManager.literal(PADDLE_NUMBER_COMMAND)
				.executes(context -> {
					class_310 mc = class_310.method_1551();
					// With no player entity present, the command shows nothing.
					if (mc.field_1724 != null) {
						mc.field_1724.method_7353(
							class_2561.method_43470("Tu número de participante es " + formatPaddleNumber(getActivePaddleNumber()))
								.method_27692(class_124.field_1075),
							false
						);
					}
					return 1;
				}))
		);
	}

	private static void registerTooltip() {
		ItemTooltipCallback.EVENT.register((stack, context, displayComponent, lines) -> {
			if (!isAuctionPaddle(stack)) {
				return;
			}

			lines.add(class_2561.method_43470("Participante de subasta").method_27692(class_124.field_1076));
			lines.add(class_2561.method_43470("Número: " + formatPaddleNumber(getActivePaddleNumber())).method_27692(class_124.field_1080));
		});
	}

	/**
	 * A paddle must be the checked item type, carry the component tested next and have a display
	 * name equal to "paleta" ignoring case and outer spaces; " Paleta " matches, "Paleta 2" does
	 * not.
	 */
	private static boolean isAuctionPaddle(class_1799 stack) {
		if (stack == null || !stack.method_31574(class_1802.field_8407)) {
			return false;
		}
		if (!stack.method_57826(class_9334.field_49631)) {
			return false;
		}
		return stack.method_7964().getString().trim().equalsIgnoreCase("paleta");
	}

	private static void tickApplyPaddleModels(class_310 client) {
		if (client == null || client.field_1724 == null) {
			return;
		}

		class_1661 inventory = client.field_1724.method_31548();
		// Every inventory slot is visited on each tick, so a stack that is picked up or renamed is
		// updated within one tick.
		for (int i = 0; i < inventory.method_5439(); i++) {
			applyPaddleModel(inventory.method_5438(i));
		}

		// Also covers the slots of the player's open container handler and its cursor stack, which
		// the inventory loop does not reach.
		if (client.field_1724.field_7512 != null) {
			client.field_1724.field_7512.field_7761.forEach(slot -> applyPaddleModel(slot.method_7677()));
			applyPaddleModel(client.field_1724.field_7512.method_34255());
		}
	}

	private static void applyPaddleModel(class_1799 stack) {
		if (stack == null || stack.method_7960()) {
			return;
		}

		// For a paddle the model id becomes balanceuploader:subasta_NNN, and it is written only
		// when it differs, so an unchanged stack is left alone on each tick.
		if (isAuctionPaddle(stack)) {
			class_2960 target = getPaddleModelId(getActivePaddleNumber());
			class_2960 current = stack.method_58694(class_9334.field_54199);
			if (!target.equals(current)) {
				stack.method_57379(class_9334.field_54199, target);
			}
			return;
		}

			// A stack of the same item type that no longer qualifies, for example after a rename,
			// loses a model id in the balanceuploader namespace whose path starts with "subasta";
			// other model ids are kept.
			if (!stack.method_31574(class_1802.field_8407)) {
				return;
			}

			class_2960 current = stack.method_58694(class_9334.field_54199);
			if (current != null && "balanceuploader".equals(current.method_12836()) && current.method_12832().startsWith("subasta")) {
				stack.method_57381(class_9334.field_54199);
			}
	}

	public static void reloadProfileState() {
		// Rereads identity and paddle number from storage; the tooltip and model update use the
		// new number on their next call.
		BalanceHttpUploader.reloadIdentity();
		paddleNumber = PaddleNumberStore.loadOrCreate();
	}

	public static int getActivePaddleNumber() {
		return paddleNumber;
	}

	public static void setActivePaddleNumber(int value) {
		// Input is clamped before it is stored and saved, so 0 becomes 1 and 1500 becomes 999.
		int clamped = Math.max(1, Math.min(999, value));
		paddleNumber = clamped;
		PaddleNumberStore.save(clamped);
	}

	private static String formatPaddleNumber(int value) {
		// Zero-padded to three digits, so 7 gives "007"; clamping here also covers the initial 0
		// and any loaded value.
		return String.format("%03d", Math.max(1, Math.min(999, value)));
	}

	private static class_2960 getPaddleModelId(int value) {
		// Paddle 42 gives balanceuploader:subasta_042; applyPaddleModel compares stacks against
		// this id.
		return class_2960.method_60655("balanceuploader", "subasta_" + formatPaddleNumber(value));
	}

	public static String buildOpenAuctionCommand(String targetUrl) {
		// Builds the slash form of the client command registered above, so target X gives
		// "/lnopenauction X".
		return "/" + OPEN_AUCTION_COMMAND + " " + targetUrl;
	}

	public static void openAuctionUrl(String targetUrl) {
		// Null or blank targets return without queuing anything.
		if (targetUrl == null || targetUrl.isBlank()) {
			return;
		}

		class_310 mc = class_310.method_1551();
		// Opening is queued on the client thread. A malformed URL, an address that is not http(s)
		// or a failed open is reported in chat and never thrown to the caller.
		mc.execute(() -> {
			try {
				URI uri = URI.create(targetUrl);
				// getScheme is null for a relative URI, which fails both comparisons and is
				// rejected like any other scheme.
				if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
					throw new IllegalArgumentException("Solo se abren direcciones http(s): " + targetUrl);
				}
				class_156.method_668().method_673(uri);
			} catch (Throwable t) {
				if (mc.field_1724 != null) {
					mc.field_1724.method_7353(class_2561.method_43470("§cNo se pudo abrir la subasta automáticamente."), false);
				}
				t.printStackTrace();
			}
		});
	}

	// -------------------- Helpers --------------------

	private static void maybeArmForBalance(String outgoing, ModConfig cfg) {
		// Null messages are ignored; matching uses the trimmed, lower-cased text.
		if (outgoing == null) {
			return;
		}
		String m = outgoing.trim().toLowerCase();

		// Siempre seguimos tambien el comando configurado
		boolean isBalanceCmd = m.equals("/balance") || m.startsWith("/balance ")
			|| m.equals("/bal")     || m.startsWith("/bal ")
			|| m.equals("/money")   || m.startsWith("/money ")
			|| m.equals("/coins")   || m.startsWith("/coins ");

		// The configured command is checked only when none of the four built-in names matched, and
		// a missing slash is added; "saldo" matches "/saldo" and "/saldo me" but not "/saldos".
		if (!isBalanceCmd && cfg != null && cfg.command != null && !cfg.command.isBlank()) {
				String c = cfg.command.trim().toLowerCase();
				if (!c.startsWith("/")) c = "/" + c;
				isBalanceCmd = m.equals(c) || m.startsWith(c + " ");
			}

		if (isBalanceCmd) {
			// A missing config or a captureWindowMs of zero or less falls back to five seconds.
			long window = (cfg != null && cfg.captureWindowMs > 0) ? cfg.captureWindowMs : DEFAULT_ARM_WINDOW_MS;
			armCaptureWindow(window);
			if (cfg != null && cfg.debug) {
				System.out.println("[BalanceUploader] Ventana de captura activada (" + window + "ms) for: " + outgoing);
			}
		}
	}

	private static void tickPoll(class_310 client, ModConfig cfg) {
		// Polling is off when pollIntervalMs is zero or negative.
		if (cfg == null || cfg.pollIntervalMs <= 0) {
			return;
		}
		// Skips while there is no player or network handler without moving nextPollMs, so polling
		// starts on the first tick after joining.
		if (client.field_1724 == null || client.method_1562() == null) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now < nextPollMs) {
			return;
		}
		// The next deadline is set before sending, so a failed send still waits a full interval; a
		// captureWindowMs of zero or less is raised to one second by armCaptureWindow.
		nextPollMs = now + cfg.pollIntervalMs;

		// Abre una ventana para capturar la respuesta
		armCaptureWindow(cfg.captureWindowMs);

		// A null or blank command polls "balance". The slash is stripped here, and the fallback
		// below adds it back.
		String cmd = (cfg.command == null || cfg.command.isBlank()) ? "balance" : cfg.command.trim();
		if (cmd.startsWith("/")) {
			cmd = cmd.substring(1);
		}
		if (cfg.debug) {
			System.out.println("[BalanceUploader] Consultando: /" + cmd);
		}
		try {
			// Sends cmd without its slash; if that throws, "/" + cmd is sent through the player's
			// network handler instead.
			client.method_1562().method_45730(cmd);
		} catch (Throwable t) {
			client.field_1724.field_3944.method_45729("/" + cmd);
		}
	}

	private static void handleIncoming(class_2561 message, ModConfig cfg) {
		// Messages outside the capture window are dropped before any parsing.
		if (System.currentTimeMillis() > expectingUntilMs.get()) {
			return;
		}
		String plain = message.getString();
		if (cfg != null && cfg.debug) {
			System.out.println("[BalanceUploader] MENSAJE: " + plain);
		}
		// Null means the text is not a balance reply, so the window stays open for later messages.
		Double bal = BalanceParser.tryParseBalance(plain, cfg);
		if (bal == null) {
			return;
		}

		// Ya tenemos una respuesta; cerramos la ventana
		expectingUntilMs.set(0);
		if (cfg != null && cfg.debug) {
			System.out.println("[BalanceUploader] SALDO: " + bal);
		}
		// Because the window was closed just above, only the first parsed balance per window is
		// uploaded, together with the raw message text.
		BalanceHttpUploader.upload(bal, plain, cfg);
	}

	private static void armCaptureWindow(long ms) {
		// The window lasts at least one second: 500 gives now+1000 and 8000 gives now+8000.
		// Re-arming replaces the deadline instead of extending it.
		expectingUntilMs.set(System.currentTimeMillis() + Math.max(1_000L, ms));
	}
}
