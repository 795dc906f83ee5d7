// Stand-in for the InitLib SDK (not the real library): reports nothing, no network.
package com.initlib;

import android.content.Context;

public final class InitLib {

    private static InitLib instance;

    private InitLib() {
    }

    public static synchronized InitLib getInstance(Context context) {
        if (instance == null) {
            instance = new InitLib();
        }
        return instance;
    }

    public void reportConversion() {
    }
}
