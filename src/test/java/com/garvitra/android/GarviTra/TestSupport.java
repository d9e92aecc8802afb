package com.garvitra.android.GarviTra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.garvitra.android.GarviTra.Job.ExportCalendarJob;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.StandInServer;

/** What the tests share: the stand-in server (API and portals), the default prefs, and a browser's HTTP. */
public final class TestSupport {
    private static StandInServer server;

    private TestSupport() {
    }

    /** Starts the stand-in once and points the app's API at it; returns its base URL. */
    public static synchronized String server() throws Exception {
        if (server == null) {
            server = StandInServer.start(new File(System.getProperty("stubs.dir", "../stubs"), "data"));
            CookieHandler.setDefault(new CookieManager());
        }
        System.setProperty("crewapp.api.base", server.baseUrl());
        return server.baseUrl();
    }

    /** JobScheduler as Robolectric's, keeping the work a JobIntentService enqueues, addressed to its service. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        public static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(new Intent(item.getIntent()).setComponent(job.getService()));
            return super.enqueue(job, item);
        }
    }

    /** Drops what outlives a test in this process: android-job's pending jobs, androidx's cached schedulers, kept work. */
    public static void reset() throws Exception {
        JobManager.instance().cancelAll();
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        WorkKeepingJobScheduler.work.clear();
    }

    /** Runs every pending job of the tag as android-job's platform service does, then delivers what it posted. */
    public static void runJobs(String tag) {
        for (JobRequest r : JobManager.instance().getAllJobRequestsForTag(tag)) {
            JobProxy.Common common = new JobProxy.Common(RuntimeEnvironment.getApplication(), new JobCat(tag), r.getJobId());
            common.executeJobRequest(common.getPendingRequest(true, true), null);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One calendar export is pending, for the duty starts of the rows that the import stored (created_at set). */
    public static void assertExportsTheImportedDuties() {
        Set<JobRequest> pending = JobManager.instance().getAllJobRequestsForTag(ExportCalendarJob.TAG);
        assertEquals(1, pending.size());
        PersistableBundleCompat range = pending.iterator().next().getExtras();
        RosterDatabaseAdapter db = new RosterDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
        String stored = db.queryAllRows("SELECT MIN(duty_start_timestamp) || '..' || MAX(duty_start_timestamp) FROM roster"
                + " WHERE created_by='SYSTEM' AND created_at>0", null).get(0).get(0);
        db.closeAll();
        assertEquals(stored, range.getLong("fmTimeInMillis", 0) + ".." + range.getLong("toTimeInMillis", 0));
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** GETs a page (form == null) or POSTs a form, as the WebView would, keeping the session cookie. */
    public static String http(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        in.close();
        return body.toString("UTF-8");
    }
}
