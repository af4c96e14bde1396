import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.L2CAPConnection;

/**
 * A connected client's L2CAP link, send queue and state (0 = closed, 2 = connected).
 */
public final class BtSession {
  private ConnectionServer listener;
  public int slotIndex;
  public L2CAPConnection connection = null;
  public Vector outQueue;
  public int state = 0;
  public int rxMtu;
  public int txMtu;

  public final void disconnect() {
    // State is cleared before closing, so the send loop stops even when close throws.
    state = 0;
    try {
      connection.close();
    } catch (IOException ex) {
    }
  }

  /** Attaches an accepted connection and launches the send thread plus the reader for this slot. */
  public final void attach(L2CAPConnection connection, int slotIndex, ConnectionServer listener) {
    this.listener = listener;
    this.connection = connection;
    this.slotIndex = slotIndex;
    outQueue = new Vector();
    state = 2;
    // If the MTU query throws, both sizes keep their earlier values, which are 0 on a new session.
    try {
      txMtu = connection.getTransmitMTU();
      rxMtu = connection.getReceiveMTU();
    } catch (Exception ex) {
    }
    // State is already 2 here; the send loop exits as soon as it sees any other value.
    new Thread(new SendLoop(this)).start();
    new Thread(new ReceiveLoop(this)).start();
  }

  static ConnectionServer getListener(BtSession session) {
    return session.listener;
  }
}
