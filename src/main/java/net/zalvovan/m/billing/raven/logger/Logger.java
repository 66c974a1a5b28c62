package net.zalvovan.m.billing.raven.logger;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.logger.LogContext;

import java.util.HashMap;
import java.util.Map;

/** The billing kit's diagnostic log, with the store it runs on in each remote entry. */
public final class Logger extends com.zalvovan.logger.Logger {
    public static final Logger INSTANCE = new Logger();

    /**
     * Volatile so a value set on one thread is seen by logging on others. It is "" until
     * setMarketContext runs.
     */
    private static volatile String market = "";

    private Logger() {
        super("IAP", new LogContext("IAP", "4.10.1.0.1"));
    }

    /** The store of this build. */
    public static void setMarketContext() {
        market = "googleplay";
    }

    @Override
    protected Map<String, Object> makeDefaultContext() {
        Map<String, Object> context = new HashMap<>();
        context.put("market", market);
        context.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        return context;
    }
}
