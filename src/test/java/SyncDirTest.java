/*
 * Robolectric tests of pfmsSyncDir against a documents provider that StubDocuments installs over a
 * temporary folder. They check that the picker's answer reaches the native dialog callback, that
 * tree URIs map to raw volume paths, and that copy, list and remove work inside the tree with
 * their return codes and progress callbacks. Each test clears NativeSide, launches Main, makes a
 * "tree" folder and installs the provider on it, which gives the tree's URI. Native callbacks are
 * read back from NativeSide.
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.rentelin.easyvfr4.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

// The synced directory, a tree picked by the user and reached through its documents provider.
@RunWith(RobolectricTestRunner.class)
public class SyncDirTest
{
    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<Main> app;
    private File base;
    private Uri tree;

    @Before
    public void launch() throws IOException
    {
        NativeSide.clear();
        app = Host.launch();
        base = folder.newFolder("tree");
        tree = StubDocuments.install(base);
    }

    @After
    public void finish()
    {
        if (!app.get().isDestroyed())
        {
            app.pause().stop().destroy();
        }
    }

    // Calls ShowDialog from a native thread, as the native side does, and answers the picker.
    private void pick(final pfmsSyncDir sync, Uri answer) throws InterruptedException
    {
        // The dialog is called from a separate thread so that this thread can keep running the
        // main looper, where the picker opens, and answer it.
        Thread caller = new Thread(new Runnable()
        {
            public void run()
            {
                sync.pfmsSyncDirShowDialog(null);
            }
        });
        caller.start();
        // answerPicker returns false until the picker is up; each miss runs pending main-thread
        // work and waits 5 ms.
        while (!StubDocuments.answerPicker(app.get(), answer))
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Waits up to 5 s for ShowDialog to return; the test fails if the caller thread is still
        // running.
        caller.join(5000);
        assertFalse(caller.isAlive());
    }

    @Test
    public void pickedTreeOrNothingReachesTheNativeSide() throws InterruptedException
    {
        pfmsSyncDir sync = new pfmsSyncDir();
        pick(sync, tree);
        // A null answer stands for a cancelled picker, and it reaches the callback as null.
        pick(sync, null);
        List<NativeSide.Call> calls = NativeSide.calls("pfmsSyncDirDialogCallback");
        assertEquals(2, calls.size());
        assertEquals(tree.toString(), calls.get(0).args[0]);
        assertNull(calls.get(1).args[0]);
    }

    @Test
    public void startMapsTheTreeToItsVolumePath()
    {
        pfmsSyncDir sync = new pfmsSyncDir();
        String storage = Environment.getExternalStorageDirectory().getPath();
        // The tree id is decoded and split at the colon. "primary:Docs/Flights" maps under the
        // external storage directory, and any other volume id, such as 1A2B-3C4D, maps under
        // /mnt/media_rw.
        assertEquals("raw://" + storage + "/Docs/Flights",
                sync.pfmsSyncDirStart("content://com.android.externalstorage.documents/tree/primary%3ADocs%2FFlights"));
        assertEquals("raw:///mnt/media_rw/1A2B-3C4D/Charts",
                sync.pfmsSyncDirStart("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3ACharts"));
        // A non-content URI, or a tree id with no volume before a colon, gives null.
        assertNull(sync.pfmsSyncDirStart("file:///sdcard/Docs"));
        assertNull(sync.pfmsSyncDirStart("content://com.android.externalstorage.documents/tree/Docs"));
    }

    private File source(int size) throws IOException
    {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // A zero-filled file of the given size.
            out.write(new byte[size]);
        }
        return file;
    }

    @Test
    public void copyListAndRemoveWorkInTheTree() throws IOException
    {
        pfmsSyncDir sync = new pfmsSyncDir();
        File chart = source(70000);
        // Empty segments from the doubled slashes are dropped, and the missing charts directory is
        // created, so the file lands at charts/EDDF.pdf.
        assertEquals(0, sync.pfmsSyncDirCopy(tree.toString(), "//charts//EDDF.pdf", chart.getPath()));
        assertEquals(70000, new File(base, "charts/EDDF.pdf").length());
        // Progress reports running totals per 65536-byte chunk: 70000 bytes give 65536 after the
        // first chunk and 70000 after the rest.
        assertEquals(List.of(65536L, 70000L), NativeSide.values("pfmsSyncDirProgressCallback"));

        // Copying again overwrites the file.
        assertEquals(0, sync.pfmsSyncDirCopy(tree.toString(), "/plan.txt", source(3).getPath()));
        assertEquals(0, sync.pfmsSyncDirCopy(tree.toString(), "/plan.txt", source(2).getPath()));
        assertEquals(2, new File(base, "plan.txt").length());

        String list = sync.pfmsSyncDirList(tree.toString());
        // Entries are "name;size;", with -1 for a directory; nested files follow the top level by
        // relative path. The order of the top-level entries is not fixed, so both orders are
        // accepted.
        assertTrue(list, list.equals("charts;-1;plan.txt;2;charts/EDDF.pdf;70000;")
                || list.equals("plan.txt;2;charts;-1;charts/EDDF.pdf;70000;"));

        assertEquals(0, sync.pfmsSyncDirRemove(tree.toString(), "charts/EDDF.pdf"));
        assertFalse(new File(base, "charts/EDDF.pdf").exists());
        assertFalse(sync.pfmsSyncDirList(tree.toString()).contains("EDDF"));
    }

    @Test
    public void missingFilesGiveTheirErrorCodes()
    {
        pfmsSyncDir sync = new pfmsSyncDir();
        // A missing source returns 1 and creates nothing; a missing file to remove returns 2; an
        // empty tree lists as "".
        assertEquals(1, sync.pfmsSyncDirCopy(tree.toString(), "a.pdf", new File(base, "none.pdf").getPath()));
        assertFalse(new File(base, "a.pdf").exists());
        assertEquals(2, sync.pfmsSyncDirRemove(tree.toString(), "none.pdf"));
        assertEquals("", sync.pfmsSyncDirList(tree.toString()));
    }
}
