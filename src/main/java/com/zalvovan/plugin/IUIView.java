package com.zalvovan.plugin;

import com.zalvovan.UIView;

/** A UI plug-in: shows the locations of the range that nmplugin.xml gives it. */
public interface IUIView extends IRequest {
    /**
     * The two values are the range that nmplugin.xml gives this plug-in.
     */
    void setLocation(int location, int secondLocation);

    void show(int location, UIView.UIViewListener listener);

    void close();
}
