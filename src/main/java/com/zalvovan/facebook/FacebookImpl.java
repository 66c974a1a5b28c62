package com.zalvovan.facebook;

import com.zalvovan.Facebook;
import com.zalvovan.Result;
import com.zalvovan.core.ChannelManager;

import java.util.HashMap;
import java.util.List;

/** The Facebook front's work: profiles come from the Facebook channel, which this build does not include. */
public class FacebookImpl {
    private static final FacebookImpl instance = new FacebookImpl();

    public static FacebookImpl getInstance() {
        return instance;
    }

    public void requestProfiles(List<String> channelIDList, Facebook.RequestProfilesListener listener) {
        // Without the Facebook channel, the listener hears 196611 at once, with an empty profile
        // map.
        if (ChannelManager.getInstance().getChannel(Facebook.CHANNEL_NAME) == null) {
            listener.onReceived(new Result(196611, "The Facebook channel is not included"), new HashMap<>());
        }
    }
}
