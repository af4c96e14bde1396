/*
 * Runs a general Bluetooth device inquiry off the calling thread for a BluetoothClient, which is
 * passed as the listener and receives the discovery callbacks. The discovery agent is stored on
 * that client.
 */
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;

	/**
	 * Background inquiry 
	 */
	final class InquiryStarter implements Runnable {

		private BluetoothClient bluetooth;

		InquiryStarter(BluetoothClient bluetooth) {
			this.bluetooth = bluetooth;
		}

		public final void run() {
			// State 1 is set before the device lookup. If the lookup or the inquiry start fails,
			// the client is told through inquiryCompleted with INQUIRY_ERROR.
			BluetoothClient.setState(bluetooth, 1);

			LocalDevice localDevice;
			try {
				localDevice = LocalDevice.getLocalDevice();
			} catch (BluetoothStateException e) {
				System.out.println("**BluetoothStateException: " + e);
				bluetooth.inquiryCompleted(DiscoveryListener.INQUIRY_ERROR);
				return;
			}

			BluetoothClient.setDiscoveryAgent(bluetooth, localDevice.getDiscoveryAgent());

			try {
				BluetoothClient.getDiscoveryAgent(bluetooth).startInquiry(DiscoveryAgent.GIAC, bluetooth);
			} catch (BluetoothStateException e) {
				System.out.println("**Exception (b3): " + e);
				bluetooth.inquiryCompleted(DiscoveryListener.INQUIRY_ERROR);
			}
		}

	}
