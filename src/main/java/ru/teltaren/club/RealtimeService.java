/*
 * Keeps one background thread that calls ClubNotifications.poll, then sleeps 30 seconds, until the
 * thread is interrupted. START_STICKY asks the system to recreate the service after it is killed.
 */
package ru.teltaren.club;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Polls for notifications while push is not registered. FCM081 stops it once it is.
 */
public class RealtimeService extends Service {
    private static final long INTERVAL = 30_000L;
    private Thread worker;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated startService reuses the running thread, so polling never doubles.
        if (worker == null) {
            worker = new Thread(() -> {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        ClubNotifications.poll(this);
                        Thread.sleep(INTERVAL);
                    }
                } catch (InterruptedException stopped) {
                    // The service was stopped.
                }
            }, "realtime");
            worker.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupting ends the loop either at its check or by waking the sleep with
        // InterruptedException.
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
