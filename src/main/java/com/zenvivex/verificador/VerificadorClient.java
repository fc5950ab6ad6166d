/*
 * Sets up the client side of the auction mod: it loads the config, starts the balance uploader and
 * paddle sync, registers the chat commands and hooks a handler that runs at the end of every
 * client tick. Command handlers and the paddle click only raise the two open flags. The tick
 * handler clears a flag and opens the matching screen, so screens are opened from one place.
 * Profile commands go through switchProfile, which resets paddle sync, saves the new profile
 * through VerificadorConfigManager and reloads balance state.
 */
package com.zenvivex.verificador;

import com.zenvivex.verificador.config.VerificadorConfig;
import com.zenvivex.verificador.config.VerificadorConfigManager;
import com.zenvivex.verificador.net.PaddleSyncClient;
import com.zenvivex.verificador.ui.OrdersScreen;
import com.zenvivex.verificador.ui.SubastasGuiSettingsScreen;
import com.jalvaro.balanceuploader.BalanceUploaderClient;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerificadorClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("verificador");

    // Las pantallas se abren en el siguiente tick; USE_DOWN_LAST_TICK detecta el flanco de la tecla 'usar'.
    private static volatile boolean OPEN_ORDERS_NEXT_TICK = false;
    private static volatile boolean OPEN_GUI_SETTINGS_NEXT_TICK = false;
    /**
     * Only read and written inside the tick callback, so unlike the two flags above it is not
     * volatile.
     */
    private static boolean USE_DOWN_LAST_TICK = false;

    @Override
    public void onInitializeClient() {
        // Cargar configuración (config/verificador.json)
        VerificadorConfigManager.init();

        // Inicializar subsistemas
        new BalanceUploaderClient().onInitializeClient();
        PaddleSyncClient.init();

        LOGGER.info("[Subastas Mod] Inicializado");

        // Registrar comandos usando Fabric Client Command V2
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // The flag is set even when field_1724 is null; only the chat notice is skipped.
            dispatcher.register(ClientCommandManager.literal("ordenes")
                    .executes(ctx -> {
                        class_310 client = class_310.method_1551();
                        OPEN_ORDERS_NEXT_TICK = true;
                        if (client.field_1724 != null) {
                            client.field_1724.method_7353(class_2561.method_43470("§a[Subastas] Abriendo panel de subasta..."), false);
                        }
                        return 1;
                    }));

            // /subastas abre el panel; /subastas perfil <ver|lobos|hermandad> gestiona el perfil activo.
            dispatcher.register(ClientCommandManager.literal("subastas")
        .then(ClientCommandManager.literal("perfil")
            .then(ClientCommandManager.literal("ver")
                .executes(ctx -> {
                    sendCurrentProfile();
                    return 1;
                }))
            .then(ClientCommandManager.literal("lobos")
                .executes(ctx -> {
                    switchProfile(VerificadorConfig.PROFILE_LOBOS);
                    return 1;
                }))
            .then(ClientCommandManager.literal("hermandad")
                .executes(ctx -> {
                    switchProfile(VerificadorConfig.PROFILE_HERMANDAD);
                    return 1;
                })))
        .executes(ctx -> {
            // Bare /subastas does the same as /ordenes, while its perfil branch shows or switches
            // the profile.
            class_310 client = class_310.method_1551();
            OPEN_ORDERS_NEXT_TICK = true;
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470("§a[Subastas] Abriendo panel de subasta..."), false);
            }
            return 1;
        }));

        // Top-level copy of the "subastas perfil" subtree, running the same three actions.
        dispatcher.register(ClientCommandManager.literal("subastasperfil")
            .then(ClientCommandManager.literal("ver")
                .executes(ctx -> {
                    sendCurrentProfile();
                    return 1;
                }))
            .then(ClientCommandManager.literal("lobos")
                .executes(ctx -> {
                    switchProfile(VerificadorConfig.PROFILE_LOBOS);
                    return 1;
                }))
            .then(ClientCommandManager.literal("hermandad")
                .executes(ctx -> {
                    switchProfile(VerificadorConfig.PROFILE_HERMANDAD);
                    return 1;
                })));

            dispatcher.register(ClientCommandManager.literal("subastasgui")
                    .executes(ctx -> {
                        class_310 client = class_310.method_1551();
                        OPEN_GUI_SETTINGS_NEXT_TICK = true;
                        if (client.field_1724 != null) {
                            client.field_1724.method_7353(class_2561.method_43470("§d[Subastas] Abriendo ajustes de GUI..."), false);
                        }
                        return 1;
                    }));
        });

        // Runs once per client tick and is the only place the open flags are consumed.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client == null) return;

            // Item 'paleta' en mano + clic derecho => abrir subasta.
            boolean useDown = client.field_1690.field_1904.method_1434();
            // Fires only on the tick the press begins, and only when field_1755 is null. Holding
            // the key for 20 ticks gives one trigger, because USE_DOWN_LAST_TICK is already true
            // from the second tick on.
            if (useDown && !USE_DOWN_LAST_TICK && client.field_1755 == null) {
                if (isAuctionPaddle(client)) {
                    OPEN_ORDERS_NEXT_TICK = true;
                }
            }
            // Updated on every tick, even with a screen open, so a key still held when field_1755
            // becomes null does not count as a new press.
            USE_DOWN_LAST_TICK = useDown;

            // Called every tick, before and regardless of the open flags.
            PaddleSyncClient.tick(client);

            // Checked before the orders flag and returns early. If both flags are set, the
            // settings screen opens now and the orders screen opens on the next tick, receiving
            // the settings screen as its field_1755 argument.
            if (OPEN_GUI_SETTINGS_NEXT_TICK) {
                OPEN_GUI_SETTINGS_NEXT_TICK = false;
                client.method_1507(new SubastasGuiSettingsScreen(client.field_1755));
                return;
            }

            if (!OPEN_ORDERS_NEXT_TICK) return;
            OPEN_ORDERS_NEXT_TICK = false;
            // The screen that is current at this moment, or null, goes to the OrdersScreen
            // constructor.
            client.method_1507(new OrdersScreen(class_2561.method_43470("Subasta"), client.field_1755));
        });
    }

    /**
     * Says nothing when there is no field_1724. The URL shown is rebuilt from the active profile
     * by getApiBaseUrl, not read from a stored value.
     */
    private static void sendCurrentProfile() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return;
        String profile = VerificadorConfigManager.getActiveProfileDisplayName();
        String url = VerificadorConfigManager.getApiBaseUrl();
        client.field_1724.method_7353(class_2561.method_43470("§b[Subastas] Perfil activo: §f" + profile + " §8(" + url + ")"), false);
    }

    /**
     * Order matters: paddle sync is restarted before the profile changes, and balance state is
     * reloaded after the new profile is saved.
     */
    private static void switchProfile(String profile) {
        class_310 client = class_310.method_1551();
        // Reiniciar la sincronización de la paleta antes de cambiar de perfil.
        PaddleSyncClient.restartForProfileChange(client);
        // False when the normalized profile is already active; the config is still written to disk
        // in that case.
        boolean changed = VerificadorConfigManager.setActiveProfile(profile);
        BalanceUploaderClient.reloadProfileState();
        // The switch and the save above have already happened, so a missing field_1724 only
        // suppresses the chat feedback.
        if (client == null || client.field_1724 == null) return;
        String label = VerificadorConfigManager.getActiveProfileDisplayName();
        String message = changed ? "§a[Subastas] Perfil cambiado a §f" + label : "§e[Subastas] Ya estabas usando §f" + label;
        client.field_1724.method_7353(class_2561.method_43470(message), false);
        client.field_1724.method_7353(class_2561.method_43470("§7URL: " + VerificadorConfigManager.getApiBaseUrl()), false);
    }

    /**
     * Needs both the item match against class_1802.field_8407 and the display name. The name is
     * compared after trimming and ignoring case, so " Paleta " matches but "paleta 2" does not.
     */
    private static boolean isAuctionPaddle(class_310 client) {
        if (client == null || client.field_1724 == null) return false;
        class_1799 stack = client.field_1724.method_6047();
        if (stack == null || !stack.method_31574(class_1802.field_8407)) return false;
        String name = stack.method_7964().getString();
        return name != null && name.trim().equalsIgnoreCase("paleta");
    }
}
