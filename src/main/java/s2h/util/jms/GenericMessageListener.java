package s2h.util.jms;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A GenericMessageListener is a composite MessageListener
 * this class used to combine more that 1 client to one that mapped to a single
 * topic.
 * NOTE: only use when you have more that 1 clients for a single topic.
 */
public final class GenericMessageListener implements MessageListener {
	/**
	 * Static logger shared by every instance; it is not used by the class itself.
	 */
	static Log logger = LogFactory.getLog(GenericMessageListener.class);
	Set<MessageListener> clients = new CopyOnWriteArraySet<MessageListener>();
	@Override
	public void onMessage(Message message) {
		// Each client gets the message in the order it was added; an exception thrown by one
		// client stops delivery to the rest.
		for(MessageListener client : clients){
			client.onMessage(message);
		}
	}
	/**
	 * add a MessageListener as the client for a this topic
	 * @param client
	 * @return if added successfully
	 */
	public boolean addClient(MessageListener client){
		// Returns false when the same listener (by equals) is already registered, so a client is
		// never called twice per message.
		return clients.add(client);
	}
	/**
	 * remove a MessageListener from the client for a this topic
	 * @param client
	 * @return if removed successfully
	 */
	public boolean removeClient(MessageListener client){
		return clients.remove(client);
	}
	
}
