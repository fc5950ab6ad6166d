/*
 * Checks tryParseBalance on chat lines. Replies with a currency sign, thousands commas, a minus
 * sign or a null config give their amount; chat without a balance word, a balance word with no
 * digits, blank text and null give null.
 */
package com.jalvaro.balanceuploader;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvaro.balanceuploader.config.ModConfig;
import com.jalvaro.balanceuploader.util.BalanceParser;

import org.junit.jupiter.api.Test;

class BalanceParserTest {
	@Test
	void balanceRepliesGiveTheirAmount() {
		ModConfig cfg = new ModConfig();
		assertEquals(1234.56, BalanceParser.tryParseBalance("Balance: $1,234.56", cfg));
		assertEquals(25000.0, BalanceParser.tryParseBalance("Tu saldo es 25000 monedas", cfg));
		assertEquals(-5.0, BalanceParser.tryParseBalance("[Eco] Money: -5", null));
		// With the command /plata, "plata" counts as a balance word; under the default command the
		// same reply gives null in the next test.
		cfg.command = "/plata";
		assertEquals(80.0, BalanceParser.tryParseBalance("Plata: $80", cfg));
	}

	@Test
	void otherMessagesGiveNull() {
		ModConfig cfg = new ModConfig();
		assertNull(BalanceParser.tryParseBalance("Steve: hola a todos 123", cfg));
		// The balance word is present but no digit follows, so the pattern does not match.
		assertNull(BalanceParser.tryParseBalance("Balance no disponible", cfg));
		assertNull(BalanceParser.tryParseBalance("Plata: $80", cfg));
		assertNull(BalanceParser.tryParseBalance("", cfg));
		assertNull(BalanceParser.tryParseBalance(null, cfg));
	}
}
