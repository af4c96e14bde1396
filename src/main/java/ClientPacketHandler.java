/** Client-side handler for packets from the race server. */
public final class ClientPacketHandler {
  /**
   * Created with a reference back to this handler. Message types 2 and 3 reset it, and SeatTable
   * queues its avatar-change requests through it.
   */
  public BluetoothClient transport = new BluetoothClient(this);

  /**
   * Each case reads its fields in the same order the server wrote them, so a read added or removed
   * here must match ServerBroadcaster. Unknown types simply return.
   */
  public final void handleMessage(Message msg) {
    switch (msg.getType()) {
      // Sent by the server when the login name matches a name already in a seat.
      case 2:
        transport.reset();
        GameCanvas.screenState = 4;
        GameCanvas.showMessage("Xin đặt tên khác");
        return;

      // Sent when the server has no empty seat left.
      case 3:
        transport.reset();
        GameCanvas.screenState = 4;
        GameCanvas.showMessage("Server đã đầy người");
        return;

      // Sets both the cursor and localSeat, so the seat table highlight starts on this client's
      // own row.
      case 4:
        SeatTable.selectedRow = SeatTable.localSeat = MessageCodec.readInt(msg);
        return;

      // One message arrives per seat, in the order seat, type, avatar, name, matching
      // sendSlotStates.
      case 5:
        int seat = MessageCodec.readInt(msg);
        SeatTable.slots[seat].type = MessageCodec.readInt(msg);
        SeatTable.slots[seat].imageIndex = MessageCodec.readInt(msg);
        SeatTable.slots[seat].name = MessageCodec.readString(msg);
        return;

      // Carries the course number the host chose (courseIndex + 1). After a one-second wait it
      // runs the same start sequence the host runs in SeatTable.handleInput.
      case 7:
        try {
          Thread.sleep(1000L);
        } catch (InterruptedException ex) {
        }
        GameCanvas.clearKeys();
        GameCanvas.screenState = 2;
        CMidlet.startMode = 1;
        CMidlet.startLevel = MessageCodec.readInt(msg);
        RaceGame.phase = -1;
        RaceGame.phaseTimer = 0;
        MessageBanner.show("", "sẵn sàng", 10000);
        new Thread(CMidlet.instance).start();
        return;

      // Sent by checkAllReady once every seated client is ready; it sets the same phase and timer
      // values the host sets.
      case 9:
        RaceGame.phase = 0;
        RaceGame.phaseTimer = 0;
        return;

      // The fields follow sendSlotUpdate's write order; the final boolean is the server's
      // immediate flag.
      case 10:
        int slot = MessageCodec.readInt(msg);
        RaceGame.racers[slot].state = MessageCodec.readInt(msg);
        RaceGame.racers[slot].facing = MessageCodec.readInt(msg);
        RaceGame.racers[slot].x = MessageCodec.readInt(msg);
        RaceGame.racers[slot].y = MessageCodec.readInt(msg);
        RaceGame.racers[slot].velocityX = MessageCodec.readInt(msg);
        RaceGame.racers[slot].velocityY = MessageCodec.readInt(msg);
        RaceGame.racers[slot].distance = MessageCodec.readInt(msg);
        RaceGame.racers[slot].animTick = MessageCodec.readInt(msg);
        RaceGame.racers[slot].manual = MessageCodec.readBoolean(msg);
        return;

      // The racer's pendingHit becomes the item's width value, which then indexes
      // Hero.attackNames. Only the local player sees the banner.
      case 11:
        int attacker = MessageCodec.readInt(msg);
        int item = MessageCodec.readInt(msg);
        RaceGame.racers[attacker].pendingHit = RaceGame.items[item].width;
        RaceGame.items[item].height = 200;
        if (attacker == RaceGame.playerIndex) {
          MessageBanner.show("bấm phím giữa để", Hero.attackNames[RaceGame.racers[attacker].pendingHit], 200);
        }
        return;

      // Java evaluates arguments left to right, so the five reads follow broadcastBomb's order:
      // bomb index, x, y, x velocity, y velocity.
      case 12:
        int shooter = MessageCodec.readInt(msg);
        RaceGame.racers[shooter].pendingHit = -1;
        RaceGame.setBomb(MessageCodec.readInt(msg), MessageCodec.readInt(msg), MessageCodec.readInt(msg), MessageCodec.readInt(msg), MessageCodec.readInt(msg));
        if (shooter == RaceGame.playerIndex) {
          MessageBanner.show("Vừa", Hero.attackNames[0], 10);
        }
        return;

      // The hit bomb is switched off and an explosion starts 8 pixels above it. The victim takes
      // the server's position, state 5 and a knockback: (-facing) << 4, so facing 1 gives -16,
      // with upward speed -10.
      case 13:
        int victim = MessageCodec.readInt(msg);
        int bomb = MessageCodec.readInt(msg);
        RaceGame.bombs[bomb].active = 0;
        RaceGame.startExplosion(RaceGame.bombs[bomb].x, RaceGame.bombs[bomb].y - 8);
        RaceGame.racers[victim].x = MessageCodec.readInt(msg);
        RaceGame.racers[victim].y = MessageCodec.readInt(msg);
        RaceGame.racers[victim].state = 5;
        RaceGame.racers[victim].velocityX = -RaceGame.racers[victim].facing << 4;
        RaceGame.racers[victim].velocityY = -10;
        return;

      // The four reads follow broadcastBlade's order: blade index, x, y, x velocity.
      case 15:
        int whacker = MessageCodec.readInt(msg);
        RaceGame.racers[whacker].pendingHit = -1;
        RaceGame.setBlade(MessageCodec.readInt(msg), MessageCodec.readInt(msg), MessageCodec.readInt(msg), MessageCodec.readInt(msg));
        if (whacker == RaceGame.playerIndex) {
          MessageBanner.show("Vừa", Hero.attackNames[1], 10);
        }
        return;

      // Same knockback as type 13, but driven by a blade and its posX and posY.
      case 16:
        int hurt = MessageCodec.readInt(msg);
        int blade = MessageCodec.readInt(msg);
        RaceGame.blades[blade].active = 0;
        RaceGame.startExplosion(RaceGame.blades[blade].posX, RaceGame.blades[blade].posY - 8);
        RaceGame.racers[hurt].x = MessageCodec.readInt(msg);
        RaceGame.racers[hurt].y = MessageCodec.readInt(msg);
        RaceGame.racers[hurt].state = 5;
        RaceGame.racers[hurt].velocityX = -RaceGame.racers[hurt].facing << 4;
        RaceGame.racers[hurt].velocityY = -10;
        return;

      // The timer value 50 matches what the server sets when it handles the boost request.
      case 17:
        int boosted = MessageCodec.readInt(msg);
        RaceGame.racers[boosted].pendingHit = -1;
        RaceGame.racers[boosted].boostTimer = 50;
        if (boosted == RaceGame.playerIndex) {
          MessageBanner.show("Vừa", Hero.attackNames[1], 10);
        }
        return;

      // The place indexes finishOrder. Only the local player's own finish sets raceOver; control
      // then reaches default and returns.
      case 19:
        int finishedRacer = MessageCodec.readInt(msg);
        int place = MessageCodec.readInt(msg);
        RaceGame.racers[finishedRacer].stopped = true;
        RaceGame.finishOrder[place] = finishedRacer;
        if (finishedRacer == RaceGame.playerIndex) {
          MessageBanner.show("", "về đích", 100);
          RaceGame.raceOver = true;
        }

      default:
        return;
    }
  }
}
