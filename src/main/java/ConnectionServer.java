/*
 * Accepts Bluetooth L2CAP clients on a background thread and wraps each one in a numbered
 * BtSession kept in clients. removeClient and disconnectAll tear sessions down, and removeClient
 * also tells the owning ServerBroadcaster.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

public final class ConnectionServer implements Runnable {

	ServerBroadcaster owner;
	private L2CAPConnectionNotifier notifier = null;
	private Vector clients ;

	private int connectionCount = 0;
	

	public ConnectionServer(ServerBroadcaster owner) {
		this.owner = owner;
		this.clients = new Vector();
	}

	/**
	 * Only appends to the session's outgoing queue and does not send anything itself.
	 */
	public static void queuePacket(BtSession client, Message p) {
		client.outQueue.addElement(p);
	}

	public final void run() {
		try {
			
			LocalDevice localdevice = LocalDevice.getLocalDevice();
			localdevice.setDiscoverable(DiscoveryAgent.GIAC);
			this.notifier = (L2CAPConnectionNotifier) Connector.open(
					"btl2cap://" + "localhost:" + "1020304050d0708093a1b121d1e1f101" + ";TransmitMTU=672");

			try {
				while (true) {
					L2CAPConnection conn = (L2CAPConnection) this.notifier
							.acceptAndOpen();

					// Numbers start at 1 and are never reused, even after a client leaves.
					this.connectionCount++;

					BtSession newClient = new BtSession();

					newClient.attach(conn, this.connectionCount, this);

					this.clients.addElement(newClient);

				}
			} catch (IOException e) {
			
			}
		} catch (Exception e) {
			
		}
	}

	public final void removeClient(BtSession old) {
		old.disconnect();
		this.clients.removeElement(old);
		this.owner.removeSession(old);
	}

	public final void disconnectAll() {
		for (int i = 0; i < this.clients.size(); i++) {
			BtSession cs = (BtSession) this.clients.elementAt(i);
			cs.disconnect();
			// The i-- undoes the loop's ++ after each removal, so the loop keeps taking index 0
			// until the list is empty and then closes the listening notifier.
			this.clients.removeElementAt(i);
			i--;
		}
		try {
			this.notifier.close();
		} catch (IOException e) {
		}
	}
}
