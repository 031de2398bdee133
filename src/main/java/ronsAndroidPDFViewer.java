/*
 * Opens a local document in an external viewer app with ACTION_VIEW, using a MIME type guessed
 * from the file extension. From API 24 on, the path is wrapped as a FileProvider URI under the
 * authority "<package>.provider", and the viewer is granted read access. Any failure is shown to
 * the user in an alert dialog.
 */
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.cytelor.marmalade.LoaderAPI;
import com.cytelor.marmalade.LoaderActivity;

import java.io.File;

class ronsAndroidPDFViewer
{
    /**
     * Extracts a lower-case extension, or null when there is no dot. Examples: "doc.PDF?x=1" gives
     * "pdf", "a.b%20c" gives "b", and "dir.v2/file" gives "v2".
     */
    private String fileExt(String url)
    {
        //Some uris will have a ? field present - strip it off
        if(url.indexOf("?")>-1) {
            url = url.substring(0, url.indexOf("?"));
        }

        if(url.lastIndexOf(".")==-1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf(".")+1);
            if(ext.indexOf("%")>-1) {
                ext = ext.substring(0,ext.indexOf("%"));
            }
            if(ext.indexOf("/")>-1) {
                ext = ext.substring(0,ext.indexOf("/"));
            }
            return ext.toLowerCase();

        }
    }

    public void ViewAndroidPDF(String file, String guid)
    {
        Uri path = Uri.parse(file);
        String filePath = file;

        try {
        // From API 24 on, pass the file through the FileProvider instead of a file: url; a file
        // outside the provider's paths is refused there and shown in the alert below
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {

            //Check need to strip off file:// in the string
            if(filePath.startsWith("file://")) {
                filePath = filePath.substring(7);
                if (filePath.startsWith("file://")) {
                    filePath = filePath.substring(7);
                }
            }

            path = FileProvider.getUriForFile( LoaderAPI.getActivity(), LoaderAPI.getActivity().getPackageName()+".provider", new File(filePath));
        }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The MIME type is null when the extension is unknown or missing.
            intent.setDataAndType(path, MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt(filePath)));
            // Read permission lets the receiving app open the FileProvider content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            LoaderActivity.m_Activity.startActivity(intent);
        } catch ( Exception e ) {
            AlertDialog.Builder alert = new AlertDialog.Builder( LoaderActivity.m_Activity );
            alert.setMessage("pEasyVFR4 Document Viewer catched an exception : " + e.toString());
            alert.setTitle("EasyVFR4 view document error");
            alert.setPositiveButton("OK", null);
            alert.setCancelable(true);
            alert.create().show();
        }
    }
}
