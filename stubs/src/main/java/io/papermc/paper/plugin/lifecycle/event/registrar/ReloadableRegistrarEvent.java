// Stand-in for Paper's ReloadableRegistrarEvent: hands a handler the registrar.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public final class ReloadableRegistrarEvent<R> {
    private final R registrar;

    public ReloadableRegistrarEvent(R registrar) {
        this.registrar = registrar;
    }

    public R registrar() {
        return registrar;
    }
}
