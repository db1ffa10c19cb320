package com.obviren.gpsfix.inject;

import android.content.Context;

/**
 * Asks the module to build a BillingViewModel from the Context supplied by contextProvider, and
 * refuses to return a null result.
 */
public final class LocationServiceFactory implements f.c.b_2 {
  private final BillingViewModelFactory module;
  private final h.a.a_2<Context> contextProvider;

  public LocationServiceFactory(BillingViewModelFactory module, h.a.a_2<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public Object get() {
    BillingViewModel provided = module.create(contextProvider.get());
    e.b.a.b.a_2.b(provided, "Cannot return null from a non-@Nullable @Provides method");
    return provided;
  }
}
