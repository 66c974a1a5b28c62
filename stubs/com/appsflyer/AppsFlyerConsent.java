/* Stand-in for AppsFlyer's consent record (see AppsFlyerLib). */
package com.appsflyer;

public class AppsFlyerConsent {
    public final boolean isUserSubjectToGDPR;
    public final Boolean hasConsentForDataUsage;
    public final Boolean hasConsentForAdsPersonalization;
    public final Boolean hasConsentForAdStorage;

    public AppsFlyerConsent(boolean isUserSubjectToGDPR, Boolean hasConsentForDataUsage, Boolean hasConsentForAdsPersonalization,
                            Boolean hasConsentForAdStorage) {
        this.isUserSubjectToGDPR = isUserSubjectToGDPR;
        this.hasConsentForDataUsage = hasConsentForDataUsage;
        this.hasConsentForAdsPersonalization = hasConsentForAdsPersonalization;
        this.hasConsentForAdStorage = hasConsentForAdStorage;
    }

    @Override
    public String toString() {
        return "consent{gdpr=" + isUserSubjectToGDPR + ", dataUsage=" + hasConsentForDataUsage + ", adsPersonalization="
                + hasConsentForAdsPersonalization + ", adStorage=" + hasConsentForAdStorage + "}";
    }
}
