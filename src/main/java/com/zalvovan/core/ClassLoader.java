/*
 * Reads nmplugin.xml at most once and creates each listed class by reflection. The object is filed
 * under every role interface it implements, so one plug-in can be a UI view, a channel and a
 * deep-link handler at once. Channels go to ChannelManager rather than being kept here. The
 * getters are synchronized with loading and return copies or single matches. ActivityManager and
 * UIView use getDeepLink and getUIView to route links and view requests.
 */
package com.zalvovan.core;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zalvovan.Log;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.IUIView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the plug-ins that res/xml/nmplugin.xml lists ({@code <plugin class="..." location="..."
 * secondLocation="..." deepLink="..."/>}) through their static getInstance(), and keeps them by
 * role: session listeners, UI views by location range, channels, deep-link handlers by the host
 * of their links (nm&lt;gameCode&gt;://&lt;deepLink&gt;/...) and transfer kits.
 */
public class ClassLoader {
    private static final String TAG = "ClassLoader";
    private static final ClassLoader instance = new ClassLoader();

    private final List<IRequest> requests = new ArrayList<>();
    private final Map<String, IDeepLink> deepLinks = new LinkedHashMap<>();
    /**
     * int[] keys compare by identity, so entries can only be found by scanning in getUIView, never
     * by get.
     */
    private final Map<int[], IUIView> uiViews = new LinkedHashMap<>();
    private final List<ITransfer> transfers = new ArrayList<>();
    private boolean loaded;

    public static ClassLoader getInstance() {
        return instance;
    }

    /** Loads the plug-ins without a session, for services that run with no Activity. */
    public synchronized void loadOnlyPluginClass(Context context) {
        if (loaded) return;
        ActivityManager.getInstance().setApplicationContext(context);
        int id = context.getResources().getIdentifier("nmplugin", "xml", context.getPackageName());
        // getIdentifier returns 0 when the resource is missing. loaded is still false then, so a
        // later call tries again.
        if (id == 0) {
            Log.e(TAG, "res/xml/nmplugin.xml file is not found");
            return;
        }
        // Set before parsing, so a parse error does not cause a reload, and plug-ins read before
        // the error stay registered.
        loaded = true;
        try (XmlResourceParser parser = context.getResources().getXml(id)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "plugin".equals(parser.getName())) {
                    // A missing location or secondLocation reads as -1. A missing class attribute
                    // makes Class.forName fail, and load logs and skips that entry.
                    load(parser.getAttributeValue(null, "class"),
                            parser.getAttributeIntValue(null, "location", -1),
                            parser.getAttributeIntValue(null, "secondLocation", -1),
                            parser.getAttributeValue(null, "deepLink"));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "nmplugin.xml file parsing fail: " + e);
        }
    }

    private void load(String className, int location, int secondLocation, String deepLinkHost) {
        Object plugin;
        try {
            // invoke(null) calls getInstance as a static method. Any failure, from a missing class
            // to a missing or non-static method, is logged and the plug-in skipped.
            plugin = Class.forName(className).getMethod("getInstance").invoke(null);
        } catch (Exception e) {
            Log.w(TAG, className + " is not loaded: " + e);
            return;
        }
        Log.d(TAG, "plug-in loaded: " + className);
        if (plugin instanceof IUIView) {
            ((IUIView) plugin).setLocation(location, secondLocation);
            // The range runs from location to the larger of the two values. Location 100 gives
            // [100, 100] with secondLocation -1, and [100, 199] with secondLocation 199.
            uiViews.put(new int[]{location, Math.max(location, secondLocation)}, (IUIView) plugin);
        }
        if (plugin instanceof IRequest) requests.add((IRequest) plugin);
        // Hosts are stored lower-cased and looked up lower-cased, so matching ignores case. A
        // later plug-in with the same host replaces the earlier one.
        if (plugin instanceof IDeepLink && deepLinkHost != null) deepLinks.put(deepLinkHost.toLowerCase(), (IDeepLink) plugin);
        if (plugin instanceof ITransfer) transfers.add((ITransfer) plugin);
        if (plugin instanceof IChannel) ChannelManager.getInstance().addChannel((IChannel) plugin);
    }

    public synchronized List<IRequest> getRequests() {
        return new ArrayList<>(requests);
    }

    /** The plug-in that handles the links of this host, or null. */
    public synchronized IDeepLink getDeepLink(String host) {
        return host == null ? null : deepLinks.get(host.toLowerCase());
    }

    /** The UI plug-in whose range holds the location, or null. */
    public synchronized IUIView getUIView(int location) {
        for (Map.Entry<int[], IUIView> entry : uiViews.entrySet()) {
            // Ranges are inclusive and tried in load order, so where ranges overlap the plug-in
            // listed first wins.
            if (entry.getKey()[0] <= location && location <= entry.getKey()[1]) return entry.getValue();
        }
        return null;
    }

    public synchronized ITransfer getTransfer(String kitName) {
        for (ITransfer transfer : transfers) {
            if (transfer.getKitName().equalsIgnoreCase(kitName)) return transfer;
        }
        return null;
    }
}
