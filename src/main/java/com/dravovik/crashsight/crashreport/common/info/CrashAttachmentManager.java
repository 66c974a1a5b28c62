/*
 * Keeps process-wide settings and on-disk bookkeeping for crash attachment uploads in one
 * synchronized singleton. initCrashAttachmentManager sets the cache directory that
 * createCsFilePath, loadFailedRecords and loadAttachUpRecords read; until it runs that directory
 * is empty. Upload limits and a storage token come in through the setters and updateToken, and the
 * limits drive the eligibility check in loadAttachUpRecords. Persistent entries live in DbManager
 * prefs under MODULE_ID and are told apart by key prefix. attach_up_time_ entries are read once
 * and then removed. attach_up_record_ entries are filtered and retried. KEY_PREFIX entries hold
 * single expUid markers.
 */
package com.dravovik.crashsight.crashreport.common.info;

import com.dravovik.crashsight.crashreport.common.db.DbManager;
import com.dravovik.crashsight.crashreport.common.utils.AttachmentUtil;
import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.common.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CrashAttachmentManager {
    private static CrashAttachmentManager sCrashAttachment = null;
    /**
     * Directory holding attachment files; it stays empty until initCrashAttachmentManager sets it
     * to the root base dir plus /attachCached.
     */
    private String cachedDir = "";

    private boolean cloudControl = false; //control switch for attachment upload
    /**
     * The default is 20 * 1024 * 1024 = 20971520 bytes. The setter takes megabytes and converts
     * them, so both size limits are held in bytes.
     */
    private int cloudControlZipAttachSize = 20 * 1024 * 1024; //max size for upload
    private int cloudControlAttachSize = 20 * 1024 * 1024; //max size for upload
    private int cloudControlNetworkType = 0; //allow upload network type
    /**
     * Held in bytes with a default of 1048576; setCloudControlBlockSize takes megabytes.
     */
    private int cloudControlBlockSize = (1 * 1024 * 1024); //upload block size

    private String attachmentPath = "";
    private String oomAttachmentPath = "";

    private boolean isUploaded = false;

    private CosTokenBean tokenBean = null;

    public static final int MODULE_ID = 1004;

    public final static int BUFFER_SIZE = 128 * 1024;

    public static final String KEY_PREFIX = "attach_single_up_record_";

    public static final String CUSTOMER_ALGORITHM = "AES256";
    public static final String X_COS_STORAGE_CLASS = "STANDARD_IA";


    public static final int COS_SIGNATURE_EXPIRES = 900;
    public static final String HTTP = "https";
    public static final String UPLOAD_METHOD = "PUT";

    public static synchronized CrashAttachmentManager getInstance() {
        if (sCrashAttachment == null) {
            sCrashAttachment = new CrashAttachmentManager();
        }
        return sCrashAttachment;
    }

    /**
     * Creates the singleton if needed and points its cache directory at
     * <rootBaseDir>/attachCached.
     */
    public static synchronized  void initCrashAttachmentManager(ComInfoManager comInfoManager){
        if (sCrashAttachment == null) {
            sCrashAttachment = new CrashAttachmentManager();
        }
        sCrashAttachment.cachedDir = comInfoManager.getRootBaseDir() + "/attachCached";
    }

    public synchronized String getCachedDir() {
        return cachedDir;
    }

    public synchronized void setCachedDir(String cachedDircache) {
        this.cachedDir = cachedDircache;
    }

    /**
     * Replaces tokenBean only when bucket, region, domain, tmpSecretId, tmpSecretKey and
     * sessionToken are all non-empty; otherwise the previous token stays. The new bean is assigned
     * before the optional fields are parsed. A non-numeric vendor, startTime, expiredTime or
     * serverTime therefore ends in the catch with the new bean kept and its remaining optional
     * fields at their defaults.
     */
    public synchronized void updateToken(Map<String, String> tokenMap) {
        try {
            if (tokenMap == null || tokenMap.isEmpty()) {
                ELog.debug("[attach] update token failed: map is empty");
                return;
            }
            if (Utils.isEmpty(tokenMap.get("bucket")) ||
                    Utils.isEmpty(tokenMap.get("region")) ||
                    Utils.isEmpty(tokenMap.get("domain")) ||
                    Utils.isEmpty(tokenMap.get("tmpSecretId")) ||
                    Utils.isEmpty(tokenMap.get("tmpSecretKey")) ||
                    Utils.isEmpty(tokenMap.get("sessionToken"))) {
                ELog.debug("[attach]token field is empty");
                return;
            }

            tokenBean = new CosTokenBean();
            tokenBean.bucket = tokenMap.get("bucket");
            tokenBean.region = tokenMap.get("region");
            tokenBean.domain = tokenMap.get("domain");
            tokenBean.tmpSecretId = tokenMap.get("tmpSecretId");
            tokenBean.tmpSecretKey = tokenMap.get("tmpSecretKey");
            tokenBean.sessionToken = tokenMap.get("sessionToken");
            tokenBean.expiration = tokenMap.get("expiration");
            if (!Utils.isEmpty(tokenMap.get("vendor"))) {
                tokenBean.vendor = Integer.parseInt(tokenMap.get("vendor"));
            }
            if (!Utils.isEmpty(tokenMap.get("startTime"))) {
                tokenBean.startTime = Long.parseLong(tokenMap.get("startTime"));
            }
            if (!Utils.isEmpty(tokenMap.get("expiredTime"))) {
                tokenBean.expiredTime = Long.parseLong(tokenMap.get("expiredTime"));
            }
            if (!Utils.isEmpty(tokenMap.get("serverTime"))) {
                tokenBean.serverTime = Long.parseLong(tokenMap.get("serverTime"));
                // serverTime is in seconds and is scaled to milliseconds before local time is
                // subtracted. For example, serverTime 1000 with a local clock of 995000 ms gives a
                // gap of 5000 ms, so the server is 5 s ahead.
                tokenBean.serverClientTimeGap = tokenBean.serverTime * 1000 - System.currentTimeMillis();
            }
        } catch (Throwable t) {
            ELog.error("[attach]update token failed");
            ELog.error(t);
        }
    }

    public synchronized void setAttachmentPath(String path) {
        // Only logs when an earlier non-empty path is replaced; the new path is always stored.
        if (!Utils.isEmpty(attachmentPath)) {
            ELog.debug("[attach] attachmentPath has been overwrite with:" + path);
        }
        this.attachmentPath = path;
    }

    public synchronized String getAttachmentPath() {
        return this.attachmentPath;
    }

    public synchronized void setOomAttachmentPath(String path) {
        if (!Utils.isEmpty(oomAttachmentPath)) {
            ELog.debug("[attach] oomAttachmentPath has been overwrite with:" + path);
        }
        this.oomAttachmentPath = path;
    }

    public synchronized String getOomAttachmentPath() {
        return this.oomAttachmentPath;
    }

    public synchronized boolean isUploaded() {
        return isUploaded;
    }

    public synchronized void setUploaded(boolean isUploaded) {
        this.isUploaded = isUploaded;
    }

    public synchronized boolean isCloudControl() {
        return cloudControl;
    }

    public synchronized void setCloudControl(boolean cloudControl) {
        this.cloudControl = cloudControl;
    }

    public synchronized int getCloudControlZipAttachSize() {
        return cloudControlZipAttachSize;
    }

    /**
     * Both arguments are megabytes shifted into bytes, e.g. 5 << 20 = 5242880. Inputs must stay
     * below 2048 for the result to fit an int.
     */
    public synchronized void setCloudControlZipAttachSize(int zipAttachSize, int attachSize) {
        this.cloudControlZipAttachSize = zipAttachSize << 20;
        this.cloudControlAttachSize = attachSize << 20;
    }

    public int getCloudControlAttachSize() {
        return cloudControlAttachSize;
    }

    public synchronized int getCloudControlNetworkType() {
        return cloudControlNetworkType;
    }

    public synchronized void setCloudControlNetworkType(int cloudControlNetworkType) {
        this.cloudControlNetworkType = cloudControlNetworkType;
    }

    public synchronized int getCloudControlBlockSize() {
        return cloudControlBlockSize;
    }

    /**
     * Takes megabytes, so 2 gives 2097152 bytes.
     */
    public synchronized void setCloudControlBlockSize(int size) {
        this.cloudControlBlockSize = size << 20;
    }

    public synchronized CosTokenBean getTokenBean() {
        return tokenBean;
    }

    public synchronized void setTokenBean(CosTokenBean tokenBean) {
        this.tokenBean = tokenBean;
    }

    /**
     * Read failed upload records
     *
     * @param number max number of records to return
     * @return failed upload files
     */
    public synchronized String[] loadFailedRecords(int number) {
        // Returns null for an unset, unreadable or empty directory, or on any exception. A
        // negative number makes the array size negative, so it also lands in the catch and returns
        // null.
        if (cachedDir == null || cachedDir.isEmpty()) {
            return null;
        }
        try {
            File dir = new File(cachedDir);
            if (!dir.canRead() || !dir.isDirectory()) {
                return null;
            }

            List<String> fileNameList = new ArrayList<>();
            File[] listFiles = dir.listFiles();
            if (listFiles != null) {
                for (File f : listFiles) {
                    fileNameList.add(f.getName());
                }
            }

            if (fileNameList.size() > 0) {
                // sort file names in descending order
                Collections.sort(fileNameList, new Comparator<String>() {
                    @Override
                    public int compare(String f1, String f2) {
                        return (f2.compareTo(f1));
                    }
                });
                int len = Math.min(fileNameList.size(), number);
                String[] fileNameArray = new String[len];
                for (int i = 0; i < len; ++i) {
                    fileNameArray[i] = fileNameList.get(i);
                }

                // Trims the directory gradually: each call deletes at most 5 of the names past the
                // returned ones, starting from the end of the sorted list. With 12 files and
                // number 5, indices 11 down to 7 are deleted, and indices 5 and 6 are left for a
                // later call.
                int deleteCount = 5;
                for (int i = fileNameList.size() - 1; i >= len && deleteCount > 0; --i, --deleteCount) {
                    String filePath = cachedDir + "/" + fileNameList.get(i);
                    File file = new File(filePath);
                    if (file.delete()) {
                        ELog.debug("[attach] delete old record:" + fileNameList.get(i));
                    }
                }
                return fileNameArray;
            }
        } catch (Throwable t) {
            ELog.error(t);
        }
        return null;
    }

    public synchronized String createCsFilePath(String traceUuid, String filePath) {
        // The trace part is the UUID without dashes, passed through Utils.subString with 32. The
        // version part is the first 8 characters of AttachmentUtil.toMd5String(appVersion),
        // lowercased with Locale.ROOT so it does not depend on the device locale.
        String tidPart = traceUuid.replace("-", "");
        tidPart = Utils.subString(tidPart, 32);
        ComInfoManager comInfoManager = ComInfoManager.getInstance();
        String appVerPart = AttachmentUtil.toMd5String(comInfoManager.appVersion).substring(0, 8).toLowerCase(Locale.ROOT);

        String suffix = "";
        int index = filePath.lastIndexOf(".");
        // An extension is taken only from a dot that comes after the last separator and is not at
        // index 0. So /logs/a.txt gives txt, while /logs.d/file gives none and the name then ends
        // with a bare dot.
        if (index > 0 && index > filePath.lastIndexOf(File.separator)) {
            suffix = filePath.substring(index + 1);
            ELog.debug("[attach] attachment file extension:" + "[%s]", suffix);
        }
        // The result has the shape <cachedDir>/cs_<epoch seconds>_<trace part>_<appId>_<version
        // part>.<suffix>.
        String csFile = getCachedDir() + "/cs_" + (System.currentTimeMillis() / 1000) + "_"
                + tidPart + "_" + comInfoManager.getAppId() + "_" + appVerPart + "." + suffix;
        return csFile;
    }

    /**
     * Zips every path in bean.csFilePaths into bean.csZipFilePath through Utils.zipAttachFile. On
     * failure it returns null and leaves the source files in place. On success it deletes them,
     * logging each failed delete into bean.upTime. It then copies the zip length into both upTime
     * and upRecord, which loadAttachUpRecords later compares with the zip size limit.
     */
    public synchronized File zipCsFile(CrashAttachBean bean, int traceId) {
        String[] csFilePaths = bean.csFilePaths;
        String csZipFilePath = bean.csZipFilePath;

        File[] files = new File[csFilePaths.length];
        for (int i = 0; i < csFilePaths.length; ++i) {
            files[i] = new File(csFilePaths[i]);
        }
        File zipFile = new File(csZipFilePath);

        boolean isSuc = Utils.zipAttachFile(files, zipFile, BUFFER_SIZE, bean, traceId);
        if (!isSuc) {
            return null;
        }
        for (int i = 0; i < csFilePaths.length; ++i) {
            boolean isDel = files[i].delete();
            if (!isDel) {
                bean.upTime.appendLog("failed delete file " + csFilePaths[i]);
                ELog.warn("[attach][zipCsFile] failed delete file [%s]", csFilePaths[i]);
            }
        }
        bean.upTime.zipAttachSize = zipFile.length();
        bean.upRecord.zipAttachSize = zipFile.length();

        return zipFile;
    }

    /**
     * Drains stored upload timings. Each attach_up_time_ key becomes a SightPkg.AttachUpTime when
     * it decodes, and it is removed from prefs whether or not it decoded, so each entry is
     * returned at most once. On an exception, the list gathered so far is returned.
     */
    public synchronized List<SightPkg.AttachUpTime> loadAttachUpTimes() {
        List<SightPkg.AttachUpTime> attachUpTimes = new ArrayList<>();


        try {
            Map<String, byte[]> prefMap = DbManager.getInstance().loadPrefs(MODULE_ID, null, true);
            if (prefMap == null) {
                return attachUpTimes;
            }

            Set<String> keySet = prefMap.keySet();
            for (String key : keySet) {
                if (key.startsWith("attach_up_time_")) {
                    byte[] bytes = prefMap.get(key);
                    if (bytes != null) {
                        CrashAttachUpTime attachUpTime = Utils.unmarshall(bytes, CrashAttachUpTime.CREATOR);
                        if (attachUpTime != null) {
                            attachUpTimes.add(attachUpTime.toPb());
                            ELog.debug("[attach] loaded up time, key=[%s]", key);
                            attachUpTime.print();
                        }
                    }
                    DbManager.getInstance().removePrefs(MODULE_ID, key, null, true);
                }
            }
            return attachUpTimes;
        } catch (Throwable t) {
            ELog.error(t);
        }

        return attachUpTimes;
    }


    /**
     * Returns up to number records to retry, newest first, and does housekeeping along the way.
     * Returns null when DbManager is missing or anything throws. KEY_PREFIX keys do not start with
     * attach_up_record_, so single records are not read here.
     */
    public synchronized List<CrashAttachUpRecord> loadAttachUpRecords(int number) {
        try {
            DbManager dbManager = DbManager.getInstance();
            if (dbManager == null) {
                return null;
            }

            List<CrashAttachUpRecord> records = new ArrayList<>();
            Set<String> allUploadPaths = new HashSet<>();
            Map<String, byte[]> prefMap = dbManager.loadPrefs(MODULE_ID, null, true);
            if (prefMap != null) {
                Set<String> keys = prefMap.keySet();
                for (String key : keys) {
                    if (key.startsWith("attach_up_record_")) {
                        byte[] bytes = prefMap.get(key);
                        if (bytes != null) {
                            CrashAttachUpRecord record = Utils.unmarshall(bytes, CrashAttachUpRecord.CREATOR);
                            if (record != null) {
                                ELog.debug("[attach] loaded attach up record, key=[%s]", key);
                                record.print();
                                records.add(record);
                                // Every file a record still refers to is remembered, so the
                                // directory sweep below keeps it.
                                for (String filePath : record.csFilePaths) {
                                    allUploadPaths.add(filePath);
                                }
                                allUploadPaths.add(record.csZipFilePath);
                            }
                        }
                    }
                }
            }
            ELog.debug("[attach] load up records [%d]", records.size());

            // Files in cachedDir whose absolute path no record names are deleted, at most 5 per
            // call. Record paths must match getAbsolutePath exactly for a file to be kept.
            File[] csFiles = Utils.listDir(cachedDir);
            if (csFiles != null) {
                int deleteCount = 5;
                for (File file : csFiles) {
                    if (file != null && !allUploadPaths.contains(file.getAbsolutePath())) {
                        boolean ret;
                        if (deleteCount > 0) {
                            ret = file.delete();
                        } else {
                            break;
                        }
                        if (ret) {
                            ELog.debug("[attach] success delete dirty file [%s]", file.getAbsolutePath());
                        } else {
                            ELog.debug("[attach] failed delete dirty file [%s]", file.getAbsolutePath());
                        }
                        --deleteCount;
                    }
                }
            }

            if (records.isEmpty()) {
                return records;
            }

            // sort by timestamp desc
            Collections.sort(records, new Comparator<CrashAttachUpRecord>() {
                @Override
                public int compare(CrashAttachUpRecord o1, CrashAttachUpRecord o2) {
                    // Returns the sign of the long difference instead of casting it to int, which
                    // could flip the sign for gaps beyond the int range.
                    long d = o2.timestamp - o1.timestamp;
                    if (d > 0) {
                        return 1;
                    }
                    if (d < 0) {
                        return -1;
                    }
                    return 0;
                }
            });

            List<CrashAttachUpRecord> targets = new ArrayList<>();
            List<CrashAttachUpRecord> delRecords = new ArrayList<>();
            for (int i = 0; i < records.size(); ++i) {
                CrashAttachUpRecord record = records.get(i);
                // A record stays eligible while it has fewer than 5 retries, is at most 7 days old
                // (604800000 ms), and both of its sizes are within the current limits. For
                // example, a record at retryTimes 4 is raised to 5 and saved, so the next call
                // moves it to delRecords.
                boolean isUpload = (record.retryTimes < 5)
                        && (System.currentTimeMillis() - record.timestamp <= 7 * 24 * 60 * 60 * 1000L)
                        && (record.attachSize <= getCloudControlAttachSize())
                        && (record.zipAttachSize <= getCloudControlZipAttachSize());
                if (isUpload) {
                    // The retry count is raised and saved for every eligible record, including
                    // those beyond number that are not returned.
                    ++record.retryTimes;
                    record.save();
                    if (targets.size() < number) {
                        targets.add(record);
                    }
                } else {
                    delRecords.add(record);
                }
            }

            // delete over limit
            int delCount = 5;
            // delRecords keeps the newest-first order, so walking from its end removes the oldest
            // records first, at most 5 per call.
            for (int i = delRecords.size() - 1; i >= 0 && delCount > 0; --i, --delCount) {
                CrashAttachUpRecord record = delRecords.get(i);
                record.remove();
            }
            return targets;
        } catch (Throwable t) {
            ELog.error(t);
        }
        return null;
    }


    /**
     * Stores expUid under KEY_PREFIX + expUid with its own bytes as the value, so saving the same
     * id twice writes a single key. getBytes uses the platform default charset, which matches the
     * decoding in loadSingleAttachUpRecords.
     */
    public synchronized void saveSingleCrashLogUploadRecord(String expUid) {
        DbManager dbManager = DbManager.getInstance();
        if (dbManager == null) {
            return;
        }
        String recordKey = KEY_PREFIX + expUid;
        if (dbManager.savePref(MODULE_ID, recordKey, expUid.getBytes(), null, true)) {
            ELog.debug("[attach][single] save attach up record success, key=[%s]", recordKey);
        } else {
            ELog.warn("[attach][single] save attach up record  failed, key=[%s]", recordKey);
        }
    }

    /**
     * Returns the expUids saved by saveSingleCrashLogUploadRecord, or null when there is no
     * DbManager. The set is built before pruning, so ids whose keys are removed below still appear
     * in this call's result.
     */
    public synchronized Set<String> loadSingleAttachUpRecords() {
        DbManager dbManager = DbManager.getInstance();
        if (dbManager == null) {
            return null;
        }
        Set<String> prefExpUids = new HashSet<>();
        Map<String, byte[]> prefMap = dbManager.loadPrefs(MODULE_ID, null, true);
        if (prefMap != null) {
            Set<String> keys = prefMap.keySet();
            for (String key : keys) {
                if (key.startsWith(KEY_PREFIX)) {
                    byte[] bytes = prefMap.get(key);
                    if (bytes != null) {
                        String expUid = new String(bytes);
                        ELog.debug("[attach][single] loaded attach up record, key=[%s] expUid=[%s]", key, expUid);
                        prefExpUids.add(expUid);
                    }
                }
            }
        }
        ELog.debug("[attach][single] load up records [%d]", prefExpUids.size());


        // The threshold counts every pref in the module, not just single records. The keys removed
        // come in map iteration order and are only keys under KEY_PREFIX. count starts at 5 and
        // the loop stops below 0, so up to 6 keys are removed.
        if (prefMap != null && prefMap.size() > 20) {
            Set<String> keys = prefMap.keySet();
            int count = 5;
            for (String key : keys) {
                if (!key.startsWith(KEY_PREFIX)) {
                    continue;
                }
                dbManager.removePrefs(MODULE_ID, key, null, false);
                ELog.debug("[attach][single] delete old record [%s]", key);
                --count;
                if (count < 0) {
                    break;
                }
            }
        }

        return prefExpUids;
    }


}
