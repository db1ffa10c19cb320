package com.obviren.gpsfix.inject;

import android.content.Context;

/**
 * Asks the module to build a BillingViewModel from the Context supplied by contextProvider, and
 * refuses to return a null result.
 */
public final class LocationServiceFactory implements dagger.internal.Factory {
  private final BillingViewModelFactory module;
  private final javax.inject.Provider<Context> contextProvider;

  public LocationServiceFactory(BillingViewModelFactory module, javax.inject.Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public Object get() {
    BillingViewModel provided = module.create(contextProvider.get());
    dagger.internal.Preconditions.checkNotNull(provided, "Cannot return null from a non-@Nullable @Provides method");
    return provided;
  }
}
