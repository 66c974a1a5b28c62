/*
 * Wraps the AppsFlyer SDK for the game: it sets up the SDK, picks a consent mode from the
 * session's country codes, and logs named game events tagged with a user id. Every SDK call runs
 * through _RunOnUiThread using the Activity saved by Initialize, so Initialize must come first or
 * later calls do nothing. Because init turns on waitForCustomerUserId, the SDK holds its session
 * until SetCUID supplies an id. SendZalvoVanSLogin then starts the SDK, either right away with
 * non-GDPR consent or after a terms lookup or terms screen for users in the listed European
 * countries.
 */
package com.zalvovan.lineageII;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerLib;
import com.zalvovan.Session;
import com.zalvovan.uiview.TermsListener;
import com.zalvovan.uiview.TermsOfService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Appsflyer {
    private static String TAG = "Appsflyer";
    /**
     * Only Initialize sets this. It is cast to Activity for UI-thread posting and passed to every
     * SDK call, so it must be an Activity or the cast fails.
     */
    private static Context ms_context = null;

    /**
     * Rewritten on every SendZalvoVanSLogin call, so it reflects the most recent login only.
     */
    public static boolean bEEA = false;
    //APPSFLYER 로그 LEVEL
    public static int LOG_LEVEL_ERROR = 6;
    /**
     * These values equal android.util.Log's ERROR (6), INFO (4) and DEBUG (3) priorities.
     */
    public static int LOG_LEVEL_INFO = 4;
    public static int LOG_LEVEL_DEBUG = 3;

    /**
     * If Initialize has not stored a context yet, the runnable is dropped without any log, so
     * events sent that early are lost.
     */
    private static void _RunOnUiThread(Runnable r)
    {
        if (null == ms_context) {
            return;
        }

        ((Activity) ms_context).runOnUiThread(r);
    }

    public static void Initialize(Context _context, final String devKey, final boolean logEnabled) {
        if (_context == null) {
            Log.e(TAG, "Singular Initialize falied. Context as param is null.");
            return;
        }
        else
            ms_context = _context;

        Log.i(TAG, "Initialization's Start.");

        {
            _RunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = (Activity)ms_context;

                    //AppsFlyer logging 설정
                    AppsFlyerLib.getInstance().setDebugLog(logEnabled);


                    // No conversion listener is registered, so this class receives no attribution
                    // callbacks.
                    AppsFlyerLib.getInstance().init(devKey, null, ms_context);
                    AppsFlyerLib.getInstance().enableTCFDataCollection(true);
                    // With this flag on, the SDK keeps its session on hold until a customer user
                    // id is set, which SetCUID does.
                    AppsFlyerLib.getInstance().waitForCustomerUserId(true);

                }
            });
        }

        // Activity.runOnUiThread runs the block at once only on the UI thread; from another thread
        // it is posted, so this log can appear before init has run.
        Log.i(TAG, "Initialization's done.");
    }

    /**
     * The context argument is not used; the stored ms_context is passed instead. Setting the id
     * here also releases the hold requested in Initialize.
     */
    public static void SetCUID(final Context context, String cuid) {
        AppsFlyerLib.getInstance().setCustomerIdAndLogSession(cuid, ms_context);
        Log.i(TAG,"CUID register done.");
    }

    /**
     * Chooses a consent mode from the session country codes and starts the SDK, then logs a
     * "login" event. It returns with no effect if there is no session.
     */
    public static void SendZalvoVanSLogin(String uid) {
        // Is EEA

        Session session = Session.getInstance();
        if (session == null) {
            return;
        }

        String userCountry = session.getCountryCode();
        String joinedCountry = session.getJoinedCountryCode();

        // The set is rebuilt on every call. Codes are compared exactly, so a lowercase "de" does
        // not match, and a null code is simply not contained.
        Set simpleEEAList = new HashSet<>(Arrays.asList("GR", "DK", "DE", "LV", "RO", "LU", "LT", "BE", "BG", "SE", "ES", "SK", "SI", "IE", "EE", "AT", "IT", "CZ", "HR", "CY", "PT", "PL", "FR", "HU", "IS", "LI", "NO", "MT", "FI", "NL", "GB", "CH"));
        boolean chkUserCountry = simpleEEAList.contains(userCountry);
        boolean chkJoinCountry = simpleEEAList.contains(joinedCountry);

        // Both codes must be in the set. For example, user "DE" with joined "KR" gives false and
        // takes the non-EEA path, while "DE" with "FR" gives true.
        if(chkUserCountry && chkJoinCountry)
            bEEA = true;
        else
            bEEA = false;

        if (bEEA) {
            Log.i(TAG,"AppsFlyer : Is EEA");
        } else {
            //Start SDK
            //동의 모드
            _RunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first argument false tells the SDK that GDPR does not apply, so the
                    // other consent fields stay null.
                    AppsFlyerConsent gdprFalse = new AppsFlyerConsent(false, null, null, null);
                    AppsFlyerLib.getInstance().setConsentData(gdprFalse);
                    AppsFlyerLib.getInstance().start(ms_context);
                }
            });
            Log.i(TAG,"AppsFlyer : Is not EEA");
        }

        //EU  일경우 네트마블 약관확인
        if (bEEA) {
            //consent_personalize_eu
            TermsOfService.getSingleTermsStatus(
                "consent_personalize_eu",
                new TermsOfService.GetSingleTermsStatusListener() {
                    @Override
                    public void onGetSingleTermsStatus(int resultCode, String errorMessage, String term, int status) {
                        // On a lookup failure nothing starts the SDK in this call.
                        if (resultCode != 0) {
                            Log.i(TAG,"AppsFlyer : GetSingleTermsStatus Fail");
                        }
                        else
                        {
                            // Status 1 starts with every consent flag true and 0 starts with only
                            // the first two true. Status 2 opens the terms screen, which starts
                            // the SDK once it closes. Other status values start nothing.
                            if (status == 1)//agree
                            {
                                //Start SDK
                                //동의 모드
                                _RunOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppsFlyerConsent gdprFalse = new AppsFlyerConsent(true,true,true,true);
                                        AppsFlyerLib.getInstance().setConsentData(gdprFalse);
                                        AppsFlyerLib.getInstance().start(ms_context);
                                    }
                                });

                                Log.i(TAG,"AppsFlyer : Agree");
                            }
                            else if(status == 0)//disagree
                            {
                                //Start SDK
                                //동의 모드
                                _RunOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppsFlyerConsent gdprFalse = new AppsFlyerConsent(true,true,false,false);
                                        AppsFlyerLib.getInstance().setConsentData(gdprFalse);
                                        AppsFlyerLib.getInstance().start(ms_context);
                                    }
                                });

                                Log.i(TAG,"AppsFlyer : Disagree");
                            }
                            else if (status == 2)//Empty
                            {
                                // Consent is then decided in ShowTermsOfService's onClosed
                                // callback, not here.
                                ShowTermsOfService();
                                Log.i(TAG,"AppsFlyer : Empty");
                            }
                        }
                    }
                }
            );
        }

        // This runs right after the terms lookup is requested and does not wait for its callback.
        SendEvent(uid, "login");
    }

    /**
     * Shows the same "consent_personalize_eu" terms as the lookup above. On close, result 0 starts
     * the SDK with all consent flags true and result 2 starts it with the last two false.
     */
    public static void ShowTermsOfService()
    {
        //consent_personalize_eu
        TermsOfService.show("consent_personalize_eu", new TermsListener() {
            @Override
            public void onOpened() {
                Log.i(TAG,"AppsFlyer : consent_personalize_eu Open");
            }
            @Override
            public void onFailed(int errorCode, String errorMessage, Object cause) {
                Log.i(TAG,"AppsFlyer : consent_personalize_eu Fail");
            }
            @Override
            public void onClosed(int resultCode, String errorMessage, Map<String, Boolean> agreement) {
                // The SDK is started only for result codes 0 and 2; any other code, and the
                // onFailed path, leave it unstarted.
                if (resultCode == 0) {
                    //Start SDK
                    //동의 모드
                    _RunOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppsFlyerConsent gdprFalse = new AppsFlyerConsent(true,true,true,true);
                            AppsFlyerLib.getInstance().setConsentData(gdprFalse);
                            AppsFlyerLib.getInstance().start(ms_context);
                        }
                    });

                    Log.i(TAG,"AppsFlyer : consent_personalize_eu Agree");
                }
                else if (resultCode == 2) {
                    //Start SDK
                    //동의 모드
                    _RunOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppsFlyerConsent gdprFalse = new AppsFlyerConsent(true, true, false, false);
                            AppsFlyerLib.getInstance().setConsentData(gdprFalse);
                            AppsFlyerLib.getInstance().start(ms_context);
                        }
                    });

                    Log.i(TAG, "AppsFlyer : consent_personalize_eu Disagree");
                }
                // This log is written for every result code, including the ones that started
                // nothing.
                Log.i(TAG,"AppsFlyer : consent_personalize_eu Close");
            }
        });
    }

    public static void SendCdnStart(String uid) {
        SendEvent(uid, "cdn_download_start");
    }

    public static void SendCdnFirstQuarter(String uid) {
        SendEvent(uid, "cdn_download_25p");
    }

    public static void SendCdnSecondQuarter(String uid) {
        SendEvent(uid, "cdn_download_50p");
    }

    public static void SendCdnThirdQuarter(String uid) {
        SendEvent(uid, "cdn_download_75p");
    }

    public static void SendCdnComplete(String uid) {
        SendEvent(uid, "cdn_download_finished");
    }

    public static void SendTutorialStart(String uid) {
        SendEvent(uid, "tutorial_start");
    }

    public static void SendTutorialComplete(String uid) {
        SendEvent(uid, "tutorial_complete");
    }

    public static void SendRegistrationComplete(String uid) {
        SendEvent(uid, "create_nickname");
    }

    public static void SendVisitShop(String uid) {
        SendEvent(uid, "visit_shop");
    }

    public static void SendLogin(String uid) {
        SendEvent(uid, "Check_in");
    }

    public static void SendJoinClan(String uid) {
        SendEvent(uid, "join_clan");
    }

    public static void SendFirstPlayTime10Min(String uid) {
        SendEvent(uid, "funnel_first");
    }

    public static void SendFirstPlayTime30Min(String uid) {
        SendEvent(uid, "funnel_second");
    }

    public static void SendFirstPlayTime60Min(String uid) {
        SendEvent(uid, "funnel_third");
    }

    /**
     * Only the exact levels 530, 560 and 600 send an event; 545, for instance, sends nothing.
     */
    public static void SendLevelUp(String uid, int level) {
        if (level == 530) {
            SendEvent(uid, "level_achieved_530");
        } else
        if (level == 560) {
            SendEvent(uid, "level_achieved_560");
        } else
        if (level == 600) {
            SendEvent(uid, "level_achieved_600");
        }
    }

    //---------------------------------------------------------------------------------------------
    //                                         Utils
    //---------------------------------------------------------------------------------------------
    static void SendEvent(String uid, final String eventName) {
        // Each event carries one parameter map built by CommonParams, holding only "user_id".
        final Map<String, Object> eventValues = CommonParams(uid);
        SendEventWithParams(eventName, eventValues);
    }

    /**
     * The map is handed to the SDK as is inside the posted runnable, so callers should not change
     * it after this call.
     */
    static void SendEventWithParams(final String eventName, final Map<String, Object> eventValues) {
        Log.i(TAG, "### AppsflyerEvent Send Event : "+eventName);
        _RunOnUiThread(new Runnable() {
            public void run() {
                AppsFlyerLib.getInstance().logEvent(ms_context, eventName, eventValues);
            }
        });
    }

    /**
     * A new HashMap is built on each call, and a null uid is stored as a null "user_id" value.
     */
    static Map<String, Object> CommonParams(String uid) {
        Map<String, Object> outValues = new HashMap<String, Object>();
        outValues.put("user_id", uid);
        return outValues;
    }
}
