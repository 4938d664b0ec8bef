/*
 * A workflow unit that keeps a TCP connection to a FAB Subtitler device and sends it text
 * commands. execute compares the Connect input with the Connected output and opens or closes the
 * link, and it reconnects when IP Address or Port change. startConnection builds a NIOService
 * socket that frames messages with carriage returns and waits up to five seconds for the connect.
 * It then starts a thread that selects on the service while connected. Replies reach the listener,
 * which writes them to Response; Connected is shared by the listener, the service thread, execute
 * and sendCommand. Each exposed function builds a command string, sends it through sendCommand and
 * reports on its succ port whether it was written.
 */
package oncore.units;

import com.toolsonair.core.lib.Timecode;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.port.param.TimecodePortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.locks.LockSupport;

import naga.NIOService;
import naga.NIOSocket;
import naga.SocketObserver;
import naga.packetreader.DelimiterPacketReader;
import naga.packetwriter.DelimiterPacketWriter;

/**
 * FAB Subtitler software automation unit.
 *
 */
@UnitPluginImpl(name = "FAB Subtitler", version = "1.0", uid = -7783972788214344421L)
@UnitDoc(doc = "FAB Subtitler software automation unit.")
public class FABSubtitler extends UnitPlugin {
    /**
     * Same value as the uid in the plugin annotation.
     */
    protected static final long serialVersionUID = -7783972788214344421L;
    /**
     * Host passed to openSocket. A change to it or to Port while Connect is true drops the link at
     * the next execute, and the same run then reconnects.
     */
    @PortDoc(doc = "IP Address")
    @StringPortParam(name = "IP Address", uid = "ipad", isInput = true, value = "")
    public StringPort inputIPAddress;
    @PortDoc(doc = "Port number")
    @IntegerPortParam(name = "Port", uid = "port", isInput = true)
    public IntegerPort inputPort;
    /**
     * Wanted state: execute connects while this is true and disconnects while it is false.
     */
    @PortDoc(doc = "Connect flag")
    @BooleanPortParam(name = "Connect", uid = "conn", isInput = true)
    public BooleanPort inputConnect;
    /**
     * Actual state, written from several threads: connectionOpened sets it true, while
     * connectionBroken, a failed select in the service thread and stopConnection set it false.
     */
    @PortDoc(doc = "Connected flag")
    @BooleanPortParam(name = "Connected", uid = "coed", isOutput = true)
    public BooleanPort outputIsConnected;
    /**
     * Holds the last non-empty reply; each new reply overwrites it and stopConnection leaves it as
     * it is.
     */
    @PortDoc(doc = "FAB Response")
    @StringPortParam(name = "Response", uid = "resp", isOutput = true)
    public StringPort outputResponse;

    // NIO
    private NIOService service;
    /**
     * Replaced by each startConnection; sendCommand writes to it only while Connected is true.
     */
    private NIOSocket socket;
    /**
     * Runs the select loop; stopConnection interrupts it and waits for it before touching the
     * socket or service.
     */
    private Thread serviceThread;
    /**
     * Upper bound for the finishConnect polling in startConnection; with 10 ms pauses that is
     * about 500 polls.
     */
    private static final long CONNECT_TIMEOUT_MS = 5000;

    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] { UnitCategory.ROUTER_CONTROL };
    }

    @Override
    public boolean shutDown(Workflow _workflow) {
        // Stopping the connection first ends the service thread, so it does not keep running after
        // the unit shuts down.
        stopConnection();
        return super.shutDown(_workflow);
    }

    /**
     * Only a successful connect or a disconnect fires the default output trigger. A failed connect
     * logs an error and returns without a trigger.
     */
    @Override
    public void execute(Workflow _process) {
        // first things first >>> close connection
        if (isInputPortChanged(inputIPAddress) || isInputPortChanged(inputPort)) {
            // Only needed while Connect is true: with Connect false, the branch below disconnects
            // anyway. Here the reconnect just after uses the new address.
            if (inputConnect.get()) {
                stopConnection();
            }
        }

        if (inputConnect.get()) {
            if (!outputIsConnected.get()) {
                try {
                    startConnection();
                    // Fires right after startConnection returns, whether or not connectionOpened
                    // has set Connected yet.
                    setDefaultOutputTrigger();
                } catch (IOException e) {
                    // Connect stays true and Connected false, so the next execute tries to connect
                    // again.
                    error("unable to connect: " + e.getMessage());
                    return;
                }
            }
        } else if (outputIsConnected.get()) {
            stopConnection();
            setDefaultOutputTrigger();
        }
    }

    /**
     * Tears down in this order: service thread, socket, queued requests, service. Each step checks
     * for null, so it also runs before the first connect. The fields are not reset, so a later
     * call joins the finished thread again, which returns at once.
     */
    private void stopConnection() {
        // The service thread is stopped first, also after a broken connection, and waited for, so
        // that only this thread uses the service below.
        if (serviceThread != null) {
            serviceThread.interrupt();
            try {
                serviceThread.join();
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag; teardown goes on without waiting further.
                Thread.currentThread().interrupt();
            }
        }
        // Skipped when connectionBroken or a failed select has already cleared Connected.
        if (outputIsConnected.get()) {
            outputIsConnected.set(false);
            if (socket != null) {
                socket.close();
            }
        }
        // Pending NIO requests are processed before the service is closed, without blocking: once
        // they have run, a blocking select would wait forever for I/O on the closed socket.
        serviceNIORequests(false);
        if (service != null) {
            service.close();
        }
    }

    /**
     * A new observer is made for each socket; it decodes replies into Response and mirrors open
     * and broken events into Connected.
     */
    private SocketObserver createMessageListener() {
        return new SocketObserver() {
            @Override
            public void packetSent(NIOSocket socket, Object tag) {
            }

            @Override
            public void packetReceived(NIOSocket socket, byte[] packet) {
                String reply = null;
                // try to parse this message
                try {
                    // readUTF takes the first two bytes as a length. For a plain text packet such
                    // as "OK", that is 79*256+75 = 20299, more bytes than the packet holds, so it
                    // throws and the readLine fallback runs.
                    reply = (new DataInputStream(new ByteArrayInputStream(packet))).readUTF();
                } catch (IOException e) {
                    debug("readUTF() didnt work, trying readLine()");
                    try {
                        // readLine reads up to the first line break or the end of the packet, and
                        // it returns null for an empty packet, which the check below reports as
                        // invalid.
                        reply = (new DataInputStream(new ByteArrayInputStream(packet))).readLine();
                    } catch (IOException _e) {
                        error(_e.getMessage());
                    }
                }

                if (reply == null || reply.isEmpty()) {
                    error("invalid reply");
                } else {
                    outputResponse.set(reply);
                    info("packet received: " + reply);
                }

            }

            @Override
            public void connectionOpened(NIOSocket nioSocket) {
                // The service loop waits for this flag before it starts blocking selects.
                outputIsConnected.set(true);
            }

            @Override
            public void connectionBroken(NIOSocket nioSocket, Exception exception) {
                // Clearing the flag makes sendCommand refuse writes and puts the service loop back
                // to sleeping. The next execute with Connect true then reconnects.
                outputIsConnected.set(false);
            }
        };
    }

    /**
     * Sets up the NIOService, create the socket, and finally wait for the connection to complete
     * 
     * @throws IOException
     */
    private void startConnection() throws IOException {
        // reset & prepare new connection
        stopConnection();

        // Open NIO Service and socket
        service = new NIOService();
        // The connect is started here but completes only in the loop below, which polls
        // finishConnect. If the connect fails or times out there, the IOException reaches the
        // catch in execute and the unit reports "unable to connect".
        socket = service.openSocket(inputIPAddress.get(), inputPort.get());

        // Configure listen callback and packet reader/writer
        socket.listen(createMessageListener());
        // Both directions are framed with a carriage-return byte (13).
        socket.setPacketWriter(new DelimiterPacketWriter((byte) '\r'));
        socket.setPacketReader(new DelimiterPacketReader((byte) '\r'));

        // Wait until the connection is completed, pausing between polls, for at most
        // CONNECT_TIMEOUT_MS
        long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
        // finishConnect returns true once the channel is connected and throws if the connect
        // fails. That IOException leaves this method and reaches execute.
        while (!socket.socket().getChannel().finishConnect()) {
            if (System.currentTimeMillis() > deadline) {
                // The socket is closed before the throw, so a timed-out attempt does not leave a
                // pending connect behind.
                socket.socket().close();
                throw new SocketTimeoutException("connect timed out");
            }
            // 10,000,000 ns is a 10 ms pause between polls.
            LockSupport.parkNanos(10000000L);
        }
        // service pending requests
        serviceNIORequests(true);

        // NIO service runs in it's own thread
        serviceThread = new Thread(new Runnable() {
            public void run() {
                // The loop ends only when the thread is interrupted, which stopConnection does.
                while (!Thread.currentThread().isInterrupted()) {
                    if (outputIsConnected.get()) {
                        try {
                            // Select blocking, so replies are read as they arrive.
                            service.selectBlocking();
                        } catch (Exception e) {
                            // Any failure in select counts as a lost connection; after it, the
                            // loop only sleeps until it is interrupted.
                            outputIsConnected.set(false);
                        }
                    } else {
                        // sleep
                        try {
                            // Checks once a second whether Connected has become true.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // sleep clears the interrupt flag: set it again so the loop ends
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
        });
        // Started last, after the connect has completed and the queued requests have been serviced
        // on the calling thread.
        serviceThread.start();
    }

    /**
     * Service any pending NIO requests in the queue.
     *
     * @param _blocking
     *            if true, select blocking, else non-blocking
     */
    void serviceNIORequests(boolean _blocking) {
        // service NIO queue
        if (service != null) {
            // With an empty queue the select is skipped, so the blocking form does not wait on
            // socket activity.
            if (service.getQueue().size() > 0) {
                try {
                    if (_blocking) {
                        service.selectBlocking();
                    } else {
                        service.selectNonBlocking();
                    }
                } catch (Exception e) {
                    // Failures are only logged, so stopConnection still goes on to close the
                    // service.
                    error("servicing NIO requests failed: " + e.getMessage());
                }
            }
        }
    }

    /**
     * The succ port and the default trigger both mirror whether the command was written. Any reply
     * arrives later on Response, through the listener.
     */
    private void sendCommandAndReturn(Unit _unit, String _command) {
        boolean success = sendCommand(_command);
        _unit.getPortWithId("succ").setBooleanValue(success);
        _unit.setDefaultTrigger(success);
    }

    @ExposedUnitFunction(name = "STARTFILE", uid = "staf")
    @BooleanPortParam(name = "Success", uid = "succ")
    public void startFileFunction(Unit _unit, @StringPortParam(name = "Filename", uid = "file") String _fileName,
            @TimecodePortParam(name = "Timecode", uid = "time") Timecode _timecode,
            @BooleanPortParam(name = "Play Out", uid = "pout") Boolean _playout) {
        // Example: file news.stl with an invalid timecode gives
        // COMMAND=STARTFILE;FILENAME=news.stl;DATA=TC:RT:RT:RT:RT.
        String cmd = ("COMMAND=STARTFILE;FILENAME=" + _fileName + ";DATA=TC:");

        // An invalid timecode sends the fixed RT fields in place of the time.
        if (!_timecode.isValid()) {
            cmd += "RT:RT:RT:RT";
        } else {
            cmd += _timecode.toString();
        }

        sendCommandAndReturn(_unit, cmd);
    }

    @ExposedUnitFunction(name = "STOPFILE", uid = "stof")
    @BooleanPortParam(name = "Success", uid = "succ")
    public void stopFileFunction(Unit _unit) {
        sendCommandAndReturn(_unit, "COMMAND=STOPFILE");
    }

    @ExposedUnitFunction(name = "PAUSEFILE", uid = "pauf")
    @BooleanPortParam(name = "Success", uid = "succ")
    public void pauseFileFunction(Unit _unit) {
        sendCommandAndReturn(_unit, "COMMAND=PAUSEFILE");
    }

    @ExposedUnitFunction(name = "RESUMEFILE", uid = "resf")
    @BooleanPortParam(name = "Success", uid = "succ")
    public void resumeFileFunction(Unit _unit) {
        sendCommandAndReturn(_unit, "COMMAND=RESUMEFILE");
    }

    @ExposedUnitFunction(name = "QUERYFILE", uid = "quer")
    @BooleanPortParam(name = "Success", uid = "succ")
    public void queryFileFunction(Unit _unit, @StringPortParam(name = "Filename", uid = "file") String _fileName,
            @StringPortParam(name = "Language", uid = "lang") String _language) {
        String cmd = ("COMMAND=QUERYFILE;FILENAME=" + _fileName);
        // Language is optional: an empty one leaves out the DATA field. With ENG, the command ends
        // in ;DATA=LANG:ENG.
        if (!_language.isEmpty()) {
            cmd += (";DATA=LANG:" + _language);
        }
        sendCommandAndReturn(_unit, cmd);
    }

    @ExposedUnitFunction(name = "ONAIRFILE", uid = "onaf")
    @BooleanPortParam(name = "Success", uid = "succ")
    public void onAirFileFunction(Unit _unit, @StringPortParam(name = "Filename", uid = "file") String _fileName,
            @StringPortParam(name = "Language", uid = "lang") String _language) {
        // Built the same way as QUERYFILE; only the command name differs.
        String cmd = ("COMMAND=ONAIRFILE;FILENAME=" + _fileName);
        if (!_language.isEmpty()) {
            cmd += (";DATA=LANG:" + _language);
        }
        sendCommandAndReturn(_unit, cmd);
    }

    @ExposedUnitFunction(name = "SETSOURCE", uid = "sets")
    @BooleanPortParam(name = "Success", uid = "succ")
    public void setSourceFunction(Unit _unit, @StringPortParam(name = "Source", uid = "src_") String _source) {
        sendCommandAndReturn(_unit, "COMMAND=SETSOURCE;DATA=" + _source);
    }

    @ExposedUnitFunction(name = "SETXMT", uid = "setx")
    @BooleanPortParam(name = "Success", uid = "succ")
    public void setXMTFunction(Unit _unit, @BooleanPortParam(name = "Play Out", uid = "play") Boolean _onOff) {
        // String concatenation of the Boolean gives DATA=true or DATA=false.
        sendCommandAndReturn(_unit, "COMMAND=SETXMT;DATA=" + _onOff);
    }

    @ExposedUnitFunction(name = "GETXMT", uid = "getx")
    @BooleanPortParam(name = "Success", uid = "succ")
    public void getXMTFunction(Unit _unit) {
        sendCommandAndReturn(_unit, "COMMAND=GETXMT");
    }

    @ExposedUnitFunction(name = "LOADCONFIG", uid = "ldco")
    @BooleanPortParam(name = "Success", uid = "succ")
    public void loadConfigFunction(Unit _unit, @StringPortParam(name = "Filename", uid = "file") String _fileName) {
        sendCommandAndReturn(_unit, "COMMAND=LOADCONFIG;DATA=" + _fileName);
    }

    @ExposedUnitFunction(name = "SETMONITOROUT", uid = "smon")
    @BooleanPortParam(name = "Success", uid = "succ")
    public void setMonitorOutFunction(Unit _unit, @StringPortParam(name = "Language", uid = "lang") String _language) {
        // Here the language goes into the FILENAME field, not DATA.
        sendCommandAndReturn(_unit, "COMMAND=SETMONITOROUT;FILENAME=" + _language);
    }

    @ExposedUnitFunction(name = "SHOWBITMAP", uid = "sbit")
    @BooleanPortParam(name = "Success", uid = "succ")
    public void showBitmapFunction(Unit _unit, @StringPortParam(name = "Filename", uid = "file") String _fileName) {
        // The filename is sent in the DATA field, as with LOADCONFIG and STARTDECODE.
        sendCommandAndReturn(_unit, "COMMAND=SHOWBITMAP;DATA=" + _fileName);
    }

    @ExposedUnitFunction(name = "HIDEBITMAP", uid = "hbit")
    @BooleanPortParam(name = "Success", uid = "succ")
    public void hideBitmapFunction(Unit _unit) {
        sendCommandAndReturn(_unit, "COMMAND=HIDEBITMAP");
    }

    @ExposedUnitFunction(name = "STARTDECODE", uid = "stad")
    @BooleanPortParam(name = "Success", uid = "succ")
    public void startDecodeFunction(Unit _unit, @StringPortParam(name = "Filename", uid = "file") String _fileName) {
        sendCommandAndReturn(_unit, "COMMAND=STARTDECODE;DATA=" + _fileName);
    }

    @ExposedUnitFunction(name = "STOPDECODE", uid = "stpd")
    @BooleanPortParam(name = "Success", uid = "succ")
    public void stopDecodeFunction(Unit _unit) {
        sendCommandAndReturn(_unit, "COMMAND=STOPDECODE");
    }

    /**
     * Returns false without writing while disconnected. True means only that socket.write was
     * called, not that the device answered. getBytes uses the platform default charset, and the
     * packet writer adds the carriage return.
     */
    private boolean sendCommand(String _command) {
        if (outputIsConnected.get()) {
            socket.write(_command.getBytes());
            return true;
        }
        return false;
    }

}
