final class PacketQueueWorker implements Runnable {

	private BluetoothClient owner;

	PacketQueueWorker(BluetoothClient client) {
		this.owner = client;
	}

	public final void run() {
		try {
		
			while (BluetoothClient.getState(owner) == 4) {
			
			
				while (BluetoothClient.getInbox(owner).size() > 0) {
				
					Message p = (Message) BluetoothClient.getInbox(owner).firstElement();
					BluetoothClient.getInbox(owner).removeElementAt(0);
					PacketIO.send(BluetoothClient.getConnection(owner), p);
				} 
				
				Thread.yield();
			}
		} catch (Exception e) {
			
		}
	}
}
