/*
 * Tests the storage rules apart from any screen: how a path maps to a MIME type, a media type and
 * a category, and which names count as hidden. It also checks how FileSort orders a file list as
 * its key and direction change, and how the local file services name copies and delete folders.
 * The sort checks run Collections.sort with the FileSort comparator over a fresh copy each time,
 * so every order starts from the same input. The file-service checks write real files on the
 * mounted storage and read the results back from disk or through listener callbacks.
 */
package com.velrelin.yuwei.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.activity.FileCategoryHelper;
import com.velrelin.yuwei.activity.FileCategoryHelper.FileCategory;
import com.velrelin.yuwei.io.LocalFileServiceImpl;
import com.velrelin.yuwei.listener.IOperationProgressListener;
import com.velrelin.yuwei.listener.OnFileListener;
import com.velrelin.yuwei.model.FileInfo;
import com.velrelin.yuwei.service.LocalFileOperationServiceImpl;
import com.velrelin.yuwei.util.FileUtils;
import com.velrelin.yuwei.util.MimeUtils;
import com.velrelin.yuwei.value.FileSort;
import com.velrelin.yuwei.value.MediaFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest extends PhoneStorage {

    @Test
    public void typesFollowTheExtension() {
        // Upper-case extensions map the same way as lower-case ones.
        assertEquals("audio/mpeg", MimeUtils.getMimeType("/sd/Music/Song.MP3"));
        assertEquals("image/jpeg", MimeUtils.getMimeType("a.jpeg"));
        assertEquals("application/vnd.android.package-archive", MimeUtils.getMimeType("app.apk"));
        assertEquals("*/*", MimeUtils.getMimeType("README"));
        // A dot in a folder name is not taken as the file's extension, so this file has no known
        // type.
        assertEquals("*/*", MimeUtils.getMimeType("/sd/dir.v2/file"));
        assertEquals("*/*", MimeUtils.getMimeType("x.unknown"));

        assertTrue(MediaFile.isAudioFileType(MediaFile.getFileType("a.flac").fileType));
        assertTrue(MediaFile.isVideoFileType(MediaFile.getFileType("a.MKV").fileType));
        assertTrue(MediaFile.isImageFileType(MediaFile.getFileType("a.png").fileType));
        assertFalse(MediaFile.isImageFileType(MediaFile.getFileType("a.mp4").fileType));
        // MediaFile gives null, not a default, when there is no extension or the extension is not
        // a media one.
        assertNull(MediaFile.getFileType("README"));
        assertNull(MediaFile.getFileType("a.zip"));

        assertEquals(FileCategory.Picture, FileCategoryHelper.getCategoryFromPath("/sd/a.gif"));
        assertEquals(FileCategory.Doc, FileCategoryHelper.getCategoryFromPath("/sd/report.docx"));
        assertEquals(FileCategory.Doc, FileCategoryHelper.getCategoryFromPath("/sd/notes.txt"));
        assertEquals(FileCategory.Apk, FileCategoryHelper.getCategoryFromPath("/sd/A.APK"));
        assertEquals(FileCategory.Other, FileCategoryHelper.getCategoryFromPath("/sd/a.zip"));

        assertFalse(FileUtils.shouldShowFile("/sd/.nomedia"));
        assertFalse(FileUtils.isNormalFile("/sd/.android_secure"));
        assertFalse(FileUtils.isNormalFile("smb://box/public/sda1/.filelist"));
        // A folder path with a trailing slash still counts as a normal file.
        assertTrue(FileUtils.isNormalFile("/sd/DCIM/"));
    }

    private static FileInfo info(String name, boolean dir, long size, long date) {
        FileInfo f = new FileInfo();
        f.fileName = name;
        f.isDir = dir;
        f.fileSize = size;
        f.modifiedDate = date;
        return f;
    }

    private static List<String> sorted(List<FileInfo> files, FileSort sort) {
        // Arrays.asList gives a list backed by the input array; sorting a copy leaves files in its
        // first order for the next call.
        List<FileInfo> copy = new ArrayList<FileInfo>(files);
        Collections.sort(copy, sort.getComparator());
        List<String> names = new ArrayList<String>();
        for (FileInfo f : copy) {
            names.add(f.fileName);
        }
        return names;
    }

    @Test
    public void sortOrdersAndDirection() {
        List<FileInfo> files = Arrays.asList(info("b.txt", false, 30, 1000), info("Zoo", true, 0, 500),
                info("A.jpg", false, 10, 3000), info("c.jpg", false, 20, 2000));
        FileSort sort = new FileSort();
        // The default order puts the folder first, then the names without regard to case: A.jpg,
        // b.txt, c.jpg.
        assertEquals(Arrays.asList("Zoo", "A.jpg", "b.txt", "c.jpg"), sorted(files, sort));
        sort.updateSort(FileSort.SortMethod.size);
        assertTrue(sort.isAsc());
        // Size ascending keeps the folder first, then 10, 20, 30.
        assertEquals(Arrays.asList("Zoo", "A.jpg", "c.jpg", "b.txt"), sorted(files, sort));
        sort.updateSort(FileSort.SortMethod.size);
        // A second size pick reverses the whole list, folder included: 30, 20, 10, then Zoo.
        assertEquals(Arrays.asList("b.txt", "c.jpg", "A.jpg", "Zoo"), sorted(files, sort));
        // another key keeps the direction picked last
        sort.updateSort(FileSort.SortMethod.date);
        assertFalse(sort.isAsc());
        // Under date, with the direction still descending, the order is Zoo, then the files by
        // date 1000, 2000, 3000.
        assertEquals(Arrays.asList("Zoo", "b.txt", "c.jpg", "A.jpg"), sorted(files, sort));
        sort.updateSort(FileSort.SortMethod.type, true);
        // With the two-argument form given true, type order puts the folder first, then the jpg
        // files by name, then the txt file.
        assertEquals(Arrays.asList("Zoo", "A.jpg", "c.jpg", "b.txt"), sorted(files, sort));
    }

    private static class QuietListener implements OnFileListener {
        /**
         * Every callback ignores its input, and onCancel always answers false.
         */
        public void onSuccess(String... filePaths) { }
        public void execute(String filePath, long copySize, long totalSize) { }
        public void onFail(String... filePaths) { }
        public void onStart() { }
        public void onFileChanged(FileInfo fi) { }
        public void onFinish() { }
        public boolean onCancel() {
            return false;
        }
    }

    @Test
    public void clashingNamesGetANumber() throws Exception {
        LocalFileServiceImpl io = new LocalFileServiceImpl();
        // createFolder returns the name it used; a second call with the same name gets " 1"
        // appended.
        assertEquals("Work", io.createFolder(sd.getPath(), "Work"));
        assertEquals("Work 1", io.createFolder(sd.getPath(), "Work"));
        File readme = file("README", 5, 1000, null, null);
        File notes = file("notes.txt", 7, 1000, null, null);
        // Copying a file into its own folder clashes with itself, so the first copy becomes README
        // 1 and the second README 2.
        io.copy(readme.getPath(), sd.getPath(), new QuietListener());
        io.copy(readme.getPath(), sd.getPath(), new QuietListener());
        io.copy(notes.getPath(), sd.getPath(), new QuietListener());
        assertEquals(5, new File(sd, "README 1").length());
        assertEquals(5, new File(sd, "README 2").length());
        // For a name with an extension, the number goes before the extension: notes 1.txt.
        assertEquals(7, new File(sd, "notes 1.txt").length());
    }

    @Test
    public void deletingAFolderDeletesWhatIsInIt() throws Exception {
        file("Trip/day1/a.jpg", 5, 1000, null, null);
        file("Trip/b.jpg", 5, 1000, null, null);
        file("keep.txt", 5, 1000, null, null);
        final List<String> changed = new ArrayList<String>();
        // A one-element array lets the anonymous listener set the flag, since a captured local
        // must be final.
        final boolean[] finished = new boolean[1];
        IOperationProgressListener listener = new IOperationProgressListener() {
            public void onProgressStart() { }
            public void onProgressFinish() {
                finished[0] = true;
            }
            public void onFileAppended(FileInfo info) { }
            public void onFileUpdated(String a, String b, String c, String d, String e, String f) { }
            public void onFileDeleted(FileInfo info) { }
            // Collects every path reported as changed, so the test can check which deletes were
            // announced.
            public void onFileChanged(String parent, String[] paths) {
                changed.addAll(Arrays.asList(paths));
            }
        };
        FileInfo trip = FileInfo.getFileInfo(new File(sd, "Trip"), null);
        new LocalFileOperationServiceImpl(AppHost.app(), listener).delete(new ArrayList<FileInfo>(Arrays.asList(trip)));
        // Polls for up to 100 pumps of 50 ms, 5 seconds in all, and stops as soon as the delete
        // reports that it has finished.
        for (int i = 0; i < 100 && !finished[0]; i++) {
            AppHost.pump(50);
        }
        assertTrue(finished[0]);
        assertFalse(new File(sd, "Trip").exists());
        assertTrue(new File(sd, "keep.txt").exists());
        // Only the folder itself is reported, not the files inside it.
        assertEquals(Arrays.asList(trip.filePath), changed);
    }
}
