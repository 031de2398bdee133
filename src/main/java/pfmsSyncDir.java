/*
 * Connects native code to an Android Storage Access Framework directory tree that the user picks.
 * The picker hands the chosen tree URI string to native code through a callback, and the other
 * public methods take that string as input. They turn it into a raw file-system path, list the
 * whole tree, delete an entry, or copy a local file into the tree. Copying creates missing parent
 * directories on demand. All calls share one ContentResolver taken from the loader activity.
 */
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.cytelor.marmalade.LoaderAPI;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

class pfmsSyncDir
{
    /**
     * Fetched once when the object is built, so the loader activity must already exist at that
     * point.
     */
    final ContentResolver g_ContentResolver = LoaderAPI.getActivity().getContentResolver();

    public int pfmsSyncDirShowDialog(String uri_str)
    {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if(uri_str!=null)
            i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("file://" + uri_str));
        // A null result means the picker gave nothing back; the native callback is told in both
        // cases, with the tree URI string or with null.
        Intent result = LoaderAPI.getActivity().ExecuteIntent(i);

        if (result!=null)
        {
            Uri root_uri = result.getData();
            LoaderAPI.trace("ACTION_OPEN_DOCUMENT_TREE: " + root_uri.toString());
            pfmsSyncDirDialogCallback(root_uri.toString());
        } else {
            pfmsSyncDirDialogCallback(null);
        }
        return 0;
    }

    public String pfmsSyncDirStart(String uri_str)
    {
        Uri uri = Uri.parse(uri_str);
        // Only content URIs whose decoded path holds a colon are accepted, as in a tree path like
        // /tree/volume:relative; anything else yields null.
        if (!uri.getScheme().equals("content") || (uri.getPath().indexOf(":")<0))
            return null;

        // Everything after the first colon of the path is taken as the directory's path relative
        // to its volume.
        int the_colon = uri.getPath().indexOf(":");

        /*
         Find the mount point of this directory from the volume name in the tree path
         */
        String mnt_point = uri.getPath().split("/")[2].split(":")[0];

        // The volume name is the text between the second slash and the colon; "primary" maps to
        // the device's external storage directory.
        if (mnt_point.equals("primary")) {
            mnt_point = Environment.getExternalStorageDirectory().getPath();
        } else {
            // Any other volume is assumed to be mounted under /mnt/media_rw
            mnt_point = "/mnt/media_rw/" + mnt_point;
        }
        String ret = "raw://" + mnt_point + "/" + uri.getPath().substring(the_colon+1);
        LoaderAPI.trace("Ret: " + ret);
        return ret;
    }

    public String pfmsSyncDirList(String uri_str)
    {
        Uri root_uri = Uri.parse(uri_str);
        String tree_id = DocumentsContract.getTreeDocumentId(root_uri);
        // Length of the prefix cut from each child document id: the tree id plus a slash, with no
        // slash when the id ends in ':' (a volume root). Example: for tree id "primary:Docs" it is
        // 13, so "primary:Docs/a.txt" becomes "a.txt"; for tree id "primary:" it is 8, so
        // "primary:a.txt" becomes "a.txt".
        int strip_len = tree_id.length() + (tree_id.endsWith(":")?0:1);
        // Queue of directories still to list, walked breadth-first and seeded with the tree root's
        // children.
        LinkedList<Uri> dirs = new LinkedList<>();

        dirs.add(DocumentsContract.buildChildDocumentsUriUsingTree(root_uri,DocumentsContract.getTreeDocumentId(root_uri)));

        final String[] query_fields = new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE,
                DocumentsContract.Document.COLUMN_FLAGS
        };

        String ret = "";
        // Builds "relativePath;size;" for every entry in the tree; an empty tree returns "".
        while(!dirs.isEmpty()) {
            Uri the_dir = dirs.remove(0);

            // try-with-resources closes each cursor before the next directory is queried.
            try (Cursor c = g_ContentResolver.query(the_dir, query_fields, null, null, null)) {
                while (c.moveToNext()) {
                    String docId = c.getString(0);
                    String displayName = c.getString(1);
                    String mimeType = c.getString(2);
                    String size = c.getString(3);
                    int flags = c.getInt(4);
                    if (mimeType.equals("vnd.android.document/directory")) {
                        dirs.add(DocumentsContract.buildChildDocumentsUriUsingTree(root_uri, docId));
                        // Directories are queued for listing and reported with size -1 so the
                        // caller can tell them apart from files.
                        size = "-1";
                    }
                    String s3_loc = docId.substring(strip_len);
                    ret += s3_loc + ";" + size + ";";
                }
            }
        }
        return ret;
    }

    public int pfmsSyncDirRemove(String uri_str, String file)
    {
        Uri root_uri = Uri.parse(uri_str);
        // The entry's document id is the tree id joined to the relative name with a slash.
        String this_doc_id = DocumentsContract.getTreeDocumentId(root_uri)+"/"+file;

        try {
            // Result codes: 0 deleted, 3 the provider reported failure, 1 FileNotFoundException, 2
            // IllegalArgumentException.
            if (DocumentsContract.deleteDocument(g_ContentResolver, DocumentsContract.buildChildDocumentsUriUsingTree(root_uri, this_doc_id)))
                return 0;
            else
                return 3;
        } catch (FileNotFoundException e) {
            return 1;
        } catch (IllegalArgumentException i) {
            return 2;
        }

    }

    /**
     * Creates a file or directory named by a tree-relative path and reports whether the provider
     * returned a URI for it. If creation fails and the parent is missing, the parent is created as
     * a directory by recursion and the original request is retried. Recursion stops once the path
     * has no slash past its first character, or at a parent that exists.
     */
    boolean pfmsSyncDirCreateFile(Uri root_uri, String target, boolean is_dir)
    {
        int end_root = target.lastIndexOf('/');
        String path = null;
        String file = target;
        // Example: "a/b/c.txt" gives parent "a/b" and name "c.txt". When the slash is at index 0,
        // or there is none, the whole target is the name and the tree root is the parent.
        if (end_root>0) {
            file = target.substring(end_root + 1);
            path = target.substring(0, end_root);
        }
        String doc_id = DocumentsContract.getTreeDocumentId(root_uri);
        if (path!=null)
            doc_id += "/"+path;

        Uri uri = DocumentsContract.buildDocumentUriUsingTree(root_uri, doc_id);
        Uri the_file_uri;
        try {
            LoaderAPI.trace("Trying to create file: " + doc_id+"/"+file);
            String mime_type = is_dir?"vnd.android.document/directory":"*/*";
            the_file_uri = DocumentsContract.createDocument(g_ContentResolver, uri, mime_type, file);
            // For an app that targets an SDK below O, a failure comes back as null instead of an
            // exception; it goes the same way.
            if (the_file_uri == null)
                throw new FileNotFoundException(doc_id + "/" + file);

            LoaderAPI.trace("Created file: " + the_file_uri.toString());
            return true;
        }
        catch ( Exception e ) {
            // Create a missing parent directory first, then retry
            if (path != null && !pfmsSyncDirExists(uri) && pfmsSyncDirCreateFile(root_uri,path,true))
                return pfmsSyncDirCreateFile(root_uri,target,is_dir);
            else
                return false;
        }

    }

    /**
     * Tells whether the provider knows the document: a missing one gives no row, no cursor or an
     * error.
     */
    boolean pfmsSyncDirExists(Uri uri)
    {
        try (Cursor c = g_ContentResolver.query(uri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
            return c != null && c.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies a local file into the tree at a relative path. It returns 1 if the source cannot be
     * opened, 3 on an I/O error while writing, 2 if the target could not be created, and otherwise
     * the result of the copy.
     */
    public int pfmsSyncDirCopy(String uri_str, String target_file, String source_file)
    {
        //make sure no // in the filename
        while(target_file.contains("//"))
            target_file = target_file.replace("//","/");

        // strip a leading slash
        if (target_file.startsWith("/"))
            target_file = target_file.substring(1);

        InputStream source;
        try {
            source = new FileInputStream(source_file);
        } catch (Exception e)
        {
            LoaderAPI.trace("pfmsSyncDirCopy: missing file "+source_file);
            return 1;
        }

        Uri root_uri = Uri.parse(uri_str);
        String doc_id = DocumentsContract.getTreeDocumentId(root_uri);
        doc_id += "/" + target_file;
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(root_uri, doc_id);

        int ret = 0;
        // Mode "wt" opens the target for writing and truncates it. Failures other than
        // IOException, such as a target that does not exist yet, fall to the retry branch, which
        // creates the file and copies again.
        try (OutputStream ostream = g_ContentResolver.openOutputStream(uri, "wt")) {
            // Copies in 64 KiB chunks until read returns nothing more.
            int read_len = 65536;
            byte[] tmp = new byte[read_len];
            long total = 0;
            while(true)
            {
                read_len = source.read(tmp);
                if (read_len>0)
                {
                    ostream.write(tmp, 0, read_len);
                    total += read_len;
                    // The native side gets the running byte total after each chunk; a non-zero
                    // reply stops the copy early, and the code still returns 0.
                    if (pfmsSyncDirProgressCallback(total)!=0)
                        break;
                }
                else
                    break;
            }

        } catch (IOException e)
        {
            ret = 3;
        } catch (Exception i)
        {
            // Target does not exist yet: create it and retry the copy
            if (pfmsSyncDirCreateFile(root_uri,target_file,false))
                ret = pfmsSyncDirCopy(uri_str,target_file, source_file);
            else
                ret = 2;
        }
        // The source stream is closed on every path that gets past opening it; a retried copy
        // opens and closes its own stream.
        try {
            source.close();
        } catch (IOException e) {}

        return ret;
    }



    /**
     * Native hook that receives the picked tree URI string, or null when nothing was picked.
     */
    private native void    pfmsSyncDirDialogCallback(String uri);
    /**
     * Native hook for copy progress; its return value decides whether the copy goes on.
     */
    private native int     pfmsSyncDirProgressCallback(long total);
}
