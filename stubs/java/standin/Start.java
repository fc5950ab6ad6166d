/*
 * Loads the mod as Fabric would and then plays the client from standard input, one action a line,
 * with one tick after each polled line and 50 ms sleeps while waiting.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_745;
import net.minecraft.class_9334;
import net.minecraft.class_9779;

/**
 * The start: a stand-in doing Fabric's part (load fabric.mod.json, create and call the client
 * entrypoint, register the client commands, run the 20-tick loop) and the player's part (one
 * action a line on standard input, see README).
 */
public final class Start {
    public final class_310 client = new class_310();
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();

    private Start() {
    }

    /** Joins the game server at serverAddress and loads the mod as Fabric does. */
    public static Start boot(Path gameDir, String name, UUID uuid, String serverAddress) throws Exception {
        FabricLoader.getInstance().setGameDir(gameDir);
        Start start = new Start();
        start.client.join(serverAddress, new GameProfile(uuid, name));
        JsonObject mod;
        try (var in = Start.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // Only the "client" entrypoints are created here. Fabric first runs any "main"
        // entrypoints. Its default adapter also accepts values that name a field or method with
        // "::", which Class.forName here would reject.
        for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
            ((ClientModInitializer) Class.forName(className).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        // Fabric passes a CommandRegistryAccess as the second argument, but this passes null.
        // Registration code that reads that argument gets null here.
        ClientCommandRegistrationCallback.EVENT.invoker().register(start.dispatcher, null);
        return start;
    }

    /** One client tick: queued tasks, END_CLIENT_TICK, then the open screen's tick and render. */
    public void tick() {
        client.runTasks();
        // In Minecraft, the open screen ticks inside the client tick, before END_CLIENT_TICK
        // fires, and rendering runs per frame, apart from ticks. Here END_CLIENT_TICK comes first,
        // and the screen renders exactly once per tick.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        if (client.field_1755 != null) {
            client.field_1755.method_25393();
            client.field_1755.method_25394(new class_332(), 0, 0, 0f);
        }
    }

    /** Runs ticks, 50 ms apart, until the condition holds or ms have passed; returns the condition. */
    public boolean tickUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) return false;
            tick();
            Thread.sleep(50);
        }
        return true;
    }

    /** Ticks until a line containing text has been shown; true if it was within ms. */
    public boolean waitFor(String text, long ms) throws InterruptedException {
        return tickUntil(() -> client.shown.stream().anyMatch(l -> l.contains(text)), ms);
    }

    /** Carries out one input line; false for :quit. */
    public boolean act(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        if (client.field_1755 == null && List.of(":click", ":drag", ":type", ":key").contains(w[0])) {
            client.show("[start] no hay pantalla abierta");
            return true;
        }
        switch (w[0]) {
            case ":quit" -> {
                return false;
            }
            case ":wait" -> tickUntil(() -> false, Long.parseLong(rest));
            case ":click" -> click(rest);
            case ":drag" -> {
                double[] p = java.util.Arrays.stream(rest.split("\\s+")).mapToDouble(Double::parseDouble).toArray();
                client.field_1755.method_25402(p[0], p[1], 0);
                client.field_1755.method_25403(p[2], p[3], 0, p[2] - p[0], p[3] - p[1]);
                if (client.field_1755 != null) client.field_1755.method_25406(p[2], p[3], 0);
            }
            case ":type" -> rest.chars().forEach(c -> client.field_1755.method_25400((char) c, 0));
            case ":key" -> client.field_1755.method_25404(Integer.parseInt(rest), 0, 0);
            case ":screen" -> printScreen();
            case ":hold" -> {
                class_1799 stack = class_1799.field_8037;
                if (!rest.isEmpty()) {
                    stack = new class_1799(class_1802.field_8407);
                    stack.method_57379(class_9334.field_49631, class_2561.method_43470(rest));
                }
                client.field_1724.method_31548().method_5447(0, stack);
            }
            case ":use" -> {
                client.field_1690.field_1904.method_23481(true);
                tick();
                client.field_1690.field_1904.method_23481(false);
                tick();
            }
            case ":tooltip" -> {
                class_1799 stack = client.field_1724.method_6047();
                List<class_2561> lines = new ArrayList<>(List.of(stack.method_7964()));
                ItemTooltipCallback.EVENT.invoker().getTooltip(stack, null, null, lines);
                client.show("[tooltip] modelo=" + stack.method_58694(class_9334.field_54199));
                lines.forEach(l -> client.show("[tooltip] " + l.getString()));
            }
            case ":chatclick" -> {
                if (client.field_1724.lastClick instanceof class_2558.class_10609 run) act(run.command());
            }
            case ":player" -> {
                String[] p = rest.split("\\s+");
                client.field_1687.method_18456().add(new class_745(client.field_1687, new GameProfile(UUID.fromString(p[1]), p[0])));
                client.show("[world] jugador " + p[0]);
            }
            case ":render" -> {
                client.method_1480().drawn.clear();
                WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(new WorldRenderContext(new class_4587(), new class_4184(), new class_9779()));
                client.method_1480().drawn.forEach(s -> client.show("[render] " + s.method_58694(class_9334.field_54199)));
                if (client.method_1480().drawn.isEmpty()) client.show("[render] nada");
            }
            default -> {
                if (line.startsWith("/")) {
                    command(line.substring(1));
                } else if (line.startsWith(">")) {
                    String text = line.substring(1).trim();
                    client.show("[game] " + text);
                    ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470(text), false);
                } else if (!line.isBlank()) {
                    client.method_1562().method_45729(line);
                }
            }
        }
        return true;
    }

    /** Client commands first, as Fabric does; anything else goes to the game server. */
    private void command(String cmd) {
        if (!dispatcher.handles(cmd)) {
            client.method_1562().method_45730(cmd);
            return;
        }
        try {
            // The command runs with a null source, whereas Fabric hands client commands a
            // FabricClientCommandSource. Any command that calls methods on getSource() fails here,
            // and its exception message is shown in chat.
            dispatcher.execute(cmd, null);
        } catch (Exception e) {
            client.show("[chat] " + e.getMessage());
        }
    }

    private void click(String label) {
        for (class_339 widget : client.field_1755.children()) {
            if (widget.field_22764 && widget.method_25369().getString().equals(label)) {
                double x = widget.method_46426() + widget.field_22758 / 2.0;
                double y = widget.method_46427() + widget.field_22759 / 2.0;
                client.field_1755.method_25402(x, y, 0);
                // A press may have closed the screen; the release then goes nowhere.
                if (client.field_1755 != null) client.field_1755.method_25406(x, y, 0);
                return;
            }
        }
        client.show("[start] no hay widget visible: " + label);
    }

    private void printScreen() {
        if (client.field_1755 == null) {
            client.show("[screen] ninguna");
            return;
        }
        class_332 context = new class_332();
        client.field_1755.method_25394(context, 0, 0, 0f);
        client.show("[screen] " + client.field_1755.getClass().getSimpleName());
        new LinkedHashSet<>(context.texts).forEach(t -> client.show("  texto: " + t));
        context.textures.forEach(t -> client.show("  imagen: " + t));
        for (class_339 widget : client.field_1755.children()) {
            client.show("  widget: " + widget.method_25369().getString() + " @" + widget.method_46426() + "," + widget.method_46427()
                    + (widget.field_22763 ? " activo" : " inactivo") + (widget.field_22764 ? " visible" : " oculto"));
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new java.util.HashMap<>(Map.of("--dir", "run", "--name", "Jugador", "--server", "play.game.example",
                "--port", "8765", "--auction", "stubs/auction"));
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        // The auction server stand-in on this machine; a second client finds it already running.
        String api = "http://127.0.0.1:" + opt.get("--port");
        try {
            AuctionServer.start(Integer.parseInt(opt.get("--port")), Path.of(opt.get("--auction")));
            System.out.println("[start] servidor de subastas en " + api);
        } catch (java.net.BindException running) {
            System.out.println("[start] servidor de subastas ya en marcha en " + api);
        }
        for (String profile : new String[] {"lobos", "hermandad"}) {
            System.setProperty("verificador.api." + profile, System.getProperty("verificador.api." + profile, api));
        }
        String name = opt.get("--name");
        UUID uuid = opt.containsKey("--uuid") ? UUID.fromString(opt.get("--uuid"))
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Start start = boot(Path.of(opt.get("--dir")), name, uuid, opt.get("--server"));
        start.client.show("[start] " + name + " " + uuid + " en " + opt.get("--server"));

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = br.readLine()) != null; ) input.add(l);
            } catch (Exception ignored) {
            }
            input.add(":quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            try {
                if (line != null && !start.act(line)) break;
            } catch (Exception e) {
                start.client.show("[start] error en '" + line + "': " + e);
            }
            start.tick();
        }
        System.exit(0);
    }
}
