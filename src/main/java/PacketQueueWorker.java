/**
 * Sends a BluetoothClient's queued Messages in FIFO order while its state stays 4, yielding
 * between passes; any exception, including a failed send, silently ends the thread.
 */
final class PacketQueueWorker implements Runnable {

	private BluetoothClient owner;

	PacketQueueWorker(BluetoothClient client) {
		this.owner = client;
	}

	public final void run() {
		try {
		
			while (BluetoothClient.getState(owner) == 4) {
			
			
				while (BluetoothClient.getOutQueue(owner).size() > 0) {
				
					Message p = (Message) BluetoothClient.getOutQueue(owner).firstElement();
					BluetoothClient.getOutQueue(owner).removeElementAt(0);
					PacketIO.send(BluetoothClient.getConnection(owner), p);
				} 
				
				Thread.yield();
			}
		} catch (Exception e) {
			
		}
	}
}
