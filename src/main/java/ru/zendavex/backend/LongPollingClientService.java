/*
 * Runs one daemon thread that sends long-poll requests through the account service in a loop while
 * running is true, carrying the last event number ts from each answer into the next request. ts
 * starts at -1, so the first answer only supplies a starting number, and events are passed to
 * LongPollingObservable.onEvents only once ts is known. While no user is signed in, or after a
 * failed answer, the loop waits RETRY_DELAY_MS before trying again. onDestroy clears running,
 * interrupts the thread and calls cancelLongPoll on the account service.
 */
package ru.zendavex.backend;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONArray;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;

/**
 * Keeps one long-poll request open to the server while the user is signed in: each request waits
 * up to WAIT_SECONDS for events after the last id seen, and what arrives goes to
 * LPApplication.getLongPollingObservable(). Started and stopped through
 * LPApplication.startLongPollingClientService() / stopLongPollingClientService().
 */
public class LongPollingClientService extends Service {
    private static final String TAG = "LongPollingClient";

    /**
     * Passed as the wait time of every longPoll request.
     */
    public static final int WAIT_SECONDS = 25;
    /**
     * Pause between checks while signed out and between retries after a failed answer.
     */
    private static final long RETRY_DELAY_MS = 5000;

    /**
     * Volatile because onDestroy writes it on the main thread while the worker thread reads it at
     * the top of each pass.
     */
    private volatile boolean running;
    private Thread worker;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startPolling();
        // A repeated start command does not make a second thread, because startPolling returns
        // early while the current worker is alive.
        return START_STICKY;
    }

    private synchronized void startPolling() {
        // Synchronized with the block in onDestroy, so a new worker cannot be stored while the old
        // one is being interrupted and cleared.
        if (worker != null && worker.isAlive()) {
            return;
        }
        running = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                poll();
            }
        }, "long-polling");
        // A daemon thread does not keep the process alive on its own.
        worker.setDaemon(true);
        worker.start();
    }

    private void poll() {
        LPApplication app = LPApplication.getInstance();
        // меньше нуля: сначала узнаём номер последнего события
        long ts = -1;
        while (running) {
            if (app.getApplicationStatus() < LPApplication.APP_STATUS_USER_AUTH || app.getAccountService().getUser() == null) {
                // Resetting ts means the first answer after signing in again only sets the
                // position, so events from before that point are not delivered.
                ts = -1;
                pause();
                continue;
            }
            LPResponse response = app.getAccountService().longPoll(ts, WAIT_SECONDS);
            // onDestroy can clear running while a request is waiting; that answer is dropped
            // rather than delivered.
            if (!running) {
                break;
            }
            if (response.ok) {
                JSONArray events = response.jsResponse.optJSONArray("events");
                // An answer to a request sent with ts below zero only gives the starting number,
                // so any events in it are skipped.
                if (ts >= 0 && events != null && events.length() > 0) {
                    app.getLongPollingObservable().onEvents(events);
                }
                // Keeps the old ts if the answer has no "ts": with ts -1 and an answer carrying ts
                // 120, the next request asks for events after 120.
                ts = response.jsResponse.optLong("ts", ts);
            } else {
                Log.w(TAG, "long poll failed: " + response.errno + " " + response.strErr);
                if (response.errno == LPResponse.AUTH_REQUIRED) {
                    // After an auth error the position is forgotten, just as it is when signed
                    // out.
                    ts = -1;
                }
                pause();
            }
        }
    }

    private void pause() {
        try {
            Thread.sleep(RETRY_DELAY_MS);
        } catch (InterruptedException e) {
            // The interrupt from onDestroy ends the loop at its next check instead of leaving it
            // to retry.
            running = false;
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before the interrupt, so the worker sees false whether it wakes from sleep or
        // from the request.
        running = false;
        synchronized (this) {
            if (worker != null) {
                worker.interrupt();
                worker = null;
            }
        }
        LPApplication.getInstance().getAccountService().cancelLongPoll();
        super.onDestroy();
    }
}
