/**
 * Removes a session from the server after a one-second delay.
 */
 final class DelayedRemoval implements Runnable {

		 private ServerBroadcaster owner;
		 private final BtSession session;

		 DelayedRemoval(ServerBroadcaster owner, BtSession session) {
			 this.owner = owner;
			 this.session = session; 
		 }

		 /**
		  * Waits one second before removing the session.
		  */
		 public final void run() {
			 try
			 {
			     // An interrupted sleep does not cancel the removal.
			     Thread.sleep(1000);
			 }
			 catch (InterruptedException ie)
			 {	
			 }
			 
			 owner.connectionServer.removeClient(session);
		 }
	 }
