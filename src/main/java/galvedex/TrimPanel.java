package galvedex;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Whole seconds to cut off the start and the end of the assembled video.
 */
public class TrimPanel extends JPanel {

    JCheckBox m_trim = new JCheckBox("Trim");
    SpinnerNumberModel m_startOffset = new SpinnerNumberModel(0, 0, 0, 1);
    SpinnerNumberModel m_endOffset = new SpinnerNumberModel(0, 0, 0, 1);
    private JLabel m_totalLabel = new JLabel();
    private double m_end;

    public TrimPanel() {
        add(m_trim);
        add(new JLabel("Start (s):"));
        add(new JSpinner(m_startOffset));
        add(new JLabel("End (s):"));
        add(new JSpinner(m_endOffset));
        add(m_totalLabel);
        setEnd(0);
    }

    public boolean isTrimmed() {
        return m_trim.isSelected();
    }

    public int getStartOffset() {
        return m_startOffset.getNumber().intValue();
    }

    public int getEndOffset() {
        return m_endOffset.getNumber().intValue();
    }

    public double getEnd() {
        return m_end;
    }

    /**
     * Shows the total duration of the videos and bounds both offsets by it.
     */
    public void setEnd(double end) {
        m_end = end;
        m_totalLabel.setText(String.format("Total: %.2f s", end));
        int seconds = (int) Math.floor(end);
        m_startOffset.setMaximum(seconds);
        m_endOffset.setMaximum(seconds);
    }
}
