/*
 * Checks that the generated R.string.app_name id equals the id the Resources look-up finds for
 * app_name by name in the app's package. Look-ups by name, as the UI tests use for view ids, then
 * resolve to the same ids as the R classes.
 */
package com.zalvovan.lin2ws;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void resourcesKeepTheIdsOfTheGivenRClasses() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(R.string.app_name,
                context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
    }
}
