package com.zalvovan.plugin;

import android.net.Uri;

/** A plug-in that handles the game's deep links (nm&lt;gameCode&gt;://...). */
public interface IDeepLink {
    /**
     * Gets the whole link URI, scheme included.
     */
    void onDeepLink(Uri uri);
}
