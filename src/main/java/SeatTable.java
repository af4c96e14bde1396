/*
 * Runs the four-seat lobby before a Bluetooth race: it keeps each seat's type, name and avatar,
 * moves a cursor over four rows and two columns, and draws the table. setupSlots must run first,
 * because it creates the slots array that handleInput and render read. The host edits seat types
 * and avatars and pushes each change to clients through CMidlet.server.sendSlotStates. A client
 * may only cycle its own avatar, by queuing a type 6 request, and sees the result once the server
 * echoes the slot states back. The host's start key checks the avatars and then launches the race
 * on every device.
 */
import javax.microedition.lcdui.Graphics;

public final class SeatTable {
    /**
     * Set by setupSlots; it gates cursor movement, seat editing, the start key and which labels
     * render draws.
     */
    private static boolean isHost;
    /**
     * Stays -1 until a seat is known; a client gets it from setupSlots or later from message type
     * 4.
     */
    public static int localSeat = -1;
    // Labels indexed by SeatSlot.type: 0 = bot, 1 = empty, 2 = human
    private static String[] slotTypeNames = {"bot", "empty", "human"};
    /**
     * Holds four entries once setupSlots has run; the index is the seat number used in every
     * network message.
     */
    public static SeatSlot[] slots;
    // 0 = type column, 1 = character column
    private static int column;
    /**
     * The host clamps it to 0..3. On a client it follows localSeat and can be -1, which is why
     * render checks it before drawing the highlight.
     */
    public static int selectedRow;
    /**
     * Indexed by row, so a bot placed in seat 2 is named "botC".
     */
    private static String[] botNames = {"botA", "botB", "botC", "botD"};

    /**
     * Resets all four seats to empty (type 1, no avatar), then fills the given seat as human with
     * avatar 0. A seat outside 0..3, such as -1, leaves every seat empty. A client is pinned to
     * column 1, the avatar column.
     */
    public static void setupSlots(boolean host, int seat, String name) {
        slots = new SeatSlot[4];

        for(int i = 0; i < 4; ++i) {
            slots[i] = new SeatSlot();
            slots[i].imageIndex = -1;
            slots[i].type = 1;
        }

        isHost = host;
        localSeat = seat;
        selectedRow = seat;
        if (seat >= 0 && seat <= 3) {
            slots[seat].name = name;
            slots[seat].imageIndex = 0;
            slots[seat].type = 2;
        }

        if (!host) {
            column = 1;
        }

        // Loads the avatar images that render draws from RaceGame.avatarImages.
        RaceGame.loadAvatars();
    }

    /**
     * Only the host moves the cursor: keys 2 and 8 change the row and keys 4 and 6 change the
     * column, each clamped at the edges. Every move clears the keys, so a held key gives one step
     * per press.
     */
    public static void handleInput() {
        if (isHost) {
            if (GameCanvas.keys[2]) {
                GameCanvas.clearKeys();
                --selectedRow;
                if (selectedRow < 0) {
                    selectedRow = 0;
                }
            } else if (GameCanvas.keys[8]) {
                GameCanvas.clearKeys();
                ++selectedRow;
                if (selectedRow > 3) {
                    selectedRow = 3;
                }
            } else if (GameCanvas.keys[6]) {
                GameCanvas.clearKeys();
                ++column;
                if (column > 1) {
                    column = 1;
                }
            } else if (GameCanvas.keys[4]) {
                GameCanvas.clearKeys();
                --column;
                if (column < 0) {
                    column = 0;
                }
            }
        }

        // Before starting, any two filled seats with the same avatar block the start; for example,
        // seats 0 and 2 both on avatar 1 show the message. Pairs where either side is -1 are
        // skipped.
        if (isHost && GameCanvas.keys[12]) {
            for(int i = 0; i < 4; ++i) {
                for(int j = 0; j < 4; ++j) {
                    if (slots[i].imageIndex != -1 && slots[j].imageIndex != -1 && i != j && slots[i].imageIndex == slots[j].imageIndex) {
                        GameCanvas.showMessage("Phải chọn các nhân vật khác nhau");
                        return;
                    }
                }
            }

            GameCanvas.clearKeys();
            // Clients receive courseIndex + 1 as message type 7, and the host then runs the same
            // start steps locally that ClientPacketHandler runs for that type.
            CMidlet.server.broadcastRound(RaceGame.courseIndex + 1);
            GameCanvas.screenState = 2;
            CMidlet.startMode = 1;
            CMidlet.startLevel = RaceGame.courseIndex + 1;
            RaceGame.phase = -1;
            RaceGame.phaseTimer = 0;
            MessageBanner.show("", "sẵn sàng", 10000);
            new Thread(CMidlet.instance).start();
        }

        // Key 5 acts on the current column.
        if (GameCanvas.keys[5]) {
            GameCanvas.clearKeys();
            // In the type column the host toggles empty to bot and bot to empty; human seats (type
            // 2) are left alone. A new bot gets the row's name and an avatar equal to its row, so
            // row 2 gets avatar 2.
            if (column == 0) {
                if (isHost) {
                    if (slots[selectedRow].type == 1) {
                        slots[selectedRow].type = 0;
                        slots[selectedRow].name = botNames[selectedRow];
                        slots[selectedRow].imageIndex = selectedRow;
                    } else if (slots[selectedRow].type == 0) {
                        slots[selectedRow].type = 1;
                        slots[selectedRow].name = "";
                        slots[selectedRow].imageIndex = -1;
                    }
                    CMidlet.server.sendSlotStates();
                    return;
                }
            } else if (column == 1) {
                // The host cycles a filled seat's avatar through 0..3 and wraps 3 back to 0; empty
                // seats (avatar -1) are skipped.
                if (isHost) {
                    if (slots[selectedRow].imageIndex >= 0) {
                        ++slots[selectedRow].imageIndex;
                        if (slots[selectedRow].imageIndex > 3) {
                            slots[selectedRow].imageIndex = 0;
                        }
                        CMidlet.server.sendSlotStates();
                        return;
                    }
                } else if (selectedRow == localSeat && selectedRow >= 0 && slots[selectedRow].imageIndex >= 0) {
                    int nextImage = slots[selectedRow].imageIndex + 1;
                    if (nextImage > 3) {
                        nextImage = 0;
                    }
                    Message msg = new Message(6);
                    MessageCodec.writeInt(nextImage, msg);
                    CMidlet.client.transport.enqueue(msg);
                }
            }
        }

    }

    /**
     * The background is a checkerboard of 24-pixel tiles that scrolls with frameCounter. The start
     * offset -frameCounter % 24 lies in -23..0, so with frameCounter 30 the tiles start at -6 and
     * still cover the top-left corner. The colour alternates with the parity of column plus row.
     */
    public static void render(Graphics graphics) {
        int col = 0;
        for(int x = -RaceGame.frameCounter % 24; x < GameCanvas.screenWidth; x += 24) {
            int row = 0;

            for(int y = -RaceGame.frameCounter % 24; y < GameCanvas.screenHeight; y += 24) {
                if ((col + row) % 2 == 0) {
                    graphics.setColor(0);
                } else {
                    graphics.setColor(9251);
                }

                graphics.fillRect(x, y, 24, 24);
                ++row;
            }
            ++col;
        }

        // A 20-pixel bar along the bottom holds the soft-key labels. The host always sees start
        // and change; a client sees change only while its cursor is on its own row in column 1.
        graphics.setColor(0);
        graphics.fillRect(0, GameCanvas.screenHeight - 20, GameCanvas.screenWidth, 20);
        if (isHost) {
            TextDrawer.drawText(graphics, "bắt đầu", 4, GameCanvas.screenHeight - 16, 0);
            TextDrawer.drawText(graphics, "đổi", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 16, 2);
        } else if (selectedRow == localSeat && column == 1) {
            TextDrawer.drawText(graphics, "đổi", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 16, 2);
        }

        TextDrawer.drawText(graphics, "thoát", GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 16, 1);
        // The table is 120 pixels wide, centred on centerX, with rows 20 pixels tall starting 3
        // pixels above top. The highlight spans x 11..54 for the type column and 100..120 for the
        // avatar column.
        int top = GameCanvas.centerY - 50;
        FontRenderer.drawString(graphics, "bluetooth", GameCanvas.centerX, top - 25, 2);
        int left = GameCanvas.centerX - 60;
        graphics.setColor(5263440);
        if (column == 0) {
            if (selectedRow >= 0) {
                graphics.fillRect(left + 11, top + selectedRow * 20 - 3, 43, 20);
            }
        } else if (selectedRow >= 0) {
            graphics.fillRect(left + 100, top + selectedRow * 20 - 3, 20, 20);
        }

        // Vertical dividers at 11, 54 and 100 separate the index, type, name and avatar columns;
        // their height of 80 is four rows of 20.
        graphics.setColor(8540929);
        graphics.fillRect(left + 11, top - 3, 1, 80);
        graphics.fillRect(left + 54, top - 3, 1, 80);
        graphics.fillRect(left + 100, top - 3, 1, 80);

        // Each row shows its index, the type label taken from slotTypeNames, the name, and the
        // avatar only when imageIndex is 0 or more.
        for(int i = 0; i < 4; ++i) {
            graphics.drawRect(left, top + i * 20 - 3, 120, 20);
            TextDrawer.drawText(graphics, String.valueOf(i), left + 2, top + i * 20, 0);
            TextDrawer.drawText(graphics, slotTypeNames[slots[i].type], left + 32, top + i * 20, 2);
            TextDrawer.drawText(graphics, slots[i].name, left + 76, top + i * 20, 2);
            if (slots[i].imageIndex >= 0) {
                graphics.drawImage(RaceGame.avatarImages[slots[i].imageIndex], left + 103, top + i * 20, 0);
            }
        }

    }
}
