package com.jalvaro.balanceuploader.config;

/**
 * Balance capture settings, serialized by Gson under these field names.
 */
public class ModConfig {
	// Trazas en consola
	public boolean debug = false;
	// Comando de saldo propio del servidor, con o sin '/', vigilado además de /balance, /bal, /money y /coins
	public String command = "/balance";
	// Tiempo que se espera la respuesta de saldo tras enviar el comando
	public long captureWindowMs = 5_000L;
	// Consulta periódica del saldo; 0 o menos la desactiva
	public long pollIntervalMs = 0L;
	// Envía también el mensaje original del servidor al verificar
	public boolean includeRaw = false;
}
