/*
 * Stand-in for the crash reporter's attachment upload record (outside code): kept in the
 * preference store's module 1004 under "attach_up_record_<expUid>".
 */
package com.dravovik.crashsight.crashreport.common.info;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravovik.crashsight.crashreport.common.db.DbManager;
import com.dravovik.crashsight.crashreport.common.utils.ELog;

public class CrashAttachUpRecord implements Parcelable {
    public String appId;
    public String shortVersion;
    public String expUid;
    public String csZipFilePath;
    public String[] csFilePaths;
    public String[] fileNames;
    public int nextOperation;
    public int retryTimes;
    public long timestamp;
    public long attachSize;
    public long zipAttachSize;

    public CrashAttachUpRecord() {
    }

    private CrashAttachUpRecord(Parcel in) {
        appId = in.readString();
        shortVersion = in.readString();
        expUid = in.readString();
        csZipFilePath = in.readString();
        csFilePaths = in.createStringArray();
        fileNames = in.createStringArray();
        nextOperation = in.readInt();
        retryTimes = in.readInt();
        timestamp = in.readLong();
        attachSize = in.readLong();
        zipAttachSize = in.readLong();
    }

    public static final Creator<CrashAttachUpRecord> CREATOR = new Creator<CrashAttachUpRecord>() {
        @Override
        public CrashAttachUpRecord createFromParcel(Parcel in) {
            return new CrashAttachUpRecord(in);
        }

        @Override
        public CrashAttachUpRecord[] newArray(int size) {
            return new CrashAttachUpRecord[size];
        }
    };

    private String key() {
        return "attach_up_record_" + expUid;
    }

    public boolean save() {
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            return DbManager.getInstance().savePref(CrashAttachmentManager.MODULE_ID, key(), parcel.marshall(), null, true);
        } finally {
            parcel.recycle();
        }
    }

    public boolean remove() {
        return DbManager.getInstance().removePrefs(CrashAttachmentManager.MODULE_ID, key(), null, true);
    }

    public void print() {
        ELog.debug("[attach] record expUid:[%s] appId:[%s] zip:[%s] retry:[%d]", expUid, appId, csZipFilePath, retryTimes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(shortVersion);
        dest.writeString(expUid);
        dest.writeString(csZipFilePath);
        dest.writeStringArray(csFilePaths);
        dest.writeStringArray(fileNames);
        dest.writeInt(nextOperation);
        dest.writeInt(retryTimes);
        dest.writeLong(timestamp);
        dest.writeLong(attachSize);
        dest.writeLong(zipAttachSize);
    }
}
