/*
 * Wires the app's object graph by hand. The Builder checks for an AppModule and then builds the
 * component. initialize() chains a cached Context provider into a cached BillingViewModel
 * provider. Each inject call passes that shared view model to ActivityInjector for the matching
 * activity. Because both providers are wrapped in DoubleCheck, module.getContext() and
 * BillingViewModelFactory.create() run at most once per component instance.
 */
package com.obviren.gpsfix.app;

import android.content.Context;

import com.obviren.gpsfix.ActivityInjector;
import com.obviren.gpsfix.MainActivity;
import com.obviren.gpsfix.SettingsActivity;
import com.obviren.gpsfix.inject.BillingViewModel;
import com.obviren.gpsfix.inject.BillingViewModelFactory;
import com.obviren.gpsfix.inject.LocationServiceFactory;

import dagger.internal.DoubleCheck;

import javax.inject.Provider;

/**
 * Both activities get their instance from billingViewModelProvider, which is created once in
 * initialize() and reused for every inject call.
 */
public final class DaggerAppComponent implements AppComponent {
  /**
   * Cached provider of the module's Context; initialize() hands it to LocationServiceFactory, so
   * the view model is built from this same Context.
   */
  private Provider<Context> contextProvider;

  private Provider<BillingViewModel> billingViewModelProvider;

  private DaggerAppComponent(AppModule appModuleParam, BillingViewModelFactory billingViewModelFactoryParam) {
    initialize(appModuleParam, billingViewModelFactoryParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final AppModule appModuleParam, final BillingViewModelFactory billingViewModelFactoryParam) {
    // DoubleCheck memoizes the first get() result with thread-safe locking, so later calls return
    // the same Context instead of asking the module again.
    this.contextProvider = DoubleCheck.provider(new ContextFactory(appModuleParam));
    // This must come after contextProvider is set, because the factory keeps a reference to it and
    // calls it on first use.
    this.billingViewModelProvider = DoubleCheck.provider(new LocationServiceFactory(billingViewModelFactoryParam, contextProvider));
  }

  @Override
  public void injectMainActivity(MainActivity activity) {
    // The first inject call of either kind triggers creation of the view model; later calls reuse
    // it.
    ActivityInjector.injectMainActivity(activity, billingViewModelProvider.get());
  }

  @Override
  public void injectSettingsActivity(SettingsActivity activity) {
    ActivityInjector.injectSettingsActivity(activity, billingViewModelProvider.get());
  }

  public static final class Builder {
    private AppModule appModule;
    private BillingViewModelFactory billingViewModelFactory;

    private Builder() {
    }

    /**
     * Null is rejected here so that build() only has to handle the case where the setter was never
     * called.
     */
    public Builder setAppModule(AppModule appModule) {
      if (appModule == null) {
        throw new NullPointerException();
      }
      this.appModule = appModule;
      return this;
    }

    /**
     * AppModule is required and fails fast when missing; the view-model factory is optional and falls
     * back to a fresh BillingViewModelFactory.
     */
    public AppComponent build() {
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      if (billingViewModelFactory == null) {
        this.billingViewModelFactory = new BillingViewModelFactory();
      }
      return new DaggerAppComponent(appModule, billingViewModelFactory);
    }
  }
}
