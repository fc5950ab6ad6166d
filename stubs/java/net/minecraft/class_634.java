package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

/**
 * Stand-in for Minecraft's connection to the game server (class_634). A chat line or command is
 * offered to Fabric's ALLOW_CHAT / ALLOW_COMMAND listeners and, if allowed, shown as sent to the
 * game server.
 */
public class class_634 {
    private final List<class_640> playerList = new ArrayList<>();

    public void method_45730(String command) {
        if (ClientSendMessageEvents.ALLOW_COMMAND.invoker().allowSendCommandMessage(command)) {
            class_310.method_1551().show("[server] /" + command);
        }
    }

    public void method_45729(String message) {
        if (ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(message)) {
            class_310.method_1551().show("[server] " + message);
        }
    }

    public Collection<class_640> method_2880() {
        return playerList;
    }
}
