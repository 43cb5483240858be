package s2h.util.jms;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import s2h.util.jms.annotation.OnTopic;

class GenericMethodListener implements MessageListener {
	/**
	 * Logs under the GenericMessageListener category, not this class.
	 */
	static Log logger = LogFactory.getLog(GenericMessageListener.class);
	Set<Object> clients = new CopyOnWriteArraySet<Object>();
	String topic;
	
	
	/**
	 * use GenericMethodListener to monitor a topic
	 * @param topic topic to monitor
	 */
	public GenericMethodListener(String topic) {
		super();
		this.topic = topic;
	}

	@Override
	public void onMessage(Message message) {
		for(Object client : clients){
			// Public methods, inherited ones included, as JmsStub.addTopicListener(Object) subscribes.
			for(Method method: client.getClass().getMethods()){
				OnTopic topicAnnotation = method.getAnnotation(OnTopic.class);
				if(topicAnnotation == null) continue;

				String methodTopic = topicAnnotation.value();
				// A method fires only when its annotation value exactly equals this listener's
				// topic, so one client can hold handlers for several topics.
				if(methodTopic.equals(topic)){
					invokeAnnotatedMethod(message, client, method);
				}
			}		
		}
	}

	private void invokeAnnotatedMethod(Message message, Object client, Method method) {
		// A parameter type that does not accept the message makes invoke throw, which is logged
		// below rather than propagated.
		if(method.getParameterTypes().length == 1){ // only single-argument methods receive the message
			try {
				// the client's class may be anonymous or not public, as a caller's often is
				method.setAccessible(true);
				method.invoke(client, message);
			} catch (Exception e) {
				// Swallowing the exception keeps one failing handler from stopping delivery to the
				// other clients.
				logger.warn(e.getMessage(),e);
			}
		}
	}
	/**
	 * add an object with OnTopic annotated methods as a client for this topic
	 * @param client
	 * @return if added successfully
	 */
	public boolean addClient(Object client){
		logger.info(new StringBuilder("create object[")
						.append(client)
						.append("] consumer for topic[")
						.append(topic)
						.append("]")
					.toString());
		return clients.add(client);
	}

	/**
	 * remove a client object from this topic
	 * 
	 * @param client
	 * @return if removed successfully
	 */
	public boolean removeClient(Object client) {
		return clients.remove(client);
	}
	
}
