/* Stand-in for the crash reporter's attachment upload timing (outside code). */
package com.dravovik.crashsight.crashreport.common.info;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravovik.crashsight.crashreport.common.utils.ELog;

public class CrashAttachUpTime implements Parcelable {
    public int type;
    public int nextOperation;
    public long startTime;
    public long attachSize;
    public long zipAttachSize;
    public String expUid;
    private final StringBuilder log = new StringBuilder();

    public CrashAttachUpTime() {
    }

    private CrashAttachUpTime(Parcel in) {
        type = in.readInt();
        nextOperation = in.readInt();
        startTime = in.readLong();
        attachSize = in.readLong();
        zipAttachSize = in.readLong();
        expUid = in.readString();
        log.append(in.readString());
    }

    public static final Creator<CrashAttachUpTime> CREATOR = new Creator<CrashAttachUpTime>() {
        @Override
        public CrashAttachUpTime createFromParcel(Parcel in) {
            return new CrashAttachUpTime(in);
        }

        @Override
        public CrashAttachUpTime[] newArray(int size) {
            return new CrashAttachUpTime[size];
        }
    };

    public void appendLog(String line) {
        log.append(line).append('\n');
    }

    public void print() {
        ELog.debug("[attach] up time type:[%d] expUid:[%s] start:[%d]\n%s", type, expUid, startTime, log);
    }

    public SightPkg.AttachUpTime toPb() {
        return new SightPkg.AttachUpTime(type, expUid, startTime, log.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(nextOperation);
        dest.writeLong(startTime);
        dest.writeLong(attachSize);
        dest.writeLong(zipAttachSize);
        dest.writeString(expUid);
        dest.writeString(log.toString());
    }
}
