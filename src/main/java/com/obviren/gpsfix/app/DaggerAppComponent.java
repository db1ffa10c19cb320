package com.obviren.gpsfix.app;

import android.content.Context;

import com.obviren.gpsfix.ActivityInjector;
import com.obviren.gpsfix.MainActivity;
import com.obviren.gpsfix.SettingsActivity;
import com.obviren.gpsfix.inject.BillingViewModel;
import com.obviren.gpsfix.inject.BillingViewModelFactory;
import com.obviren.gpsfix.inject.LocationServiceFactory;

/**
 * Both activities get their instance from locationProvider, which is created once in initialize()
 * and reused for every inject call.
 */
public final class DaggerAppComponent implements AppComponent {
  private javax.inject.Provider<Context> contextProvider;

  private javax.inject.Provider<BillingViewModel> locationProvider;

  private DaggerAppComponent(AppModule appModuleParam, BillingViewModelFactory locationModuleParam) {
    initialize(appModuleParam, locationModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final AppModule appModuleParam, final BillingViewModelFactory locationModuleParam) {
    this.contextProvider = dagger.internal.DoubleCheck.provider(new ContextFactory(appModuleParam));
    // Built from contextProvider, so the Context factory has to be created first; swapping these
    // two lines would hand a null provider to LocationServiceFactory.
    this.locationProvider = dagger.internal.DoubleCheck.provider(new LocationServiceFactory(locationModuleParam, contextProvider));
  }

  @Override
  public void injectMainActivity(MainActivity activity) {
    ActivityInjector.injectMainActivity(activity, locationProvider.get());
  }

  @Override
  public void injectSettingsActivity(SettingsActivity activity) {
    ActivityInjector.injectSettingsActivity(activity, locationProvider.get());
  }

  public static final class Builder {
    private AppModule appModule;
    private BillingViewModelFactory locationModule;

    private Builder() {
    }

    public Builder setAppModule(AppModule appModule) {
      if (appModule == null) {
        throw new NullPointerException();
      }
      this.appModule = appModule;
      return this;
    }

    /**
     * AppModule is required and fails fast when missing; the location module is optional and falls
     * back to a fresh BillingViewModelFactory.
     */
    public AppComponent build() {
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      if (locationModule == null) {
        this.locationModule = new BillingViewModelFactory();
      }
      return new DaggerAppComponent(appModule, locationModule);
    }
  }
}
