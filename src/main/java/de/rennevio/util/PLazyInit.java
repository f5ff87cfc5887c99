/*
 * Computes a value on the first get call and caches it, null included.
 */
package de.rennevio.util;

import java.util.function.Supplier;

public class PLazyInit<T> {
    private Supplier<? extends T> supplier;
    private T value;

    public PLazyInit(Supplier<? extends T> supplier) {
        this.supplier = supplier;
    }

    public T get() {
        // Clearing the supplier marks the value as computed.
        if (supplier != null) {
            value = supplier.get();
            supplier = null;
        }
        return value;
    }
}
