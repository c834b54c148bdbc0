/*
 * Native hooks through which onCreate hands the asset manager and storage directory to native
 * code.
 */
package br.com.taltabex.muaway.game;

import android.content.res.AssetManager;

public class PlatformFileUtils {
  public static native void init_asset_manager(AssetManager mgr);

  public static native void set_external_storage_path(String storage_path);
}
