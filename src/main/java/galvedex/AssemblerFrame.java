package galvedex;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The assembler window: the list of videos, the trim panel, and the controls that run ffmpeg.
 */
public class AssemblerFrame extends JInternalFrame {

    /** Absolute paths of the videos to assemble, in order. */
    DefaultListModel<String> listModel = new DefaultListModel<String>();
    TrimPanel trimPanel = new TrimPanel();

    // Filled from the threads that read each video's duration.
    private Map<String, Double> m_durations = new ConcurrentHashMap<String, Double>();
    private JProgressBar m_progressBar = new JProgressBar(0, 100);
    private JButton m_addButton = new JButton("Add videos\u2026");
    private JButton m_assembleButton = new JButton("Assemble\u2026");
    private JButton m_stopButton = new JButton("Stop");
    private AssemblerFfmpeg m_ffmpeg = new AssemblerFfmpeg(this);
    private String m_outputName;

    public AssemblerFrame() {
        super("Video assembler", true);

        m_addButton.addActionListener(e -> addVideos());
        m_assembleButton.addActionListener(e -> assemble());
        m_stopButton.addActionListener(e -> m_ffmpeg.stopProcess());
        setRunning(false);

        JPanel buttons = new JPanel();
        buttons.add(m_addButton);
        buttons.add(m_assembleButton);
        buttons.add(m_stopButton);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(trimPanel, BorderLayout.NORTH);
        bottom.add(m_progressBar, BorderLayout.SOUTH);

        add(buttons, BorderLayout.NORTH);
        add(new JScrollPane(new JList<String>(listModel)), BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
        pack();
    }

    public void addDuration(String path, double seconds) {
        m_durations.put(path, seconds);
    }

    public double getTotalDuration() {
        double total = 0;
        for (double seconds : m_durations.values()) {
            total += seconds;
        }
        return total;
    }

    public void setProgress(int progress) {
        m_progressBar.setValue(progress);
    }

    public int getProgress() {
        return m_progressBar.getValue();
    }

    public void success() {
        JOptionPane.showInternalMessageDialog(this, "Videos assembled into " + m_outputName, "Done", JOptionPane.INFORMATION_MESSAGE);
    }

    public void showErrorFfmpeg() {
        // Called from the worker thread, so the dialog is shown on the event thread.
        SwingUtilities.invokeLater(() -> JOptionPane.showInternalMessageDialog(this, "ffmpeg failed: see its report ffmpeg-*.log in " + System.getProperty("user.dir"), "Error", JOptionPane.ERROR_MESSAGE));
    }

    private void addVideos() {
        JFileChooser chooser = choose(ConfigManager.CONFIG_CHOOSER_PATH, false);
        if (chooser == null) {
            return;
        }
        for (File file : chooser.getSelectedFiles()) {
            String path = file.getAbsolutePath();
            listModel.addElement(path);
            try {
                // Calls back addDuration and trimPanel.setEnd once ffmpeg has printed the duration.
                m_ffmpeg.readDuration(path);
            } catch (IOException ex) {
                JOptionPane.showInternalMessageDialog(this, "Error finding ffmpeg", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void assemble() {
        JFileChooser chooser = choose(ConfigManager.CONFIG_CHOOSER_DESTINATION, true);
        if (chooser == null) {
            return;
        }
        m_outputName = chooser.getSelectedFile().getAbsolutePath();
        // A SwingWorker runs only once, so each run gets a new one.
        m_ffmpeg = new AssemblerFfmpeg(this);
        m_ffmpeg.prepareFile();
        m_ffmpeg.startConversion(m_outputName);
        setRunning(true);
        m_ffmpeg.execute();
    }

    /**
     * Opens a chooser in the folder stored under key, and stores the folder it ends in when approved.
     *
     * @return the approved chooser, or null when cancelled
     */
    private JFileChooser choose(String key, boolean save) {
        JFileChooser chooser = new JFileChooser(ConfigManager.instance().readConfig(key));
        chooser.setMultiSelectionEnabled(!save);
        int result = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
        if (result != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        ConfigManager.instance().writeConfig(key, chooser.getCurrentDirectory().getAbsolutePath());
        return chooser;
    }

    void setRunning(boolean running) {
        m_addButton.setEnabled(!running);
        m_assembleButton.setEnabled(!running);
        m_stopButton.setEnabled(running);
    }
}
