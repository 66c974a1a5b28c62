/*
 * Holds a fixed set of public static String constants, grouped under comment headings, that other
 * code reads by name; nothing in this class reads or combines them. Every field is initialized to
 * null. Because null is not a constant expression in Java, callers compile a field read rather
 * than an inlined value. The constructor always throws, so the class is used only through its
 * static fields.
 */
package com.lge.config;

/**
 * This class is used to check the android config value for LG(White box model) Model
 */

public class Features {

    // DRM Feature config
        public static final String LGE_FEATURE_DRM_WIDEVINE_LEVEL = null;
        /**
         * Being final with a null initializer, both DRM fields stay null for the life of the
         * class. Features.LGE_FEATURE_DRM_TYPE.equals(x) throws NullPointerException, while
         * x.equals(Features.LGE_FEATURE_DRM_TYPE) just returns false.
         */
        public static final String LGE_FEATURE_DRM_TYPE = null;

    // Other Features
        public static final String LGE_FEATURE_CLIPTRAY = null;
        /**
         * Each field below follows the same rule. Boolean.parseBoolean on any of these null values
         * yields false rather than an exception.
         */
        public static final String LGE_FEATURE_WFD_LOG_LEVEL = null;
        public static final String LGE_FEATURE_WFD_HDCP2PX = null;
        public static final String LGE_FEATURE_USE_WFD = null;
        public static final String LGE_FEATURE_WFD_VERSION = null;
        public static final String LGE_FEATURE_ENHANCED_MULTIWINDOW = null;

    // Marketing/Media Feature config
        public static final String LGE_FEATURE_USE_MIRRORLINK = null;
        public static final String LGE_FEATURE_MTV = null;
        public static final String LGE_FEATURE_EMBMS = null;

    // FIDO features config
        public static final String LGE_FEATURE_FIDO_VENDOR = null;
        public static final String LGE_FEATURE_FIDO_PROV_V2 = null;
        public static final String LGE_FEATURE_FIDO_UVM = null;
        public static final String LGE_FEATURE_FIDO = null;

    // Class/Connectivity Feature config
        public static final String LGE_FEATURE_IMS = null;

    // Security Feature config
        public static final String LGE_FEATURE_VOICE_PRINT = null;
        public static final String LGE_FEATURE_DISABLE_VOICEUNLOCK = null;

    // LED features
        public static final String LGE_FEATURE_USE_PROPERTY_HAL = null;
        public static final String LGE_FEATURE_USE_LED_MANAGER = null;
        public static final String LGE_FEATURE_EMOTIONAL_LED = null;
        public static final String LGE_FEATURE_USE_KEYLED_TIMEOUT = null;

    // IME features config
        public static final String LGE_FEATURE_EMOJI = null;

    // system UPDATE features config
        public static final String USE_CLAT_AOSP = null;

        /**
         * VENDOR_CODE sits under the system update heading without the LGE_FEATURE_ prefix, yet it
         * holds null like its neighbours; the naming gives no hint of a different value or type.
         */
        public static final String VENDOR_CODE = null;

    // Bubble features config
        public static final String LGE_FEATURE_BUBBLE_POPUP = null;

    // LAOP features config
        public static final String LGE_FEATURE_LAOP = null;
        /**
         * Adding a field to this group needs only a new null-initialized declaration, since no
         * switch, list or lookup in this class enumerates the fields.
         */
        public static final String LGE_FEATURE_LAOP_GOOGLE_REV = null;
        public static final String LGE_FEATURE_LAOP_HW_VARI = null;
        public static final String LGE_FEATURE_LAOP_HW_VARI_V2 = null;
        public static final String LGE_FEATURE_LAOP_SKIP_FINGERPRINT_VARI = null;
        public static final String LGE_FEATURE_LAOP_OP_APPS = null;
        public static final String LGE_FEATURE_LAOP_OP_PATH = null;
        public static final String LGE_FEATURE_LAOP_GOOGLE_REV_VER = null;
        public static final String LGE_FEATURE_LAOP_FLEX_GPIO = null;
        public static final String LGE_FEATURE_LAOP_OP_RESIZE = null;
        public static final String LGE_FEATURE_LAOP_OP_ONLY = null;
        public static final String LGE_FEATURE_LAOP_TREBLE = null;
        public static final String LGE_FEATURE_LAOP_APP_FACEBOOK = null;

        public static final String LGE_FEATURE_LAOP_APP_PROPS_SYMLINKS = null;

        public static final String LGE_FEATURE_LAOP_APP_DP_PRELOAD = null;

        public static final String LGE_FEATURE_LAOP_APP_CALENDAR_DEDUP = null;

    // Face glance
        public static final String LGE_FEATURE_FACE_GLANCE_LAOP = null;
        public static final String LGE_FEATURE_FACE_GLANCE = null;
        public static final String LGE_FEATURE_PAY_GND = null;
        public static final String LGE_FEATURE_MULTI_DISPLAY = null;
        public static final String LGE_FEATURE_QSLIDE         = null;
        public static final String LGE_FEATURE_HIDENAV        = null;
        public static final String LGE_FEATURE_BLUR_ENGINE    = null;

        public static final String LGE_FEATURE_TOUCHCONTROL   = null;
        /**
         * The display size fields are Strings, not numbers. Integer.parseInt on their null values
         * throws NumberFormatException and Float.parseFloat throws NullPointerException, so a
         * numeric reader must check for null first.
         */
        public static final String LGE_FEATURE_DISPLAY_RESOLUTION = null;
        public static final String LGE_FEATURE_DISPLAY_INCH   = null;
        public static final String LGE_DISPLAY_TYPE           = null;
        public static final String LGE_DISPLAY_SHAPE          = null;
        public static final String LGE_FEATURE_DISPLAY_NOTCH_WIDTH = null;
        public static final String LGE_FEATURE_DISPLAY_NOTCH_HEIGHT = null;
        public static final String PLATFORM_VERSION_ORIGINAL=null;
        public static final String LGE_FEATURE_TOF = null;

        public static final String  LGE_FEATURE_SPLIT_SCREEN_PRIMARY_IME=null;

        //Thinq sdk version
        public static final String  LGE_FEATURE_THF_SDK_VERSION_6 = null;

        public static final String  LGE_FEATURE_5G_SUB6 = null;

        /**
         * x.equals(LGUI_VERSION) is false for any x, and LGUI_VERSION.compareTo(x) throws
         * NullPointerException; LGE_VPN_VERSION below behaves the same way.
         */
        public static final String  LGUI_VERSION = null;

        public static final String  USE_LGE_DATA_IWLAN = null;
        public static final String  USE_LGE_VPN = null;
        public static final String  LGE_VPN_VERSION = null;
        public static final String  IS_OS_UPGRADED = null;

        public static final String  CHARGERLOGO_IMAGE_SIZE = null;
        public static final String  LGE_FEATURE_JFULLSEG_SW = null;
        public static final String  USE_AUDIO_HEADSET_TYPE_EXT = null;
        public static final String  USE_CVM_FW = null;
        public static final String  USE_DP_PRELOAD = null;
        public static final String  USE_GIFTCARD_FW = null;
        public static final String  USE_LGU_CNAS = null;
        public static final String  USE_MME_FW = null;
        public static final String  USE_NFC = null;
        public static final String  USE_STARTUP_DOWNLOAD = null;

    // Font features config
        public static final String  USE_FONTS = null;
        /**
         * Each font field is a separate null constant rather than a set or enum, so testing
         * several of them needs several reads.
         */
        public static final String  USE_FONTS_CN = null;
        public static final String  USE_FONTS_JP = null;
        public static final String  USE_FONTS_JP_DISNEY = null;
        public static final String  USE_FONTS_JP_NOT_USE_CARRIER_EMOJI = null;
        public static final String  USE_FONTS_JP_SMALLER = null;
        public static final String  USE_FONTS_MID = null;
        public static final String  USE_FONTS_SMALLER = null;

    /**
     * Throwing from the only constructor means new Features() always fails with RuntimeException.
     * The class declares no instance members, so nothing depends on an instance.
     */
    public Features() {
        throw new RuntimeException("Stub!");
    }
}
