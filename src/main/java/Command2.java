/** An action bound to a dialog's soft key or to the name box's OK. */
public interface Command2 {
	void execute();
}
