package app.di.scope;

import inject.InstanceSource;

/**
 * Marker for sources that ScopedProvider.wrap turns into one-value providers.
 */
public interface ScopedBinding extends InstanceSource {
}
