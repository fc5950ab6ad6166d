package com.jalvaro.balanceuploader.util;

import com.jalvaro.balanceuploader.config.ModConfig;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BalanceParser {
	// A balance word, then anything but digits, then the amount: "Balance: $1,234.56", "Saldo: 250"
	private static final String WORDS = "balance|saldo|money|dinero|coins|monedas|bal";
	private static final String AMOUNT = "[^0-9\\n]{0,12}?(-?\\d[\\d,]*(?:\\.\\d+)?)";

	private BalanceParser() {
	}

	/**
	 * The amount of a balance reply, or null for any other message. The configured command's name
	 * also counts as a balance word, so "/dinero" matches "Dinero: 5".
	 */
	public static Double tryParseBalance(String message, ModConfig cfg) {
		if (message == null || message.isBlank()) {
			return null;
		}
		String words = WORDS;
		if (cfg != null && cfg.command != null && !cfg.command.isBlank()) {
			String own = cfg.command.trim().replaceFirst("^/", "").split("\\s+")[0].toLowerCase(Locale.ROOT);
			if (!own.isEmpty()) words = Pattern.quote(own) + "|" + words;
		}
		Matcher m = Pattern.compile("(?i)\\b(?:" + words + ")\\b" + AMOUNT).matcher(message);
		if (!m.find()) {
			return null;
		}
		try {
			return Double.parseDouble(m.group(1).replace(",", ""));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
