package net.fabricmc.fabric.api.client.item.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1799;
import net.minecraft.class_2561;

/** Stand-in for Fabric API's item tooltip event. */
public interface ItemTooltipCallback {
    Event<ItemTooltipCallback> EVENT = Event.create(listeners -> (stack, context, type, lines) -> {
        for (ItemTooltipCallback l : listeners) l.getTooltip(stack, context, type, lines);
    });

    /**
     * Context and type are untyped here, unlike Fabric's API.
     */
    void getTooltip(class_1799 stack, Object tooltipContext, Object tooltipType, List<class_2561> lines);
}
