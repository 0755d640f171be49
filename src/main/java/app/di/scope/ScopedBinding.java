/*
 * Marker type for the providers that ScopedProvider.wrap memoizes; it adds nothing to Provider.
 */
package app.di.scope;

import javax.inject.Provider;

public interface ScopedBinding extends Provider<Object> {
}
