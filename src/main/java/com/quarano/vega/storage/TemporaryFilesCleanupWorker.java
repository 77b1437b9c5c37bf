/*
 * Deletes entries in the app's external cache directory last modified more than two days ago, as a
 * one-time WorkManager job enqueued by start. When newer entries remain, reschedule stores a time
 * two days ahead under a shared preference key; once nothing is left, doWork removes that key. The
 * key also acts as a guard: reschedule writes nothing while it is present.
 */
package com.quarano.vega.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;

import com.quarano.vega.utils.logging.Log;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class TemporaryFilesCleanupWorker extends Worker {

    @Override
    public Result doWork() {
        Log.d("TemporaryFilesCleanup", "Starting clean-up files work");
        File path = getApplicationContext().getExternalCacheDir();
        // A missing cache directory, as when shared storage is unavailable, counts as success and
        // leaves the preference key untouched.
        if (path == null || !path.exists()) {
            return Result.SUCCESS;
        }

        Calendar lastDate = Calendar.getInstance();
        lastDate.setTime(new Date());
        // keep files modified within the last 2 days
        lastDate.add(Calendar.DAY_OF_YEAR, -2);

        Date time = lastDate.getTime();
        boolean hasFilesLeft = false;
        for (File car: path.listFiles()) {
            Calendar fileLastModified = Calendar.getInstance();
            fileLastModified.setTimeInMillis(car.lastModified());
            // Example: run at noon on the 10th, the cutoff is noon on the 8th; a file modified at
            // 11:00 on the 8th is deleted, one at 13:00 is kept. A directory is judged by its own
            // time and then deleted with everything under it.
            boolean isBefore = fileLastModified.getTime().before(time);
            if (isBefore) {
                deleteRecursive(car);
            } else {
                hasFilesLeft = true;
            }
        }
        if (hasFilesLeft) {
            reschedule(getApplicationContext());
        } else {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .remove("serviceCleanUpFiles").apply();
        }
        return Result.SUCCESS;
    }

    void deleteRecursive(File fileOrDirectory) {
        // Children go first because File.delete removes a directory only when it is empty.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    public static void reschedule(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Check if a pending job is scheduled already and don't schedule a new one.
        if (prefs.contains("serviceCleanUpFiles")) {
            return;
        }

        Calendar nextCleanUp = Calendar.getInstance();
        nextCleanUp.setTime(new Date());
        nextCleanUp.add(Calendar.DAY_OF_YEAR, 2);
        prefs.edit()
                .putLong("serviceCleanUpFiles", nextCleanUp.getTimeInMillis())
                .apply();
    }

    public static void start() {

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TemporaryFilesCleanupWorker.class)
                .setConstraints(constraints)
                .build();
        // REPLACE means a second start cancels any still-pending clean-up and enqueues this one
        // under the same unique name.
        WorkManager.getInstance()
                .beginUniqueWork("FILES_CLEANUP_WORK", ExistingWorkPolicy.REPLACE, request)
                .enqueue();
    }

}
