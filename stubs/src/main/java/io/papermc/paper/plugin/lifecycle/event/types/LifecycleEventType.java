// Stand-in for Paper's LifecycleEventType: names a lifecycle event whose handlers take E.
package io.papermc.paper.plugin.lifecycle.event.types;

public final class LifecycleEventType<E> {
}
