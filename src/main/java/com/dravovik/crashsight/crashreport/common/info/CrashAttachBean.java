/*
 * Builds the description of one crash-attachment upload: where the zip lives locally, the object
 * path and https URL it goes to, and the temporary storage credentials copied from the token that
 * CrashAttachmentManager holds. The four constructors cover four sources: a persisted
 * CrashAttachUpRecord, a zip already in the cache directory, the running app's info, or an app id
 * and version passed in. Each one sets the identifiers first, then derives uriPath, uploadUrl and
 * the two customer keys from them. Construction reports failure through isValid rather than to the
 * caller, so users must check it before uploading.
 */
package com.dravovik.crashsight.crashreport.common.info;

import com.dravovik.crashsight.b_2;
import com.dravovik.crashsight.crashreport.common.utils.AttachmentUtil;
import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.common.utils.Utils;

import java.io.File;
import java.util.Locale;

/**
 * 崩溃日志上报包装实体
 */
public class CrashAttachBean {
    /**
     * Length of the lowercase MD5 prefix that stands in for the app version in paths and file
     * names.
     */
    public static final int SHORT_VERSION_LEN = 8;
    /**
     * Number of leading expUid characters used as the first path segment of uriPath.
     */
    public static final int SHORT_EXP_UID_LEN = 16;
    /**
     * NEW, CACHED and CRASH are the values of type; they are also copied into upTime.type for
     * reporting.
     */
    public static final int NEW = 0;
    public static final int CACHED = 1;
    public static final int CRASH = 2;

    /**
     * Static counter shared by all instances; each constructor that reaches its assignment takes
     * the current value and bumps it.
     */
    public static int initId = 1;
    public int id;
    public int type = NEW;

    /**
     * The fields from bucket to serverClientTimeGap stay at these defaults unless the token checks
     * pass and the token values are copied in.
     */
    public String bucket = null;
    public String region = null;
    public String domain = null;
    public String tmpSecretId = null;
    public String tmpSecretKey = null;
    public String sessionToken = null;
    public long tokenStartTime = -1;
    public long tokenExpiredTime = -1;
    public long serverClientTimeGap = 0;

    public String appId = "";
    public String shortVersion = "";
    public String csZipFilePath = "";

    public String recordUid = "";

    public String expUid = "";
    public String uriPath = "";
    public String customerKey = null;
    public String customerKeyMd5 = null;

    public String uploadUrl = "";
    /**
     * Cache paths for copies of the user's files, index-aligned with userSetFilePaths and
     * fileNames; setCsFilePath fills them.
     */
    public String[] csFilePaths;
    public String[] userSetFilePaths;
    public String[] fileNames;

    /**
     * Stays true only if no check fails; the constructors catch or return on problems and clear
     * this flag instead.
     */
    public boolean isValid = true;

    public int vendor = 0;

    /**
     * Collects timing, sizes and log lines for this upload; upRecord holds what is persisted, and
     * the record constructor replaces it with the record passed in.
     */
    public CrashAttachUpTime upTime = new CrashAttachUpTime();
    public CrashAttachUpRecord upRecord = new CrashAttachUpRecord();

    /**
     * 使用cached目录下的附件数据,生成bean
     */
    public CrashAttachBean(CrashAttachUpRecord record) {
        // The id is taken before any check, so even an invalid bean from this constructor uses up
        // a counter value.
        id = initId++;
        type = CACHED;
        // A record without a zip path cannot be uploaded, so it is removed from storage as well as
        // marked invalid.
        if (Utils.isEmpty(record.csZipFilePath)) {
            isValid = false;
            ELog.warn("[attach] upRecord.csZipFilePath is empty");
            record.remove();
            return;
        }
        File zipFile = new File(record.csZipFilePath);
        // When nextOperation is 1 the zip is not required to exist; for any other value a missing
        // or unreadable zip deletes the record.
        if (record.nextOperation != 1
                && (!zipFile.exists() || !zipFile.canRead())) {
            isValid = false;
            ELog.warn("[attach] nextOperation[%d] !zipFile.exists() || !zipFile.canRead()", record.nextOperation);
            record.remove();
            return;
        }
        CrashAttachmentManager manager = CrashAttachmentManager.getInstance();
        CosTokenBean tokenBean = manager.getTokenBean();
        // Token failures mark the bean invalid but, unlike the path checks above, leave the record
        // in place.
        if (tokenBean == null) {
            isValid = false;
            ELog.warn("[attach] CrashAttachBean failed: token is null");
            return;
        }
        if (!tokenBean.isValid()) {
            isValid = false;
            ELog.warn("[attach] CrashAttachBean failed: token invalid");
            return;
        }
        ELog.debug("[attach] init attach bean with up record");
        record.print();
        bucket = tokenBean.bucket;
        region = tokenBean.region;
        domain = tokenBean.domain;
        tmpSecretId = tokenBean.tmpSecretId;
        tmpSecretKey = tokenBean.tmpSecretKey;
        sessionToken = tokenBean.sessionToken;
        tokenStartTime = tokenBean.startTime;
        tokenExpiredTime = tokenBean.expiredTime;
        vendor = tokenBean.vendor;
        serverClientTimeGap = tokenBean.serverClientTimeGap;

        // The bean adopts the record itself, so later changes through upRecord act on the caller's
        // object.
        upRecord = record;
        appId = record.appId;
        shortVersion = record.shortVersion;
        expUid = record.expUid;
        csFilePaths = record.csFilePaths;
        fileNames = record.fileNames;
        csZipFilePath = record.csZipFilePath;

        this.upTime.type = type;
        this.upTime.startTime = System.currentTimeMillis();
        this.upTime.attachSize = record.attachSize;
        this.upTime.zipAttachSize = record.zipAttachSize;
        this.upTime.expUid = record.expUid;
        this.upTime.nextOperation = record.nextOperation;

        // Example: expUid 123e4567e89b12d3a456426614174000, appId 1001 and shortVersion abcdef12
        // give /123e4567e89b12d3/1001/abcdef12.zip; an expUid shorter than 16 characters makes
        // substring throw here.
        uriPath = "/" + createShortExpUid(expUid) + "/" + appId + "/" + shortVersion + ".zip";
        this.upTime.appendLog("uriPath: " + uriPath);
        uploadUrl = "https://" + domain + uriPath;
        customerKey = AttachmentUtil.toBase64String(expUid);
        customerKeyMd5 = AttachmentUtil.toMd5ByteToBase64String(expUid);
    }

    /**
     * 直接从cached目录读取附件上传,剩余参数使用默认值
     *
     * @param cachedFilename 缓存目录下的唯一文件名即Key
     */
    public CrashAttachBean(String cachedFilename) {
        if (Utils.isEmpty(cachedFilename)) {
            isValid = false;
            ELog.info("[attach] cachedFilename is empty");
            return;
        }
        CrashAttachmentManager manager = CrashAttachmentManager.getInstance();
        CosTokenBean tokenBean = manager.getTokenBean();
        if (tokenBean == null) {
            isValid = false;
            ELog.warn("[attach] CrashAttachBean failed: token is null");
            return;
        }
        if (!tokenBean.isValid()) {
            isValid = false;
            ELog.warn("[attach] CrashAttachBean failed: token invalid");
            return;
        }
        if (Utils.isEmpty(cachedFilename)) {
            isValid = false;
            ELog.warn("[attach] CrashAttachBean failed: cachedFilename is empty");
            return;
        }
        ELog.debug("[attach] upload cached attach file:" + cachedFilename);
        // Unlike the other constructors, the id and type are assigned only after the name and
        // token checks pass, so an early return leaves id at 0 and type at NEW.
        id = initId++;
        type = CACHED;
        this.upTime.type = CACHED;
        this.upTime.startTime = System.currentTimeMillis();
        bucket = tokenBean.bucket;
        region = tokenBean.region;
        domain = tokenBean.domain;
        tmpSecretId = tokenBean.tmpSecretId;
        tmpSecretKey = tokenBean.tmpSecretKey;
        sessionToken = tokenBean.sessionToken;
        tokenStartTime = tokenBean.startTime;
        tokenExpiredTime = tokenBean.expiredTime;
        vendor = tokenBean.vendor;
        serverClientTimeGap = tokenBean.serverClientTimeGap;

        // The file is looked up directly under the manager's cache directory; only its size is
        // recorded, and csFilePaths, fileNames and upRecord keep their defaults.
        String cachedFilePath = manager.getCachedDir() + "/" + cachedFilename;
        File file = new File(cachedFilePath);
        if (!file.exists() || !file.canRead()) {
            ELog.warn("[attach]cached path not exists,or can not read:" + cachedFilePath);
            isValid = false;
            return;
        }
        csZipFilePath = cachedFilePath;
        this.upTime.zipAttachSize = file.length();

        // A name in the layout written by setCsFilePath, where no part holds an underscore, splits
        // into the leading part with the seconds timestamp, expUid, appId and shortVersion with
        // its extension; any other count of pieces is rejected.
        String[] slices = cachedFilename.split("_");
        if (slices.length != 5) {
            isValid = false;
            ELog.warn("[attach]cachedFilename invalid:" + cachedFilename);
            return;
        }
        expUid = slices[2];
        expUid = Utils.subString(expUid, 32);
        appId = slices[3];
        // The extension is dropped for shortVersion but kept in uriPath, which reuses slices[4] as
        // the object name.
        String[] versionSlices = slices[4].split("\\.");
        shortVersion = versionSlices[0];
        // expUid must have at least 16 characters or substring throws; nothing in this constructor
        // catches that.
        String shortExpUid = expUid.substring(0, 16);
        shortExpUid = shortExpUid.toLowerCase(Locale.ROOT);
        uriPath = "/" + shortExpUid + "/" + appId + "/" + slices[4];
        this.upTime.appendLog("uriPath: " + uriPath);
        uploadUrl = "https://" + domain + uriPath;
        customerKey = AttachmentUtil.toBase64String(expUid);
        customerKeyMd5 = AttachmentUtil.toMd5ByteToBase64String(expUid);

        // Here upTime gets the 16-character short id, whereas the other constructors store the
        // full expUid.
        this.upTime.expUid = shortExpUid;
    }

    /**
     * 使用当前应用信息与用户设置的附件参数生成bean
     */
    public CrashAttachBean(String recordUid, String csFilePath) {
        // Every failure, including a null recordUid or csFilePath, lands in the catch and only
        // clears isValid; the bean is left partly filled.
        try {
            id = initId++;
            ComInfoManager comInfo = ComInfoManager.getInstance();
            appId = comInfo.getAppId();
            shortVersion = createShortVersion(comInfo.appVersion);
            this.recordUid = recordUid;
            // Example: 123E4567-E89B-12D3-A456-426614174000 loses its four hyphens (36 to 32
            // characters) and becomes 123e4567e89b12d3a456426614174000.
            expUid = create32ExpUid(recordUid);
            // 生成缓存目录下的附件路径
            userSetFilePaths = csFilePath.split("\\|");
            setCsFilePath(userSetFilePaths);

            this.upTime.expUid = expUid;
            for (String userSetFilePath : userSetFilePaths) {
                this.upTime.appendLog("userSetFilePath contains " + userSetFilePath);
            }
            this.upTime.type = type;
            this.upTime.startTime = System.currentTimeMillis();

            // The record is filled before the token checks, so it describes the attachment even
            // when the bean turns out invalid.
            this.upRecord.appId = appId;
            this.upRecord.shortVersion = shortVersion;
            this.upRecord.expUid = expUid;
            this.upRecord.nextOperation = 0;
            this.upTime.nextOperation = 0;
            this.upRecord.timestamp = this.upTime.startTime;
            this.upRecord.csFilePaths = csFilePaths;
            this.upRecord.fileNames = fileNames;
            this.upRecord.csZipFilePath = csZipFilePath;

            CrashAttachmentManager manager = CrashAttachmentManager.getInstance();
            CosTokenBean tokenBean = manager.getTokenBean();
            if (tokenBean == null) {
                isValid = false;
                this.upTime.appendLog("token is null");
                ELog.warn("[attach] CrashAttachBean failed: token is null");
                return;
            }
            if (!tokenBean.isValid()) {
                isValid = false;
                this.upTime.appendLog("token invalid");
                ELog.warn("[attach] CrashAttachBean failed: token invalid");
                return;
            }
            // An empty recordUid is checked only here, after it has already gone into expUid and
            // the cache file names.
            if (Utils.isEmpty(recordUid)) {
                isValid = false;
                this.upTime.appendLog("recordUid is empty");
                ELog.warn("[attach] CrashAttachBean failed: recordUid is empty");
                return;
            }
            bucket = tokenBean.bucket;
            region = tokenBean.region;
            domain = tokenBean.domain;
            tmpSecretId = tokenBean.tmpSecretId;
            tmpSecretKey = tokenBean.tmpSecretKey;
            sessionToken = tokenBean.sessionToken;
            tokenStartTime = tokenBean.startTime;
            tokenExpiredTime = tokenBean.expiredTime;
            vendor = tokenBean.vendor;
            serverClientTimeGap = tokenBean.serverClientTimeGap;

            uriPath = "/" + createShortExpUid(expUid) + "/" + appId + "/" + shortVersion + ".zip";
            this.upTime.appendLog("uriPath: " + uriPath);
            uploadUrl = "https://" + domain + uriPath;
            customerKey = AttachmentUtil.toBase64String(expUid);
            customerKeyMd5 = AttachmentUtil.toMd5ByteToBase64String(expUid);
        } catch (Throwable e) {
            ELog.error(e);
            this.upTime.appendLog(e.getMessage());
            isValid = false;
        }
    }

    /**
     * 用户设置的附件参数
     */
    public CrashAttachBean(String appId, String appVersion, String recordUid, String csFilePath) {
        try {
            id = initId++;
            // Same flow as the previous constructor, except that the type is CRASH, appId and
            // version come from the caller, and no failure reasons or user paths go into upTime's
            // log.
            type = CRASH;
            this.appId = appId;
            shortVersion = createShortVersion(appVersion);
            this.recordUid = recordUid;
            expUid = create32ExpUid(recordUid);
            // 生成缓存目录下的附件路径
            userSetFilePaths = csFilePath.split("\\|");
            setCsFilePath(userSetFilePaths);

            this.upTime.expUid = expUid;
            this.upTime.type = type;
            this.upTime.startTime = System.currentTimeMillis();

            this.upRecord.appId = appId;
            this.upRecord.shortVersion = shortVersion;
            this.upRecord.expUid = expUid;
            this.upRecord.nextOperation = 0;
            this.upTime.nextOperation = 0;
            this.upRecord.timestamp = this.upTime.startTime;
            this.upRecord.csFilePaths = csFilePaths;
            this.upRecord.fileNames = fileNames;
            this.upRecord.csZipFilePath = csZipFilePath;

            CrashAttachmentManager manager = CrashAttachmentManager.getInstance();
            CosTokenBean tokenBean = manager.getTokenBean();
            if (tokenBean == null) {
                isValid = false;
                ELog.warn("[attach] CrashAttachBean failed: token is null");
                return;
            }
            if (!tokenBean.isValid()) {
                isValid = false;
                ELog.warn("[attach] CrashAttachBean failed: token invalid");
                return;
            }
            if (Utils.isEmpty(recordUid)) {
                isValid = false;
                ELog.warn("[attach] CrashAttachBean failed: recordUid is empty");
                return;
            }
            bucket = tokenBean.bucket;
            region = tokenBean.region;
            domain = tokenBean.domain;
            tmpSecretId = tokenBean.tmpSecretId;
            tmpSecretKey = tokenBean.tmpSecretKey;
            sessionToken = tokenBean.sessionToken;
            tokenStartTime = tokenBean.startTime;
            tokenExpiredTime = tokenBean.expiredTime;
            vendor = tokenBean.vendor;
            serverClientTimeGap = tokenBean.serverClientTimeGap;

            uriPath = "/" + createShortExpUid(expUid) + "/" + appId + "/" + shortVersion + ".zip";
            this.upTime.appendLog("uriPath: " + uriPath);
            uploadUrl = "https://" + domain + uriPath;
            customerKey = AttachmentUtil.toBase64String(expUid);
            customerKeyMd5 = AttachmentUtil.toMd5ByteToBase64String(expUid);
        } catch (Throwable e) {
            ELog.error(e);
            isValid = false;
        }
    }

    /**
     * Example: if the MD5 string of the version starts with ABCDEF12, the result is abcdef12.
     */
    private String createShortVersion(String appVersion) {
        return AttachmentUtil.toMd5String(appVersion).substring(0, SHORT_VERSION_LEN).toLowerCase(Locale.ROOT);
    }

    private String create32ExpUid(String recordUid) {
        recordUid = recordUid.replace("-", "");
        recordUid = Utils.subString(recordUid, 32);
        return recordUid.toLowerCase(Locale.ROOT);
    }

    private String createShortExpUid(String expUid) {
        return expUid.substring(0, SHORT_EXP_UID_LEN);
    }

    /**
     * The cache base name is the cache dir, "/", b_2.b(), "cs_", the current time in seconds and
     * then expUid, appId and shortVersion joined by underscores; the zip gets .zip and the i-th
     * file gets _i plus its own extension.
     */
    private void setCsFilePath(String[] csFiles) {
        String tempCsPath = CrashAttachmentManager.getInstance().getCachedDir() + "/" +
                b_2.b() + "cs_" + System.currentTimeMillis() / 1000 +
                "_" + expUid + "_" + appId + "_" + shortVersion;
        csZipFilePath = tempCsPath + ".zip";
        csFilePaths = new String[csFiles.length];
        fileNames = new String[csFiles.length];
        for (int i = 0; i < csFiles.length; i++) {
            // An extension counts only if the last dot is past index 0 and after the last slash:
            // /sdcard/logs/app.log gives base_0.log, while /sdcard/logs/README or .hidden gives
            // just base_0.
            int lastIndex = csFiles[i].lastIndexOf(".");
            if (lastIndex > 0 && lastIndex > csFiles[i].lastIndexOf("/")) {
                String ext = csFiles[i].substring(lastIndex + 1);
                ELog.debug("[attach] attachment file extension:[%s]", ext);
                csFilePaths[i] = tempCsPath + "_" + i + "." + ext;
            } else {
                csFilePaths[i] = tempCsPath + "_" + i;
            }
            // The name is the part after the last slash only when that slash is past index 0, so
            // /a.txt is kept whole and a bare name is used as is.
            int nameIndex = csFiles[i].lastIndexOf("/");
            if (nameIndex > 0) {
                fileNames[i] = csFiles[i].substring(nameIndex + 1);
            } else {
                fileNames[i] = csFiles[i];
            }
        }
    }

    /**
     * Logs the bean only when ELog is enabled; the secret key and session token print as
     * asterisks, or as null when unset, and the line labelled appVersion shows shortVersion.
     */
    public void print() {
        if (!ELog.isEnable) {
            return;
        }
        ELog.info("[attach] CosTokenBean\n" +
                        "id:[%d]\n" +
                        "type:[%d]\n" +
                        "bucket:[%s]\n" +
                        "region:[%s]\n" +
                        "domain:[%s]\n" +
                        "tmpSecretId:[%s]\n" +
                        "tmpSecretKey:[%s]\n" +
                        "sessionToken:[%s]\n" +
                        "appId:[%s]\n" +
                        "appVersion:[%s]\n" +
                        "csCachedAttachmentPath:[%s]\n" +
                        "expUid:[%s]\n" +
                        "uriPath:[%s]\n" +
                        "customerKey:[%s]\n" +
                        "customerKeyMd5:[%s]\n" +
                        "expUid:[%s]\n",
                id,
                type,
                bucket,
                region,
                domain,
                tmpSecretId,
                tmpSecretKey == null ? null : "******",
                sessionToken == null ? null : "******",
                appId,
                shortVersion,
                csZipFilePath,
                expUid,
                uriPath,
                customerKey,
                customerKeyMd5,
                expUid);
    }
}
