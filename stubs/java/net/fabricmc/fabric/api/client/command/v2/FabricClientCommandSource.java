package net.fabricmc.fabric.api.client.command.v2;

/** Stand-in for Fabric API's client command source. */
public interface FabricClientCommandSource {
}
