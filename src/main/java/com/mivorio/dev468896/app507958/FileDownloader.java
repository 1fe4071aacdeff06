package com.mivorio.dev468896.app507958;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/** Downloads files in the background and reports progress, completion, cancellation and errors
  * through local broadcasts.
  */
public class FileDownloader
    extends IntentService
{
    /** Progress listener of the download currently being processed. */
    volatile DownloadProgressListener progressListener;

    LocalBroadcastManager broadcastManager;
    /**
     * These three are shared between the main thread (onStartCommand, onDestroy) and the
     * IntentService worker thread (onHandleIntent), hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    //=========================================================================
    // Public methods
    //-------------------------------------------------------------------------

    public FileDownloader() { super("FileDownloader"); }

    /** Obtains the local broadcast manager used to report download events.
      */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** Sets the cancellation request flag, then delegates to the default implementation of onDestroy(). */
    @Override
    public void onDestroy() {
        // Makes the next progress report return true so a running fetch stops.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelRequested = true;
        }
        super.onDestroy();
    }

    /** Downloads a specified URI to a specified file.
      *
      * <p>If the destination file already exists and <var>OVERWRITE</var> is {@code false}, nothing is
      * downloaded and the existing file is returned.</p>
      *
      * @param   fromUri   URI from which data should be fetched.
      *
      * @param   toPath    Path of the file (or directory) to download data to.
      *
      * @param   acceptHeader  Optional Accept header to be used when making the request.
      *
      * @param   unacceptableTypes  Collection of unacceptable mime types. May be null.
      *
      * @param   OVERWRITE Set to {@code true} to overwrite the file if it already exists.
      *
      * @param   requestIntent Original intent that requested this file to be fetched.
      *
      * @return  The destination file, or null if the parameters are null or an I/O error occurred.
      *
      * @throws  IllegalArgumentException If a valid filename could not be determined.
      */
    private File downloadFile(
            String fromUri,
            String toPath,
            String acceptHeader,
            Collection<String> unacceptableTypes,
            boolean OVERWRITE,
            Intent requestIntent) {
        File file = null;

        if (fromUri != null && toPath != null) {
            File f = new File(toPath);
            if (f.isDirectory()) {
                // Destination is a directory; derive a file name for it.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    f = new File(f, filename);
                }
                else {
                    // Caught neither here nor in onHandleIntent, so no broadcast is sent for it.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // With overwrite off and an existing file, no request is made and the caller still
            // broadcasts DOWNLOADED for that file.
            if (OVERWRITE || !f.exists()) {
                // Keep Wi-Fi active during the download; the lock is released in the finally clause.
                WifiManager manager = (WifiManager)getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
                WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (lock != null) {
                        // Not reference counted, so the single release in finally frees it however
                        // many times it was acquired.
                        lock.setReferenceCounted(false);
                        try {
                            lock.acquire();
                        }
                        catch (UnsupportedOperationException ex) {
                            // The download proceeds without the lock if acquiring it fails.
                            ex.printStackTrace();
                        }
                    }

                    String filename = f.getAbsolutePath();
                    Intent broadcast = new Intent();
                    // DOWNLOADING goes out before the fetch starts; TO_PATH carries the resolved
                    // absolute path, not the requested one.
                    broadcast.setAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (requestIntent != null) {
                        broadcast.putExtras(requestIntent.getExtras());
                    }
                    broadcast.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.mivorio.dev468896.app507958.extra.TO_PATH", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    // A new listener per download, so cancel requests reach the transfer currently
                    // running.
                    progressListener = new DownloadProgressListener(fromUri, new Intent(requestIntent));

                    FileFetcher.fetch(fromUri, f, acceptHeader, unacceptableTypes, progressListener);
                    // Set only when the fetch returns without an IOException.
                    file = f;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    broadcastError(fromUri, ex.getMessage(), requestIntent);
                }
                finally {
                    // Release the lock
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }
            }
            else {
                file = f;
            }
        }

        return file;
    }

    /** Sends a cancelled broadcast.
      *
      * @param   fromUri   URI for which the cancellation applies.
      *
      * @param   requestIntent Intent whose extras are copied to the broadcast.
      */
    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcast.putExtras(requestIntent.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Sends an error broadcast.
      *
      * @param   fromUri   URI for which the error applies.
      *
      * @param   errorMsg Error message to report to the application.
      *
      * @param   requestIntent Intent whose extras are copied to the broadcast.
      */
    private void broadcastError(String fromUri, String errorMsg, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcast.putExtras(requestIntent.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE", errorMsg);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.mivorio.dev468896.app507958.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel applies to one download only.
        cancelled = false;
        // Retrieve the parameters
        fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
        // Zero means no timestamp; the cancel check then skips the age comparison.
        timestamp = intent.getLongExtra("com.mivorio.dev468896.app507958.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.TO_PATH");
        String accept = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ACCEPT_HEADER");
        // Overwrites by default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev468896.app507958.extra.OVERWRITE", true);
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(
                "com.mivorio.dev468896.app507958.extra.UNACCEPTABLE_MIME_TYPES");

        if (fromUri != null && toPath != null) {
            File downloadedFile = downloadFile(
                    fromUri,
                    toPath,
                    accept,
                    unacceptableTypes,
                    overwrite,
                    intent);

            // Checked before success, so a cancelled download reports CANCELLED even if a file
            // came back. After an IOException with cancellation set, both ERROR and CANCELLED are
            // sent.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            }
            else if (downloadedFile != null) {
                // Broadcast completion
                String filename = downloadedFile.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev468896.app507958.extra.TO_PATH", filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        }
        else {
            // Reached when FROM_URI or TO_PATH is missing.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /** Processes commands specified by Intents sent to this service.
      *
      * <p>The cancel action cancels the current download if the intent carries no source URI, or carries
      * the URI being downloaded and no timestamp older than the current request's.</p>
      *
      * @param intent The Intent supplied to {@link android.content.Context#startService}.
      *               This may be null if the service is being restarted after its process
      *               has gone away.
      *
      * @param flags  Additional data about this start request.
      *
      * @param startId A unique integer representing this specific request to start.
      *
      * @return  The value returned by the default implementation.
      */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev468896.app507958.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.mivorio.dev468896.app507958.extra.TIMESTAMP", 0);
                    // A zero timestamp on either side disables the age check. With the current
                    // request at 200, a cancel stamped 100 is ignored and one stamped 200 or 300
                    // applies.
                    boolean timestampCheck = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // A missing URI cancels whatever is running; an empty URI never matches.
                    if (fromUri == null ||
                        fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampCheck) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelRequested = true;
                        }
                        // CANCELLED is broadcast by onHandleIntent once the fetch has stopped; the
                        // queued downloads still run.
                    }
                }
            }
        }

        // The default implementation queues every intent, cancel intents included, for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Class that implements the FileFetcher callback interface.
      *
      * <p>Forwards progress changes as broadcasts.</p>
      */
    final class DownloadProgressListener
        implements FileFetcher.TransferCallback
    {
        volatile boolean cancelRequested;
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;

        //---------------------------------------------------------------------
        // Public methods
        //---------------------------------------------------------------------

        DownloadProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, never below 2,097,152. A 100,000,000-byte file gives
            // 5,000,000; a 10,000,000-byte file or a zero total gives 2,097,152.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!cancelRequested) {
                // Broadcast the current progress
                Intent intent = requestIntent;
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev468896.app507958.extra.PROGRESS_BYTES", progressBytes);
                broadcast.putExtra("com.mivorio.dev468896.app507958.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }

            // Returning true asks the fetch to stop; no progress broadcast is sent once
            // cancellation is requested.
            return cancelRequested;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
