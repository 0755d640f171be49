/*
 * Memoizes a ScopedBinding. wrap sets the instance to the sentinel and then stores the delegate.
 * The first get calls the delegate under this object's monitor, caches the result and drops the
 * delegate. A reentrant get from inside the delegate on the same thread passes the lock and calls
 * the delegate again. The outer call then throws unless both calls returned the same object.
 */
package app.di.scope;

import javax.inject.Provider;

// Asks the delegate once and hands out the same value afterwards.
public final class ScopedProvider implements Provider<Object> {
    /**
     * Sentinel that only marks "not yet computed", so a null from the delegate is still cached and
     * returned.
     */
    public static final Object UNINITIALIZED = new Object();
    /**
     * Volatile so the lock-free check in get sees the values written inside the lock.
     */
    public volatile ScopedBinding delegate;
    public volatile Object instance;

    public static Provider<Object> wrap(final ScopedBinding delegate) {
        if ((Object) delegate instanceof ScopedProvider) {
            return delegate;
        }
        final ScopedProvider provider = new ScopedProvider();
        provider.instance = UNINITIALIZED;
        provider.delegate = delegate;
        return provider;
    }

    @Override
    public final Object get() {
        // Checked without the lock, so once a value is stored each call costs one volatile read.
        if (this.instance == UNINITIALIZED) {
            synchronized (this) {
                // Checked again under the lock, since another thread may have stored the value
                // while this one waited.
                if (this.instance == UNINITIALIZED) {
                    final Object value = this.delegate.get();
                    // Read again because a nested get run inside delegate.get can have stored a
                    // value meanwhile.
                    final Object instance = this.instance;
                    if (instance != UNINITIALIZED && instance != value) {
                        final StringBuilder sb = new StringBuilder("Scoped provider was invoked recursively returning different results: ");
                        sb.append(this.instance);
                        sb.append(" & ");
                        sb.append(value);
                        sb.append(". This is likely due to a circular dependency.");
                        throw new IllegalStateException(sb.toString());
                    }
                    this.instance = value;
                    // Cleared so the binding can be collected; it is not read again because the
                    // check above now fails.
                    this.delegate = null;
                }
            }
        }
        return this.instance;
    }
}
