/*
 * Reads a framed byte stream from a serial port, splits it into records at each byte sequence 254,
 * 254, 252, saves each record to a local file, sends the file by FTP and stores the 27-byte header
 * that follows each marker in a database. searchForPorts fills the combo box and portMap, connect
 * opens the chosen port, and initIOStream and initListener must follow so that serialEvent can
 * read. serialEvent runs a state machine over shared flags and counters, filling buffer,
 * headerBuffer and records. After the last header it calls uploadData, which replays buffer
 * through the same marker test and calls sendHeader once per record. All status text goes to the
 * window's text area.
 */
package ox;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registers itself as the port's event listener, so serialEvent runs when bytes arrive; nearly all
 * state lives in fields shared by the reading and upload methods.
 */
public class Communicator implements SerialPortEventListener {
    OxView window = null;
    /**
     * dateTime doubles as the uploadID column and part of each file name; ref is the connect time
     * in seconds, stored by sendHeader.
     */
    long dateTime,ref;
    int patientID;
    // Receive Bitstream
    byte lastByte, prevByte;
    /**
     * Together with prevByte and lastByte, forms a sliding three-byte window used to detect the
     * 254, 254, 252 marker.
     */
    byte prevPrevByte=0;
    int lastValue, prevValue, prevPrevValue, a,b,c;
    /**
     * Holds the current 27 header values as unsigned ints, so that byte 9 can be checked once a
     * header is complete.
     */
    int [] header=new int[27];
    byte[] header1=new byte [27];
    /**
     * Receives the 27 bytes read right after the first marker; sendFooter stores them masked to
     * 0..255.
     */
    byte[] footer=new byte [27];
    byte[] footer1=new byte [27];
    byte[] marker=new byte [3];
    /**
     * upload drains this in groups of three (pulse, o2, status); if the size is not a multiple of
     * three, poll returns null and the unboxing cast throws into upload's catch.
     */
    LinkedList vector = new LinkedList();
    /**
     * Every byte read in the data state, marker bytes included, in arrival order, for uploadData
     * to replay.
     */
    LinkedList buffer = new LinkedList();
    /**
     * Header values in arrival order, 27 per header; sendHeader takes 27 each call, so headers are
     * matched to records first in, first out.
     */
    LinkedList headerBuffer = new LinkedList();
     /**
      * One 0/1 flag per record slot, set to 1 once a byte other than 255, 254 or 252 arrives;
      * sendHeader and uploadData write or upload a record only when its flag is 1.
      */
     ArrayList records = new ArrayList();
     
    int recordCounter=0;
    /**
     * Shared position counter: byte index in footer or header, or position within a three-byte
     * group in data; sendHeader and sendFooter also reset it.
     */
    int counter=0;
    /**
     * Counts three-byte groups; every 15 groups advance the minute display.
     */
    byte byteCounter=0;
    int minuteCounter=0,hourCounter=0;
    /**
     * beginning, footerFlag, dataFlag and headerFlag pick the parsing state; endOfFile stops the
     * read loop and dataMessage keeps the download notice from repeating.
     */
    boolean beginning=true,headerFlag=false,footerFlag=false,footerReached=false,ending=false,endOfFile=false,dataFlag=false,dataMessage=false,moreData=true,notFinished=true;
    String text;
    File file;
    SimpleFTPClient ftp=new SimpleFTPClient();
    FileOutputStream out=null;
    String fileName;
//DATABASE SETTINGS
    Connection con = null;
    Statement st = null;
    /**
     * The base URL can be overridden with the ox.db.url system property; connectDB appends db and
     * the credentials as query parameters.
     */
    String url = System.getProperty("ox.db.url", "jdbc:mysql://data.example:3306/");
    String db = "readings_db?";
    String driver = "com.mysql.jdbc.Driver";
    String user = "app_user";
    String pass = "<DB_PASSWORD>";
    private Enumeration ports = null;
    /**
     * Maps each serial port name shown in the combo box to its identifier; connect looks the
     * selection up here.
     */
    private HashMap portMap = new HashMap();

    private CommPortIdentifier selectedPortIdentifier = null;
    private SerialPort serialPort = null;
    private InputStream input = null;
    BufferedInputStream Buffinput;
    private OutputStream output = null;
    /**
     * Milliseconds that connect waits for the port to be released by another owner.
     */
    static final int TIMEOUT = 2000; //2 Seconds
    
    static final int SPACE_ASCII = 32;
    static final int DASH_ASCII = 45;
    static final int NEW_LINE_ASCII = 10;
    
    String logText = "";

    public Communicator(OxView window) {
        this.window = window;
    }

    /**
     * Each call appends every serial port name to the combo box again, so repeated calls list
     * duplicates, while portMap just overwrites the same keys.
     */
    public void searchForPorts()  {
        ports = CommPortIdentifier.getPortIdentifiers();

        while (ports.hasMoreElements()) {
            CommPortIdentifier curPort = (CommPortIdentifier)ports.nextElement();
                
            //get only serial ports    
            if (curPort.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                window.jComboBox1.addItem(curPort.getName());
                portMap.put(curPort.getName(), curPort);
            }
           
        }
    }
/**
 * Inserts one readings row per pulse/o2/status group from vector, all with the same uploadID in
 * seconds, then stores one header through sendHeader.
 */
public void upload() {
        try {
            connectDB();
            window.jTextArea1.append("Uploading Data to Server\n");
            dateTime = System.currentTimeMillis()/1000L;
            patientID = Integer.parseInt(window.PatientIDbox.getText());
            // Each pass removes three values, so the loop ends once vector is empty.
            while(!vector.isEmpty()) //Store Data in Database
                {
                int pulse=(int) vector.poll();
                int o2=(int) vector.poll();
                int status=(int) vector.poll();
                window.jTextArea1.append(pulse+","+o2+"\n");
               
                String query = " insert into readings (pulse, o2, status, patientID, uploadID) values (?, ?, ?, ?, ?)";
                PreparedStatement preparedStmt = con.prepareStatement(query);
                preparedStmt.setInt(1,pulse);
                preparedStmt.setInt(2,o2);
                preparedStmt.setInt(3,status);
                preparedStmt.setInt(4,patientID);
                preparedStmt.setLong(5,dateTime);
                preparedStmt.execute();
                }
                sendHeader();
               
                con.close();
        }
        catch(Exception e)
        {
               window.jTextArea1.append("Got an error uploading data!\n");
            System.err.println(e.getMessage());
        }
        finally {
            try {
                // Runs after the close in the try as well; closing an already closed JDBC
                // connection has no effect.
                if (con != null) con.close();
            } catch (SQLException e) {
                System.err.println(e.getMessage());
            }
        }
    }
/**
 * On failure only a message is shown and con is left as it was, so callers find out when they next
 * use con.
 */
public void connectDB() {
        try {
            Class.forName(driver).newInstance();
            con = DriverManager.getConnection(url + db + "user=" + user + 
                    "&password=" + pass);
            window.jTextArea1.append("DataBase Connected"+ "\n");
        } 
        catch (Exception e) {
             window.jTextArea1.append("DataBase Connection Failed"+ "\n");
        }
    }
    /**
     * Looks up the combo box selection in portMap; an unknown name leaves the identifier null, and
     * the resulting exception lands in the general catch.
     */
    public void connect() {
        String selectedPort = (String)window.jComboBox1.getSelectedItem();
        selectedPortIdentifier = (CommPortIdentifier)portMap.get(selectedPort);

        CommPort commPort = null;

        try{
            //the CommPort object can be casted to a SerialPort object
            commPort = selectedPortIdentifier.open("TigerControlPanel",TIMEOUT);
            serialPort = (SerialPort)commPort;
            // Sets the port to 9600 baud, 8 data bits, 1 stop bit and even parity.
            serialPort.setSerialPortParams(9600, //baud rate
                                           SerialPort.DATABITS_8, //data bits
                                           SerialPort.STOPBITS_1, //stop bits
                                           SerialPort.PARITY_EVEN); //parity
            logText = selectedPort + " opened successfully.";
            window.jTextArea1.setForeground(Color.black);
            window.jTextArea1.setText(logText + "\n");
            ref = System.currentTimeMillis()/1000L; //To Store Reference Time
        }
        catch (PortInUseException e) {
            logText = selectedPort + " is in use. (" + e.toString() + ")";
            window.jTextArea1.setForeground(Color.RED);
            window.jTextArea1.append(logText + "\n");
        }
        catch (Exception e) {
            logText = "Failed to open " + selectedPort + "(" + e.toString() + ")";
            window.jTextArea1.append(logText + "\n");
            window.jTextArea1.setForeground(Color.RED);
        }
    }
    
    /**
     * Needs connect to have opened serialPort first; returns false only when getting a stream
     * throws IOException.
     */
    public boolean initIOStream()
    {
        //return value for whether opening the streams is successful or not
        boolean successful = false;

        try {
            input = serialPort.getInputStream();
            output = serialPort.getOutputStream();
            successful = true;
            return successful;
        }
        catch (IOException e) {
            logText = "I/O Streams failed to open. (" + e.toString() + ")";
            window.jTextArea1.setForeground(Color.red);
            window.jTextArea1.append(logText + "\n");
            return successful;
        }
    }

    
    public void initListener()
    {
        try
        {
            // This class becomes the only listener; a second registration on the same port throws
            // TooManyListenersException.
            serialPort.addEventListener(this);
            serialPort.notifyOnDataAvailable(true);
        }
        catch (TooManyListenersException e)
        {
            logText = "Too many listeners. (" + e.toString() + ")";
            window.jTextArea1.setForeground(Color.red);
            window.jTextArea1.append(logText + "\n");
        }
    }
    /**
     * Closes the input stream before removing the listener and closing the port; a failure at any
     * step skips the rest and reports the port name.
     */
    public void disconnect()
    {
        //close the input stream and disconnect the port
        try
        {
            window.jTextArea1.append("Starting Disconnect Process"+ "\n");
            input.close();
            serialPort.removeEventListener();
            serialPort.close();

            logText = "Disconnected from Comm Port.";
            window.jTextArea1.setForeground(Color.red);
            window.jTextArea1.append(logText + "\n");
        }
        catch (Exception e)
        {
            logText = "Failed to close " + serialPort.getName() + "(" + e.toString() + ")";
            window.jTextArea1.setForeground(Color.red);
            window.jTextArea1.append(logText + "\n");

        }
    }
    
    public void serialEvent(SerialPortEvent evt) {
        // wait for the session marker, then read the footer,
        // then alternate between data and headers until the last header,
        // then upload the buffered data
        
        if (evt.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
        // Each DATA_AVAILABLE event opens a new record slot before reading.
        records.add(0);
        // Reads byte by byte with blocking reads until the final header; once endOfFile is true,
        // later events only add a record slot.
        while(!endOfFile) {
        try {
            if(!dataMessage) {
                window.jTextArea1.append("Downloading Data from Oximeter"+"\n");
                dataMessage=true;
            }
            // Wait for FE, FE then FC in a row
            if(beginning) {
            // Until the first marker arrives, bytes are only shifted through the window. Example:
            // bytes 10, 254, 254, 252 match on the fourth read.
            prevPrevByte=prevByte;
            prevByte=lastByte;
            lastByte = (byte)read();
            lastValue=lastByte &0xFF;
            prevValue=prevByte &0xFF;
            prevPrevValue=prevPrevByte &0xFF;
            if(prevPrevValue==254&&prevValue==254&&lastValue==252) {
                beginning=false;
                footerFlag=true;
                counter=0;
                }
            }
            
            // In the pass that finds the marker, this block already reads the first footer byte.
            if(footerFlag) {
                   
                    // Each pass stores one byte, so the 27 footer bytes take 27 loop passes; sendFooter
                    // stores them.
                    footer[counter]=(byte)read();
                    counter++;
                   
                    if(counter>=27) { //If Footer Ends
                        // The data state starts in this same pass and reads its first byte right
                        // away.
                        counter=0;
                        footerFlag=false;
                        dataFlag=true;
                        records.add(0);
                        }
                   
                    }
                   
          if(dataFlag) { // If Data is being Received
                    prevPrevByte=prevByte;
                    prevByte=lastByte;
                    lastByte = (byte)read();
                    // Marker bytes are kept in buffer too, so uploadData can find the same record
                    // boundaries again.
                    buffer.add(lastByte&0xFF);
                    lastValue=lastByte &0xFF;
                    prevValue=prevByte &0xFF;
                    prevPrevValue=prevPrevByte &0xFF;
                   
                    if(lastValue!=255&&lastValue!=254&&lastValue!=252) //Check for if a Byte has a Sample
                        {
                        records.set(recordCounter, 1);
                        }
                    counter++;
                    // Example: 90 data bytes make 30 groups, which shows minute 2; after minute 59
                    // the next rollover shows minute 0 and adds one hour.
                    if(counter==3) {
                        byteCounter++;
                        counter=0;
                        if(byteCounter==15) {
                            byteCounter=0;
                            if(minuteCounter==59) {
                                minuteCounter=0;
                                hourCounter++;
                            }
                            else {
                            minuteCounter++;
                            }
                            window.hourField.setText(Integer.toString(hourCounter));
                            window.minuteField.setText(Integer.toString(minuteCounter));
                        }
                    }
                    // Resetting counter makes the header fill indices 0 to 26.
                    if(prevPrevValue==254&&prevValue==254&&lastValue==252) {
                        dataFlag=false;
                        headerFlag=true;
                        counter=0;
                    }
                    
          }
            
            if(headerFlag) {
               
                // Each value goes both into header, for the byte 9 check, and into headerBuffer,
                // for sendHeader later.
                header[counter]=read()&0xFF;
                headerBuffer.add(header[counter]);
                counter++;
               
if(counter>=27) {
                        counter=0;
                        headerFlag=false;
                        dataFlag=true;
                        records.add(0);
                        // Moves to the next record's flag; the slot was added just above.
                        recordCounter++;
                    // A zero at index 9 of a completed header ends the download. recordCounter
                    // goes back to 0 because uploadData walks records again from the first slot,
                    // and dataFlag is already true as uploadData needs.
                    if(header[9]==0)
                        {
                        window.jTextArea1.append("Finished Downloading"+"\n");
                        dataMessage=false;
                        recordCounter=0;
                        uploadData();
                        endOfFile=true;
                         window.PatientIDbox.setText("");
                        window.jTextArea1.append("Disconnect from Comm Port" + "\n");
                        window.jTextArea1.append("Click Disconnect" + "\n");
                        }
                }
            }
            
                }
            catch (Exception e)
        {
        	logText = "Failed to read data. (" + e.toString() + ")";
            window.jTextArea1.setForeground(Color.red);
            window.jTextArea1.append(logText + "\n");
            // the next DATA_AVAILABLE event goes on from here
            break;
        }
            }
            }
            
    }
    
    /** Reads one byte from the port; the end of the stream, when the device is gone, is a read error. */
    int read() throws IOException {
        // Blocks until a byte arrives; InputStream.read gives 0 to 255, or -1 at the end of the
        // stream.
        int value = input.read();
        if (value == -1) {
            throw new IOException("End of stream");
        }
        return value;
    }

    /**
     * OutputStream.write(int) sends only the low 8 bits, so 300 goes out as 44; each value is
     * followed by a dash or a space byte.
     */
    public void writeData(int leftThrottle, int rightThrottle) {
        try {
            output.write(leftThrottle);
            output.flush();
            //this is a delimiter for the data
            output.write(DASH_ASCII);
            output.flush();

            output.write(rightThrottle);
            output.flush();
            output.write(SPACE_ASCII);
            output.flush();

        }
        catch (Exception e) {
        	logText = "Failed to write data. (" + e.toString() + ")";
            window.jTextArea1.setForeground(Color.red);
            window.jTextArea1.append(logText + "\n");
        }
    }

    /**
     * Binds the 27 footer bytes to columns c0 to c26 by the 1-based parameter index, then uploadID
     * and patientID in columns 28 and 29; the shared counter is left at 27.
     */
    public void sendFooter() {
        try {
            String query = " insert into footer(c0,c1,c2,c3,c4,c5,c6,c7,c8,c9,c10,c11,c12,c13,c14,c15,c16,c17,c18,c19,c20,c21,c22,c23,c24,c25,c26, uploadID, patientID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            PreparedStatement preparedStmt = con.prepareStatement(query);
           
            counter=0;
           int index=1;
            while(counter<27) {
             preparedStmt.setInt(index,footer[counter]&0xFF);
            counter++;
            index++;
        }
            preparedStmt.setLong(28,dateTime);
            preparedStmt.setInt(29,patientID);
            preparedStmt.execute();
            
        } catch (SQLException ex) {
            Logger.getLogger(Communicator.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    public void sendHeader() {
     try {
            String query = " insert into header (c0,c1,c2,c3,c4,c5,c6,c7,c8,c9,c10,c11,c12,c13,c14,c15,c16,c17,c18,c19,c20,c21,c22,c23,c24,c25,c26, uploadID, patientID, comment, ref) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?)";
            PreparedStatement preparedStmt = con.prepareStatement(query);
            counter=0;
            int index=1;
            while(counter<27) {
             // Takes the next 27 header values; with fewer left, poll returns null and the cast
             // throws a NullPointerException, which the SQLException catch does not handle.
             preparedStmt.setInt(index,(int)headerBuffer.poll());
            counter++;
            index++;
        }
            preparedStmt.setLong(28,dateTime);
            preparedStmt.setInt(29,patientID);
            preparedStmt.setString(30, window.commentField.getText());
            preparedStmt.setLong(31,ref);
            // The row is written only if the current record had a sample byte, but the 27 values
            // are consumed either way, which keeps later headers lined up with their records.
            if((int)records.get(recordCounter)==1)
           {
            preparedStmt.execute();
            }
            // Leaves the flags in the data state, which uploadData's replay loop relies on.
            headerFlag=false;
            dataFlag=true;
            counter=0;
            
        } catch (SQLException ex) {
            Logger.getLogger(Communicator.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    public void uploadData() {
        try {
                // Clears the window so no marker carries over from the download into the replay.
                prevValue=0;
                prevPrevValue=0;
                lastValue=0;
                counter=0;
                connectDB();
                hourCounter=0;minuteCounter=0;
                // Milliseconds here; this value becomes the uploadID and part of the file name.
                dateTime = System.currentTimeMillis();
                window.jTextArea1.append("Uploading Data to Server"+"\n");
                patientID = Integer.parseInt(window.PatientIDbox.getText());
                // Example: patientID 12 and dateTime 5000 give the file name 125000.
                fileName=Integer.toString(patientID)+Long.toString(dateTime);
                out=new FileOutputStream(fileName);
                while(!buffer.isEmpty())
                {
                    // Relies on dataFlag being true on entry, as serialEvent leaves it after the
                    // last header.
                    if(dataFlag==true) {
                        prevPrevValue=prevValue;
                        prevValue=lastValue;
                        lastValue=(int) buffer.poll();
                        lastByte=(byte) lastValue;
                        // Marker bytes are written too, so each record file ends with 254, 254,
                        // 252.
                        out.write(lastByte);
                          if(prevPrevValue==254&&prevValue==254&&lastValue==252) {
                        headerFlag=true;
                        dataFlag=false;
                        counter=0;
                        
                        out.close();
                        // send the finished record file to the FTP server
                        ftp.setHost(System.getProperty("ox.ftp.host", "files.data.example"));
                        ftp.setUser("upload_user");
                        ftp.setPassword("<FTP_PASSWORD>");
                        ftp.setRemoteFile("readings/"+fileName);
                        // Only records flagged 1 are sent; the local file is written either way.
                        if((int)records.get(recordCounter)==1)
                        {
                        if (ftp.connect())
                        {
                            if (! ftp.uploadFile(fileName))
                            {
                                window.jTextArea1.append(ftp.getLastErrorMessage());
                            }
                        }
                        }
                    }
                    }
    // Each marker in the replay pairs this record with the next 27 values of headerBuffer, then
    // opens a new file and moves recordCounter to the next flag.
    if(headerFlag==true) {
        sendHeader();
        // one millisecond later at least, so that the next record's file gets a name of its own
        dateTime = Math.max(System.currentTimeMillis(), dateTime + 1);
        fileName=Integer.toString(patientID)+Long.toString(dateTime);
        out=new FileOutputStream(fileName);
        dataFlag=true;
        headerFlag=false;
        recordCounter++;
    }
               // The connection is closed once buffer is empty; finally closes the file opened after
               // the last marker, and on an error the connection too.
               if(buffer.isEmpty()){
               notFinished=false;
               con.close();
               }
    } } catch(Exception e) {
            window.jTextArea1.append("Got an error uploading data!-"+e+"\n");
            
    } finally {
        try {
            // Closes the file opened after the last marker, which the loop leaves open.
            if (out != null) out.close();
            if (con != null) con.close();
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }
    }
}
