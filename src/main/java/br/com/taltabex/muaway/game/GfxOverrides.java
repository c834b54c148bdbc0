/*
 * Provides a static hook, with no instances, that MuAwaYApplication.onCreate calls with the
 * application context after setting the storage path.
 */
package br.com.taltabex.muaway.game;

import android.content.Context;

final class GfxOverrides {
  private static final String DEFAULTS_VERSION = "2";
  private static final String KEY_DEFAULTS_VERSION = "gfx_debug_defaults_version";

  private GfxOverrides() {
  }

  static void installDebugOverrides(Context context) {
    // Intentionally no-op.
  }
}
