/**
 * One lobby seat: player name, chosen avatar index and seat type.
 */
public final class SeatSlot {
    String name = "";
    int imageIndex;
    int type;
}
