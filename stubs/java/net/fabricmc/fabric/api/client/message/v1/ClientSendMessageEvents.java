package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

/** Stand-in for Fabric API's send-message events: a listener may block an outgoing line. */
public final class ClientSendMessageEvents {
    /**
     * Only the allow events exist here; Fabric also offers modify, after-send and canceled events.
     */
    public static final Event<AllowChat> ALLOW_CHAT = Event.create(listeners -> message -> {
        for (AllowChat l : listeners) {
            if (!l.allowSendChatMessage(message)) return false;
        }
        return true;
    });
    public static final Event<AllowCommand> ALLOW_COMMAND = Event.create(listeners -> command -> {
        for (AllowCommand l : listeners) {
            if (!l.allowSendCommandMessage(command)) return false;
        }
        return true;
    });

    private ClientSendMessageEvents() {
    }

    public interface AllowChat {
        boolean allowSendChatMessage(String message);
    }

    public interface AllowCommand {
        boolean allowSendCommandMessage(String command);
    }
}
