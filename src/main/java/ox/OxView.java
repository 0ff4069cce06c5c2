/*
 * Builds the main window as a two-column grid of controls above a scrolling, read-only log, and
 * creates the Communicator that drives the serial port, given this view. Connect calls connect(),
 * and only when the log text ends with the success message and initIOStream() returns true does it
 * start the listener. Disconnect hands straight to the Communicator. The port search runs last,
 * once the Communicator and every control exist.
 */
package ox;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The application's main frame: the serial port list, Connect and Disconnect, the patient ID and
 * comment stored with the upload, the download's hours and minutes, and the log.
 */
public class OxView extends FrameView {
    JComboBox jComboBox1 = new JComboBox();
    JTextArea jTextArea1 = new JTextArea(15, 40);
    JTextField PatientIDbox = new JTextField(10);
    JTextField commentField = new JTextField(10);
    JTextField hourField = new JTextField("0", 3);
    JTextField minuteField = new JTextField("0", 3);
    JButton connectButton = new JButton("Connect");
    JButton disconnectButton = new JButton("Disconnect");
    /**
     * Field initializers run in textual order, so every control above already exists when the
     * Communicator receives this view.
     */
    Communicator communicator = new Communicator(this);

    public OxView(SingleFrameApplication app) {
        super(app);
        // Zero rows means any number of rows with two columns, so the controls are added in
        // label-then-control pairs and fill the grid row by row.
        JPanel controls = new JPanel(new GridLayout(0, 2));
        controls.add(new JLabel("Port"));
        controls.add(jComboBox1);
        controls.add(connectButton);
        controls.add(disconnectButton);
        controls.add(new JLabel("Patient ID"));
        controls.add(PatientIDbox);
        controls.add(new JLabel("Comment"));
        controls.add(commentField);
        controls.add(new JLabel("Hours"));
        controls.add(hourField);
        controls.add(new JLabel("Minutes"));
        controls.add(minuteField);
        jTextArea1.setEditable(false);
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(controls, BorderLayout.NORTH);
        mainPanel.add(new JScrollPane(jTextArea1), BorderLayout.CENTER);
        setComponent(mainPanel);

        connectButton.addActionListener(e -> {
            communicator.connect();
            // connect() reports success only through its log text
            if (communicator.logText.endsWith(" opened successfully.") && communicator.initIOStream()) {
                // The listener is started only after the stream has opened, never for a failed or
                // busy port.
                communicator.initListener();
            }
        });
        disconnectButton.addActionListener(e -> communicator.disconnect());
        communicator.searchForPorts();
    }
}
