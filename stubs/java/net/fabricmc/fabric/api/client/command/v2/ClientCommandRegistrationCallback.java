package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;

/** Stand-in for Fabric API's client command registration event. */
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = Event.create(listeners -> (dispatcher, access) -> {
        for (ClientCommandRegistrationCallback l : listeners) l.register(dispatcher, access);
    });

    /**
     * registryAccess is Object here; Fabric passes a CommandRegistryAccess.
     */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
