package net.zalvovan.m.billing.raven.internal;

import com.zalvovan.core.SessionImpl;

import java.util.Arrays;
import java.util.List;

/** The PreVerify results that allow a store consume: the server's "iapConsumeStatus" (comma separated), else 0. */
public class ConsumeStatusManager {
    public static List<String> getConsumeStatusList() {
        String statuses = SessionImpl.getInstance().getUrl("iapConsumeStatus");
        // Spaces are removed before splitting, so " 0, 3" gives ["0", "3"]. A null or empty
        // constant gives ["0"].
        return Arrays.asList((statuses == null || statuses.isEmpty() ? "0" : statuses).replace(" ", "").split(","));
    }
}
