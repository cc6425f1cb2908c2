/*
 * Runs a Bluetooth client on its own thread as a state machine kept in the static state field.
 * State 0 searches for a device offering a service with both the serial port UUID and
 * BluetoothServer.SERVICE_UUID, opens a stream connection and moves to state 1, where each pass
 * writes one string and then reads one. The server reads before it writes, so the two sides
 * alternate in lockstep, and each sends an idle marker when it has nothing queued. Outgoing text
 * goes through the single pendingMessage slot, while incoming text and status codes go into
 * messages, which pollMessage() drains. Errors and the no-server case add a status string and end
 * the thread, whose finally block closes the link.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothClient
implements Runnable,
DiscoveryListener {
    /**
     * 0 discovery, 1 exchanging, 2 no server found, 3 closing, 4 discovery or connect failed, 5
     * exchange failed. It is static, so every instance shares it.
     */
    public static int state = 0;
    private LocalDevice localDevice;
    public boolean running;
    public Thread thread;
    public Vector devices;
    public Vector serviceRecords;
    public DiscoveryAgent agent;
    private boolean inquiryDone;
    private boolean searchDone;
    private RemoteDevice currentDevice;
    private ServiceRecord serviceRecord;
    public DataInputStream input;
    public DataOutputStream output;
    public StreamConnection connection;
    public Vector messages;
    public static String pendingMessage = null;

    public final void start() {
        // Waits for a previous worker to end before the shared state is reset, so an old thread
        // does not keep driving it.
        if (this.thread != null) {
            try {
                this.thread.join();
                while (this.thread != null) {
                    Thread.sleep(100L);
                }
            }
            catch (Exception exception) {}
        }
        // A message the last link did not send, such as its shutdown notice, is dropped.
        state = 0;
        pendingMessage = null;
        // A new queue for each run, so messages from the last link are not returned.
        this.messages = new Vector();
        this.running = true;
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Ends a running inquiry, so the thread stops waiting for it. The thread clears its own
     * reference when it ends, so a following start() waits for it.
     */
    public final void stop() {
        this.running = false;
        try {
            // After the worker has ended, closeLink has already nulled agent, so this call throws
            // and the catch skips it.
            this.agent.cancelInquiry(this);
        }
        catch (Exception exception) {}
        this.closeLink();
    }

    public final void run() {
        try {
            while (this.running) {
                try {
                    // Every pass pauses 50 ms, which also paces the idle exchange in state 1.
                    Thread.sleep(50L);
                }
                catch (Exception exception) {
                    // empty catch block
                }
                switch (state) {
                    case 0: {
                        try {
                            // Blocks until discovery and the service search are done, and sets
                            // state 1 or 2 itself; any exception becomes state 4.
                            this.discoverAndConnect();
                            break;
                        }
                        catch (Exception exception) {
                            state = 4;
                            break;
                        }
                    }
                    case 1: {
                        try {
                            this.sendPending();
                            // readUTF blocks until the server's reply arrives.
                            this.receive();
                            break;
                        }
                        catch (Exception exception) {
                            state = 5;
                            break;
                        }
                    }
                    case 2: {
                        this.messages.addElement("NO_SERVIDORES_DISPONIBLES");
                        this.running = false;
                        break;
                    }
                    case 3: {
                        // State 3 is left as it is after sending, so the notice is queued and sent
                        // again on every pass until a write fails or running is cleared.
                        BluetoothClient.setPendingMessage("CERRANDO_CLIENTE");
                        try {
                            this.sendPending();
                            break;
                        }
                        catch (Exception exception) {
                            state = 5;
                            break;
                        }
                    }
                    case 4: {
                        this.messages.addElement("ERROR_INICIAL");
                        this.running = false;
                        break;
                    }
                    case 5: {
                        this.messages.addElement("ERROR_EN_COMUNICACION");
                        this.running = false;
                    }
                }
            }
        }
        catch (Exception exception) {
            // Any exception the per-state handlers do not catch lands here.
            this.messages.addElement("ERROR_DESCONOCIDO");
            this.running = false;
        }
        finally {
            // Cleared before closeLink so that a start() waiting on this reference can proceed.
            this.thread = null;
            this.closeLink();
        }
    }

    /**
     * Returns the newest message other than "SERVER_IDLE" and removes the messages it read.
     * When only idle markers are queued, an idle marker is returned. It returns null when the
     * queue is empty.
     */
    public final String pollMessage() {
        int index;
        // During discovery the queue is left untouched and a status string is returned instead.
        if (state == 0) {
            return "BUSCANDO_SERVICIO";
        }
        int count = 0;
        if (this.messages != null) {
            count = this.messages.size();
        }
        if (count > 0) {
            String message = "";
            // For example, a queue of "A", "SERVER_IDLE", "SERVER_IDLE" returns "A" and removes
            // all three.
            for (index = count - 1; index >= 0; --index) {
                message = (String)this.messages.elementAt(index);
                if (!message.equals("SERVER_IDLE")) break;
            }
            // Only the messages read above are removed; one that arrived since stays queued.
            for (index = 0; index < count; ++index) {
                this.messages.removeElementAt(0);
            }
            return message;
        }
        return null;
    }

    public static synchronized void setPendingMessage(String message) {
        // A null is ignored, so this cannot clear the slot; a newer message replaces one not yet
        // sent.
        if (message != null) {
            pendingMessage = message;
        }
    }

    public static synchronized void setPendingBytes(byte[] bytes) {
        if (bytes != null) {
            // Converts with the platform's default character encoding.
            pendingMessage = new String(bytes);
        }
    }

    private void sendPending() throws Exception {
        String message;
        // Taken and cleared at once, so a message queued during the write waits for the next pass.
        synchronized (BluetoothClient.class) {
            message = pendingMessage;
            pendingMessage = null;
        }
        if (message != null) {
            // writeUTF prefixes the string with a two-byte length, matching readUTF on the server.
            this.output.writeUTF(message);
            this.output.flush();
        } else {
            this.output.writeUTF("CLIENTE_IDLE");
            this.output.flush();
        }
    }

    private void receive() throws Exception {
        // Blocks until a whole length-prefixed string has arrived.
        String message = this.input.readUTF();
        if (message != null) {
            this.messages.addElement(message);
        }
    }

    private void discoverAndConnect() throws Exception {
        int index;
        this.devices = new Vector();
        this.serviceRecords = new Vector();
        this.localDevice = LocalDevice.getLocalDevice();
        this.inquiryDone = false;
        this.startInquiry();
        // inquiryCompleted() sets this flag from the Bluetooth stack's callback, and this thread
        // polls it every 20 ms.
        while (!this.inquiryDone) {
            try {
                Thread.sleep(20L);
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
        int deviceCount = this.devices.size();
        if (deviceCount <= 0) {
            state = 2;
            return;
        }
        // Requests the same attribute id that the server stores on its service record.
        int[] attributeIds = new int[]{9029};
        // 4353 is the serial port profile UUID (0x1101)
        UUID[] uuids = new UUID[]{new UUID(4353L), BluetoothServer.SERVICE_UUID};
        // Devices are searched in discovery order; a record matches only when it holds every UUID
        // in uuids, and the first device with a match ends the loop.
        for (index = 0; index < deviceCount; ++index) {
            this.serviceRecords.removeAllElements();
            // serviceSearchCompleted() sets this flag, and servicesDiscovered() adds matches while
            // this thread polls.
            this.searchDone = false;
            this.currentDevice = (RemoteDevice)this.devices.elementAt(index);
            this.agent.searchServices(attributeIds, uuids, this.currentDevice, this);
            while (!this.searchDone) {
                try {
                    Thread.sleep(20L);
                }
                catch (Exception exception) {}
            }
            if (this.serviceRecords.size() <= 0) continue;
            break;
        }
        if (this.serviceRecords.size() <= 0) {
            state = 2;
            return;
        }
        // Only the first matching record is used.
        this.serviceRecord = (ServiceRecord)this.serviceRecords.elementAt(0);
        // Requests no authentication and no encryption, while false leaves the master/slave role
        // unforced.
        String url = this.serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        if (url == null) {
            state = 2;
            return;
        }
        // An exception while opening reaches run() and becomes state 4.
        this.connection = (StreamConnection)Connector.open(url);
        this.input = this.connection.openDataInputStream();
        this.output = this.connection.openDataOutputStream();
        // The worker switches to the exchange loop on its next pass.
        state = 1;
    }

    private void startInquiry() throws Exception {
        this.agent = this.localDevice.getDiscoveryAgent();
        this.agent.startInquiry(DiscoveryAgent.GIAC, this);
    }

    private void closeLink() {
        if (this.input != null) {
            try {
                this.input.close();
            }
            catch (Exception exception) {
                // empty catch block
            }
            this.input = null;
        }
        if (this.output != null) {
            try {
                this.output.close();
            }
            catch (Exception exception) {
                // empty catch block
            }
            this.output = null;
        }
        if (this.connection != null) {
            try {
                this.connection.close();
            }
            catch (Exception exception) {
                // empty catch block
            }
            this.connection = null;
        }
        // Discovery objects are dropped as well, so the next run starts a fresh search.
        this.localDevice = null;
        this.serviceRecord = null;
        this.currentDevice = null;
        this.agent = null;
        this.serviceRecords = null;
        this.devices = null;
        System.gc();
    }

    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        // Keeps one entry per device even if it is reported again.
        if (this.devices.indexOf(remoteDevice) == -1) {
            this.devices.addElement(remoteDevice);
        }
    }

    public final void inquiryCompleted(int completionCode) {
        this.inquiryDone = true;
    }

    public final void servicesDiscovered(int transactionId, ServiceRecord[] records) {
        int index = 0;
        // Each callback's records are appended to those already found for the current device.
        while (index < records.length) {
            this.serviceRecords.addElement(records[index]);
            ++index;
        }
    }

    public final void serviceSearchCompleted(int transactionId, int responseCode) {
        this.searchDone = true;
    }
}
