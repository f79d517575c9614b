/*
 * Starts the program: once the saved config is loaded, the event thread checks that ffmpeg is
 * ready, exits with status 1 when it is not, and otherwise shows one AssemblerFrame inside a
 * JDesktopPane of a centered 700x500 window.
 */
package galvedex;

import java.beans.PropertyVetoException;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class GalveDex {

    public static void main(String[] args) {
        // Loads the folders saved by earlier runs.
        ConfigManager.instance().initConfigFile();

        SwingUtilities.invokeLater(() -> {
            // Built with no frame only to ask whether ffmpeg is ready and where it is looked for;
            // the assembler frame makes its own.
            AssemblerFfmpeg ffmpeg = new AssemblerFfmpeg(null);
            if (!ffmpeg.isFfmpegReady()) {
                JOptionPane.showMessageDialog(null, "ffmpeg not found at " + ffmpeg.getLocation(), "Error", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }

            JFrame frame = new JFrame("GalveDex");
            // AssemblerFrame's internal message dialogs need it to sit in a JDesktopPane.
            JDesktopPane desktop = new JDesktopPane();
            AssemblerFrame assemblerFrame = new AssemblerFrame();
            desktop.add(assemblerFrame);
            frame.setContentPane(desktop);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(700, 500);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            assemblerFrame.setVisible(true);
            try {
                assemblerFrame.setMaximum(true);
            } catch (PropertyVetoException ex) {
                // The frame keeps its own size.
            }
        });
    }
}
