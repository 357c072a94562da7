/*
 * A background job that runs the notification sync for one pushed id and turns its status into a
 * WorkManager outcome.
 */
package ru.teltaren.club;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class FCMSyncWorker081 extends Worker {
    public FCMSyncWorker081(Context context, WorkerParameters parameters) { super(context, parameters); }
    /**
     * 200 or 204 succeeds; 401, 403 or an attempt count of five (the sixth run) fails for good;
     * every other status, including 0, retries with backoff.
     */
    @Override public Result doWork() { long id = getInputData().getLong("notification_id", 0); int s = FCM081.received(getApplicationContext(), id); return s == 200 || s == 204 ? Result.success() : s == 401 || s == 403 || getRunAttemptCount() >= 5 ? Result.failure() : Result.retry(); }
}
