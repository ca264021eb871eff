/*
 * Application subclass that, on startup, records itself as the static instance, checks for Play
 * services, enables compat vector resources, runs the settings migration and then loads the native
 * library. Static getters expose these results, and Companion forwards each of its methods to the
 * matching static one.
 */
package cab.shashki.app;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.common.GoogleApiAvailability;

import androidx.multidex.MultiDexApplication;

import com.getkeepsafe.relinker.ReLinker;

import cab.shashki.app.service.SettingsMigration;

public final class ShashkiApp extends MultiDexApplication {
  /**
   * Null until onCreate runs.
   */
  private static ShashkiApp instance;

  /**
   * Cleared only after the native library loads without an exception; it stays true if the load
   * throws.
   */
  private static boolean nativeLoadPending = true;

  /**
   * Read and written only through the static accessors and Companion; starts false.
   */
  private static boolean flagSet;

  private static boolean playServicesAvailable;

  public static final Companion Companion = new Companion();

  public static final boolean isPlayServicesAvailable() {
    return playServicesAvailable;
  }

  public static final ShashkiApp getInstance() {
    return instance;
  }

  public static final boolean isFlagSet() {
    return flagSet;
  }

  public static final void setFlagSet(boolean flag) {
    flagSet = flag;
  }

  public static final boolean isNativeLoadPending() {
    return nativeLoadPending;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    // Zero is ConnectionResult.SUCCESS, so any other status counts as unavailable.
    playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0;
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    SettingsMigration.instance.migrate(this);

    try {
      ReLinker.loadLibrary(this, "shashki");
      nativeLoadPending = false;
    } catch (Exception exception) {
      exception.printStackTrace();
    }

  }

  public static final class Companion {
    private Companion() {
    }

    public final ShashkiApp getInstance() {
      return ShashkiApp.getInstance();
    }

    public final boolean isNativeLoadPending() {
      return ShashkiApp.isNativeLoadPending();
    }

    public final boolean isFlagSet() {
      return ShashkiApp.isFlagSet();
    }

    public final void setFlagSet(boolean flag) {
      ShashkiApp.setFlagSet(flag);
    }

    public final boolean isPlayServicesAvailable() {
      return ShashkiApp.isPlayServicesAvailable();
    }
  }
}
