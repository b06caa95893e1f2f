package jp.co.renrero.orgarhythm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Restarts the expansion download service when the downloader's alarm fires.
 */
public class SampleAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent's contents are not read; every broadcast to this receiver starts
		// SampleDownloaderService.
		context.startService(new Intent(context, SampleDownloaderService.class));
	}
}
