/*
 * Stand-in for the NMSS security SDK (a device security service): it passes no check by itself;
 * it keeps what it was asked and what was reported, and its certificate values are the ones a
 * run gives it.
 */
package nmss.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NmssSa {
    private static final NmssSa instance = new NmssSa();
    /** What the game asked and what was reported, in order. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    /** The certificate values by key; a key not given has none. */
    public final Map<String, String> certValues = new ConcurrentHashMap<>();

    public static NmssSa getInstObj() {
        return instance;
    }

    public void run(String gameInfoCode) {
        reports.add("run " + gameInfoCode);
    }

    public String getCertValue(String key) {
        return certValues.getOrDefault(key, "");
    }

    public void detectApkIntgError(boolean isModCheck, boolean isDebugCheck) {
        reports.add("detectApkIntgError " + isModCheck + " " + isDebugCheck);
    }

    public void GetPoint(float x, float y) {
        reports.add("point " + x + " " + y);
    }

    public void reportJavaException(String exception) {
        reports.add("exception " + exception);
    }
}
