package com.obviren.gpsfix.app;

import android.content.Context;

/**
 * Supplies the Context held by AppModule; the check at get() rejects a null Context instead of
 * passing it on to dependents.
 */
public final class ContextFactory implements dagger.internal.Factory {
  private final AppModule module;

  public ContextFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    Context provided = module.getContext();
    dagger.internal.Preconditions.checkNotNull(provided, "Cannot return null from a non-@Nullable @Provides method");
    return provided;
  }
}
