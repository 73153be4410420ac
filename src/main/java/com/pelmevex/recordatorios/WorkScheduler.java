/*
 * Schedules SyncWorker runs through WorkManager. ensure registers one periodic job named rec_sync,
 * and once queues an extra run to start as soon as WorkManager allows.
 */
package com.pelmevex.recordatorios;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class WorkScheduler {

    /** Sync periódico cada 15 min (mínimo que permite WorkManager). */
    public static void ensure(Context ctx) {
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
            SyncWorker.class, 15, TimeUnit.MINUTES).build();
        // UPDATE keeps a single rec_sync job and replaces its definition when ensure is called
        // again, instead of adding a duplicate.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "rec_sync", ExistingPeriodicWorkPolicy.UPDATE, req);
    }

    /** Sync inmediato, una sola vez. */
    public static void once(Context ctx) {
        // This request is not unique, so repeated calls can queue several runs; the runOnce lock
        // makes them execute one after another.
        WorkManager.getInstance(ctx).enqueue(
            new OneTimeWorkRequest.Builder(SyncWorker.class).build());
    }
}
