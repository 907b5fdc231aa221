/*
 * Queues a file download through Android's DownloadManager, saving it under Common.DIR_NAME in
 * public external storage. The constructor takes the server URL and file name. execute takes the
 * title to save as, and an empty title means the file name is used. A progress dialog covers the
 * queuing, and a toast then reports whether the request was queued or refused.
 */
package com.seltenia.STJOSEPH;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Download extends AsyncTask<String, Void, Boolean> {
    private Context cContext;
    private ProgressDialog progressDialog;
    private String sURL = "";
    private String ServerUrl = "";

    public Download(Context cContext, String serverUrl, String fileName) {
        this.cContext = cContext;
        sURL = fileName;
        ServerUrl = serverUrl;
    }

    protected Boolean doInBackground(String... params) {
        boolean enqueued = false;
        try {
            File root = new File(Environment.getExternalStorageDirectory() + "/" + Common.DIR_NAME);
            if (!root.exists()) {
                root.mkdirs();
            }
            DownloadManager mManager = (DownloadManager) cContext.getSystemService(Context.DOWNLOAD_SERVICE);
            // The source is the server URL with the file name appended.
            Uri Download_Uri = Uri.parse(ServerUrl + sURL);
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
            String fileTitle = params[0];

            if ("".equals(fileTitle)) {
                fileTitle = sURL;
            }

            File destDir = Environment.getExternalStoragePublicDirectory("/" + Common.DIR_NAME);
            File destFile = new File(destDir, fileTitle);
            // Rejects titles that resolve outside destDir, such as "../x.pdf". The trailing
            // separator also rejects a sibling folder whose name starts with the same text. The
            // thrown exception makes the task return false.
            if (!destFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + fileTitle);
            }

            //Restrict the types of networks over which this download may proceed.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            //Set whether this download may proceed over a roaming connection.
            request.setAllowedOverRoaming(false);
            //Set the local destination for the downloaded file to a path within the public external storage directory
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir("/" + Common.DIR_NAME, fileTitle);
            //Enqueue a new download
            Long mRequestId = mManager.enqueue(request);
            // Only the queuing is confirmed here; the transfer itself continues in DownloadManager
            // after the task ends.
            enqueued = true;

        } catch (Exception ex) {
            enqueued = false;
        }
        // True only once the download is enqueued.
        return enqueued;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(cContext);
        progressDialog.setMessage("Loading, Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected void onPostExecute(Boolean b) {
        progressDialog.dismiss();
        // A false result, from any exception above, shows "Invalid File!!".
        Toast.makeText(cContext, b ? "Downloading Started, Please wait..." : "Invalid File!!", Toast.LENGTH_LONG).show();
        super.onPostExecute(b);
    }
}
