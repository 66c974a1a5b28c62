/* Stand-in for the crash reporter's report messages (outside code): the attachment upload time. */
package com.dravovik.crashsight.crashreport.common.info;

public class SightPkg {
    public static class AttachUpTime {
        public final int type;
        public final String expUid;
        public final long startTime;
        public final String log;

        public AttachUpTime(int type, String expUid, long startTime, String log) {
            this.type = type;
            this.expUid = expUid;
            this.startTime = startTime;
            this.log = log;
        }
    }
}
