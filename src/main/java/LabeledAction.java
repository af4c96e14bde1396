/**
 * Pairs a label string with the Command2 action given to the constructor.
 */
public final class LabeledAction {

	public String label;
	public Command2 action;

	public LabeledAction(String s, Command2 command2) {
		label = s;
		action = command2;
	}
}
