package galvedex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class AssemblerFfmpeg extends SwingWorker<Void, Void> {

    private AssemblerFrame m_assemblerFrame;
    private String m_root;
    private String m_location;
    private Process m_process;
    private File m_file;
    private String m_params;
    private String m_params_before;
    private String m_files;
    private String m_params_after;
    private String m_outputName;
    /**
     * -2 means no exit value has been read yet.
     */
    private int m_processExit = -2;
    final String OS_SEPARATOR = File.separator;
    private String NEW_LINE = "\n";
    
    private long m_totalSize = 0;
    

    public AssemblerFfmpeg(AssemblerFrame assemblerFrame) {
        m_files = "";

        m_assemblerFrame = assemblerFrame;
        m_root = System.getProperty("user.dir");

        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            m_location = m_root + OS_SEPARATOR + "ffmpeg" + OS_SEPARATOR + "ffmpeg.exe";
            NEW_LINE = "\r\n";            
        } else {
            m_location = m_root + OS_SEPARATOR + "ffmpeg" + OS_SEPARATOR + "ffmpeg";                       
            NEW_LINE = "\n";            
        }

        // -safe 0 lets the concat list hold absolute paths, and -c copy joins the streams without
        // re-encoding. The list path is relative to the working directory, the same place
        // prepareFile writes it.
        m_params = "-report -y -f concat -safe 0 -i ffmpeg" + OS_SEPARATOR + "assembledFile.txt -c copy -scodec copy ";
    }

    public String getLocation() {
        return m_location;
    }

    public boolean isFfmpegReady() {
        File file = new File(m_location);
        return file.exists();
    }
    
    
    public void readDuration(final String path) throws IOException
    {
        ProcessBuilder pb = new ProcessBuilder(m_location, "-i", path);
        final Process p = pb.start();

        // We have to read the stderr in another thread because if we don't the stderr buffer will get
        //  full since we don't read it here. When full, the process will block until we read the stuff,
        //  but since we're not reading... everything just stops.
        // There may be a way to tell ProcessBuilder to kill the process if it gets blocked, but an easier
        //  way is just using two threads.
        new Thread()
        {
            @Override
            public void run()
            {
                // FFmpeg prints everything to the stderr
                Scanner sc = new Scanner(p.getErrorStream());

                // Extract the duration from the stderr
                // We can't extract the stream length directly since every container has a special
                //  header and a special way to store the duration.
                Pattern durPattern = Pattern.compile("(?<=Duration: )[^,]*");
                // Wait until the stderr has the duration
                String dur = sc.findWithinHorizon(durPattern, 0);
                // This exception ends only the reader thread, because readDuration has already
                // returned to its caller.
                if (dur == null)
                    throw new RuntimeException("Could not parse duration.");
                System.out.println("duration " + dur);
                
                // Parse the duration (which is in the form of HH:MM:SS.DD)
                String[] hms = dur.split(":");
                // A duration of "00:01:30.50" gives 0*3600 + 1*60 + 30.5 = 90.5 seconds.
                double totalSecs = Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Double.parseDouble(hms[2]);
                System.out.println("adding "+totalSecs + "s");
                
                // The trim panel is updated on the Swing event thread, with the total at that time.
                m_assemblerFrame.addDuration(path, totalSecs);
                SwingUtilities.invokeLater(() -> m_assemblerFrame.trimPanel.setEnd(m_assemblerFrame.getTotalDuration()));
            }
        }.start();
    }
    
    
    private List<String> m_ffmpegParams = new ArrayList<String>();

    public void prepareFile() {

        m_file = new File("ffmpeg" + OS_SEPARATOR + "assembledFile.txt");

        // if file doesnt exists, then create it
        if (!m_file.exists()) {
            try {
                m_file.createNewFile();
            } catch (IOException ex) {
                JOptionPane.showInternalMessageDialog(m_assemblerFrame, "Error creating file", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(m_file.getAbsoluteFile()))) {
            for (int i = 0; i < m_assemblerFrame.listModel.size(); i++) {
                
                File videoFile = new File(m_assemblerFrame.listModel.getElementAt(i).toString());
                if (videoFile.exists()) {
                    // Only files that exist add their length in bytes to the total used for
                    // progress.
                    m_totalSize += videoFile.length();
                }
                

                // Each entry uses the concat list syntax "file '<path>'", where a quote in the path
                // is written '\'', and ends in CRLF, whatever NEW_LINE holds.
                bw.write("file '" + m_assemblerFrame.listModel.getElementAt(i).replace("'", "'\\''") + "'" + "\r\n");
            }
        } catch (IOException ex) {
            JOptionPane.showInternalMessageDialog(m_assemblerFrame, "Error writing file", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void startConversion(String outputName) {
        m_outputName = outputName;
        m_assemblerFrame.setProgress(0);
    }

    /**
     * SwingWorker calls this on the event thread after doInBackground ends, whether it finished,
     * was cancelled or threw. The run ends in every case; progress is set to 100 and success is
     * reported only when ffmpeg exited with 0.
     */
    @Override
    public void done() {
        m_assemblerFrame.setRunning(false);
        if (m_processExit == 0) {
            m_assemblerFrame.setProgress(100);
            m_assemblerFrame.success();
        }
    }

    @Override
    protected Void doInBackground() throws Exception {

        try {

            File foutput = new File(m_root + OS_SEPARATOR  + m_outputName);
            if (foutput.exists()) {
                foutput.delete();
            }
            
            String ssParam = "";
            String tParam = "";
            
            if (m_assemblerFrame.trimPanel.isTrimmed()) {
                int startOffset = m_assemblerFrame.trimPanel.getStartOffset();
                if (startOffset > 0) {
                    ssParam = "-ss " + startOffset + " ";
                }
                // Transform the endOffset to the absolute position from the
                // beginning, so we can substract it from the total duration
                // of the video assembled, later.
                int endOffset = m_assemblerFrame.trimPanel.getEndOffset() + startOffset;
                if (endOffset > 0) {
                    // This converts the absolute end position into a length. For example, start 10
                    // and end offset 20 give 30, and a total of 300.7 s floors to 300, giving "-t
                    // 270".
                    endOffset = ((int) Math.floor(m_assemblerFrame.getTotalDuration())) - endOffset;
                    tParam = "-t " + endOffset + " ";
                }            
            }

            // One argument each, so the ffmpeg path and the output name may contain spaces.
            m_ffmpegParams.add(m_location);
            m_ffmpegParams.addAll(Arrays.asList((m_params + ssParam + tParam).split(" ")));
            m_ffmpegParams.add(m_outputName);
            m_process = new ProcessBuilder(m_ffmpegParams).start();
        } catch (IOException ex) {
            SwingUtilities.invokeLater(() -> JOptionPane.showInternalMessageDialog(m_assemblerFrame, "Error finding ffmpeg", "Error", JOptionPane.ERROR_MESSAGE));
            System.out.println("Could not start " + m_location);
            return null;
        }

        if (!isCancelled()) {
            BufferedReader err = new BufferedReader(new InputStreamReader(m_process.getErrorStream()));
            String line;
            while ((line = err.readLine()) != null) {
                // Parse output each time a frame is generated...
                if (line.startsWith("frame")) {
                    int start = line.indexOf("size=");
                    int end = line.indexOf("kB");
                    // The index must be greater than 0 because the line starts with "frame", so
                    // "size=" can never be at 0.
                    if(start > 0 && end > 0) {
                        // The +5 skips the characters of "size=".
                        String size = line.substring(start+5, end);
                        size =  size.trim();
                        
                        try {
                            int sizeInt = Integer.parseInt(size);
                            
                            // Advance progress bar
                            float currentPercent = 100 * sizeInt;
                            // sizeInt is in kB and m_totalSize in bytes, so the extra factor of
                            // 1000 turns the ratio into a percentage. For example, 5000 kB written
                            // of 10,000,000 bytes gives 500000 / 1e7 * 1000 = 50.
                            currentPercent /= m_totalSize;
                            currentPercent *= 1000;
                            m_assemblerFrame.setProgress((int)currentPercent);                                        
                        }
                        catch (NumberFormatException e) {
                            System.err.println("String is not an int");
                        }                        
                    }
                }
            }
            err.close();
        }

        m_processExit = m_process.waitFor();
        // Only exit code 1 shows the ffmpeg error, and other non-zero codes do not.
        if (m_processExit == 1) {
            m_assemblerFrame.showErrorFfmpeg();
        }
        return null;
    }

    public void stopProcess() {
        m_process.destroy();
    }

}
