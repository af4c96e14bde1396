/**
 * Polls the session's connection while its state stays 2, passing each message to the listener's
 * owner handler and yielding when idle; handler errors are ignored, while a receive failure
 * removes the session from the listener.
 */
final class ReceiveLoop implements Runnable
{
	private BtSession owner;

	ReceiveLoop(BtSession owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		try
		{
			while (owner.state == 2)
			{
				if (owner.connection.ready())
				{
					Message p;
					p = PacketIO.receive(owner.connection, owner.rxMtu);
					
					try
					{
						BtSession.getListener(owner).owner.handleMessage(owner, p);
					}
					catch (Exception e)
					{
						// a failing handler must not stop the receive loop
					}
				}
				else
					Thread.yield();
			}
		}
		catch (Exception e)
		{
			BtSession.getListener(owner).removeClient(owner);
		}
	}

}
