/*
 * Runs the server side of the lobby and race, mapping each client BtSession to a Slot (seat index
 * plus ready flag) and mirroring seat changes into SeatTable. Incoming messages enter
 * handleMessage; replies and broadcasts are built with MessageCodec and handed to
 * ConnectionServer.queuePacket one client at a time. A login claims the first empty seat or is
 * refused with type 2 or 3 and removed later on another thread. Racer updates are applied locally
 * and then relayed to the other clients, and attack requests create the projectile locally before
 * broadcasting it. The write order in each sender must match the reads in ClientPacketHandler.
 */
import java.util.Enumeration;
import java.util.Hashtable;

/** Server side of a multiplayer race: keeps the client sessions table and sends game state to the clients. */
public final class ServerBroadcaster {
  /**
   * Created in the constructor with a reference back to this broadcaster.
   */
  ConnectionServer connectionServer;
  /**
   * Keys are BtSession objects and values are Slot records; only seated clients are added, so
   * refused logins never appear here.
   */
  public Hashtable sessions = new Hashtable();

  public ServerBroadcaster() {
    connectionServer = new ConnectionServer(this);
  }

  /**
   * Does nothing for sessions that are not in the table, such as refused logins. Otherwise it
   * empties the seat and resends all seats to the clients that remain.
   */
  public final void removeSession(BtSession session) {
    if (sessions.containsKey(session)) {
      int seat = ((Slot) sessions.get(session)).index;
      SeatTable.slots[seat].type = 1;
      SeatTable.slots[seat].imageIndex = -1;
      SeatTable.slots[seat].name = "";
      sessions.remove(session);
      sendSlotStates();
    }
  }

  /**
   * Server-side packet dispatch. A racer update from a client is applied locally first and then
   * relayed to every other client.
   */
  public final void handleMessage(BtSession session, Message msg) {
    switch (msg.getType()) {
      // The name check covers all four seats, including the host and bots, so a client named
      // "botA" is refused while bot seat 0 holds that name.
      case 1:
        String clientName = MessageCodec.readString(msg);
        System.out.println(new StringBuffer("client login username=").append(clientName).toString());

        for (int i = 0; i < 4; ++i) {
          if (clientName.equals(SeatTable.slots[i].name)) {
            // The refusal is queued first, and removal is handed to DelayedRemoval on its own
            // thread.
            ConnectionServer.queuePacket(session, new Message(2));
            removeLater(session);
            return;
          }
        }

        // Takes the lowest empty seat (type 1); if seat 0 is human, seat 1 a bot and seat 2 empty,
        // the client gets seat 2.
        int freeSeat = -1;

        for (int i = 0; i < 4; ++i) {
          if (SeatTable.slots[i].type == 1) {
            freeSeat = i;
            break;
          }
        }

        if (freeSeat == -1) {
          ConnectionServer.queuePacket(session, new Message(3));
          removeLater(session);
          return;
        }

        // The session is stored before sendSlotStates runs, so the new client also receives the
        // full seat list after its type 4 reply. Its avatar starts equal to its seat number.
        Slot seat = new Slot();
        seat.index = freeSeat;
        sessions.put(session, seat);
        SeatTable.slots[freeSeat].imageIndex = freeSeat;
        SeatTable.slots[freeSeat].type = 2;
        SeatTable.slots[freeSeat].name = clientName;
        Message accepted = new Message(4);
        MessageCodec.writeInt(freeSeat, accepted);
        ConnectionServer.queuePacket(session, accepted);
        sendSlotStates();
        System.out.println(new StringBuffer("ONE CLIENT ACCEPT name=").append(clientName).append(" slot=").append(freeSeat).toString());
        return;

      // Ignored for unseated sessions and for avatars outside 0..3. Two seats may pick the same
      // avatar here; that is caught only when the host presses start.
      case 6:
        if (sessions.containsKey(session)) {
          int index = ((Slot) sessions.get(session)).index;
          int imageChoice = MessageCodec.readInt(msg);
          if (imageChoice >= 0 && imageChoice <= 3) {
            SeatTable.slots[index].imageIndex = imageChoice;
            sendSlotStates();
          }
        }

        return;

      // Marks the sender ready, then checks whether the whole table is ready.
      case 8:
        if (sessions.containsKey(session)) {
          ((Slot) sessions.get(session)).active = true;
          checkAllReady();
        }

        return;

      // Reads in sendSlotUpdate's field order, then relays the update to every client except the
      // sender, passing on the sender's manual flag.
      case 10:
        int racer = MessageCodec.readInt(msg);
        RaceGame.racers[racer].state = MessageCodec.readInt(msg);
        RaceGame.racers[racer].facing = MessageCodec.readInt(msg);
        RaceGame.racers[racer].x = MessageCodec.readInt(msg);
        RaceGame.racers[racer].y = MessageCodec.readInt(msg);
        RaceGame.racers[racer].velocityX = MessageCodec.readInt(msg);
        RaceGame.racers[racer].velocityY = MessageCodec.readInt(msg);
        RaceGame.racers[racer].distance = MessageCodec.readInt(msg);
        RaceGame.racers[racer].animTick = MessageCodec.readInt(msg);
        RaceGame.racers[racer].manual = MessageCodec.readBoolean(msg);
        sendSlotExcept(racer, session, RaceGame.racers[racer].manual);
        return;

      // pendingHit picks the action: 0 bomb, 1 blade, 2 boost. A bomb starts 8 pixels behind the
      // racer and moves back, so facing 1 at x 100 gives x 92 and x velocity -4. A blade starts 16
      // ahead and moves 16 forward. A negative index from addBomb or addBlade means nothing is
      // broadcast.
      case 14:
        int shooter = MessageCodec.readInt(msg);
        if (RaceGame.racers[shooter].pendingHit == 0) {
          int xPos = RaceGame.racers[shooter].x - (RaceGame.racers[shooter].facing << 3);
          int yPos = RaceGame.racers[shooter].y - 10;
          int xVel = -(RaceGame.racers[shooter].facing << 2);
          int newBombIdx = RaceGame.addBomb(xPos, yPos, xVel, 0);
          if (newBombIdx >= 0) {
            CMidlet.server.broadcastBomb(shooter, newBombIdx, xPos, yPos, xVel, 0);
          }
        } else if (RaceGame.racers[shooter].pendingHit == 1) {
          int xPos = RaceGame.racers[shooter].x + (RaceGame.racers[shooter].facing << 4);
          int yPos = RaceGame.racers[shooter].y - 10;
          int xVel = RaceGame.racers[shooter].facing << 4;
          int newBladeIdx = RaceGame.addBlade(xPos, yPos, xVel);
          if (newBladeIdx >= 0) {
            CMidlet.server.broadcastBlade(shooter, newBladeIdx, xPos, yPos, xVel);
          }
        } else if (RaceGame.racers[shooter].pendingHit == 2) {
          RaceGame.racers[shooter].boostTimer = 50;
          CMidlet.server.broadcastBoost(shooter);
        }

        // Always cleared, so a repeated request after the first does nothing.
        RaceGame.racers[shooter].pendingHit = -1;
    }
  }

  /**
   * Skips only the session that sent the update, comparing with equals.
   */
  private void sendSlotExcept(int racer, BtSession sourceSession, boolean isManual) {
    Enumeration clients = sessions.keys();

    while (clients.hasMoreElements()) {
      BtSession client;
      if (!(client = (BtSession) clients.nextElement()).equals(sourceSession)) {
        sendSlotUpdate(client, racer, isManual);
      }
    }
  }

  /**
   * Ready means every stored Slot is active; an empty table counts as ready. It then sends type 9
   * to each client and starts phase 0 locally.
   */
  public final void checkAllReady() {
    boolean allReady = true;

    for (Enumeration clients = sessions.keys(); clients.hasMoreElements(); ) {
      if (((Slot) sessions.get(clients.nextElement())).active) continue;

      allReady = false;
      break;
    }

    if (allReady) {
      for (Enumeration countdown = sessions.keys(); countdown.hasMoreElements(); ) {
        BtSession client = (BtSession) countdown.nextElement();
        ConnectionServer.queuePacket(client, new Message(9));
      }

      RaceGame.phase = 0;
      RaceGame.phaseTimer = 0;
    }
  }

  /**
   * Sends the racer's state to every client, and the immediate flag becomes the message's final
   * boolean.
   */
  public final void broadcastSlot(int index, boolean immediate) {
    Enumeration clients = sessions.keys();

    while (clients.hasMoreElements()) {
      sendSlotUpdate((BtSession) clients.nextElement(), index, immediate);
    }
  }

  /**
   * The write order must match type 10 handling in ClientPacketHandler and in handleMessage.
   */
  private void sendSlotUpdate(BtSession client, int index, boolean immediate) {
    Message msg = new Message(10);
    MessageCodec.writeInt(index, msg);
    MessageCodec.writeInt(RaceGame.racers[index].state, msg);
    MessageCodec.writeInt(RaceGame.racers[index].facing, msg);
    MessageCodec.writeInt(RaceGame.racers[index].x, msg);
    MessageCodec.writeInt(RaceGame.racers[index].y, msg);
    MessageCodec.writeInt(RaceGame.racers[index].velocityX, msg);
    MessageCodec.writeInt(RaceGame.racers[index].velocityY, msg);
    MessageCodec.writeInt(RaceGame.racers[index].distance, msg);
    MessageCodec.writeInt(RaceGame.racers[index].animTick, msg);
    MessageCodec.writeBoolean(immediate, msg);
    ConnectionServer.queuePacket(client, msg);
  }

  /**
   * Each client gets four type 5 messages, one per seat, so three clients receive twelve messages
   * in total.
   */
  public final void sendSlotStates() {
    Enumeration clients = sessions.keys();

    while (clients.hasMoreElements()) {
      BtSession client = (BtSession) clients.nextElement();

      for (int s = 0; s < 4; ++s) {
        Message msg = new Message(5);
        MessageCodec.writeInt(s, msg);
        MessageCodec.writeInt(SeatTable.slots[s].type, msg);
        MessageCodec.writeInt(SeatTable.slots[s].imageIndex, msg);
        MessageCodec.writeString(SeatTable.slots[s].name, msg);
        ConnectionServer.queuePacket(client, msg);
      }
    }
  }

  /**
   * SeatTable passes courseIndex + 1, which clients store as startLevel.
   */
  public final void broadcastRound(int nextCourse) {
    Enumeration clients = sessions.keys();

    while (clients.hasMoreElements()) {
      BtSession client = (BtSession) clients.nextElement();
      Message msg = new Message(7);
      MessageCodec.writeInt(nextCourse, msg);
      ConnectionServer.queuePacket(client, msg);
    }
  }

  private void removeLater(BtSession session) {
    new Thread(new DelayedRemoval(this, session)).start();
  }

  /**
   * One Message instance is queued to every client; the last value written is always 0.
   */
  public final void broadcastBomb(int racer, int bomb, int xPos, int yPos, int xVel, int yVel) {
    Message msg = new Message(12);

    MessageCodec.writeInt(racer, msg);
    MessageCodec.writeInt(bomb, msg);
    MessageCodec.writeInt(xPos, msg);
    MessageCodec.writeInt(yPos, msg);
    MessageCodec.writeInt(xVel, msg);
    MessageCodec.writeInt(0, msg);
    Enumeration clients = sessions.keys();

    while (clients.hasMoreElements()) {
      ConnectionServer.queuePacket((BtSession) clients.nextElement(), msg);
    }
  }

  /**
   * Field order: racer, blade index, x, y, x velocity.
   */
  public final void broadcastBlade(int racer, int blade, int xPos, int yPos, int xVel) {
    Message msg = new Message(15);

    MessageCodec.writeInt(racer, msg);
    MessageCodec.writeInt(blade, msg);
    MessageCodec.writeInt(xPos, msg);
    MessageCodec.writeInt(yPos, msg);
    MessageCodec.writeInt(xVel, msg);
    Enumeration clients = sessions.keys();

    while (clients.hasMoreElements()) {
      ConnectionServer.queuePacket((BtSession) clients.nextElement(), msg);
    }
  }

  /**
   * Clients set the racer's boostTimer to 50 and clear its pendingHit.
   */
  public final void broadcastBoost(int racer) {
    Message msg = new Message(17);

    MessageCodec.writeInt(racer, msg);
    Enumeration clients = sessions.keys();

    while (clients.hasMoreElements()) {
      ConnectionServer.queuePacket((BtSession) clients.nextElement(), msg);
    }
  }

  /**
   * Clients store the item's width as the racer's pendingHit.
   */
  public final void broadcastItem(int racer, int item) {
    Message msg = new Message(11);

    MessageCodec.writeInt(racer, msg);
    MessageCodec.writeInt(item, msg);
    Enumeration clients = sessions.keys();

    while (clients.hasMoreElements()) {
      ConnectionServer.queuePacket((BtSession) clients.nextElement(), msg);
    }
  }

  /**
   * On clients the rank indexes finishOrder and marks the racer stopped.
   */
  public final void broadcastGoal(int racer, int rank) {
    Message msg = new Message(19);

    MessageCodec.writeInt(racer, msg);
    MessageCodec.writeInt(rank, msg);
    Enumeration clients = sessions.keys();

    while (clients.hasMoreElements()) {
      ConnectionServer.queuePacket((BtSession) clients.nextElement(), msg);
    }
  }
}
