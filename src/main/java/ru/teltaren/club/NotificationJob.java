/*
 * Runs ClubNotifications.poll on a separate thread and then reports the job finished without
 * reschedule. Returning true keeps the job active until that thread calls jobFinished.
 */
package ru.teltaren.club;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class NotificationJob extends JobService {
    private Thread worker;

    @Override
    public boolean onStartJob(final JobParameters parameters) {
        worker = new Thread(() -> {
            ClubNotifications.poll(this);
            jobFinished(parameters, false);
        });
        worker.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks JobScheduler to reschedule the stopped job.
        if (worker != null) worker.interrupt();
        return true;
    }
}
