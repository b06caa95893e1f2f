/*
 * Follows the alarm path end to end. The receiver's start request is read back from the shadow
 * application and used to build the service, which then runs one start command. The service must
 * stop itself with that command's id and name the receiver as its alarm class.
 */
package jp.co.renrero.orgarhythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    @Test
    public void theAlarmStartsTheDownloaderWhoseRefusedLicenceStopsIt() {
        Application app = RuntimeEnvironment.getApplication();
        new SampleAlarmReceiver().onReceive(app, new Intent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SampleDownloaderService.class.getName(), started.getComponent().getClassName());

        SampleDownloaderService service = Robolectric.buildService(SampleDownloaderService.class,
                started).create().startCommand(0, 7).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(7, shadowOf(service).getStopSelfId());
        assertEquals(SampleAlarmReceiver.class.getName(), service.getAlarmReceiverClassName());
    }
}
