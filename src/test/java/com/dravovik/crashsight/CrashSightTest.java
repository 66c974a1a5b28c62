/*
 * Drives the crash reporter's activity lookup, FD monitor, dump routine and attachment records on
 * state each test builds itself, and reads their reports back from CrashReport.reports. A last
 * test feeds hand-built messages straight into the request handler and records which registered
 * callbacks answer. The tests share static state, such as the report list and the attachment
 * manager singleton, so each one resets or sets what it checks.
 */
package com.dravovik.crashsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.Message;

import com.dravovik.crashsight.activity.ActivityResolver;
import com.dravovik.crashsight.crashreport.CrashReport;
import com.dravovik.crashsight.crashreport.common.info.ComInfoManager;
import com.dravovik.crashsight.crashreport.common.info.CrashAttachBean;
import com.dravovik.crashsight.crashreport.common.info.CrashAttachUpRecord;
import com.dravovik.crashsight.crashreport.common.info.CrashAttachmentManager;
import com.dravovik.crashsight.routine.DumpRoutine;
import com.dravovik.crashsight.routine.FdMonitor;
import com.epicgames.ue4.GameActivity;
import com.ironsource.sdk.g.e;
import com.ironsource.sdk.h.a_2;
import com.ironsource.sdk.h.c;
import com.ironsource.sdk.k.f;
import com.zalvovan.lin2ws.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The crash reporter's pieces and the ad SDK's request handler, on input made here. */
@RunWith(RobolectricTestRunner.class)
public class CrashSightTest {
    @Test
    public void theResolverFindsTheRunningLauncher() {
        // The activity the launcher starts is expected to be the exact instance the resolver
        // returns.
        GameActivity activity = Launcher.launch();
        assertSame(activity, ActivityResolver.getActivity());
    }

    @Test
    public void theFdMonitorAndTheDumpRoutineReportThroughCrashReport() {
        // Reports arrive on another thread, so the test waits for the first one instead of
        // checking at once. The expected text contains the same 3 that is passed here.
        FdMonitor.start(10, 3, 1);
        Launcher.await(() -> !CrashReport.reports.isEmpty());
        assertTrue(CrashReport.reports.get(0).startsWith("12 Number of FDs over limit: 3: Recent "));

        // Clears the FD report first so the size check below counts only dump reports.
        CrashReport.reports.clear();
        DumpRoutine.startOrUpdate(Launcher.launch(), 1, 1, 0, 10, 2, false, null);
        Launcher.await(() -> CrashReport.reports.size() == 2);
        // Two dumps are expected, numbered from 0, in the order they were made.
        assertEquals("[11 Routined Dump: dump count:0, 11 Routined Dump: dump count:1]", CrashReport.reports.toString());
    }

    @Test
    public void anAttachmentRecordIsSavedLoadedBackAndItsUploadTargetBuilt() throws Exception {
        File root = Launcher.launch().getFilesDir();
        // The root dir must be set before the manager is initialised, because the cached dir is
        // derived from it.
        ComInfoManager.getInstance().rootBaseDir = root.getAbsolutePath();
        CrashAttachmentManager.initCrashAttachmentManager(ComInfoManager.getInstance());
        CrashAttachmentManager manager = CrashAttachmentManager.getInstance();
        File cached = new File(manager.getCachedDir());
        assertTrue(cached.mkdirs());
        File kept = new File(cached, "cs_1_kept.log");
        File dirty = new File(cached, "cs_1_dirty.log");
        // The log named in the record below stays, and the other log in the cached dir shows
        // whether stray files are removed on load.
        assertTrue(kept.createNewFile() && dirty.createNewFile());

        CrashAttachUpRecord record = new CrashAttachUpRecord();
        record.expUid = "0123456789abcdef0123456789abcdef";
        record.csFilePaths = new String[]{kept.getAbsolutePath()};
        record.csZipFilePath = new File(cached, "cs_1_kept.zip").getAbsolutePath();
        record.timestamp = System.currentTimeMillis();
        record.save();
        CrashAttachUpRecord stale = new CrashAttachUpRecord();
        stale.expUid = "fedcba9876543210fedcba9876543210";
        stale.csFilePaths = new String[0];
        // Eight days old, so the load below is expected to drop this record.
        stale.timestamp = System.currentTimeMillis() - 8 * 24 * 60 * 60 * 1000L;
        stale.save();

        List<CrashAttachUpRecord> loaded = manager.loadAttachUpRecords(5);
        assertEquals(1, loaded.size());
        assertEquals(record.expUid, loaded.get(0).expUid);
        // Loading is expected to count a retry, so a record loaded once shows 1.
        assertEquals(1, loaded.get(0).retryTimes);
        assertTrue(kept.exists());
        assertFalse(dirty.exists());
        // A second load still finds the kept record, so loading does not delete a record that is
        // still valid.
        assertEquals(1, manager.loadAttachUpRecords(5).size());

        // Before updateToken no upload target can be built, so the bean is not valid yet.
        assertFalse(new CrashAttachBean("app7", "1.0.3", "ABCD-1234-EF56-7890-ABCD-1234-EF56-7890", kept.getAbsolutePath()).isValid);
        Map<String, String> token = new HashMap<>();
        // Each token key maps to its own name plus "-1", so the domain appears in the URL as
        // "domain-1".
        for (String key : new String[]{"bucket", "region", "domain", "tmpSecretId", "tmpSecretKey", "sessionToken"}) token.put(key, key + "-1");
        manager.updateToken(token);
        CrashAttachBean bean = new CrashAttachBean("app7", "1.0.3", "ABCD-1234-EF56-7890-ABCD-1234-EF56-7890", kept.getAbsolutePath());
        // "%032x" restores the leading zeros that BigInteger drops, so the hash is always 32 hex
        // characters before its first 8 are taken.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("1.0.3".getBytes(StandardCharsets.UTF_8))));
        assertTrue(bean.isValid);
        // The expected path uses the id without dashes and lowercased, followed by the app id and
        // the version's hash prefix.
        assertEquals("https://domain-1/abcd1234ef567890/app7/" + md5.substring(0, 8) + ".zip", bean.uploadUrl);
    }

    @Test
    public void theHandlerAnswersARegisteredPathOnce() {
        List<String> answers = new ArrayList<>();
        f callback = new f() {
            @Override
            public void a(c message) {
                answers.add("ok " + message.getPath());
            }

            @Override
            public void a(c message, e error) {
                answers.add("error " + message.getPath() + " " + error.code);
            }
        };
        // Calls handleMessage directly, so each message is handled at once on the test thread
        // without waiting for the looper.
        a_2 handler = new a_2(Looper.getMainLooper());
        handler.a.put("/init", callback);
        handler.a.put("/load", callback);
        handler.handleMessage(Message.obtain(handler, 1016, new c("/init")));
        handler.handleMessage(Message.obtain(handler, 1015, new c("/init")));
        // The path "/unknown" is not registered, so it is expected to produce no answer at all.
        handler.handleMessage(Message.obtain(handler, 1015, new c("/unknown")));
        handler.handleMessage(Message.obtain(handler, 1022, new c("/load")));
        // Four messages are sent but two answers are expected: one for "/init", none for
        // "/unknown", and an error carrying the message's what value for "/load".
        assertEquals("[ok /init, error /load 1022]", answers.toString());
    }
}
