package com.obviren.gpsfix.app;

import android.content.Context;

/**
 * Supplies the Context held by AppModule; the check at get() rejects a null Context instead of
 * passing it on to dependents.
 */
public final class ContextFactory implements f.c.b_2 {
  private final AppModule module;

  public ContextFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    Context provided = module.getContext();
    e.b.a.b.a_2.b(provided, "Cannot return null from a non-@Nullable @Provides method");
    return provided;
  }
}
