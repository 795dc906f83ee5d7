// Stand-in for the StaticAds SDK (not the real library): only the constant this app uses.
package com.staticads.lib;

public enum BannerPosition {
    BOTTOM
}
