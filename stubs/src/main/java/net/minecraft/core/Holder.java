// Stand-in for Minecraft's Holder: a value that may be bound; only direct holders exist here.
package net.minecraft.core;

public interface Holder<T> {
    boolean isBound();

    T value();

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean isBound() {
            return true;
        }
    }
}
