/*
 * Launcher activity on the PandoraEntry base: on its first onCreate it keeps its runtime class in
 * a static field for getInstance, and in debug builds it enables WebView remote debugging.
 */
package com.fenrovo;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import io.dcloud.PandoraEntry;

public class MainActivity extends PandoraEntry {

    private static Class<? extends MainActivity> instance=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first activity created sets the class, and later ones leave it as it is.
        if(instance==null)
            instance=this.getClass();

        if (BuildConfig.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static Class<? extends MainActivity> getInstance(){
        if(instance!=null)
            return instance;
        return null;
    }
}
