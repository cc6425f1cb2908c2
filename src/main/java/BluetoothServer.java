/*
 * Runs the Bluetooth server on its own thread as a state machine kept in the static state field.
 * State 0 makes the device discoverable and registers a serial port service under SERVICE_UUID,
 * and state 1 blocks until a client connects. In state 2 each pass reads one string and then
 * writes one, mirroring BluetoothClient, which writes first. Outgoing text goes through the single
 * pendingMessage slot, with "SERVER_IDLE" sent when it is empty, and incoming text and status
 * codes queue in messages for pollMessage(). Any error adds a status string and ends the thread,
 * whose finally block closes the streams and the notifier.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothServer
implements Runnable {
    /**
     * A 128-bit UUID parsed from hex; BluetoothClient includes it in its service search, so both
     * sides must use the same value.
     */
    public static final UUID SERVICE_UUID = new UUID("76b4d249fb8844d6a756ec265dd1f6a2", false);
    /**
     * 0 opening, 1 waiting for a client, 2 exchanging, 3 closing, 4 opening failed, 5 exchange
     * failed, 6 accept failed.
     */
    public static int state = 0;
    public DataInputStream input;
    public DataOutputStream output;
    public StreamConnection connection;
    private ServiceRecord record;
    private LocalDevice localDevice;
    public StreamConnectionNotifier notifier;
    public Thread thread;
    public boolean running;
    public Vector messages;
    public static String pendingMessage = null;

    /**
     * The thread clears its own reference when it ends, so a following start() waits for it.
     */
    public final void stop() {
        // Cleared first so the loop ends after its current step.
        this.running = false;
        this.closeLink();
    }

    public final void start() {
        if (this.thread != null) {
            try {
                // Waits for the previous worker so it cannot run alongside the new one.
                this.thread.join();
                while (this.thread != null) {
                    Thread.sleep(100L);
                }
            }
            catch (Exception exception) {}
        }
        // The state is reset here and not in stop(), so pollMessage() keeps reporting the last
        // state until the next start. A message the last link did not send, such as its shutdown
        // notice, is dropped.
        state = 0;
        pendingMessage = null;
        this.messages = new Vector();
        this.running = true;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void run() {
        try {
            try {
                // A short pause before the first state step.
                Thread.sleep(20L);
            }
            catch (Exception exception) {}
            // Unlike the client, this loop has no sleep, so state 2 is paced only by the blocking
            // read.
            while (this.running) {
                switch (state) {
                    case 0: {
                        try {
                            // Sets state 1 on success; any exception becomes state 4.
                            this.openServer();
                            break;
                        }
                        catch (Exception exception) {
                            state = 4;
                            break;
                        }
                    }
                    case 1: {
                        try {
                            // acceptAndOpen blocks until a client connects; a failure becomes
                            // state 6.
                            this.acceptClient();
                            break;
                        }
                        catch (Exception exception) {
                            state = 6;
                            break;
                        }
                    }
                    case 2: {
                        try {
                            // Reading first matches the client, which writes before it reads.
                            this.receive();
                            this.sendPending();
                            break;
                        }
                        catch (Exception exception) {
                            state = 5;
                            break;
                        }
                    }
                    case 3: {
                        // State 3 stays set, so the closing notice is queued again and sent after
                        // each read until an exchange fails or running is cleared.
                        BluetoothServer.setPendingMessage("CERRANDO_SERVER");
                        try {
                            this.receive();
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
                        break;
                    }
                    case 6: {
                        this.messages.addElement("CLIENTE_ERROR");
                        this.running = false;
                    }
                }
            }
        }
        catch (Exception exception) {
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
     * Returns the newest message other than "CLIENTE_IDLE" and removes the messages it read.
     * When only idle markers are queued, the loop ends at index 0 and an idle marker is returned.
     * Returns null when nothing is queued.
     */
    public final String pollMessage() {
        int index;
        if (state == 0) {
            return "CREANDO_SERVER";
        }
        // States 0 and 1 report progress strings without touching the queue.
        if (state == 1) {
            return "ESPERANDO_CLIENTES";
        }
        int count = 0;
        if (this.messages != null) {
            count = this.messages.size();
        }
        if (count > 0) {
            String message = "";
            // For example, "B", "CLIENTE_IDLE" returns "B" and removes both.
            for (index = count - 1; index >= 0; --index) {
                message = (String)this.messages.elementAt(index);
                if (!message.equals("CLIENTE_IDLE")) break;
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
        // A null is ignored, and a newer message replaces one not yet sent.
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
        synchronized (BluetoothServer.class) {
            message = pendingMessage;
            pendingMessage = null;
        }
        if (message != null) {
            this.output.writeUTF(message);
            this.output.flush();
        } else {
            // Sent when nothing is queued, so the client's blocking read always gets a reply.
            this.output.writeUTF("SERVER_IDLE");
            this.output.flush();
        }
    }

    private void receive() throws Exception {
        String message = this.input.readUTF();
        if (message != null) {
            this.messages.addElement(message);
        }
    }

    private void openServer() throws Exception {
        this.localDevice = LocalDevice.getLocalDevice();
        // GIAC makes the device visible to the client's general inquiry.
        this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
        // A btspp URL with this UUID creates the serial port service that the client searches for.
        this.notifier = (StreamConnectionNotifier)Connector.open(new StringBuffer().append("btspp://localhost:").append(SERVICE_UUID).append(";name=").append("Servidor Khet Game").append(";authorize=false").toString());
        this.record = this.localDevice.getRecord(this.notifier);
        DataElement attributeValue = new DataElement(DataElement.DATSEQ);
        // Stores an empty data element sequence under the attribute id that the client requests.
        this.record.setAttributeValue(9029, attributeValue);
        this.record.setDeviceServiceClasses(4194304);
        state = 1;
    }

    private void acceptClient() throws Exception {
        // Blocks until a client connects.
        this.connection = this.notifier.acceptAndOpen();
        RemoteDevice.getRemoteDevice(this.connection);
        this.input = this.connection.openDataInputStream();
        this.output = this.connection.openDataOutputStream();
        state = 2;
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
        // The notifier is closed and cleared, so the next run registers the service anew in state
        // 0.
        if (this.notifier != null) {
            try {
                this.notifier.close();
            }
            catch (Exception exception) {
                // empty catch block
            }
            this.notifier = null;
        }
        this.localDevice = null;
        this.record = null;
        System.gc();
    }
}
