/*
 * Edits a TransferSchedule without changing the one passed in. The constructor seeds a start-time
 * spinner, a repeat box, an interval spinner and a unit combo from current, falling back to
 * defaults where current is null or a value is out of range. OK builds a new TransferSchedule from
 * the four controls and publishes it through the public fields.
 */
package unnamed;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;

/**
 * Sets when queue items start and whether they repeat; on OK accepted is set and schedule holds
 * the new schedule.
 */
public final class ScheduleDialog extends JDialog {
    public boolean accepted = false;
    public TransferSchedule schedule = null;

    public ScheduleDialog(JFrame owner, TransferSchedule current) {
        super(owner, MessageTranslator.translate("Schedule"), true);
        // A missing schedule or a start time of zero or less starts the spinner at the current
        // time. The spinner has no bounds and steps by minutes.
        final JSpinner start = new JSpinner(new SpinnerDateModel(
                new Date(current != null && current.startTime > 0 ? current.startTime : System.currentTimeMillis()), null, null,
                java.util.Calendar.MINUTE));
        start.setEditor(new JSpinner.DateEditor(start, "yyyy-MM-dd HH:mm"));
        final JCheckBox repeat = new JCheckBox(MessageTranslator.translate("Repeat every"),
                current != null && current.repeatEnable);
        // The interval defaults to 1 and is bounded 1 to 9999, so a stored interval above 9999
        // makes the model's constructor throw.
        final JSpinner interval = new JSpinner(new SpinnerNumberModel(current != null && current.interval > 0 ? current.interval : 1, 1, 9999, 1));
        // index = TransferSchedule.intervalType
        final JComboBox<String> unit = new JComboBox<String>(new String[] { MessageTranslator.translate("minutes"),
                MessageTranslator.translate("hours"), MessageTranslator.translate("days"), MessageTranslator.translate("weeks") });
        // A missing schedule or a unit index outside 0 to 3 falls back to index 1, hours.
        unit.setSelectedIndex(current != null && current.intervalType >= 0 && current.intervalType < 4 ? current.intervalType : 1);

        JPanel fields = new JPanel(new GridLayout(2, 1));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JPanel startRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        startRow.add(new JLabel(MessageTranslator.translate("Start on") + ":"));
        startRow.add(start);
        JPanel repeatRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        repeatRow.add(repeat);
        repeatRow.add(interval);
        repeatRow.add(unit);
        fields.add(startRow);
        fields.add(repeatRow);

        JButton ok = new JButton(MessageTranslator.translate("OK"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                TransferSchedule s = new TransferSchedule();
                // Interval and unit are copied even when repeat is unchecked, so they are kept for
                // later use.
                s.startTime = ((Date) start.getValue()).getTime();
                s.repeatEnable = repeat.isSelected();
                s.interval = ((Integer) interval.getValue()).intValue();
                s.intervalType = unit.getSelectedIndex();
                // Closing the dialog any way other than OK leaves accepted false and schedule
                // null.
                schedule = s;
                accepted = true;
                dispose();
            }
        });
        DialogCentering.layout(this, fields, ok);
        DialogCentering.center(owner, this);
    }
}
