/*
 * Integration tests that drive OxView through its buttons and fields and check its log text, its
 * fields, and the rows and files left in the database and the FTP directory. Dumps are written to
 * the device end at DIR/oximeter, whose serial end is PORT, the port the window opens. The helpers
 * build those dumps from patterned bytes, the marker and 27-byte headers, and read stored rows
 * back as strings. Each view whose Connect succeeds is recorded, so that after every test
 * Disconnect is clicked on any that are still connected. Tests that store data use their own
 * patient ID and clear it first.
 */
package ox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * What the program does, run through its window against the MariaDB, the FTP server and the
 * oximeter stand-in that run.sh starts.
 */
public class OxTest {
    /**
     * The directory comes from the OX_DIR environment variable and falls back to /tmp/ox.
     */
    static final String DIR = System.getenv().getOrDefault("OX_DIR", "/tmp/ox");
    static final String PORT = DIR + "/ttyOX";
    static final byte[] MARKER = {(byte) 0xFE, (byte) 0xFE, (byte) 0xFC};
    /**
     * The 27 header and footer columns, one per byte, in byte order.
     */
    static final String COLUMNS = "c0,c1,c2,c3,c4,c5,c6,c7,c8,c9,c10,c11,c12,c13,c14,c15,c16,c17,c18,c19,c20,c21,c22,c23,c24,c25,c26";
    /**
     * Views that opened the port; a port left open would make the next test's Connect report it in
     * use.
     */
    final List<OxView> connected = new ArrayList<>();

    @After
    public void disconnect() {
        for (OxView view : connected) {
            // Views that a test already disconnected itself are skipped.
            if (!view.jTextArea1.getText().contains("Disconnected from Comm Port.")) {
                view.disconnectButton.doClick();
            }
        }
    }

    static OxView window() {
        return new OxView(OxApp.getApplication());
    }

    /** Chooses the oximeter stand-in's port in the window and clicks Connect. */
    OxView connect(OxView view) {
        // A non-editable combo box ignores an item it does not list, so this only selects PORT
        // when the port search found it.
        view.jComboBox1.setSelectedItem(PORT);
        view.connectButton.doClick();
        // Busy or failed connects are not recorded, so no Disconnect is clicked for them
        // afterwards.
        if (view.jTextArea1.getText().contains("opened successfully.")) {
            connected.add(view);
        }
        return view;
    }

    static void waitForLog(OxView view, String text) throws InterruptedException {
        // Polls at most 200 times, 100 ms apart, which is about 20 seconds in all.
        for (int i = 0; i < 200 && !view.jTextArea1.getText().contains(text); i++) {
            Thread.sleep(100);
        }
        // The log is the failure message, so a timeout shows what was logged instead.
        assertTrue(view.jTextArea1.getText(), view.jTextArea1.getText().contains(text));
    }

    /** The oximeter sends a dump: anything, the marker, the footer, then the records. */
    static void send(byte[] footer, byte[]... records) throws IOException {
        // The stream is closed when the dump ends, after the last record.
        try (FileOutputStream device = new FileOutputStream(DIR + "/oximeter")) {
            device.write(new byte[] {7, 7});
            device.write(MARKER);
            device.write(footer);
            for (byte[] record : records) {
                device.write(record);
            }
        }
    }

    /**
     * Values run first to first+19 and then repeat; bytes(3, 40) is 40, 41, 42, and bytes(27, 1)
     * is 1 to 20, then 1 to 7.
     */
    static byte[] bytes(int count, int first) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) {
            // Values above 127 wrap to negative bytes; values() undoes this with & 0xFF.
            b[i] = (byte) (first + i % 20);
        }
        return b;
    }

    static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            // Grows the result by each part and copies the part onto its end, so concat({1}, {2,
            // 3}) gives {1, 2, 3}.
            all = Arrays.copyOf(all, all.length + part.length);
            System.arraycopy(part, 0, all, all.length - part.length, part.length);
        }
        return all;
    }

    /** A 27-byte header; byte 9 is 0 in the last one. */
    static byte[] header(int first, boolean last) {
        byte[] h = bytes(27, first);
        // This overwrites the patterned value, so header(100, false) has 1 at index 9 where
        // bytes() put 109.
        h[9] = (byte) (last ? 0 : 1);
        return h;
    }

    static List<String> values(byte[] b) {
        List<String> values = new ArrayList<>();
        for (byte x : b) {
            // Unsigned decimal strings, to compare with database text; the byte -96 becomes "160".
            values.add(Integer.toString(x & 0xFF));
        }
        return values;
    }

    static Connection database() throws SQLException {
        return DriverManager.getConnection(System.getProperty("ox.db.url") + "readings_db", "app_user", "<DB_PASSWORD>");
    }

    static List<List<String>> rows(String sql, int patientID) throws Exception {
        try (Connection con = database();
             PreparedStatement st = con.prepareStatement(sql)) {
            // The query's single parameter is always the patient ID.
            st.setInt(1, patientID);
            List<List<String>> rows = new ArrayList<>();
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    List<String> row = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.add(rs.getString(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    /** Removes what earlier runs stored for the patient, in the database and on the FTP server. */
    static void clear(int patientID) throws Exception {
        try (Connection con = database()) {
            for (String table : new String[] {"readings", "header", "footer"}) {
                PreparedStatement st = con.prepareStatement("delete from " + table + " where patientID = ?");
                st.setInt(1, patientID);
                st.execute();
            }
        }
        // Stored files are named by the patient ID followed by the upload ID, so this prefix takes
        // this patient's files whose upload ID starts with 1.
        for (File file : new File(DIR, "ftp/readings").listFiles((dir, name) -> name.startsWith(patientID + "1"))) {
            file.delete();
        }
    }

    @Test
    public void startsToTheMainWindowListingTheSerialPort() throws Exception {
        OxApp.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> { }); // after the launch, which runs on the event thread
        OxView view = (OxView) OxApp.getApplication().getMainView();
        assertTrue(view.jTextArea1.isShowing() && view.connectButton.isShowing() && view.hourField.isShowing());
        // The port must be in the combo box's model once the window is shown.
        assertTrue(((DefaultComboBoxModel) view.jComboBox1.getModel()).getIndexOf(PORT) >= 0);
    }

    @Test
    public void connectsTellsAPortInUseOrMissingAndDisconnects() throws Exception {
        OxView view = window(), second = window();
        connect(view);
        assertEquals(PORT + " opened successfully.\n", view.jTextArea1.getText());
        // A successful open logs in black; the busy case below logs in red.
        assertEquals(Color.black, view.jTextArea1.getForeground());

        // A second window asks for the port that the first still holds.
        connect(second);
        assertTrue(second.jTextArea1.getText(), second.jTextArea1.getText().startsWith(PORT + " is in use."));
        assertEquals(Color.RED, second.jTextArea1.getForeground());

        OxView missing = window();
        // The item is added first, because setSelectedItem ignores any item that is not listed.
        missing.jComboBox1.addItem(DIR + "/none");
        missing.jComboBox1.setSelectedItem(DIR + "/none");
        missing.connectButton.doClick();
        assertTrue(missing.jTextArea1.getText().startsWith("Failed to open " + DIR + "/none("));

        view.disconnectButton.doClick();
        assertTrue(view.jTextArea1.getText().endsWith("Disconnected from Comm Port.\n"));
        // A fresh window can open the port again, showing that Disconnect released it.
        assertTrue(connect(window()).jTextArea1.getText().endsWith("opened successfully.\n"));
    }

    /** Three records, 61 minutes in all: the first and last hold samples, the second none. */
    @Test
    public void downloadsThenSendsEachRecordWithSamplesAndStoresItsHeaderAndTheFooter() throws Exception {
        int patientID = 4101;
        clear(patientID);
        // Milliseconds, compared against the ref column in seconds further down.
        long start = System.currentTimeMillis();
        OxView view = connect(window());
        view.PatientIDbox.setText(Integer.toString(patientID));
        view.commentField.setText("night one");
        byte[] footer = bytes(27, 1);
        // Each record ends with the marker: 42 bytes for the first and 2694 for the last.
        byte[] first = concat(bytes(42, 30), MARKER), last = concat(bytes(2694, 60), MARKER);
        byte[] firstHeader = header(100, false), lastHeader = header(160, true);
        // In order: the footer, the first record and its header, a bare marker, then a header with
        // no samples before it, and the last record with the final header.
        send(footer, first, firstHeader, MARKER, header(130, false), last, lastHeader);
        waitForLog(view, "Click Disconnect");

        String log = view.jTextArea1.getText();
        assertTrue(log, log.contains("Downloading Data from Oximeter\n") && log.contains("Finished Downloading\n"));
        assertFalse(log, log.contains("rror"));
        // The 61 minutes appear as 1 hour and 1 minute.
        assertEquals("1", view.hourField.getText());
        assertEquals("1", view.minuteField.getText());
        // A successful upload clears the patient ID field.
        assertEquals("", view.PatientIDbox.getText());
        List<List<String>> headers = rows("select uploadID, comment, ref, " + COLUMNS + " from header where patientID = ? order by uploadID", patientID);
        // Only the two records that carry samples get a header row.
        assertEquals(2, headers.size());
        File[] sent = new File(DIR, "ftp/readings").listFiles((dir, name) -> name.startsWith(patientID + "1"));
        assertEquals(2, sent.length);
        byte[][] records = {first, last};
        byte[][] recordHeaders = {firstHeader, lastHeader};
        for (int i = 0; i < 2; i++) {
            List<String> row = headers.get(i);
            // The uploaded file holds the record exactly, trailing marker included, under the
            // patient ID followed by the upload ID.
            assertArrayEquals(records[i], Files.readAllBytes(new File(DIR, "ftp/readings/" + patientID + row.get(0)).toPath()));
            assertEquals("night one", row.get(1));
            assertTrue(Long.parseLong(row.get(2)) >= start / 1000 && Long.parseLong(row.get(2)) <= System.currentTimeMillis() / 1000);
            // Columns 3 to 29 are c0 to c26, one per header byte.
            assertEquals(values(recordHeaders[i]), row.subList(3, 30));
        }

        // The footer is stored here only through these direct calls.
        view.communicator.connectDB();
        view.communicator.sendFooter();
        List<List<String>> footers = rows("select " + COLUMNS + " from footer where patientID = ?", patientID);
        assertEquals(1, footers.size());
        assertEquals(values(footer), footers.get(0));
    }

    /** The oximeter's cable is pulled in the middle of a dump: a pty pair of its own, whose device end closes. */
    @Test
    public void aDumpCutShortEndsTheDownloadWithAReadErrorAndThePortDisconnects() throws Exception {
        // The current port list is saved so that the finally block can restore it.
        String cut = DIR + "/ttyCut", ports = System.getProperty("gnu.io.rxtx.SerialPorts");
        // socat makes a pseudo-terminal linked at cut and joins its other side to the process's
        // standard streams.
        Process cable = new ProcessBuilder("socat", "pty,rawer,link=" + cut, "STDIO").start();
        try {
            while (!new File(cut).exists()) {
                Thread.sleep(50);
            }
            // The RXTX property lists the ports that may be opened, so cut is appended to it.
            System.setProperty("gnu.io.rxtx.SerialPorts", ports + File.pathSeparator + cut);
            OxView view = window();
            view.jComboBox1.setSelectedItem(cut);
            view.connectButton.doClick();
            // Closing the output stream ends socat's input, which closes the device end partway
            // through the dump.
            try (OutputStream device = cable.getOutputStream()) {
                // The marker, a 27-byte footer, and then 100 record bytes with no closing marker.
                device.write(concat(MARKER, bytes(27, 1), bytes(100, 30)));
            }
            String error = "Failed to read data. (java.io.IOException: End of stream)\n";
            waitForLog(view, error);
            view.disconnectButton.doClick();
            // Leaves time for the disconnect messages to reach the log.
            Thread.sleep(200);
            assertTrue(view.jTextArea1.getText(), view.jTextArea1.getText().endsWith(
                    "Downloading Data from Oximeter\n" + error + "Starting Disconnect Process\nDisconnected from Comm Port.\n"));
        } finally {
            System.setProperty("gnu.io.rxtx.SerialPorts", ports);
            cable.destroy();
        }
    }

    @Test
    public void anEmptyPatientIDStopsTheUploadWithAnError() throws Exception {
        OxView view = connect(window());
        // The patient ID field is left empty, so parsing it as a number fails during the upload.
        send(bytes(27, 1), bytes(3, 40), MARKER, header(100, true));
        waitForLog(view, "Click Disconnect");
        assertTrue(view.jTextArea1.getText().contains("Got an error uploading data!-java.lang.NumberFormatException"));
    }

    @Test
    public void uploadStoresTheQueuedReadingsThenTheNextHeader() throws Exception {
        int patientID = 4102;
        clear(patientID);
        OxView view = window();
        view.PatientIDbox.setText(Integer.toString(patientID));
        Communicator communicator = view.communicator;
        // Two readings of pulse, O2 and status: 72, 97, 0 and 75, 96, 1.
        communicator.vector.addAll(Arrays.asList(72, 97, 0, 75, 96, 1));
        for (byte b : header(100, true)) {
            // The header is queued as unsigned values, as values() would give them.
            communicator.headerBuffer.add(b & 0xFF);
        }
        communicator.records.add(1);
        long start = System.currentTimeMillis() / 1000;
        communicator.upload();

        List<List<String>> readings = rows("select pulse, o2, status, uploadID from readings where patientID = ?", patientID);
        assertEquals(2, readings.size());
        assertEquals(Arrays.asList("72", "97", "0"), readings.get(0).subList(0, 3));
        assertEquals(Arrays.asList("75", "96", "1"), readings.get(1).subList(0, 3));
        long uploadID = Long.parseLong(readings.get(0).get(3));
        // The upload ID is in seconds and must fall within the test's run.
        assertTrue(uploadID >= start && uploadID <= System.currentTimeMillis() / 1000);
        List<List<String>> headers = rows("select uploadID, " + COLUMNS + " from header where patientID = ?", patientID);
        assertEquals(1, headers.size());
        assertEquals(Long.toString(uploadID), headers.get(0).get(0));
        assertEquals(values(header(100, true)), headers.get(0).subList(1, 28));
    }

    /**
     * readFully blocks until 4 bytes arrive, so the timeout ends the test if fewer are written.
     */
    @Test(timeout = 20000)
    public void writeDataPutsBothValuesOnTheDeviceEnd() throws Exception {
        OxView view = connect(window());
        // The device end is opened before writing, so the bytes can be read back from it.
        try (DataInputStream device = new DataInputStream(new FileInputStream(DIR + "/oximeter"))) {
            view.communicator.writeData(7, 9);
            byte[] got = new byte[4];
            device.readFully(got);
            // Each value is followed by a separator: '-' after the first and a space after the
            // second.
            assertArrayEquals(new byte[] {7, '-', 9, ' '}, got);
        }
    }
}
