package cn.gallerel.apps.mobilesitewrapper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/** 
 * The custom Javascript interface
 */

class MobileSiteWrapperJavascriptInterface {

    private Activity mobileSiteWrapper;

    /** Instantiate the interface and set the context */
    public MobileSiteWrapperJavascriptInterface(Activity mobileSiteWrapper) {

        this.mobileSiteWrapper = mobileSiteWrapper;
    }

    /**
     * Download the target file and use default file name
     *
     * @param String fileUrl The target file url
     */
    @JavascriptInterface
    public void downloadFile(String fileUrl)
    {
        _downloadFile(fileUrl, null); 
    }

    /**
     * Download the target file 
     *
     * @param String fileUrl The target file url
     * @param String fileName The file name
     */
    @JavascriptInterface
    public void downloadFile(String fileUrl, String fileName)
    {
        _downloadFile(fileUrl, fileName);
    }

    /**
     * Save the request target file 
     *
     * @param String fileUrl The target file url 
     * @param String fileName The file name or null when use the default file name generate by url path
     */
    private void _downloadFile(String fileUrl, String _fileName)
    {
        // check transfered parameters
        if (fileUrl == null) {
            Toast.makeText(this.mobileSiteWrapper, 
                           "Empty file url", 
                           Toast.LENGTH_LONG).show();

            return;
        }

        Uri fileUri = Uri.parse(fileUrl);
        String fileName = _fileName == null ? fileUri.getLastPathSegment() : _fileName;

        if (fileName == null || !isInsideDownloadsDir(fileName)) {
            Toast.makeText(this.mobileSiteWrapper, 
                           "Invalid file name", 
                           Toast.LENGTH_LONG).show();

            return;
        }

        DownloadManager.Request request = this.createDownloadManagerRequest(fileUri, fileName);

        // get the system download manager
        DownloadManager manager = (DownloadManager)this.mobileSiteWrapper.getSystemService(Context.DOWNLOAD_SERVICE);

        // start downloading
        manager.enqueue(request);
    }

    private boolean isInsideDownloadsDir(String fileName) {
        File baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = new File(baseDir, fileName).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private DownloadManager.Request createDownloadManagerRequest(Uri fileUri, String fileName) {

        // init the request object
        DownloadManager.Request request = new DownloadManager.Request(fileUri);

        request.setDescription("Downloading File");
        request.setTitle(fileName);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, 
                                                  fileName);

        // media scanning and notification visibility need Honeycomb or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }

        return request;
    }

}
