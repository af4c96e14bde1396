/*
 * Acts as the client end of an L2CAP link: it finds nearby devices, searches a chosen device for a
 * matching service, opens the connection and then reads incoming messages. connect hands the
 * client to an InquiryStarter on a new thread; deviceDiscovered fills the device list, and
 * inquiryCompleted moves to state 2. searchServices sets state 3 and queries one device;
 * servicesDiscovered keeps the first L2CAP record, and serviceSearchCompleted then starts run on a
 * new thread. run opens the link, sets state 4, starts a PacketQueueWorker and loops receiving
 * until the state changes or a read fails.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

//" BT CLIENT
public final class BluetoothClient implements Runnable, DiscoveryListener {
    private L2CAPConnection connection;
    /**
     * Progress code as set here: 0 idle, 2 after the device scan, 3 while searching services, 4
     * while connected; only 4 allows enqueue and keeps the receive loop running.
     */
    private int state;
    private ServiceRecord serviceRecord;
    /**
     * When already set, run reuses this URL instead of asking serviceRecord for one.
     */
    private String connectionUrl;
    private DiscoveryAgent discoveryAgent;
    /**
     * Devices in the order they were reported; searchServices picks one by its position.
     */
    private final Vector devices;
    /**
     * Set once servicesDiscovered accepts an L2CAP record; serviceSearchCompleted starts run only
     * when it is true.
     */
    private boolean servicesFound;
    private final ClientPacketHandler listener;
    /**
     * Created on each successful connect in run, so it is null before then; the state check in
     * enqueue guards against that.
     */
    private Vector outQueue;
    public int transmitMtu;
    private int receiveMtu;

    public final void enqueue(Message packet) {
        if (this.state != 4) {
            throw new IllegalStateException("**start Server before send data");
        } else {
            // With more than three packets waiting the whole queue is dropped, so after adding it
            // never holds more than four; with four queued, all are removed and the new packet
            // leaves one.
            if (this.outQueue.size() > 3) {
                this.outQueue.removeAllElements();
            }

            this.outQueue.addElement(packet);
        }
    }

    public BluetoothClient(ClientPacketHandler listener) {
        this.connection = null;
        this.state = 0;
        this.devices = new Vector();
        this.servicesFound = false;
        this.listener = listener;
    }

    public final void connect() {
        new Thread(new InquiryStarter(this)).start();
    }

    public final void searchServices(int deviceIndex) {
        // Cleared so that only this search's results decide whether run is started.
        this.servicesFound = false;
        this.state = 3;

        try {
            RemoteDevice device;
            // An index outside the vector throws here and is reported by the outer catch.
            if ((device = (RemoteDevice)this.devices.elementAt(deviceIndex)) == null) {
                System.out.println("**No remote device!");
            } else {
                UUID[] uuids = new UUID[]{new UUID(256L), new UUID("1020304050d0708093a1b121d1e1f101", false)};

                try {
                    // Results arrive later through servicesDiscovered and serviceSearchCompleted.
                    this.discoveryAgent.searchServices(null, uuids, device, this);
                } catch (BluetoothStateException e) {
                    System.out.println("**Exception (b6): " + e);
                }
            }
        } catch (Exception e) {
            System.out.println("**Exception (b7): " + e);
        }
    }

    public final void run() {
        try {
            int colon;
            String protocol;
            if (this.connectionUrl != null) {
                colon = this.connectionUrl.indexOf(':');
                // The protocol is the text before the first colon; anything other than btl2cap
                // stops before opening.
                if (!(protocol = this.connectionUrl.substring(0, colon)).equals("btl2cap")) {
                    System.out.println("**Wrong protocol: " + protocol);
                    return;
                }
            } else if (this.serviceRecord != null) {
                // Stored in connectionUrl, so a later run takes the first branch.
                this.connectionUrl = this.serviceRecord.getConnectionURL(ServiceRecord.AUTHENTICATE_NOENCRYPT, false);
                colon = this.connectionUrl.indexOf(':');
                if (!(protocol = this.connectionUrl.substring(0, colon)).equals("btl2cap")) {
                    System.out.println("**Wrong protocol: " + protocol);
                    return;
                }
            } else {
                System.out.println("**No record!");
                return;
            }

            this.connection = (L2CAPConnection)Connector.open(this.connectionUrl);
            this.transmitMtu = this.connection.getTransmitMTU();
            this.receiveMtu = this.connection.getReceiveMTU();
            this.outQueue = new Vector();
            // Must be set before anything calls enqueue, which throws in any other state.
            this.state = 4;
            System.out.println("CLIENT CONNECT SUCCESS");
            ConnectingScreen.connected = true;
            new Thread(new PacketQueueWorker(this)).start();
        } catch (Exception e) {
            System.out.println("**client init exception");
            // If setup fails before state 4, the loop below is skipped and the final cleanup sets
            // the screen state.
            this.closeConnection();
        }

        try {
            while (this.state == 4) {
                // Polling ready() lets the loop notice a state change instead of waiting in a
                // read; yield keeps the idle wait from starving other threads.
                if (this.connection.ready()) {
                    Message packet = PacketIO.receive(this.connection, this.receiveMtu);

                    try {
                        this.listener.handleMessage(packet);
                    } catch (Exception e) {
                        // a failing handler must not stop the receive loop
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (Exception e) {
            this.closeConnection();
            GameCanvas.screenState = 4;
            return;
        } catch (Throwable t) {
            this.closeConnection();
            throw t;
        }

        this.closeConnection();
        GameCanvas.screenState = 4;
    }

    public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        try {
            // The name is fetched first, so a device whose name lookup throws is left out of both
            // lists.
            DeviceListScreen.addDevice(device.getFriendlyName(false));
            this.devices.addElement(device);
        } catch (Exception e) {
        }

    }

    public final void inquiryCompleted(int discoveryType) {
        this.state = 2;
        DeviceListScreen.scanFinished = true;
    }

    public final void serviceSearchCompleted(int transId, int respCode) {
        if (this.servicesFound) {
            new Thread(this).start();
        }

    }

    public final void servicesDiscovered(int transId, ServiceRecord[] records) {
        // Once a record is chosen, later batches from the same search are ignored.
        if (this.servicesFound) {
        } else {
            for(int r = 0; r < records.length; ++r) {
                try {
                    int[] attributeIds = records[r].getAttributeIDs();

                    int index;
                    for(index = 0; index < attributeIds.length; ++index) {
                        System.out.println(" " + attributeIds[index]);
                    }

                    // Only the protocol prefix is checked here; run asks the chosen record for its
                    // URL again with authentication.
                    String url = records[r].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                    index = url.indexOf(':');
                    String protocol = url.substring(0, index);
                    if (protocol.equals("btl2cap")) {
                        this.serviceRecord = records[r];
                        this.servicesFound = true;
                        break;
                    }
                } catch (Exception e) {
                    System.out.println("**Exception (b5): " + e);
                }
            }
        }
    }

    public final void reset() {
        // A running receive loop stops at its next state check and then closes the link.
        this.state = 0;
    }

    private void closeConnection() {
        // Nulling the field makes repeated calls do nothing; close errors are ignored.
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (IOException e) {
            }

            this.connection = null;
        }
    }

    /**
     * Package-level static accessors expose private fields to other classes in the package.
     */
    static void setState(BluetoothClient client, int newState) {
        client.state = newState;
    }

    static void setDiscoveryAgent(BluetoothClient client, DiscoveryAgent agent) {
        client.discoveryAgent = agent;
    }

    static DiscoveryAgent getDiscoveryAgent(BluetoothClient client) {
        return client.discoveryAgent;
    }

    static int getState(BluetoothClient client) {
        return client.state;
    }

    static Vector getOutQueue(BluetoothClient client) {
        return client.outQueue;
    }

    static L2CAPConnection getConnection(BluetoothClient client) {
        return client.connection;
    }
}
