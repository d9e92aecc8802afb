/*
 * Maps job tags to job instances for the Evernote android-job scheduler. Each known tag gets a
 * fresh object of its job class on every call. Any other tag yields null, which tells the library
 * that this creator does not handle it.
 */
package com.garvitra.android.GarviTra.Utility;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.garvitra.android.GarviTra.Job.BackupDbJob;
import com.garvitra.android.GarviTra.Job.CheckMemoJob;
import com.garvitra.android.GarviTra.Job.CheckRosterChangesJob;
import com.garvitra.android.GarviTra.Job.DownloadRosterJob;
import com.garvitra.android.GarviTra.Job.ExportCalendarJob;
import com.garvitra.android.GarviTra.Job.IabReceiptSyncJob;
import com.garvitra.android.GarviTra.Job.LogbookJob;
import com.garvitra.android.GarviTra.Job.RestoreDataJob;
import com.garvitra.android.GarviTra.Job.SetupAlarmJob;
import com.garvitra.android.GarviTra.Job.WeatherForecastJob;

public class RosterJobCreator implements JobCreator
{
	@Override
	public Job create(@NonNull String tag) {
		// Tags are matched exactly and case-sensitively, so a scheduled tag must use the same
		// spelling, e.g. "RMBackupDBJob" and not "RMBackupDbJob".
		switch(tag){
			case "RMCheckRosterChangesJob":
				return new CheckRosterChangesJob();
			case "RMBackupDBJob":
				return new BackupDbJob();
			case "RMRestoreDataJob":
				return new RestoreDataJob();
			case "RMExport2CalendarJob":
				return new ExportCalendarJob();
			case "RMStoreIAB2CloudJob":
				return new IabReceiptSyncJob();
			case "RMLogbookJob":
				return new LogbookJob();
			case "RMDownloadRosterJob":
				return new DownloadRosterJob();
			case "RMCheckMemoJob":
				return new CheckMemoJob();
			case "RMWeatherForecastJob":
				return new WeatherForecastJob();
			case "RMSetupAlarmJob":
				return new SetupAlarmJob();
			default:
				return null;
		}

	}
}
