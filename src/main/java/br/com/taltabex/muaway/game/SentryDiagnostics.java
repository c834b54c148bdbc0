/*
 * Turns app events into Sentry breadcrumbs. The three public level methods and the two helpers for
 * activity and configuration events all go through breadcrumbWithLevel. That method adds process
 * id, thread id, uptime and SDK level, and then the caller's key-value pairs. Every value is a
 * string, with "null" written for missing objects. Any exception while building or adding a
 * breadcrumb is swallowed, so startup and lifecycle code can log without guards.
 */
package br.com.taltabex.muaway.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.util.Locale;

public final class SentryDiagnostics {
  private SentryDiagnostics() {}

  /**
   * kv is read as alternating keys and values, for example "error", "IOException".
   */
  public static void breadcrumb(String category, String message, String... kv) {
    breadcrumbWithLevel(SentryLevel.INFO, category, message, kv);
  }

  public static void breadcrumbWarn(String category, String message, String... kv) {
    breadcrumbWithLevel(SentryLevel.WARNING, category, message, kv);
  }

  public static void breadcrumbError(String category, String message, String... kv) {
    breadcrumbWithLevel(SentryLevel.ERROR, category, message, kv);
  }

  /**
   * A null activity yields a breadcrumb carrying only activity=null; otherwise task id, finishing
   * and config-change state, saved-state presence, intent action and flags, and configuration
   * details are attached.
   */
  public static void activityEvent(Activity activity, String event, Bundle savedInstanceState) {
    if (activity == null) {
      breadcrumb("android.lifecycle", event, "activity", "null");
      return;
    }

    Intent intent = activity.getIntent();
    // Resources can be null; in that case orientation, density and locale are all logged as
    // "null".
    Configuration config = activity.getResources() != null ? activity.getResources().getConfiguration() : null;

    breadcrumb(
        "android.lifecycle",
        event,
        "activity", activity.getClass().getSimpleName(),
        "task_id", Integer.toString(activity.getTaskId()),
        "finishing", Boolean.toString(activity.isFinishing()),
        "changing_config", Boolean.toString(activity.isChangingConfigurations()),
        "saved_state", Boolean.toString(savedInstanceState != null),
        "intent_action", safeIntentAction(intent),
        "intent_flags", intent != null ? Integer.toString(intent.getFlags()) : "null",
        "orientation", config != null ? orientationToString(config.orientation) : "null",
        "density_dpi", config != null ? Integer.toString(config.densityDpi) : "null",
        "locale", safeLocale(config));
  }

  /**
   * Each configuration field becomes a string; a null config turns every one into "null", and
   * screen sizes stay in dp as Configuration gives them.
   */
  public static void configChanged(String activityName, Configuration config) {
    breadcrumb(
        "android.lifecycle",
        "onConfigurationChanged",
        "activity", activityName != null ? activityName : "null",
        "orientation", config != null ? orientationToString(config.orientation) : "null",
        "density_dpi", config != null ? Integer.toString(config.densityDpi) : "null",
        "screen_w_dp", config != null ? Integer.toString(config.screenWidthDp) : "null",
        "screen_h_dp", config != null ? Integer.toString(config.screenHeightDp) : "null",
        "smallest_w_dp", config != null ? Integer.toString(config.smallestScreenWidthDp) : "null",
        "font_scale", config != null ? Float.toString(config.fontScale) : "null",
        "locale", safeLocale(config));
  }

  private static void breadcrumbWithLevel(SentryLevel level, String category, String message,
      String... kv) {
    try {
      Breadcrumb b = new Breadcrumb();
      b.setLevel(level);
      b.setCategory(category);
      b.setMessage(message);

      // These four fields go in before the caller's pairs, so a caller key such as pid replaces
      // the standard value.
      b.setData("pid", Integer.toString(android.os.Process.myPid()));
      b.setData("tid", Long.toString(Thread.currentThread().getId()));
      b.setData("uptime_ms", Long.toString(SystemClock.elapsedRealtime()));
      b.setData("sdk_int", Integer.toString(Build.VERSION.SDK_INT));

      if (kv != null) {
        // Walks the array while a full pair remains: with three entries only indexes 0 and 1 are
        // used, and the last key is dropped and marked by kv_error.
        for (int i = 0; i + 1 < kv.length; i += 2) {
          final String k = kv[i];
          final String v = kv[i + 1];
          // A pair with a null key or a null value is skipped with no marker.
          if (k != null && v != null) {
            b.setData(k, v);
          }
        }
        if ((kv.length % 2) == 1) {
          b.setData("kv_error", "odd_kv_pairs");
        }
      }

      Sentry.addBreadcrumb(b);
    } catch (Throwable ignored) {
      // Never throw from logging helpers.
    }
  }

  /**
   * Returns "null" for a missing intent or action, so this pair is never dropped by the null
   * filter in breadcrumbWithLevel.
   */
  private static String safeIntentAction(Intent intent) {
    if (intent == null) {
      return "null";
    }
    String action = intent.getAction();
    return action != null ? action : "null";
  }

  private static String safeLocale(Configuration config) {
    if (config == null) {
      return "null";
    }
    try {
      Locale locale = null;
      // Android N and later read the first entry of the locale list, and earlier releases use the
      // single locale field; an empty list gives "null".
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        if (config.getLocales() != null && !config.getLocales().isEmpty()) {
          locale = config.getLocales().get(0);
        }
      } else {
        locale = config.locale;
      }
      return locale != null ? locale.toString() : "null";
    } catch (Throwable ignored) {
      // Any failure while reading the locale is reported as "error" and is not thrown.
      return "error";
    }
  }

  private static String orientationToString(int orientation) {
    switch (orientation) {
      case Configuration.ORIENTATION_LANDSCAPE:
        return "landscape";
      case Configuration.ORIENTATION_PORTRAIT:
        return "portrait";
      case Configuration.ORIENTATION_SQUARE:
        return "square";
      // Undefined and any unrecognized value both map to "undefined".
      case Configuration.ORIENTATION_UNDEFINED:
      default:
        return "undefined";
    }
  }
}
