// Stand-in for Paper's LifecycleEventManager: keeps a plugin's lifecycle handlers until the server fires them.
package io.papermc.paper.plugin.lifecycle.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

public final class LifecycleEventManager {
    private final List<Object[]> handlers = new ArrayList<>();

    public <E> void registerEventHandler(LifecycleEventType<E> type, Consumer<E> handler) {
        handlers.add(new Object[]{type, handler});
    }

    /**
     * Paper's manager has no such method; there the server itself fires lifecycle events.
     */
    @SuppressWarnings("unchecked")
    public <E> void fire(LifecycleEventType<E> type, E event) {
        for (Object[] handler : handlers) {
            if (handler[0] == type) ((Consumer<E>) handler[1]).accept(event);
        }
    }
}
