/* Stand-in for ironSource's IntegrationHelper (see IronSource): nothing to check here. */
package com.ironsource.mediationsdk.integration;

import android.app.Activity;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
    }
}
