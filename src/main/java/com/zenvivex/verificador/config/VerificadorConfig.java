package com.zenvivex.verificador.config;

import java.util.Locale;

/**
 * Serialized by Gson under these field names. Renaming a field makes a saved value load as its
 * default.
 */
public class VerificadorConfig {
    public static final String PROFILE_LOBOS = "lobos";
    public static final String PROFILE_HERMANDAD = "hermandad";

    // A JVM system property per profile points it elsewhere, e.g. at a local server.
    public static final String LOBOS_API_BASE_URL = System.getProperty("verificador.api.lobos", "https://auction-one.example");
    public static final String HERMANDAD_API_BASE_URL = System.getProperty("verificador.api.hermandad", "https://auction-two.example");

    // Perfil activo (lobos | hermandad)
    public String activeProfile = PROFILE_LOBOS;

    // URL base del API del panel (sin '/' final)
    public String apiBaseUrl = LOBOS_API_BASE_URL;

    // Nick del receptor de pagos (/pay)
    public String payRecipient = "Cobrador7";

    // Modo debug
    public boolean debug = true;

    // Preset de la GUI de subastas (x2 | x3 | x4). Default: x3.
    public String guiProfile = "x3";

    // Zoom global del panel (1.0 = normal)
    public double menuScale = 1.0;

    // Offset vertical del modelo en la pantalla de pedidos
    public int modelYOffset = 0;

    // Escala del modelo 3D en la pantalla de pedidos
    public double modelScale = 1.0;

    public PanelAdjust leftPanel = new PanelAdjust();
    public PanelAdjust centerPanel = new PanelAdjust();
    public PanelAdjust rightPanel = new PanelAdjust();

    // Clave opcional del relay de paletas; por defecto vacía.
    public String paddleRelayModKey = "";

    /**
     * Per-panel adjustments; every value defaults to 0.
     */
    public static class PanelAdjust {
        public int dx = 0;
        public int dy = 0;
        public int dw = 0;
        public int dh = 0;
    }

    /**
     * Input is trimmed and lowercased. Anything other than "hermandad", "hermandadoscura" or
     * "oscura", including null and empty, becomes lobos.
     */
    public static String normalizeProfile(String raw) {
        String p = (raw == null ? "" : raw).trim().toLowerCase(Locale.ROOT);
        if (PROFILE_HERMANDAD.equals(p) || "hermandadoscura".equals(p) || "oscura".equals(p)) {
            return PROFILE_HERMANDAD;
        }
        return PROFILE_LOBOS;
    }

    /**
     * Maps a stored URL back to a profile. Null or any URL without the second host becomes lobos.
     */
    public static String profileFromUrl(String rawUrl) {
        String url = (rawUrl == null ? "" : rawUrl).trim().toLowerCase(Locale.ROOT);
        if (url.contains("auction-two.example")) return PROFILE_HERMANDAD;
        return PROFILE_LOBOS;
    }

    /**
     * The base URL depends only on the profile, never on a stored apiBaseUrl.
     */
    public static String apiBaseUrlFor(String profile) {
        return PROFILE_HERMANDAD.equals(normalizeProfile(profile)) ? HERMANDAD_API_BASE_URL : LOBOS_API_BASE_URL;
    }

    public static String displayNameFor(String profile) {
        return PROFILE_HERMANDAD.equals(normalizeProfile(profile)) ? "Clan Sur" : "Clan Norte";
    }
}
