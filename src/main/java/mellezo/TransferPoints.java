/*
 * Moves a point list between the PC and a device over a serial port, on its own thread, either
 * uploading or downloading. run opens the port at fixed 9600-baud, 8-bit, 1-stop, no-parity
 * settings, dispatches on Type and closes the port in a finally. Each direction picks a protocol
 * with Protocols.decideProtocolForPoints. The ASCII path streams CSV text lines and matches the
 * device's text replies. The V2 path exchanges numbered messages, each one acknowledged. Progress
 * and the final outcome go to the dialog, and terminate raises a volatile cancel flag that the
 * worker polls between steps.
 */
package mellezo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Date;

public class TransferPoints implements Runnable {
    /**
     * Created by the first start call only, so a second start on the same instance does nothing;
     * join waits on this thread.
     */
    Thread runner = null;
    TransferPointsDialog dialog;
    String comPort;
    SerialPort port;
    Type type;
    /**
     * Shared with the caller: uploads read points from it, downloads clear it and load received
     * points into it.
     */
    PointList pointList;
    /**
     * Holds the in-memory CSV during an ASCII upload; uploadConnectAscii consumes its first line
     * before uploadAscii reads the rest, so that call order matters.
     */
    BufferedReader fileReader;
    /**
     * Written by terminate on another thread and read by the worker, hence volatile; it is only
     * polled, so a blocking read still runs to its timeout first.
     */
    volatile boolean cancel;

    /**
     * Also used by sendAndAckV2Message to estimate how long a message takes on the wire.
     */
    private static final int BAUDRATE = 9600;
    private static final int DATABITS = 8;
    private static final int STOPBITS = 1;
    private static final int PARITY = 0;

    public enum Type {
        Upload,
        Download
    }

    public TransferPoints(TransferPointsDialog dialog, String comPort, Type type, PointList pointList) {
        this.dialog = dialog;
        this.comPort = comPort;
        this.type = type;
        this.pointList = pointList;
    }

    public void start() {
        if(runner == null) {
            runner = new Thread(this);
            runner.start();
        }
    }

    /**
     * If the waiting thread is interrupted, this returns early and swallows the exception.
     */
    public void join() {
        try {
            runner.join();
        } catch(InterruptedException e) {
        }
    }

    @Override
    public void run() {
        // Reset on every run so that a terminate from an earlier run cannot stop this one.
        cancel = false;
        port = new SerialPort();
        try {
            // The failure branch returns before the try/finally below, so closeConnection is only
            // reached for a port that opened.
            port.open(comPort, BAUDRATE, DATABITS, STOPBITS, PARITY);
        } catch(Error.SerialPortException e) {
            Error error = Error.UNABLE_TO_CONNECT;
            error.setData(comPort);
            dialog.sendMessage(error.getReason());
            dialog.setTransferFinished(false);
            new ErrorDialog(error);
            return;
        }
        try {
            switch(type) {
            case Upload:
                upload();
                break;
            case Download:
                download();
                break;
            default:
                Error.showError(Error.UNKNOWN_ERROR, "unsupported type");
                break;
            }
        } finally {
            // Runs on every exit from upload or download, including returns from their error
            // branches and runtime exceptions.
            port.closeConnection();
        }
    }

    public void terminate() {
        cancel = true;
    }

    /*** Upload ***/

    private void upload() {
        // Both directions use the same choice: ASCII uses the CSV text path, and every other value
        // goes to the V2 path.
        int protocol = Protocols.decideProtocolForPoints(pointList);
        // Any protocol other than ASCII takes the V2 path.
        assert protocol == Protocols.TYPE_ASCII || protocol == Protocols.TYPE_GLV2;
        if(protocol == Protocols.TYPE_ASCII) {
            uploadAscii();
        } else {
            uploadGLV2();
        }
    }

    /**
     * V2 upload sequence: start-of-table, then wait for the device's ready message and acknowledge
     * it, then send one message per point, then end-of-table with OK status. numerator rises by
     * one per message sent. For example, with three points the start message gets 0, the points
     * get 1 to 3 and end-of-table gets 4.
     */
    private void uploadGLV2() {
        int numerator = 0;
        // Shared failure path: the numerator it receives continues the sequence, so the partial
        // end-of-table it sends is numbered after the last message tried.
        Invoker failedUpload = new Invoker() {
            @Override
            public void invoke(int numerator) {
                dialog.sendMessage(Main.localization.getText("!FAILED\n", "Transfer.Failed")+"\n");
                sendPartialEOT(numerator);
                dialog.setTransferFinished(false);
            }
        };
        dialog.sendMessage(Main.localization.getText("!Starting GL V2 point table upload...", "Transfer.V2Protocol.UploadStarting"));
        // The progress maximum starts at size()-1; the loop later reports against maxPointCount,
        // which differs once the count is capped.
        dialog.updateProgress(null, 0, pointList.size()-1);
        try {
            sendAndAckV2Message(Protocols.prepareStartOfTableMessage(Protocols.V2_TABLE_TYPE_ALL, numerator++));
            // Receive ready for table upload
            receiveAndAckV2Message(Protocols.V2_MSGID_READY_FOR_TABLE, Protocols.getV2Timeout(Protocols.TIMEOUT_RFT));
            dialog.sendMessage(Main.localization.getText("!OK\n", "Transfer.Ok"));
            // The point count is size()-1, capped at PointList.MAX_POINTS; points are taken from
            // index 0 upward, so any beyond the cap are not sent.
            int maxPointCount = pointList.size()-1;
            if(maxPointCount > PointList.MAX_POINTS) { maxPointCount = PointList.MAX_POINTS; }
            for(int i=0; i<maxPointCount; i++) {
                Point p = pointList.getPoints().get(i);
                String sending = Main.localization.getText("!Sending point", "Transfer.V2Protocol.SendingPoint")+" ";
                dialog.sendMessage(sending+Integer.toString(i+1)+"/"+maxPointCount+"...");
                String msg = Protocols.encodePointV2(p, numerator++);
                sendAndAckV2Message(msg);
                dialog.updateProgress(null, i+1, maxPointCount);
                dialog.sendMessage(Main.localization.getText("!OK\n", "Transfer.Ok"));
                // check cancel
                if(cancel) {
                    sendPartialEOT(numerator++);
                    return;
                }
            }
            // Sent only after every point has been acknowledged, so the device only sees an OK
            // end-of-table for a complete table.
            sendAndAckV2Message(Protocols.prepareEndOfTableMessage(Protocols.V2_TABLE_TYPE_ALL, Protocols.V2_TABLE_STATUS_OK, numerator++));
        } catch(Error.V2ProtocolException ex) {
            // The exception message is a localization key; the same text with a leading '!' is
            // passed as the fallback.
            Error.showError(Error.V2_UPLOAD_FAILED, Main.localization.getText("!"+ex.getMessage(), ex.getMessage()));
            failedUpload.invoke(numerator++);
            return;
        } catch(Error.SerialPortException ex) {
            Error.showError(Error.SERIAL_TRANSFER_ERROR, ex.getMessage());
            failedUpload.invoke(numerator++);
            return;
        }
        // Only reached when the OK end-of-table was acknowledged, so only a full upload stamps the
        // sent date.
        dialog.setTransferFinished(true);
        pointList.setSentDate(new Date());
    }
    /**
     *   sendAckMessage
     *
     *   @param  srcMsg  Source message to length check
     *   @param  result  Acknowledgement result
     *
     *   @throws Error.V2ProtocolException
     */
    private void sendAckMessage(String srcMsg, int result) throws Error.V2ProtocolException {
        try {
            // Any failure while writing becomes a V2ProtocolException, so callers handle a single
            // exception type.
            port.discardAndWrite(Protocols.prepareAckMessage(srcMsg, result));
        } catch(Exception ex) {
            throw new Error.V2ProtocolException("Transfer.V2Protocol.FailedToSendAck");
        }
    }
    /**
     *   sendPartialEOT
     *
     *   Sends notification to GL that the transfered object is not complete
     *   This function ignores errors to allow the caller to continue
     *   Consider this last effort to isolate the GL from the unfinished mess
     *
     *   @param  numerator  Message numerator
     */
    private void sendPartialEOT(int numerator) {
        try {
            // The numerator is used as given; the caller advances its own counter.
            sendAndAckV2Message(Protocols.prepareEndOfTableMessage(Protocols.V2_TABLE_TYPE_ALL, Protocols.V2_TABLE_STATUS_PARTIAL, numerator));
        } catch(Exception ignore) {
        }
    }
    /**
     *   sendAndAckV2Message
     *
     *   This function can throw serial port exception
     *
     *   @param  msg  Message to send
     *
     *   @throws Error.SerialPortException
     *   @throws Error.V2ProtocolException
     */
    private void sendAndAckV2Message(String msg) throws Error.SerialPortException, Error.V2ProtocolException {
        // Each try writes the message and waits for one reply line. A reply that is not an
        // acknowledge, or that reports a failure other than a checksum error, ends at once with an
        // exception. An OK acknowledge must echo this message's numerator, and its sender id must
        // equal this message's id.
        int tries = Protocols.V2_MSG_SENDING_TRIES;
        int id = Protocols.getMessageId(msg);
        int num = Protocols.getMessageNumerator(msg);
        // The timeout is the ack timeout plus the estimated send time of 8 bits per character. For
        // example, a 96-character message adds round(96 * 8 / 9600 * 1000) = 80 ms.
        int waitTime = Protocols.getV2Timeout(Protocols.TIMEOUT_ACK) + (int)Math.round((msg.length() * 8d / BAUDRATE) * 1000);
        while(tries > 0) {
            port.discardAndWrite(msg);
            byte[] responseBytes = port.readLine(waitTime);
            if(responseBytes != null) {
                String response = Protocols.rawMessageToString(responseBytes);
                int respMsgId = Protocols.getMessageId(response);
                int respNumerator = Protocols.getMessageNumerator(response);
                int respSenderId = Protocols.getAckSenderId(response);
                int respAckResult = Protocols.getAckResult(response);
                if(respMsgId != Protocols.V2_MSGID_ACKNOWLEDGE) {
                    throw new Error.V2ProtocolException("Transfer.V2Protocol.AckExpected");
                }
                if(respAckResult == Protocols.V2_ACK_OK) {
                    if(respNumerator == num && respSenderId == id) {
                        return;
                    } else {
                        throw new Error.V2ProtocolException("Transfer.V2Protocol.ReceivedAckForDifferentMsg");
                    }
                } else if(respAckResult == Protocols.V2_ACK_CHECKSUM_ERROR) {
                    // continue, decrease tries
                } else {
                    throw new Error.V2ProtocolException("Transfer.V2Protocol.ReceivedFailedAck");
                }
            } // timeout, decrease tries
            --tries;
        }
        // The loop only ends without returning or throwing when tries reaches 0, so this check
        // always holds here.
        if(tries == 0) {
            throw new Error.V2ProtocolException("Transfer.V2Protocol.MsgNotAcknowledged");
        }
    }
    /**
     *   receiveAndAckV2Message
     *
     *   Receives V2 message from a port, checks the message type and sends back acknowledge result
     *
     *   @param  expectedMsgId  Expected msg message id
     *   @param  maxTimeout     Max. timeout
     *
     *   @return Successfully received message
     *
     *   @throws Error.V2ProtocolException
     */
    private String receiveAndAckV2Message(int expectedMsgId, int maxTimeout) throws Error.V2ProtocolException {
        // A single read with no retry; a null here counts as a timeout.
        String msg = Protocols.rawMessageToString(port.readLine(maxTimeout));
        if(msg == null) {
            throw new Error.V2ProtocolException("Transfer.V2Protocol.ReceiveMsgTimeout");
        }
        if(!Protocols.isV2Message(msg)) {
            // Even a message that is not V2, or is of the wrong type, gets a negative acknowledge
            // before the exception, so the device learns it was refused.
            sendAckMessage(msg, Protocols.V2_ACK_ID_NOT_SUPPORTED);
            throw new Error.V2ProtocolException("Transfer.V2Protocol.ReceivedNotV2Msg");
        }
        if(Protocols.getMessageId(msg) != expectedMsgId) {
            sendAckMessage(msg, Protocols.V2_ACK_ID_NOT_SUPPORTED);
            throw new Error.V2ProtocolException("Transfer.V2Protocol.DifferentMsgExpected");
        }
        sendAckMessage(msg, Protocols.V2_ACK_OK);
        return msg;
    }

    /**
     * Serializes the point list to CSV in memory, then sends the first line as a connect
     * handshake. The remaining lines go one at a time, each waiting for the device's reply. An
     * IOException from saveCSVStream is ignored, leaving whatever text was written.
     */
    private void uploadAscii() {
        OutputStream stream = new ByteArrayOutputStream();
        try {
            pointList.saveCSVStream(stream, false);
        } catch(IOException e) {
        }
        String csvFile = stream.toString();
        try {
            stream.close();
        } catch(IOException e) {
        }
        fileReader = new BufferedReader(new StringReader(csvFile));

        dialog.sendMessage(Main.localization.getText("!Connecting to the GL...", "Transfer.Connect"));

        // On handshake failure the reader is closed and the transfer is reported as failed before
        // any data line is sent.
        if(uploadConnectAscii()) {
            dialog.sendMessage(Main.localization.getText("!OK\n", "Transfer.Ok"));
            dialog.sendMessage(Main.localization.getText("!Header line sent.\n", "Transfer.HeaderSent"));
        } else {
            try {
                fileReader.close();
            } catch(IOException e) {
            }
            dialog.sendMessage(Main.localization.getText("!FAILED\n", "Transfer.Failed"));
            dialog.setTransferFinished(false);
            Error.showError(Error.UPLOAD_FAILED, null);
            return;
        }
        // A cancel during the handshake returns without marking the transfer finished either way.
        if(cancel) {
            try {
                fileReader.close();
            } catch(IOException e) {
            }
            return;
        }

        try {
            int lineCount = StringUtils.getLineCount(csvFile);
            // Two lines of the CSV are not counted as points. For example, a 5-line CSV is shown
            // to the user as 3 points.
            int pointCount = lineCount - 2;

            String line;
            int lineCounter = 0;
            while((line = fileReader.readLine()) != null) {
                // The end line is recognized by its ';END;POINTS;' marker; it is sent like any
                // other line but reports its own message.
                boolean isEndLine = line.contains(";END;POINTS;");

                lineCounter++;
                if(!isEndLine) {
                    // Only the loop's first line gets no progress message; each later line is
                    // shown as lineCounter-1 of pointCount.
                    if(lineCounter > 1) { // not first line (not '#;START;POINTS')
                        String s1 = Main.localization.getText("!Point ", "Transfer.PointReceived1");
                        dialog.sendMessage(s1+" "+Integer.toString(lineCounter-1)+"/"+Integer.toString(pointCount)+"...");
                    }
                }

                try {
                    // it throws IOException if failed
                    sendLineAscii(line);
                    if(!isEndLine) {
                        if(lineCounter > 1) { // not first line (not '#;START;POINTS')
                            dialog.sendMessage(Main.localization.getText("!OK\n", "Transfer.Ok"));
                        }
                    } else {
                        dialog.sendMessage(Main.localization.getText("!Ending line sent.\n", "Transfer.EndSent"));
                    }
                } catch(IOException ex) {
                    dialog.sendMessage(Main.localization.getText("!FAILED\n", "Transfer.Failed"));
                    dialog.sendMessage(ex.getMessage()+"\n");
                    // Closing here is inside the outer try, so an IOException from close falls
                    // through to the outer handler, which closes again and reports an unknown
                    // error.
                    fileReader.close();
                    dialog.setTransferFinished(false);
                    Error.showError(Error.DATA_UPLOAD_FAILED, ex.getMessage());
                    return;
                }

                // Checked after each line's reply, so a cancel still lets the current line finish
                // before the loop stops.
                if(cancel) {
                    break;
                }
            }
        } catch(IOException ex) {
            try {
                fileReader.close();
            } catch(IOException e) {
            }
            dialog.setTransferFinished(false);
            Error.showError(Error.UNKNOWN_ERROR, ex.getMessage());
            return;
        }

        try {
            fileReader.close();
        } catch(IOException e) {
        }
        // A cancelled upload leaves the finished state unset.
        if(!cancel) {
            dialog.setTransferFinished(true);
        }
    }
    //! send connect command
    private boolean uploadConnectAscii() {
        // Clears stale input, sends the first CSV line with CRLF, then reads up to five
        // LF-terminated replies of 400 ms each, so the wait is about 2 seconds at most. Only a
        // reply containing 'Delete all points ...' counts as success, and cancel is checked only
        // after a reply arrives.
        try {
            port.discardInBuffer();
            String fileLine =  fileReader.readLine()+"\r\n";
            port.write(fileLine);
            // receive some characters
            for(int i=0; i<5; i++) {
                byte[] line = port.readLine(new byte[]{0x0A}, 400);
                if(line != null) {
                    String s = new String(line);
                    if(s.contains("Delete all points ...")) {
                        return true;
                    }
                    if(cancel) {
                        return false;
                    }
                }
            }
        } catch(IOException ex) {
            Error.showError(Error.OPEN_ERROR_BAD_FILE, ex.getMessage());
        }
        return false;
    }
    //! send line, recieve response, check response
    private void sendLineAscii(String line) throws IOException {
        // Stale input is discarded before each write so that the next reply belongs to this line.
        port.discardInBuffer();
        port.write(line+"\r\n");
        // receive until error or acknoledge from GL
        byte[] received = port.readLine(new byte[]{0x0A}, 4000);
        if(received == null) {
            throw new IOException("");
        }
        String str = new String(received);
        // On cancel this returns as if the line had succeeded; the caller's cancel check then
        // stops the loop.
        if(cancel) {
            return;
        }
        // A line of dashes opens an error block. Further lines are collected, 400 ms each, until a
        // second dashes line, and the whole block becomes the exception text. A timeout inside the
        // block throws what was collected so far.
        if(str.contains("---------------")) {
            StringBuilder errorMessage = new StringBuilder(str);
            do {
                received = port.readLine(new byte[]{0x0A}, 400);
                if(received == null) {
                    throw new IOException(errorMessage.toString());
                }
                str = new String(received);
                errorMessage.append(str);
                if(cancel) {
                    return;
                }
            } while(!str.contains("---------------"));
            throw new IOException(errorMessage.toString());
        }
        // Only these three reply forms count as success; any other text is thrown as the error
        // message.
        if(str.contains("Line") && str.contains("-> ok")) {
            return;
        }
        if(str.contains("Point tab header message received.")) {
            return;
        }
        if(str.contains("Point tab footer message received.")) {
            return;
        }
        throw new IOException(str);
    }

    /*** Download ***/

    private void download() {
        // Same protocol choice as upload(), here applied to the list that will receive points.
        int protocol = Protocols.decideProtocolForPoints(pointList);
        assert protocol == Protocols.TYPE_ASCII || protocol == Protocols.TYPE_GLV2;
        if(protocol == Protocols.TYPE_ASCII) {
            downloadAscii();
        } else {
            downloadGLV2();
        }
    }

    /**
     * V2 download sequence: request the table, receive and acknowledge start-of-table, send
     * ready-for-table, then read messages until an OK end-of-table or a cancel. Each received
     * message is acknowledged with a result code. A size mismatch gets no acknowledge and aborts
     * the transfer. A checksum error is acknowledged as such and skipped, so the device can send
     * the message again.
     */
    private void downloadGLV2() {
        int numerator = 0;
        Invoker failedDownload = new Invoker() {
            @Override
            public void invoke(int numerator) {
                dialog.setTransferFinished(false);
                pointList.clear();
                dialog.updateProgress(Main.localization.getText("!Dowload failed!", "Transfer.V2Protocol.DownloadFailed"), 100, 100);
            }
        };
        dialog.updateProgress(Main.localization.getText("!Download starting...", "Transfer.V2Protocol.DownloadStarting"), 0, 100);
        try {
            sendAndAckV2Message(Protocols.prepareRequestTableMessage(Protocols.V2_TABLE_TYPE_ALL, numerator++));
            // The close button is enabled once the device has acknowledged the request.
            dialog.enableCloseButton(true);
            // Receive Start of table
            receiveAndAckV2Message(Protocols.V2_MSGID_START_TABLE, Protocols.getV2Timeout(Protocols.TIMEOUT_RFT));
            //
            // Send Ready for table download
            sendAndAckV2Message(Protocols.prepareReadyForTableMessage(Protocols.V2_TABLE_TYPE_ALL, numerator++));
            int status;
            // Now receive points
            downloadLoop:
            while(!cancel) {
                // Receive points
                String msg = Protocols.rawMessageToString(port.readLine(Protocols.getV2Timeout(Protocols.TIMEOUT_SEQ)));
                if(msg == null) {
                    throw new Error.V2ProtocolException("Transfer.V2Protocol.ReceiveMsgTimeout");
                }
                // The size field is compared with the length actually received; a mismatch aborts
                // without an acknowledge.
                if(Protocols.getMessageSize(msg) != msg.length()) {
                    // Not sending ACK for message with bad size
                    throw new Error.V2ProtocolException("Transfer.V2Protocol.ReceiveMalformedMsg");
                }
                if(!Protocols.checkV2MessageCheckSum(msg)) {
                    sendAckMessage(msg, Protocols.V2_ACK_CHECKSUM_ERROR);
                    continue;
                }
                // msg is received successfully
                int id = Protocols.getMessageId(msg);
                Point p = null;
                switch(id) {
                    case Protocols.V2_MSGID_UTM_POINT:
                    case Protocols.V2_MSGID_MGRS_POINT:
                    case Protocols.V2_MSGID_LALO_POINT:
                        p = Protocols.decodePointV2(msg);
                        break;
                    // The end-of-table is acknowledged before its status is checked. Any status
                    // other than OK empties the list and fails the download.
                    case Protocols.V2_MSGID_END_OF_TABLE:
                        sendAckMessage(msg, Protocols.V2_ACK_OK);
                        status = Protocols.getEOTStatus(msg);
                        if(status == Protocols.V2_TABLE_STATUS_OK) {
                            // Succes: leave the download loop
                            // it is an end of table
                            break downloadLoop;
                        } else {
                            pointList.clear();
                            throw new Error.V2ProtocolException("Transfer.V2Protocol.TableDownloadPartial");
                        }
                    // Any other message type gets a not-supported acknowledge and ends the
                    // download.
                    default:
                        sendAckMessage(msg, Protocols.V2_ACK_ID_NOT_SUPPORTED);
                        throw new Error.V2ProtocolException("Transfer.V2Protocol.DifferentMsgExpected");
                }
                if(p != null) {
                    // A point whose grid differs from the list's grid may switch the list's grid
                    // only while size() is at most 1, meaning no point is loaded yet by the
                    // size()-1 count. Once a point is loaded, a grid change is an error.
                    if(pointList.getGrid() != Protocols.getGridForPointMsgId(id)) {
                        if(pointList.size() > 1) {
                            throw new Error.V2ProtocolException("Transfer.V2Protocol.ReceivedPointInDifferentGrid");
                        } else {
                            pointList.changeGrid(Protocols.getGridForPointMsgId(id));
                        }
                    }
                    // The point is loaded before validation, so a point acknowledged as out of
                    // range still stays in the list.
                    pointList.loadPoint(p);
                    // check validity and send acknowledgement
                    if(p.isValid(null)) {
                        sendAckMessage(msg, Protocols.V2_ACK_OK);
                    } else {
                        sendAckMessage(msg, Protocols.V2_ACK_DATA_OUT_OF_RANGE);
                    }
                }
                dialog.updateProgress(String.format(Main.localization.getText("!Received %d points", "Transfer.V2Protocol.ReceivedPoints"), pointList.size()-1), 0, 100);
            } // while() loop
        } catch(Error.V2ProtocolException ex) {
            Error.showError(Error.V2_DOWNLOAD_FAILED, Main.localization.getText("!"+ex.getMessage(), ex.getMessage()));
            // The numerator is unused on this path; the callback marks failure and empties the
            // list.
            failedDownload.invoke(0);
            return;
        } catch(Error.SerialPortException ex) {
            Error.showError(Error.SERIAL_TRANSFER_ERROR, ex.getMessage());
            failedDownload.invoke(0);
            return;
        }
        // A cancelled download is also marked finished, but its partly received points are
        // cleared.
        dialog.setTransferFinished(true);
        if(cancel) {
            pointList.clear();
        } else if(pointList.size() > 2) {
            dialog.updateProgress(String.format(Main.localization.getText("!Successfully downloaded %d points", "Transfer.V2Protocol.DownloadOk"), pointList.size()-1), 100, 100);
        } else {
            dialog.updateProgress(String.format(Main.localization.getText("!Successfully downloaded one point", "Transfer.V2Protocol.DownloadOk1")), 100, 100);
        }
    }

    /**
     * Passive receive: the user starts the send from the device, while this loop polls the port in
     * 200 ms reads so that cancel is seen between reads. Received lines are buffered as CSV text,
     * then parsed in one go by loadCSVStream. A cancel at any point returns without setting the
     * finished state.
     */
    private void downloadAscii() {
        port.discardInBuffer();
        dialog.sendMessage(Main.localization.getText("!Send the points to the PC by the command Send from the GL menu Menu Tree 2/Point Manager.\n", "Transfer.DownloadInstructions"));
        String listening = Main.localization.getText("!Listening on the port ", "Transfer.Listening");
        dialog.sendMessage(listening+comPort+"...\n");

        StringBuilder receivedData = new StringBuilder();
        String recStr = "";

        // wait for header
        do {
            if(cancel) {
                return;
            }
            byte[] received = port.readLine(new byte[]{0x0D, 0x0A}, 200);
            if(received != null) {
                recStr = new String(received);
            }
        } while(!recStr.contains(";START;POINTS;"));
        // The received header is not kept; a fixed START line is written instead, so the parser
        // always sees the same header.
        receivedData.append("#;START;POINTS;;;;;;;;\n");
        dialog.sendMessage(Main.localization.getText("!Header line received.\n", "Transfer.HeaderReceived"));

        // receive all points
        int pointCounter = 0;
        do {
            if(cancel) {
                return;
            }
            byte[] received = port.readLine(new byte[]{0x0D, 0x0A}, 200);
            if(received != null) {
                recStr = new String(received);
                // A grid line is kept as received but not counted or announced as a point.
                if(recStr.contains("GRID;") && recStr.contains("REMARK1[15]")) {
                    // grid specification
                    // be quiet
                    receivedData.append(recStr);
                } else if(recStr.contains(";END;POINTS;")) {
                    // append a new comment to the unique received line
                    receivedData.append("#;END;POINTS;;;;;;;;\n");
                    dialog.sendMessage(Main.localization.getText("!Ending line received.\n", "Transfer.EndReceived"));
                } else {
                    // Every other line is counted as a point and appended exactly as read.
                    receivedData.append(recStr);
                    String s1 = Main.localization.getText("!Point ", "Transfer.PointReceived1");
                    String s2 = Main.localization.getText(" !received.\n", "Transfer.PointReceived2");
                    dialog.sendMessage(s1+" "+Integer.toString(++pointCounter)+s2);
                }
            }
        } while(!recStr.contains(";END;POINTS;"));

        // parse data
        try {
            dialog.sendMessage(Main.localization.getText("!Parsing received data...", "Transfer.ParsingData"));
            Reader reader = new StringReader(receivedData.toString());
            // Parsing happens only after the end line, so a format error rejects the whole
            // download, and the dialog is marked as failed below.
            pointList.loadCSVStream(reader, false);
            reader.close();
            dialog.sendMessage(Main.localization.getText("!OK\n", "Transfer.Ok"));
            dialog.setTransferFinished(true);
            return;
        } catch(IOException ex) {
            dialog.sendMessage(Main.localization.getText("!FAILED\n", "Transfer.Failed"));
            dialog.sendMessage(Main.localization.getText("!IO Error: ", "Transfer.IOError"));
            dialog.sendMessage(ex.getMessage());
        } catch(Error.BadFileFormatException ex) {
            dialog.sendMessage(Main.localization.getText("!FAILED\n", "Transfer.Failed"));
            dialog.sendMessage(Main.localization.getText("!Format Error: ", "Transfer.FormatError"));
            dialog.sendMessage(ex.getMessage());
        }
        dialog.setTransferFinished(false);
    }

    /**
     * Failure callback; the upload path uses the numerator for its partial end-of-table, while the
     * download path passes 0 and ignores it.
     */
    private interface Invoker {
        public void invoke(int numerator);
    }
}
