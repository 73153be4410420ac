/*
 * Background WorkManager job that runs one SyncEngine pass, reporting success, or asking
 * WorkManager to retry later when the pass returns false.
 */
package com.pelmevex.recordatorios;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class SyncWorker extends Worker {
    public SyncWorker(@NonNull Context c, @NonNull WorkerParameters p) {
        super(c, p);
    }
    @NonNull
    @Override
    public Result doWork() {
        return SyncEngine.runOnce(getApplicationContext()) ? Result.success() : Result.retry();
    }
}
