/*
 * Holds purchase item data plus several per-channel payment payloads, each parsed from and turned
 * back into JSON text with org.json. Every class follows one pattern: the constructor parses a
 * JSON string and copies named keys into fields, getters and setters let callers adjust them, and
 * toJSONString builds a fresh JSONObject from the current fields. The nested classes are inner
 * (non-static) classes, so Java needs an existing ItemInformation instance to create one, as in
 * item.new FET(json), though none of them reads the outer instance's fields. Keys read and keys
 * written differ for some classes, so a round trip does not always keep every field.
 */
package net.zalvovan.m.billing.raven.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemInformation {
    /**
     * Every string field starts as "" so an object built with the no-argument constructor, or from
     * JSON that lacks a key, still serializes that key with an empty string.
     */
    private String applicationId = "";
    private String productId = "";
    private String itemId = "";
    private String kindType = "";

    /**
     * The group pair is filled only together, when subscriptionGroupId is present in the input; a
     * level of -1 is what remains when no level was supplied.
     */
    private String groupId = "";
    private int groupLevel = -1;

    /**
     * Leaves all strings at "" and groupLevel at -1; callers fill fields through the setters
     * before calling toJSONString.
     */
    public ItemInformation() {
    }

    /**
     * Throws JSONException when the text is not a JSON object. Each of the four base keys is
     * copied only if present, so absent keys keep their "" defaults; a present non-string value is
     * stored as its text form, e.g. productId 42 becomes "42".
     */
    public ItemInformation(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject( jsonString );

        if(jsonObject.has( "applicationId" )) setApplicationId(jsonObject.optString( "applicationId" ));
        if(jsonObject.has( "productId" )) setProductId(jsonObject.optString( "productId" ));
        if(jsonObject.has( "itemId" )) setItemId(jsonObject.optString( "itemId" ));
        if(jsonObject.has( "kindType" )) setKindType(jsonObject.optString( "kindType" ));

        // The level is only read when the group id key exists: input holding just
        // {"subscriptionGroupLevel":2} leaves groupLevel at -1. When the id exists but the level
        // is missing or not numeric, optInt falls back to -1.
        if(jsonObject.has( "subscriptionGroupId" )) {
            groupId = jsonObject.optString( "subscriptionGroupId" , "" );
            groupLevel = jsonObject.optInt( "subscriptionGroupLevel" , -1 );
        }
    }

    /**
     * Always emits all six keys, including the group pair when unset ("" and -1), so this output
     * parsed by the constructor takes the group branch and restores the same values. A field set
     * to null through its setter is left out, since org.json's put drops the key for a null value.
     */
    public String toJSONString() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put( "applicationId" , applicationId );
        jsonObject.put( "productId" , productId );
        jsonObject.put( "itemId" , itemId );
        jsonObject.put( "kindType" , kindType );

        jsonObject.put( "subscriptionGroupId" , groupId );
        jsonObject.put( "subscriptionGroupLevel" , groupLevel );

        return jsonObject.toString();
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getKindType() {
        return kindType;
    }

    public void setKindType(String kindType) {
        this.kindType = kindType;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getGroupLevel() {
        return groupLevel;
    }

    public void setGroupLevel(int groupLevel) {
        this.groupLevel = groupLevel;
    }

    /**
     * Stores userNo under the JSON key platformId in both directions, so the Java field name and
     * the wire key differ.
     */
    public class KakaoMarket {
        private String userNo = "";
        private String applicationKey = "";
        /**
         * productId and accessToken have no initializer, but the constructor always assigns them,
         * so they are non-null after parsing unless a setter passes null.
         */
        private String productId;
        private String accessToken;
        
        /**
         * Reads all four keys without has() checks, so any missing key turns its field into "";
         * only text that is not a JSON object throws.
         */
        public KakaoMarket(String jsonString) throws JSONException {
            JSONObject jsonObject = new JSONObject( jsonString );
            userNo = jsonObject.optString( "platformId" );
            applicationKey = jsonObject.optString( "applicationKey" );
            productId = jsonObject.optString( "productId" );
            accessToken = jsonObject.optString( "accessToken" );
        }

        /**
         * Writes the same four keys the constructor reads, so parsing this output again gives
         * equal field values.
         */
        public String toJSONString() throws JSONException {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put( "platformId" , userNo );
            jsonObject.put( "applicationKey" , applicationKey );
            jsonObject.put( "productId" , productId );
            jsonObject.put( "accessToken" , accessToken );

            return jsonObject.toString();
        }

        public String getUserNo() {
            return userNo;
        }

        public void setUserNo(String userNo) {
            this.userNo = userNo;
        }

        public String getApplicationKey() {
            return applicationKey;
        }

        public void setApplicationKey(String applicationKey) {
            this.applicationKey = applicationKey;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }
    }

    /**
     * Keeps amount as a string in both directions rather than a number; userNo travels under the
     * key accountSeq.
     */
    public class MOLWallet {
        private String userNo;
        private String amount = "0";
        /**
         * TWD is the currency that remains when the input has no currencyCode key.
         */
        private String currencyCode = "TWD";
        private String productId;
        private String accessToken;

        /**
         * userNo, amount, productId and accessToken are read unconditionally and become "" when
         * missing. Only currencyCode is guarded by has(), so its default survives:
         * {"amount":"100"} yields amount "100" and currencyCode "TWD".
         */
        public MOLWallet(String jsonString) throws JSONException {
            JSONObject jsonObject = new JSONObject( jsonString );

            userNo = jsonObject.optString( "accountSeq" );
            amount = jsonObject.optString( "amount" );
            productId = jsonObject.optString( "productId" );
            accessToken = jsonObject.optString( "accessToken" );

            if(jsonObject.has( "currencyCode" )) currencyCode = jsonObject.optString( "currencyCode" );
        }

        /**
         * Always includes currencyCode, so a re-parse keeps the currency even when it was only the
         * default.
         */
        public String toJSONString() throws JSONException {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put( "accountSeq" , userNo );
            jsonObject.put( "amount" , amount );
            jsonObject.put( "currencyCode" , currencyCode );
            jsonObject.put( "productId" , productId );
            jsonObject.put( "accessToken" , accessToken );

            return jsonObject.toString();
        }

        public String getUserNo() {
            return userNo;
        }

        public void setUserNo(String userNo) {
            this.userNo = userNo;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }
    }

    /**
     * Holds redirect URLs, an amount and a product for a web-based flow. method is a fixed value
     * for this class with a getter but no setter, and it is neither read from nor written to JSON.
     */
    public class TMoney {
        private String userNo;
        private String succUrl;
        private String errorUrl;
        private String baseUrl;
        private String amount;
        private String productId;
        private String method = "TRMN";

        /**
         * Landscape defaults to true and changes only when the input has an isLandscape key.
         */
        private boolean isLandscape = true;
        
        /**
         * All string fields are read unconditionally, so missing keys give ""; userNo comes from
         * accountSeq. For isLandscape, a present value that is neither a boolean nor the text true
         * or false yields false through optBoolean.
         */
        public TMoney(String jsonString) throws JSONException {
            JSONObject jsonObject = new JSONObject( jsonString );

            succUrl = jsonObject.optString( "succUrl" );
            errorUrl = jsonObject.optString( "errorUrl" );
            baseUrl = jsonObject.optString( "baseUrl" );
            amount = jsonObject.optString( "amount" );
            productId = jsonObject.optString( "productId" );
            userNo = jsonObject.optString( "accountSeq" );

            if(jsonObject.has( "isLandscape" )) isLandscape = jsonObject.optBoolean( "isLandscape" );
        }

        /**
         * Emits only amount, productId and accountSeq. The URLs, method and orientation are not
         * written, so a new TMoney built from this output has empty URLs and isLandscape true
         * whatever this object held.
         */
        public String toJSONString() throws JSONException {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put( "amount" , amount );
            jsonObject.put( "productId" , productId );
            jsonObject.put( "accountSeq" , userNo );

            return jsonObject.toString();
        }

        public String getUserNo() {
            return userNo;
        }

        public void setUserNo(String userNo) {
            this.userNo = userNo;
        }

        public String getSuccUrl() {
            return succUrl;
        }

        public void setSuccUrl(String succUrl) {
            this.succUrl = succUrl;
        }

        public String getErrorUrl() {
            return errorUrl;
        }

        public void setErrorUrl(String errorUrl) {
            this.errorUrl = errorUrl;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        /**
         * Returns the class's fixed code; with no setter and no JSON key, it is the same for every
         * instance.
         */
        public String getMethod() {
            return method;
        }

        public boolean isLandscape() {
            return isLandscape;
        }

        public void setLandscape(boolean landscape) {
            isLandscape = landscape;
        }
    }

    /**
     * Same fields, parsing and serialization as TMoney; only the fixed method value differs, and
     * it likewise has no setter and is not serialized.
     */
    public class OTCall {
        private String userNo;
        private String succUrl;
        private String errorUrl;
        private String baseUrl;
        private String amount;
        private String productId;
        private String method = "12CL";

        private boolean isLandscape = true;

        /**
         * Strings are read unconditionally and default to "" when absent; userNo comes from
         * accountSeq and isLandscape keeps true unless the key exists.
         */
        public OTCall(String jsonString) throws JSONException {
            JSONObject jsonObject = new JSONObject( jsonString );

            succUrl = jsonObject.optString( "succUrl" );
            errorUrl = jsonObject.optString( "errorUrl" );
            baseUrl = jsonObject.optString( "baseUrl" );
            amount = jsonObject.optString( "amount" );
            productId = jsonObject.optString( "productId" );
            userNo = jsonObject.optString( "accountSeq" );

            if(jsonObject.has( "isLandscape" )) isLandscape = jsonObject.optBoolean( "isLandscape" );
        }

        /**
         * As in TMoney, only three keys are written, so URLs and an isLandscape of false set on
         * this object are lost if the output is parsed again.
         */
        public String toJSONString() throws JSONException {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put( "amount" , amount );
            jsonObject.put( "productId" , productId );
            jsonObject.put( "accountSeq" , userNo );

            return jsonObject.toString();
        }

        public String getUserNo() {
            return userNo;
        }

        public void setUserNo(String userNo) {
            this.userNo = userNo;
        }

        public String getSuccUrl() {
            return succUrl;
        }

        public void setSuccUrl(String succUrl) {
            this.succUrl = succUrl;
        }

        public String getErrorUrl() {
            return errorUrl;
        }

        public void setErrorUrl(String errorUrl) {
            this.errorUrl = errorUrl;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getMethod() {
            return method;
        }

        public boolean isLandscape() {
            return isLandscape;
        }

        public void setLandscape(boolean landscape) {
            isLandscape = landscape;
        }
    }

    /**
     * Unlike TMoney and OTCall, carries initUrl and accessToken instead of amount and userNo, and
     * serializes every field it parses.
     */
    public class FET {
        private String succUrl;
        private String errorUrl;
        private String baseUrl;
        private String initUrl;
        private String productId;
        private String accessToken;

        private boolean isLandscape = true;

        /**
         * Strings are read unconditionally, becoming "" when missing; isLandscape keeps its true
         * default unless the key exists.
         */
        public FET(String jsonString) throws JSONException {
            JSONObject jsonObject = new JSONObject( jsonString );

            succUrl = jsonObject.optString( "succUrl" );
            errorUrl = jsonObject.optString( "errorUrl" );
            baseUrl = jsonObject.optString( "baseUrl" );
            initUrl = jsonObject.optString( "initUrl" );
            productId = jsonObject.optString( "productId" );
            accessToken = jsonObject.optString( "accessToken" );

            if(jsonObject.has( "isLandscape" )) isLandscape = jsonObject.optBoolean( "isLandscape" );
        }

        /**
         * Writes all seven fields under the names the constructor reads, isLandscape included, so
         * a round trip keeps the orientation.
         */
        public String toJSONString() throws JSONException {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put( "succUrl" , succUrl );
            jsonObject.put( "errorUrl" , errorUrl );
            jsonObject.put( "baseUrl" , baseUrl );
            jsonObject.put( "initUrl" , initUrl );
            jsonObject.put( "productId" , productId );
            jsonObject.put( "accessToken" , accessToken );
            jsonObject.put( "isLandscape" , isLandscape );

            return jsonObject.toString();
        }

        public String getSuccUrl() {
            return succUrl;
        }

        public void setSuccUrl(String succUrl) {
            this.succUrl = succUrl;
        }

        public String getErrorUrl() {
            return errorUrl;
        }

        public void setErrorUrl(String errorUrl) {
            this.errorUrl = errorUrl;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getInitUrl() {
            return initUrl;
        }

        public void setInitUrl(String initUrl) {
            this.initUrl = initUrl;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public boolean isLandscape() {
            return isLandscape;
        }

        public void setLandscape(boolean landscape) {
            isLandscape = landscape;
        }
    }

    /**
     * Three fields can arrive under either of two key names. getPlatformCode/setPlatformCode and
     * getPlatformId/setPlatformId work on the same fields as their channelSite counterparts, and
     * setCountryCode(String) writes locale, so a change through either name is seen through both.
     */
    public class NMPay {
        private String channelSiteCode;
        private String channelSiteId;
        private String locale;
        private String productId;
        private String accountSeq;
        /**
         * Both flags default to false here, whereas TMoney, OTCall, FET and Cayenne default
         * landscape to true.
         */
        private boolean isLandscape = false;
        private boolean isFlashback = false;

        public NMPay(String jsonString) throws JSONException {
            JSONObject jsonObject = new JSONObject( jsonString );

            accountSeq = jsonObject.optString( "accountSeq" );
            productId = jsonObject.optString( "productId" );

            // When both spellings are present the platform-style key wins:
            // {"platformCode":"A","channelSiteCode":"B"} gives channelSiteCode "A". If neither key
            // exists, optString on the fallback key gives "".
            if(jsonObject.has( "platformCode" )) {
                channelSiteCode = jsonObject.optString( "platformCode" );
            } else {
                channelSiteCode = jsonObject.optString( "channelSiteCode" );
            }

            if(jsonObject.has( "platformId" )) {
                channelSiteId = jsonObject.optString( "platformId" );
            } else {
                // The fallback key is channelSiteID with an uppercase ID, matching what
                // toJSONString writes; a key spelled channelSiteId would not be found.
                channelSiteId = jsonObject.optString( "channelSiteID" );
            }

            // Locale follows the same rule, preferring CountryCD and falling back to locale.
            if(jsonObject.has( "CountryCD" )) {
                locale = jsonObject.optString( "CountryCD" );
            } else {
                locale = jsonObject.optString( "locale" );
            }

            // Each flag changes only when its key is present, so an input without isFlashback
            // keeps false.
            if(jsonObject.has( "isLandscape" )) isLandscape = jsonObject.optBoolean( "isLandscape" );
            if(jsonObject.has( "isFlashback" )) isFlashback = jsonObject.optBoolean( "isFlashback" );
        }

        /**
         * Writes each aliased value under both of its key names, e.g. channelSiteCode "A" appears
         * as both platformCode "A" and channelSiteCode "A", so a reader expecting either spelling
         * finds it, and the constructor, taking the preferred key, restores the same fields.
         */
        public String toJSONString() throws JSONException {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put( "accountSeq" , accountSeq );
            jsonObject.put( "productId" , productId );
            jsonObject.put( "platformCode" , channelSiteCode );
            jsonObject.put( "platformId" , channelSiteId );

            jsonObject.put( "channelSiteCode" , channelSiteCode );
            jsonObject.put( "channelSiteID" , channelSiteId );

            jsonObject.put( "CountryCD" , locale );
            jsonObject.put( "locale" , locale );

            jsonObject.put( "isLandscape" , isLandscape );
            jsonObject.put( "isFlashback" , isFlashback );

            return jsonObject.toString();
        }

        public String getAccountSeq() {
            return accountSeq;
        }

        public void setAccountSeq(String accountSeq) {
            this.accountSeq = accountSeq;
        }
            
        public String getProductId() {
            return productId;
        }
        
        public void setProductId(String productId) {
            this.productId = productId;
        }
        
        public String getChannelSiteCode() {
            return channelSiteCode;
        }
        
        public void setChannelSiteCode(String channelSiteCode) {
            this.channelSiteCode = channelSiteCode;
        }

        public String getPlatformCode() {
            return channelSiteCode;
        }

        public void setPlatformCode(String platformCode) {
            this.channelSiteCode = platformCode;
        }

        public String getChannelSiteId() {
            return channelSiteId;
        }

        public void setChannelSiteId(String channelSiteId) {
            this.channelSiteId = channelSiteId;
        }

        public String getPlatformId() {
            return channelSiteId;
        }

        public void setPlatformId(String platformId) {
            this.channelSiteId = platformId;
        }

        public String getLocale() {
            return locale;
        }

        public void setLocale(String locale) {
            this.locale = locale;
        }

        public String setCountryCode() {
            return locale;
        }

        public void setCountryCode(String countryCode) {
            this.locale = countryCode;
        }

        public boolean isLandscape() {
            return isLandscape;
        }

        public void setLandscape(boolean landscape) {
            isLandscape = landscape;
        }

        public boolean isFlashback() {
            return isFlashback;
        }

        public void setFlashback(boolean flashback) {
            isFlashback = flashback;
        }
    }

    /**
     * Carries notify, success, error and base URLs plus userId, amount, product and token;
     * landscape defaults to false.
     */
    public class True {
        private String notifyUrl;
        private String succUrl;
        private String errorUrl;
        private String baseUrl;
        private String userId;
        private String amount;
        private String productId;
        private String accessToken;

        private boolean isLandscape = false;

        /**
         * Strings are read unconditionally, so missing keys become ""; isLandscape changes only
         * when its key is present.
         */
        public True(String jsonString) throws JSONException {
            JSONObject jsonObject = new JSONObject( jsonString );

            notifyUrl = jsonObject.optString( "notifyUrl" );
            succUrl = jsonObject.optString( "succUrl" );
            errorUrl = jsonObject.optString( "errorUrl" );
            baseUrl = jsonObject.optString( "baseUrl" );
            userId = jsonObject.optString( "userId" );
            amount = jsonObject.optString( "amount" );
            productId = jsonObject.optString( "productId" );
            accessToken = jsonObject.optString( "accessToken" );
            if(jsonObject.has( "isLandscape" )) isLandscape = jsonObject.optBoolean( "isLandscape" );
        }

        /**
         * Writes all nine fields under the same keys the constructor reads, so parsing this output
         * again gives equal values.
         */
        public String toJSONString() throws JSONException {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put( "notifyUrl" , notifyUrl );
            jsonObject.put( "succUrl" , succUrl );
            jsonObject.put( "errorUrl" , errorUrl );
            jsonObject.put( "baseUrl" , baseUrl );
            jsonObject.put( "userId" , userId );
            jsonObject.put( "amount" , amount );
            jsonObject.put( "productId" , productId );
            jsonObject.put( "accessToken" , accessToken );
            jsonObject.put( "isLandscape" , isLandscape );

            return jsonObject.toString();
        }

        public String getNotifyUrl() {
            return notifyUrl;
        }

        public void setNotifyUrl(String notifyUrl) {
            this.notifyUrl = notifyUrl;
        }

        public String getSuccUrl() {
            return succUrl;
        }

        public void setSuccUrl(String succUrl) {
            this.succUrl = succUrl;
        }

        public String getErrorUrl() {
            return errorUrl;
        }

        public void setErrorUrl(String errorUrl) {
            this.errorUrl = errorUrl;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public boolean isLandscape() {
            return isLandscape;
        }

        public void setLandscape(boolean landscape) {
            isLandscape = landscape;
        }
    }

    /**
     * Has the same URL, amount, product and token fields as True but no user id, and landscape
     * defaults to true.
     */
    public class Cayenne {
        private String notifyUrl;
        private String succUrl;
        private String errorUrl;
        private String baseUrl;

        private String amount;
        private String productId;
        private String accessToken;

        private boolean isLandscape = true;

        /**
         * Strings default to "" when absent because optString is used without has(); only
         * isLandscape is guarded, keeping true unless the input sets it.
         */
        public Cayenne(String jsonString) throws JSONException {
            JSONObject jsonObject = new JSONObject( jsonString );

            notifyUrl = jsonObject.optString( "notifyUrl" );
            succUrl = jsonObject.optString( "succUrl" );
            errorUrl = jsonObject.optString( "errorUrl" );
            baseUrl = jsonObject.optString( "baseUrl" );

            amount = jsonObject.optString( "amount" );
            productId = jsonObject.optString( "productId" );
            accessToken = jsonObject.optString( "accessToken" );

            if(jsonObject.has( "isLandscape" )) isLandscape = jsonObject.optBoolean( "isLandscape" );
        }

        /**
         * Every field, isLandscape included, is written under the key the constructor reads, so a
         * round trip preserves this object's values.
         */
        public String toJSONString() throws JSONException {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put( "notifyUrl" , notifyUrl );
            jsonObject.put( "succUrl" , succUrl );
            jsonObject.put( "errorUrl" , errorUrl );
            jsonObject.put( "baseUrl" , baseUrl );

            jsonObject.put( "amount" , amount );
            jsonObject.put( "productId" , productId );
            jsonObject.put( "accessToken" , accessToken );

            jsonObject.put( "isLandscape" , isLandscape );

            return jsonObject.toString();
        }

        public String getNotifyUrl() {
            return notifyUrl;
        }

        public void setNotifyUrl(String notifyUrl) {
            this.notifyUrl = notifyUrl;
        }

        public String getSuccUrl() {
            return succUrl;
        }

        public void setSuccUrl(String succUrl) {
            this.succUrl = succUrl;
        }

        public String getErrorUrl() {
            return errorUrl;
        }

        public void setErrorUrl(String errorUrl) {
            this.errorUrl = errorUrl;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public boolean isLandscape() {
            return isLandscape;
        }

        public void setLandscape(boolean landscape) {
            isLandscape = landscape;
        }
    }
}
