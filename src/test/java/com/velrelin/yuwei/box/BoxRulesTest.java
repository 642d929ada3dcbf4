/*
 * Checks the rules that box-side jobs rely on, each against a real Samba share or stream server.
 * It covers parsing of listing lines, HTTP range answers, numbered names for clashing uploads,
 * resuming from the offset the dao recorded, and going on after smbd stops. The resume and
 * dropOutOnce helpers call FileService.transfer with listeners whose execute callback runs after
 * each chunk. That callback either throws or stops the share, so the interruption always lands
 * after the first chunk.
 */
package com.velrelin.yuwei.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.dao.FileOperationInfoDao;
import com.velrelin.yuwei.httpd.NanoStreamer;
import com.velrelin.yuwei.httpd.StreamService;
import com.velrelin.yuwei.io.FileService;
import com.velrelin.yuwei.io.LocalFileServiceImpl;
import com.velrelin.yuwei.io.SmbFileServiceImpl;
import com.velrelin.yuwei.listener.OnFileListener;
import com.velrelin.yuwei.model.FileInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the box-side jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class BoxRulesTest {

    @Test
    public void fileListLinesGiveShareEntries() {
        String dir = "127.0.0.1/public/sda1";
        FileInfo song = FileInfo.getFileInfo(dir, "song.mp3::0::4096::1600000000|");
        assertEquals("song.mp3", song.fileName);
        assertEquals("smb://127.0.0.1/public/sda1/song.mp3", song.filePath);
        assertEquals("smb://127.0.0.1/public/sda1", song.parentPath);
        assertFalse(song.isDir);
        assertEquals(4096, song.fileSize);
        assertEquals(1600000000000L, song.modifiedDate);
        assertTrue(song.isSmb);
        assertTrue(FileInfo.getFileInfo(dir, "Music::1::0::1600000000").isDir);
        // A size that is not a number gives null, not an exception; the recycle bin folder is
        // dropped the same way.
        assertNull(FileInfo.getFileInfo(dir, "bad.txt::0::big::1600000000"));
        assertNull(FileInfo.getFileInfo(dir, "$RECYCLE.BIN::1::0::1600000000"));
    }

    @Test
    public void streamerAnswersRangeRequests() throws Exception {
        File disk = BoxShare.disk("range");
        BoxShare.write(disk, "clip.mp4", "0123456789abcdef");
        // Creating the service starts NanoStreamer, whose address and port build the URL below.
        Robolectric.buildService(StreamService.class).create();
        String url = "http://" + NanoStreamer.INSTANCE().getIp() + ":" + NanoStreamer.INSTANCE().getPort()
                + "/smb=" + BoxShare.smb("range/clip.mp4");

        // On a 16-byte file, 4-9 is six bytes with a 206 answer; the suffix -3 gives the last
        // three bytes, 13-15; the open range 10- runs to 15; and 16-20 starts past the end, so the
        // answer is 416.
        HttpURLConnection part = BoxShare.get(url, "bytes=4-9");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 4-9/16", part.getHeaderField("Content-Range"));
        assertEquals("456789", BoxShare.body(part));
        HttpURLConnection tail = BoxShare.get(url, "bytes=-3");
        assertEquals("bytes 13-15/16", tail.getHeaderField("Content-Range"));
        assertEquals("def", BoxShare.body(tail));
        HttpURLConnection open = BoxShare.get(url, "bytes=10-");
        assertEquals("abcdef", BoxShare.body(open));
        assertEquals(416, BoxShare.get(url, "bytes=16-20").getResponseCode());
        HttpURLConnection whole = BoxShare.get(url, null);
        assertEquals(200, whole.getResponseCode());
        // With no Range header the whole file comes back with 200, and the type is taken from the
        // .mp4 extension.
        assertEquals("video/mp4", whole.getContentType());
        assertEquals("0123456789abcdef", BoxShare.body(whole));
    }

    @Test
    public void clashingNamesOnTheShareGetANumber() throws Exception {
        File disk = BoxShare.disk("clash");
        File phone = Files.createTempDirectory("phone").toFile();
        File readme = BoxShare.write(phone, "README", "r");
        File song = BoxShare.write(phone, "song.mp3", "s");
        FileService service = new SmbFileServiceImpl();
        service.setFileOperationInfoDao(new FileOperationInfoDao(AppHost.app()));
        // Three uploads of README give README, README 1 and README 2; for song.mp3 the number goes
        // before the extension. The exact sorted array also shows that no other file is left
        // behind.
        for (int i = 0; i < 3; i++) {
            service.transfer(false, readme.getPath(), BoxShare.smb("clash"), new Listener());
        }
        service.transfer(false, song.getPath(), BoxShare.smb("clash"), new Listener());
        service.transfer(false, song.getPath(), BoxShare.smb("clash"), new Listener());
        String[] names = disk.list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"README", "README 1", "README 2", "song 1.mp3", "song.mp3"}, names);
    }

    @Test
    public void transfersResumeAtTheRecordedOffsetAfterAnError() throws Exception {
        File disk = BoxShare.disk("resume");
        File phone = Files.createTempDirectory("phone").toFile();
        FileOperationInfoDao dao = new FileOperationInfoDao(AppHost.app());

        // phone -> box, 512 KB chunks
        File movie = BoxShare.write(phone, "movie.mkv", data(1536 * 1024));
        // The first run records 512 KB and then fails. The second run's first count is 1024 KB, so
        // it started at the 512 KB offset rather than at zero.
        List<Long> counts = resume(new SmbFileServiceImpl(), dao, movie.getPath(), BoxShare.smb("resume"));
        assertEquals(512 * 1024L, (long) counts.get(0));
        assertEquals(1024 * 1024L, (long) counts.get(1));
        assertArrayEquals(Files.readAllBytes(movie.toPath()), Files.readAllBytes(new File(disk, "movie.mkv").toPath()));
        // A single file means the resumed upload wrote into movie.mkv instead of taking a numbered
        // name.
        assertEquals(1, disk.list().length);

        // box -> phone, 2 MB chunks
        File album = BoxShare.write(disk, "album.flac", data(5 * 1024 * 1024));
        counts = resume(new LocalFileServiceImpl(), dao, BoxShare.smb("resume/album.flac"), phone.getPath());
        // In this direction chunks are 2 MB: the first run stops at 2048 KB, and the second run's
        // first count is 4096 KB.
        assertEquals(2048 * 1024L, (long) counts.get(0));
        assertEquals(4096 * 1024L, (long) counts.get(1));
        assertArrayEquals(Files.readAllBytes(album.toPath()), Files.readAllBytes(new File(phone, "album.flac").toPath()));
        assertFalse(new File(phone, "album 1.flac").exists());
        // A finished transfer leaves no record in the dao.
        assertTrue(dao.getInfos().isEmpty());
    }

    @Test
    public void transfersGoOnWithTheReopenedHandleAfterTheShareDropsOut() throws Exception {
        File disk = BoxShare.disk("dropout");
        File phone = Files.createTempDirectory("phone").toFile();

        File movie = BoxShare.write(phone, "movie.mkv", data(3 * 1024 * 1024));
        dropOutOnce(new SmbFileServiceImpl(), movie.getPath(), BoxShare.smb("dropout"));
        assertArrayEquals(Files.readAllBytes(movie.toPath()), Files.readAllBytes(new File(disk, "movie.mkv").toPath()));
        // smbstatus must not list the file, so the handle that the retry opened was closed after
        // the copy.
        assertFalse(BoxShare.openFiles().contains("movie.mkv"));

        File album = BoxShare.write(disk, "album.flac", data(8 * 1024 * 1024));
        dropOutOnce(new LocalFileServiceImpl(), BoxShare.smb("dropout/album.flac"), phone.getPath());
        assertArrayEquals(Files.readAllBytes(album.toPath()), Files.readAllBytes(new File(phone, "album.flac").toPath()));
        assertFalse(BoxShare.openFiles().contains("album.flac"));
    }

    /**
     * Transfers with the share stopped after the first chunk and started again two seconds later;
     * the copy goes on through the handle that its retry opened and leaves none open.
     */
    private static void dropOutOnce(FileService service, String source, String target) {
        // Each call gets its own dao, so no resume offset from another test can apply.
        service.setFileOperationInfoDao(new FileOperationInfoDao(AppHost.app()));
        service.transfer(false, source, target, new Listener() {
            // Only the first chunk stops the share; later chunks pass through untouched.
            boolean dropped;

            @Override
            public void execute(String filePath, long copySize, long totalSize) {
                if (dropped) return;
                dropped = true;
                try {
                    BoxShare.down();
                } catch (Exception e) {
                    // execute cannot throw checked exceptions, so a failed stop is wrapped.
                    throw new IllegalStateException(e);
                }
                // The restart runs on its own thread, so the transfer and its retries go on while
                // the share is down; smbd comes back after two seconds.
                new Thread(() -> {
                    try {
                        Thread.sleep(2000);
                        BoxShare.up();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            }
        });
    }

    /** Transfers once failing after the first chunk, then again; returns the counts of both runs. */
    private static List<Long> resume(FileService service, FileOperationInfoDao dao, String source, String target) {
        // Both runs share this dao, so the second run can read the offset the failed first run
        // left in it.
        service.setFileOperationInfoDao(dao);
        final List<Long> counts = new ArrayList<>();
        service.transfer(false, source, target, new Listener() {
            @Override
            public void execute(String filePath, long copySize, long totalSize) {
                counts.add(copySize);
                // The exception after the first chunk ends the first run; the second listener lets
                // the copy finish.
                throw new IllegalStateException("link lost");
            }
        });
        service.transfer(false, source, target, new Listener() {
            @Override
            public void execute(String filePath, long copySize, long totalSize) {
                counts.add(copySize);
            }
        });
        return counts;
    }

    private static byte[] data(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // The bytes change with each 4 KB block, so a chunk written at the wrong offset fails
            // the array compare. For example, byte 0 is 0 and byte 4096 is (126976 + 1) mod 256 =
            // 1.
            data[i] = (byte) (i * 31 + i / 4096);
        }
        return data;
    }

    /**
     * A listener that does nothing and answers false to onCancel; tests override execute to count
     * chunks or to interrupt them.
     */
    static class Listener implements OnFileListener {
        @Override
        public void onSuccess(String... filePaths) {
        }

        @Override
        public void execute(String filePath, long copySize, long totalSize) {
        }

        @Override
        public void onFail(String... filePaths) {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFileChanged(FileInfo fi) {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public boolean onCancel() {
            return false;
        }
    }
}
