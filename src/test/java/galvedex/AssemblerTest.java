/*
 * Runs the assembler end to end with the installed ffmpeg. Clips of 2, 3 and 1 seconds are made
 * once into a temporary folder, and durations are read into plain frames through AssemblerFfmpeg.
 * Assembly runs on a RecordingFrame, whose overrides note success or error and release a latch
 * when running turns false. Tests wait either by polling the trim panel's end or by awaiting that
 * latch, and the last test checks that a setting written to config.ini reads back.
 */
package galvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job through AssemblerFfmpeg and AssemblerFrame, with clips made by the installed ffmpeg.
 */
public class AssemblerTest {

    /** Two frames at 25 fps. */
    private static final double TOLERANCE = 0.08;

    /**
     * A class rule, so the folder and the clips made in makeClips are shared by every test and
     * deleted after the last one.
     */
    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();
    private static File s_clip2;
    private static File s_clip3;
    private static File s_quotedClip;

    /** Records the end of a run instead of opening dialogs. */
    static class RecordingFrame extends AssemblerFrame {
        /**
         * Set by assemble before each run; the constructor's own setRunning(false) sees it null
         * and so counts nothing down.
         */
        CountDownLatch m_done;
        volatile boolean m_success;
        volatile boolean m_error;

        @Override
        public void success() {
            m_success = true;
        }

        @Override
        void setRunning(boolean running) {
            super.setRunning(running);
            // Only the change back to not running ends a run; once the latch is at zero, later
            // calls leave it there.
            if (!running && m_done != null) {
                m_done.countDown();
            }
        }

        @Override
        public void showErrorFfmpeg() {
            m_error = true;
        }
    }

    @BeforeClass
    public static void makeClips() throws Exception {
        s_clip2 = clip("two.mp4", 2);
        s_clip3 = clip("three.mp4", 3);
        // The apostrophe in this name is the quote case that assemblesTheListedVideos relies on.
        s_quotedClip = clip("it's.mp4", 1);
    }

    private static File clip(String name, int seconds) throws Exception {
        File file = new File(s_folder.getRoot(), name);
        // Every frame a key frame, so that a trim cuts to the frame.
        Process p = new ProcessBuilder(new AssemblerFfmpeg(null).getLocation(), "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=160x120:rate=25",
                "-f", "lavfi", "-i", "sine=duration=" + seconds, "-shortest", "-g", "1", file.getPath())
                .inheritIO().start();
        // A nonzero exit from ffmpeg fails the setup before any test runs.
        assertEquals(0, p.waitFor());
        return file;
    }

    /** Reads a duration as the program does, and waits until the trim panel has the new total. */
    private static void readDuration(AssemblerFrame frame, File file) throws Exception {
        double before = frame.trimPanel.getEnd();
        new AssemblerFfmpeg(frame).readDuration(file.getPath());
        // Polls up to 200 times at 50 ms, about 10 seconds, and stops early once the end differs
        // from before; a file that adds no duration waits out the whole limit.
        for (int i = 0; i < 200 && frame.trimPanel.getEnd() == before; i++) {
            Thread.sleep(50);
        }
    }

    private static double duration(File file) throws Exception {
        // A fresh frame, so the total holds only this file's duration.
        AssemblerFrame frame = new AssemblerFrame();
        readDuration(frame, file);
        return frame.getTotalDuration();
    }

    private static File assemble(RecordingFrame frame, File... videos) throws Exception {
        for (File video : videos) {
            frame.listModel.addElement(video.getAbsolutePath());
        }
        // The space in the name is part of the test, and the nanoTime suffix gives each run its
        // own output file.
        File output = new File(s_folder.getRoot(), "out put" + System.nanoTime() + ".mp4");
        // Set before execute, so a run that ends at once cannot count down before the latch
        // exists.
        frame.m_done = new CountDownLatch(1);
        AssemblerFfmpeg ffmpeg = new AssemblerFfmpeg(frame);
        ffmpeg.prepareFile();
        ffmpeg.startConversion(output.getAbsolutePath());
        ffmpeg.execute();
        // await returns false after 60 seconds, so a stuck run fails with this message instead of
        // hanging.
        assertTrue("run did not end", frame.m_done.await(60, TimeUnit.SECONDS));
        return output;
    }

    @Test
    public void durationsAddUpAndBoundTheTrim() throws Exception {
        AssemblerFrame frame = new AssemblerFrame();
        readDuration(frame, s_clip2);
        readDuration(frame, s_clip3);
        assertEquals(5, frame.getTotalDuration(), TOLERANCE);
        assertEquals(frame.getTotalDuration(), frame.trimPanel.getEnd(), 0);
        // setEnd floors the total, so about 5.0 seconds of video gives a maximum of 5.
        assertEquals(5, frame.trimPanel.m_endOffset.getMaximum());
    }

    /** The output name holds a space, and one video's name a quote. */
    @Test
    public void assemblesTheListedVideos() throws Exception {
        RecordingFrame frame = new RecordingFrame();
        File output = assemble(frame, s_clip2, s_quotedClip, s_clip3);
        // The 2, 1 and 3 second clips add up to 6.
        assertEquals(6, duration(output), TOLERANCE);
        assertEquals(100, frame.getProgress());
        assertTrue(frame.m_success);
        assertFalse(frame.m_error);
    }

    @Test
    public void trimsStartAndEnd() throws Exception {
        RecordingFrame frame = new RecordingFrame();
        readDuration(frame, s_clip2);
        readDuration(frame, s_clip3);
        frame.trimPanel.m_trim.setSelected(true);
        frame.trimPanel.m_startOffset.setValue(1);
        frame.trimPanel.m_endOffset.setValue(1);
        File output = assemble(frame, s_clip2, s_clip3);
        // The 5 seconds of video, less 1 at the start and 1 at the end, leave 3.
        assertEquals(3, duration(output), TOLERANCE);
    }

    @Test
    public void failedRunShowsTheFfmpegError() throws Exception {
        File text = s_folder.newFile("notes.txt");
        // ffmpeg cannot read this as a video, so the run has to end through showErrorFfmpeg.
        Files.writeString(text.toPath(), "not a video");
        RecordingFrame frame = new RecordingFrame();
        assemble(frame, text);
        assertTrue(frame.m_error);
        assertFalse(frame.m_success);
    }

    @Test
    public void settingsPersistInConfigFile() throws Exception {
        ConfigManager config = ConfigManager.instance();
        config.initConfigFile();
        String folder = s_folder.getRoot().getAbsolutePath();
        config.writeConfig("TestPath", folder);
        config.initConfigFile();
        assertEquals(folder, config.readConfig("TestPath"));
        // The file is config.ini in the working folder, and its first line is expected to be a #
        // line.
        assertTrue(Files.readAllLines(new File("config.ini").toPath()).get(0).startsWith("#"));
    }
}
