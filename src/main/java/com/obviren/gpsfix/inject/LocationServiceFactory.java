/*
 * Builds a BillingViewModel by calling BillingViewModelFactory.create with the Context from the
 * injected provider. A null from create() throws instead of being returned. The Context is fetched
 * on each get(), so any caching is up to the provider and the caller.
 */
package com.obviren.gpsfix.inject;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LocationServiceFactory implements Factory<BillingViewModel> {
  private final BillingViewModelFactory module;
  private final Provider<Context> contextProvider;

  public LocationServiceFactory(BillingViewModelFactory module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public BillingViewModel get() {
    BillingViewModel provided = module.create(contextProvider.get());
    Preconditions.checkNotNull(provided, "Cannot return null from a non-@Nullable @Provides method");
    return provided;
  }
}
