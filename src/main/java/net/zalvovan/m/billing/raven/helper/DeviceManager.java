/*
 * Static helpers gather device identity and environment data for the billing code: the Wi-Fi MAC
 * address, the first non-loopback IPv4 address, a SHA-256 hex key derived from a MAC, telephony
 * and locale fields packed into a DeviceInfo, and two tablet checks. No state is kept between
 * calls. getDeviceInfo calls isTablet and isWifiEnabled to fill its last two fields. getMacAddress
 * can return null, which generateDeviceKey rejects with NullPointerException, so a caller
 * combining them must check first. From API level M upward, telephony reads run only when
 * READ_PHONE_STATE has been granted.
 */
package net.zalvovan.m.billing.raven.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Locale;

public class DeviceManager {
    /**
     * Get mac address
     * @return mac address. If mac address is unavailable, will return null
     */
    public static String getMacAddress(Context context) {
		String wfMacAddress = "";
		boolean bWifiOff = false;
		
		WifiManager wfManager = (WifiManager)context.getSystemService( Context.WIFI_SERVICE );
		WifiInfo wfInfo = (WifiInfo)wfManager.getConnectionInfo();
		wfMacAddress = wfInfo.getMacAddress();
		
		// Start of the 10-second budget used by the polling loop below.
		long time = System.currentTimeMillis();
		
		// The fallback runs only when the first read gave null or an empty string. It turns Wi-Fi
		// on if it was off and records that in bWifiOff so the radio can be restored afterwards.
		if( wfMacAddress == null || true == wfMacAddress.equals("") ) {
		    	if( false == wfManager.isWifiEnabled() ) {
		                wfManager.setWifiEnabled( true );
		                bWifiOff = true;
		    	}
			// Polls every 100 ms until a non-empty MAC appears or more than 10,000 ms have passed.
			// That is roughly 100 polls at most, so the call can block its thread for about 10
			// seconds.
			while( wfMacAddress == null || true == wfMacAddress.equals("") ) {
            			wfInfo = (WifiInfo)wfManager.getConnectionInfo();
        			wfMacAddress = wfInfo.getMacAddress();

				if(System.currentTimeMillis() - time > (10*1000) ){
					break;
				}

				// 1/10 second sleep.
				SystemClock.sleep( 100 );
			}

			// Turns the radio back off only if this method switched it on, so Wi-Fi that was
			// already enabled is left as it was.
			if( bWifiOff == true ) {
		                wfManager.setWifiEnabled( false );
			}
		}
			
		// Both null and an empty string end as null, so callers need only a null check.
		if( wfMacAddress == null )
			wfMacAddress = null; 
		else if( true == wfMacAddress.equals("") )
			wfMacAddress = null;

		return wfMacAddress;
    }
    
    /**
     * Check current device is WiFi enabled.
     * @param context Context of Activity or Application.
     * @return TRUE : WiFi enabled. FALSE : Other.
     */
    public static boolean isWifiEnabled(Context context) {
		// Stays false when the service lookup or the query throws, so a failure reads as Wi-Fi
		// disabled.
		boolean bResult = false;
		
		try {
		    WifiManager wfManager = (WifiManager)context.getSystemService( Context.WIFI_SERVICE );
		    bResult = wfManager.isWifiEnabled();
		}catch(Exception e) {
		    e.printStackTrace();
		}
		
		return bResult;
    }

    /**
     * Get IPv4 address
     * @return IPv4 address. If IPv4 address is unavailable, will return 0.0.0.0
     */
    public static String getLocalIpAddress(){
        try{
            // Walks every interface in NetworkInterface enumeration order and returns the first
            // address that is IPv4 and not loopback. IPv6 addresses are skipped, and with several
            // active interfaces the first one enumerated wins.
            for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();){
                NetworkInterface intf = en.nextElement();
                for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();){
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if(!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address){
                        return inetAddress.getHostAddress();
                    }
                }
            }
        }catch (SocketException ex){
            ex.printStackTrace();
        }
        // Reached when no interface has a non-loopback IPv4 address or when enumeration threw
        // SocketException.
        return "0.0.0.0";
    }

    /**
     * A null MAC throws NullPointerException and an empty one throws InvalidParameterException.
     * The method returns null if SHA-256 or UTF-8 is unavailable, and otherwise a 64-character
     * lowercase hex string.
     */
    public static String generateDeviceKey(Context context, String macAddress) throws InvalidParameterException, NullPointerException {
        String strDeviceKey = null;

        if(macAddress == null)
            throw new NullPointerException("'macAddress' is null. checking your parameter.");
        else if(true == macAddress.equals(""))
            throw new InvalidParameterException("'macAddress' is invalid. checking your parameter.");

        String strEncoding = "UTF-8";

        // A fixed suffix is appended before hashing, so the key is deterministic: the same MAC
        // always yields the same key.
        String strHashKey = macAddress + "ZalvovanMobileHashKeyGenerate";

        byte[] hexMsg = null;

        try {
            // SHA-256 yields 32 bytes, which the loop below turns into 64 hex characters.
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            hexMsg = sha256.digest(strHashKey.getBytes(strEncoding));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return strDeviceKey;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return strDeviceKey;
        }

        StringBuffer deviceKey = new StringBuffer();
        // Adding 0x100 forces three hex digits, so substring(1) keeps exactly two with any leading
        // zero. Byte 0x05 gives 261 = "105", which becomes "05"; byte -1 masks to 255, giving 511
        // = "1ff", which becomes "ff".
        for(int i = 0; i < hexMsg.length; i++) {
            //  1byte 값을 양수로 바꾸기 위해 256을 더한 후 16진수로 변환
            deviceKey.append(Integer.toString((hexMsg[i] & 0xff) + 0x100, 16).substring(1));
        }
        strDeviceKey = deviceKey.toString();

        return strDeviceKey;
    }

    /**
     * Get Device Information
     * @param context Context of Activity or Application.
     * @return DeviceInfomantion
     */
	public static DeviceInfo getDeviceInfo( String storeType, Context context ) {
		TelephonyManager telManager = null;

		String deviceId = "";
		String softwareVersion = "";
		String simOperatorName = "";
		String networkOperatorName = "";
		String simCountryIso = "";
		String networkCountryIso = "";

		// storeType must be non-null because isEmpty is called on it. Telephony fields are read
		// only for a non-empty store type other than googleplay (in any letter case), and only
		// when READ_PHONE_STATE is granted or the API level is below M. Otherwise they stay empty
		// strings.
		if( !storeType.isEmpty() && !storeType.equalsIgnoreCase( "googleplay" ) &&
			( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
			  context.checkSelfPermission( Manifest.permission.READ_PHONE_STATE ) ==
					  PackageManager.PERMISSION_GRANTED ) ) {
			// An exception part way through is caught, so fields read before it keep their values
			// and later ones stay empty.
			try
			{
				telManager = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
				deviceId = telManager.getDeviceId();
				softwareVersion = telManager.getDeviceSoftwareVersion();
				simOperatorName = telManager.getSimOperator();
				networkOperatorName = telManager.getNetworkOperatorName();
				simCountryIso = telManager.getSimCountryIso();
				networkCountryIso = telManager.getNetworkCountryIso();
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
		
		// Model, OS release, locale, tablet and Wi-Fi fields are filled on every path, whatever
		// the store type or permission.
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setDeviceUDID( deviceId );
		deviceInfo.setFirmwareVersion( softwareVersion );
		deviceInfo.setModelName( Build.MODEL );
		deviceInfo.setOsVersion( Build.VERSION.RELEASE );
		deviceInfo.setSimOperatorName( simOperatorName );
		deviceInfo.setNetworkOperatorName( networkOperatorName );
		deviceInfo.setSimContryIso( simCountryIso );
		deviceInfo.setNetworkContryIso( networkCountryIso );	
		// Device locale and culture code receive the same default-locale string, such as en_US.
		// Country and language come from the resources configuration locale instead.
		deviceInfo.setDeviceLocale( Locale.getDefault().toString() );
		deviceInfo.setDeviceContry( context.getResources().getConfiguration().locale.getCountry() );
		deviceInfo.setDeviceLanguage( context.getResources().getConfiguration().locale.getLanguage() );
		deviceInfo.setCultureCode( Locale.getDefault().toString() );
		deviceInfo.setTablet( isTablet(context) );
		deviceInfo.setWifi( isWifiEnabled( context ));
		
		return deviceInfo;
	}
	
    /**
     * Get Device locale Information
     * @param context Context of Activity or Application.
     * @return DeviceInfomantion
     */
	public static DeviceInfo getDeviceLocaleInfo( Context context ) {
		// Only the four locale fields are set here; every other DeviceInfo field keeps its initial
		// value.
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setDeviceLocale( Locale.getDefault().toString() );
		deviceInfo.setDeviceContry( context.getResources().getConfiguration().locale.getCountry() );
		deviceInfo.setDeviceLanguage( context.getResources().getConfiguration().locale.getLanguage() );
		deviceInfo.setCultureCode( Locale.getDefault().toString() );
		
		return deviceInfo;
	}
	
	/**
     * Check the current device is tablet or not.
     * @param context Context of Activity or Application.
     * @return if this device is tablet, return true. else return false.
     */
    public static boolean isTablet(Context context) {
		int iPhoneType = TelephonyManager.PHONE_TYPE_NONE;

		// Phone type stays PHONE_TYPE_NONE unless it can be queried, so a missing READ_PHONE_STATE
		// grant on API M or later makes the method report a tablet.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				context.checkSelfPermission( Manifest.permission.READ_PHONE_STATE ) == PackageManager.PERMISSION_GRANTED )
		{
			TelephonyManager telManager = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
			iPhoneType = telManager.getPhoneType();
		}
		
		/*
		 * TelephonyManager.PHONE_TYPE_NONE  : 0
		 * TelephonyManager.PHONE_TYPE_GSM   : 1
		 * TelephonyManager.PHONE_TYPE_CDMA  : 2
		 * TelephonyManager.PHONE_TYPE_SIP   : 3
		 */
		if(iPhoneType == 0) {
		    // Only type 0 (no radio) counts as a tablet; GSM, CDMA and SIP types return false.
		    return true;
		}else {
		    return false;
		}
    }
    
    /**
     * Checking screen size
     */
    public static boolean isTabletDevice(Context context) {
        // Masks screenLayout down to its size bits and compares them with XLARGE. Smaller size
        // classes return false without reading display metrics.
        boolean isXLarge = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE;

        if (isXLarge) {
            // xlarge screen with one of the common densities
            DisplayMetrics metrics = new DisplayMetrics();
            // The context must be an Activity here, or the cast throws ClassCastException; only
            // xlarge screens reach this cast.
            Activity activity = (Activity) context;
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Only mdpi (DEFAULT and MEDIUM are both 160), hdpi and xhdpi qualify. An xlarge
            // screen at any other density, for example xxhdpi, returns false.
            if ((metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) ||
                    (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) ||
                    (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT) ||
                    (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)) {
                return true;
            }
        }

        return false;
    }
}
