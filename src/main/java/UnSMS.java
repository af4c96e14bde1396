import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/** Opens the Bluetooth connections: the host's notifier (b) and the joining phone's link (connector). */
public final class UnSMS {

	public static UnSMS b = new UnSMS();
	public static UnSMS connector = b;

	public final Connection open(String url) throws IOException {
		return Connector.open(url);
	}
}
