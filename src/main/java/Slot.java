/**
 * Holds an index and an active flag; a new slot starts at index -1 and inactive.
 */
final class Slot {

	int index;
	boolean active;

	Slot() {
		index = -1;
		active = false;
	}
}
