package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.RelativeLayout;

/**
 * Stand-in for SDL's Java glue. SDL and the native game it drives are the game's engine and can't
 * run here: this activity loads no library and renders nothing. It keeps what GameSDLActivity uses:
 * the running activity as the context (cleared when it is destroyed) and the layout that the
 * overlays are added to.
 */
public class SDLActivity extends Activity {

    protected static SDLActivity mSingleton;
    protected static RelativeLayout mLayout;

    protected String[] getLibraries() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
    }

    @Override
    protected void onDestroy() {
        mSingleton = null;
        super.onDestroy();
    }

    public static Context getContext() {
        return mSingleton;
    }
}
