/*
 * Schedules media uploads as WorkManager chains keyed per message. startUpload builds an
 * encryption request and an upload request that share one input data set, puts a video setup
 * request in front for VideoPayload messages, and enqueues them as unique work named by
 * createJobTag with REPLACE. restartWork enqueues RestarterWork, which reads the same job names to
 * find chains that never ran, at most once per app launch unless forced.
 */
package com.quarano.vega.messenger.uploads;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.quarano.vega.VegaApplication;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.messenger.payloads.HasMediaFile;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.messenger.payloads.VideoPayload;

public class UploadsHelper {
    public static final String RESTART_WORKER_APP_LAUNCH_TIME = "RESTART_WORKER_APP_LAUNCH_TIME";

    public static void startUpload(Context context, MessageEntry messageEntry) {

        // Setup and encryption run without any network requirement; only the upload step gets
        // network constraints.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build();
        String jobTag = createJobTag(messageEntry);

        Data.Builder inputData = new Data.Builder()
                .putLong("messageId", messageEntry.getId());
        MessagePayload payload = messageEntry.getOrParseMessagePayload();
        // For non-video payloads mediaPath prefers the packed file over the original; video
        // payloads leave it out, and VideoSetupWorker puts it in its output data.
        if(!(payload instanceof VideoPayload)) {
            String packedPath = (String) messageEntry.getMetaInfo().get("mediaPackedFilePath");
            String mediaFilePath = packedPath != null ? packedPath : (String) messageEntry.getMetaInfo().get("mediaFilePath");
            inputData.putString("mediaPath", mediaFilePath);
        }

        OneTimeWorkRequest mediaEncWorkRequest = new OneTimeWorkRequest.Builder(
                MediaEncryptionWorker.class)
                .setConstraints(constraints)
                .setInputData(inputData.build())
                .addTag(jobTag)
                .build();

        // Default upload constraint is CONNECTED; for the matched manufacturer it becomes
        // NOT_ROAMING, relaxed to NOT_REQUIRED when the active network is roaming. With no active
        // network it stays NOT_ROAMING.
        String deviceName = Build.MANUFACTURER.toLowerCase();

        // On Samsung devices, avoid roaming networks unless the device is currently roaming
        NetworkType networkType = NetworkType.CONNECTED;
        if (deviceName.equals("samsung")) {
            networkType = NetworkType.NOT_ROAMING;
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if(activeNetworkInfo != null && activeNetworkInfo.isRoaming()) {
                networkType = NetworkType.NOT_REQUIRED;
            }

        }

        Constraints s3Constraints = new Constraints.Builder()
                .setRequiredNetworkType(networkType)
                .build();

        OneTimeWorkRequest mediaUploadWorkRequest = new OneTimeWorkRequest.Builder(
                MediaS3UploadWorker.class)
                .setConstraints(s3Constraints)
                .setInputData(inputData.build())
                .addTag(jobTag)
                .build();

        WorkManager workManager = WorkManager.getInstance();

        // Order in the chain is setup, encryption, upload; a payload that is neither VideoPayload
        // nor HasMediaFile enqueues nothing.
        if (payload instanceof VideoPayload) {
            OneTimeWorkRequest videoMediaSetupWorkRequest = new OneTimeWorkRequest.Builder(
                    VideoSetupWorker.class)
                    .setConstraints(constraints)
                    .setInputData(inputData.build())
                    .addTag(jobTag)
                    .build();
            // REPLACE cancels any existing chain with this name, so calling startUpload again for
            // the same message restarts it from the first step.
            workManager.beginUniqueWork(jobTag, ExistingWorkPolicy.REPLACE, videoMediaSetupWorkRequest)
                    .then(mediaEncWorkRequest)
                    .then(mediaUploadWorkRequest)
                    .enqueue();
        } else if (payload instanceof HasMediaFile) {
            workManager.beginUniqueWork(jobTag, ExistingWorkPolicy.REPLACE, mediaEncWorkRequest)
                    .then(mediaUploadWorkRequest)
                    .enqueue();
        }
    }

    public static void restartWork(Context context, boolean ignoreAppLaunchTime) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to -1, so the first call on a device always enqueues the restarter.
        long lastAppLaunchTime = sharedPreferences.getLong(RESTART_WORKER_APP_LAUNCH_TIME, -1);
        if (ignoreAppLaunchTime || lastAppLaunchTime != VegaApplication.getLaunchTime()) {
            // The launch time is stored before enqueueing, so later calls in the same launch do
            // nothing unless ignoreAppLaunchTime is true.
            sharedPreferences.edit().putLong(RESTART_WORKER_APP_LAUNCH_TIME, VegaApplication.getLaunchTime()).apply();
            Constraints constraints = new Constraints.Builder()
                    .build();
            OneTimeWorkRequest restarterWorkRequest = new OneTimeWorkRequest.Builder(
                    RestarterWork.class)
                    .setConstraints(constraints)
                    .build();
            WorkManager workManager = WorkManager.getInstance();

            // A single unique name with REPLACE keeps one pending restarter at a time.
            workManager.beginUniqueWork("restarterWork", ExistingWorkPolicy.REPLACE, restarterWorkRequest)
                    .enqueue();
        }
    }

    /**
     * Used as both tag and unique work name, for example message id 42 gives "upload_job_42";
     * RestarterWork looks chains up by the same string.
     */
    public static String createJobTag(MessageEntry messageEntry) {
        return "upload_job_" + messageEntry.getId();
    }
}
