/*
 * Checks both polling paths: the periodic NotificationJob and the running RealtimeService each
 * fetch and show notifications. The job also finishes without posting any acknowledgement.
 */
package ru.teltaren.club;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class PollingTest extends ClubTest {
    @Test
    public void theScheduledJobPollsWithoutAcknowledgingAndFinishes() throws Exception {
        serve("notifications", PushTest.notifications(3));
        signIn("https://app.example");
        NotificationJob job = Robolectric.buildService(NotificationJob.class).create().get();
        // The job starts with null parameters and finishes asynchronously, so the test waits on
        // the shadow's finished flag.
        job.onStartJob(null);
        await(() -> shadowOf(job).getIsJobFinished());
        assertEquals(3, shown().size());
        // Nothing reached the received endpoint, so polling did not acknowledge.
        assertNull(served("received"));
    }

    @Test
    public void realtimeServicePollsWhileItRuns() throws Exception {
        serve("notifications", PushTest.notifications(2));
        signIn("https://app.example");
        ServiceController<RealtimeService> service = Robolectric.buildService(RealtimeService.class).create().startCommand(0, 1);
        await(() -> shown().size() == 2);
        service.destroy();
    }
}
