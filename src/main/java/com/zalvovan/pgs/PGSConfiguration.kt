/*
 * Reads a single boolean flag, useGooglePlayGames, from res/xml/nmconfiguration.xml once, when the
 * object is first accessed, and exposes it read-only. The flag stays false if there is no context,
 * the resource is missing, or parsing throws before the flag's text is reached.
 */
package com.zalvovan.pgs

import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import org.xmlpull.v1.XmlPullParser

object PGSConfiguration {

    private const val TAG = "PGSConfiguration"

    private var useGooglePlayGames = false
    fun useGooglePlayGames(): Boolean {
        return useGooglePlayGames
    }

    init {
        initWithXml()
    }

    private fun initWithXml() {
        val context = ActivityManager.getInstance().applicationContext
        if (context != null) {
            val packageName = context.packageName
            val resources = context.resources
            val filename = "nmconfiguration"
            // A result of 0 means no xml resource with that name exists in the package.
            val resourceId = resources.getIdentifier(filename, "xml", packageName)
            if (resourceId != 0) {
                val xmlParser = resources.getXml(resourceId)
                loadXml(xmlParser)
            } else {
                Log.e(ConfigurationImpl.TAG, "res/xml/$filename.xml file is not found")
            }
        } else {
            android.util.Log.e(ConfigurationImpl.TAG, "context is null")
        }
    }

    private fun loadXml(xmlParser: XmlPullParser) {
        try {
            var title: String? = null
            // Keeps the name of the most recent start tag so a TEXT event can be matched to it;
            // toBoolean yields true only for "true" in any letter case, so "yes" or "1" sets
            // false.
            var eventType = xmlParser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        title = xmlParser.name
                    }

                    XmlPullParser.TEXT -> {
                        when {
                            title.equals("useGooglePlayGames", true) -> {
                                useGooglePlayGames = xmlParser.text.toBoolean()
                            }
                        }
                    }
                }
                eventType = xmlParser.next()
            }
        } catch (err: Exception) {
            Log.w(ConfigurationImpl.TAG, "nmconfiguration.xml file parsing fail")
            err.printStackTrace()
        }
        // Logged whether or not parsing succeeded.
        android.util.Log.d(TAG, "PGSConfiguration parsing completed. useGooglePlayGames is $useGooglePlayGames")
    }
}
