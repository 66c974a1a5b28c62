/* Stand-in for Singular's SingularLinkHandler (see Singular). */
package com.singular.sdk;

public interface SingularLinkHandler {
    void onResolved(SingularLinkParams params);
}
