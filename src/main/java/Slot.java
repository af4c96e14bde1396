final class Slot {

	int index;
	boolean active;

	private Slot(ServerBroadcaster _pb) {
		index = -1;
		active = false;
	}

	Slot(ServerBroadcaster _pb, Slot slot) {
		this(_pb);
	}
}
