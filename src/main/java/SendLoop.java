/**
 * Drains a session's send queue in order onto its connection while the session state stays 2,
 * yielding between passes; any send exception ends the loop after printing a line.
 */
final class SendLoop implements Runnable {
  private BtSession session;

  SendLoop(BtSession session) {
    this.session = session;
  }

  public final void run() {
    try {
      while (session.state == 2) {
        while (session.outQueue.size() > 0) {
          Message msg = (Message) session.outQueue.firstElement();
          session.outQueue.removeElementAt(0);
          PacketIO.send(session.connection, msg);
        }

        Thread.yield();
      }

    } catch (Exception ex) {
      System.out.println(new StringBuffer("**Session").append(session.slotIndex).append("send thread fail. This may not happen :(").toString());
    }
  }
}
