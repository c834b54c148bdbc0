/*
 * Sets up the game process before any activity runs. Loading the class loads the native core
 * library. onCreate then hands the asset manager and storage directory to native code, records
 * screen density and starts the networking library. Each onCreate step sits in its own try block,
 * so a failing step leaves a Sentry breadcrumb and the remaining steps still run. Static fields
 * hold the application context, density and a tunneling object for other classes to read, and the
 * native setting and URL methods depend on the library loaded by the static block.
 */
package br.com.taltabex.muaway.game;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import br.com.taltabex.muaway.game.waynetworktunneling.WayNetworkTunneling;

import com.androidnetworking.AndroidNetworking;

import io.sentry.android.core.performance.AppStartMetrics;

public class MuAwaYApplication extends Application {
  private static Context context;
  /**
   * Android N and later load the library whose name ends in VK, and older releases load the plain
   * one. The choice is made once per process, when the class initializes.
   */
  private static final String CORE_GAME_LIBRARY =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? "MuAwaYCoreGameVK" : "MuAwaYCoreGame";
  public static String getCoreGameLibraryName() {
    return CORE_GAME_LIBRARY;
  }

  static {
    // Runs when the class is first initialized, before onCreate, so the native methods declared
    // below can bind; if loading fails, the error stops the class from initializing.
    System.loadLibrary(CORE_GAME_LIBRARY);
  }
  /**
   * Display density taken from resources in onCreate; it stays 0 if that lookup throws.
   */
  public static float WindowDensity;

  @Override
  public void onCreate() {
    // Called before super.onCreate and paired with onApplicationPostCreate at the end, so Sentry's
    // start metrics cover all of the setup below.
    AppStartMetrics.onApplicationCreate(this);
    super.onCreate();
    SentryDiagnostics.breadcrumb("android.lifecycle", "MuAwaYApplication.onCreate.begin");
    // Must come before the storage block, which reads the context back through getContext.
    MuAwaYApplication.setContext(this);
    try {
      PlatformFileUtils.init_asset_manager(getAssets());
      SentryDiagnostics.breadcrumb("android.init", "PlatformFileUtils.init_asset_manager ok");
    } catch (Throwable e) {
      SentryDiagnostics.breadcrumbError(
          "android.init", "PlatformFileUtils.init_asset_manager failed", "error", e.getClass().getSimpleName());
    }
    try {
      Context ctx = MuAwaYApplication.getContext();
      if (ctx != null && ctx.getFilesDir() != null) {
        String storagePath = ctx.getFilesDir().getPath();
        try {
          // The canonical path resolves symbolic links; if it throws, the plain getPath value set
          // just above is kept.
          storagePath = ctx.getFilesDir().getCanonicalPath();
        } catch (Throwable ignored) {
        }
        PlatformFileUtils.set_external_storage_path(storagePath);
        SentryDiagnostics.breadcrumb(
            "android.init",
            "PlatformFileUtils.set_external_storage_path ok (internal)",
            "path_len",
            Integer.toString(storagePath != null ? storagePath.length() : 0));
      } else if (ctx != null && ctx.getExternalFilesDir(null) != null) {
        String storagePath = ctx.getExternalFilesDir(null).getPath();
        PlatformFileUtils.set_external_storage_path(storagePath);
        SentryDiagnostics.breadcrumb(
            "android.init",
            "PlatformFileUtils.set_external_storage_path ok (external)",
            "path_len",
            Integer.toString(storagePath != null ? storagePath.length() : 0));
      } else {
        // Records which of the three lookups came back null; with ctx null, all three report true.
        SentryDiagnostics.breadcrumbWarn(
            "android.init",
            "PlatformFileUtils.set_external_storage_path skipped",
            "ctx_null",
            Boolean.toString(ctx == null),
            "files_dir_null",
            Boolean.toString(ctx == null || ctx.getFilesDir() == null),
            "external_dir_null",
            Boolean.toString(ctx == null || ctx.getExternalFilesDir(null) == null));
      }
      if (ctx != null) {
        GfxOverrides.installDebugOverrides(ctx);
      }
    } catch (Throwable e) {
      // A throw from either storage branch or from the graphics hook ends up here and is logged
      // under the storage-path message.
      SentryDiagnostics.breadcrumbError(
          "android.init", "PlatformFileUtils.set_external_storage_path failed", "error", e.getClass().getSimpleName());
    }
    try {
      MuAwaYApplication.WindowDensity = getResources().getDisplayMetrics().density;
      SentryDiagnostics.breadcrumb(
          "android.init", "MuAwaYApplication.WindowDensity set", "density", Float.toString(MuAwaYApplication.WindowDensity));
    } catch (Throwable e) {
      SentryDiagnostics.breadcrumbError(
          "android.init", "MuAwaYApplication.WindowDensity failed", "error", e.getClass().getSimpleName());
    }

    // initialize networking
    try {
      // A failure here is logged only as a warning, and startup continues.
      AndroidNetworking.initialize(getApplicationContext());
      SentryDiagnostics.breadcrumb("android.init", "AndroidNetworking.initialize ok");
    } catch (Throwable e) {
      SentryDiagnostics.breadcrumbWarn(
          "android.init", "AndroidNetworking.initialize failed", "error", e.getClass().getSimpleName());
    }
    SentryDiagnostics.breadcrumb("android.lifecycle", "MuAwaYApplication.onCreate.end");
    AppStartMetrics.onApplicationPostCreate(this);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    // These memory and termination callbacks only log at warning level; onTrimMemory adds the
    // level number that the system passes in.
    SentryDiagnostics.breadcrumbWarn("android.lifecycle", "MuAwaYApplication.onLowMemory");
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    SentryDiagnostics.breadcrumbWarn(
        "android.lifecycle", "MuAwaYApplication.onTrimMemory", "level", Integer.toString(level));
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    SentryDiagnostics.breadcrumbWarn("android.lifecycle", "MuAwaYApplication.onTerminate");
  }

  /**
   * Null until setWayNetworkTunneling is called; the accessors add no locking.
   */
  private static WayNetworkTunneling wayNetworkTunneling;

  public static WayNetworkTunneling getWayNetworkTunneling() {
    return wayNetworkTunneling;
  }

  public static void setWayNetworkTunneling(WayNetworkTunneling newWayNetworkTunneling) {
    wayNetworkTunneling = newWayNetworkTunneling;
  }

  /**
   * With the system property muaway.service_url set (for example http://127.0.0.1:8080), the
   * given URL keeps its path and query but takes the setting's scheme, host and port; unset, the
   * URL stands as given.
   */
  static String serviceUrl(String url) {
    // An unset or empty property returns the URL unchanged.
    String base = System.getProperty("muaway.service_url", "");
    if (base.isEmpty()) {
      return url;
    }
    // If url has no "://", indexOf gives -1, so the host search starts at index 2.
    int hostStart = url.indexOf("://") + 3;
    int pathStart = url.indexOf('/', hostStart);
    // Without a slash after the host, path is empty and the result is the base alone, so a query
    // written directly after the host is dropped.
    String path = pathStart < 0 ? "" : url.substring(pathStart);
    // One trailing slash is trimmed from the base so that it does not double the path's leading
    // slash.
    return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + path;
  }

  public static Context getContext() {
    return context;
  }

  public static void setContext(Context newContext) {
    if (newContext != null)
    {
      // Whatever context is passed, the static field keeps its application context, so an activity
      // passed in is not held after it ends; null is stored as null.
      newContext = newContext.getApplicationContext();
    }
    context = newContext;
  }

  public static String GetExternalPath() {
    // Needs setContext to have run with a non-null context, or this throws a NullPointerException.
    return context.getFilesDir().getPath();
  }
  
  /**
   * Implemented in native code, and callable only after the static block has loaded the library.
   */
  public static native String  SettingWrapperGetValue(String SettingName);
  public static native void    SettingWrapperSetValue(String SettingName, String NewContent);
  public static native String  GetWebviewBaseUrl();
}
