package s2h.util.jms;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TopicSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import s2h.util.jms.annotation.OnTopic;

public class JmsStub {

	static Log logger = LogFactory.getLog(JmsStub.class);
	Connection connection;
	TopicSession session;

	// generic topic listener
	Map<String, Pair<MessageConsumer,GenericMessageListener>> topicConsumers = new HashMap<String, Pair<MessageConsumer, GenericMessageListener>>();
	// topic with method annotation
	Map<String, Pair<MessageConsumer,GenericMethodListener>> annotatedTopicConsumers = new HashMap<String, Pair<MessageConsumer, GenericMethodListener>>();	
	
	/**
	 * Producers are created lazily and reused per topic; they are not closed individually by
	 * close().
	 */
	Map<String,MessageProducer> producers = new HashMap<String, MessageProducer>();
	
	public JmsStub(ConnectionFactory factory) throws JMSException {
		this(factory.createConnection());
	}

	public JmsStub(Connection connection) throws JMSException {

		// The cast in createSession fails with ClassCastException unless the connection returns a
		// TopicSession.
		this(connection, createSession(connection));
	}

	/**
	 * Constructs message sender and receiver.
	 * 
	 * @param _connection
	 *            connection to use; it is started here.
	 * @param session
	 * @throws JMSException
	 */
	protected JmsStub(Connection _connection, TopicSession session) throws JMSException {
		this.connection = _connection;
		this.session = session;
		// start to receive message
		_connection.start();
	}

	static TopicSession createSession(Connection _connection)
			throws JMSException {
		// not transacted, messages acknowledged automatically
		return (TopicSession) _connection
				.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	public Connection getConnection() {
		return connection;
	}

	public TopicSession getSession() {
		return session;
	}

	/**
	 * add client to receive message from topic
	 * 
	 * @param topic
	 * @param client
	 */
	public void addTopicListener(String topic, MessageListener client) {
		// The consumer is created only on the first add for a topic; later adds just join its
		// listener.
		if (!topicConsumers.containsKey(topic)) {
			logger.info("create consumer for topic[" + topic + "]");
			topicConsumers.put(topic, createConsumerMessageListenerPair(topic));
		}
		addClientToGenericListener(topic,client);

	}

	/**
	 * remove this client from all consumers;
	 * @param client
	 */
	public void removeTopicListener(MessageListener client) {
		// Removes the client from every topic, but consumers stay open even when their listener
		// becomes empty.
		for(String k : topicConsumers.keySet()){
			topicConsumers.get(k).getValue().removeClient(client);
		}
		
	}
	
	public void addTopicListener(Object client){
		// getMethods sees public methods, including inherited ones, as dispatch does.
		for (Method method : client.getClass().getMethods()) {
			OnTopic topic = method.getAnnotation(OnTopic.class);
			if(topic != null){
				// An object with handlers for two topics is added to two listeners, each invoking
				// only its matching methods.
				addMethodOfTopicListener(topic.value(),client);
			}
		}
	
	}
	private void addMethodOfTopicListener(String topic, Object client){
		if (!annotatedTopicConsumers.containsKey(topic)) {
			annotatedTopicConsumers.put(topic, createConsumerMethodListenerPair(topic));
		}
		GenericMethodListener listener = annotatedTopicConsumers.get(topic).getValue();
		listener.addClient(client);
	}

	private Pair<MessageConsumer, GenericMethodListener> createConsumerMethodListenerPair(
			String topic) {
		Pair<MessageConsumer, GenericMethodListener> consumerAndListener = new Pair<MessageConsumer, GenericMethodListener>();
		// A JMSException is rethrown before anything is cached, so the next add for this topic
		// tries again.
		try {
			MessageConsumer consumer = session.createConsumer(session
					.createTopic(topic));
			GenericMethodListener listener = new GenericMethodListener(topic);
			consumer.setMessageListener(listener);
			consumerAndListener.setKey(consumer);
			consumerAndListener.setValue(listener);
		} catch (JMSException e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		}
		return consumerAndListener;
	}

	private void addClientToGenericListener(String topic, MessageListener client) {
		logger.info("add client[" + client + "] to generic listener");
		GenericMessageListener listener = topicConsumers.get(topic).getValue();
		listener.addClient(client);
	}

	private Pair<MessageConsumer,GenericMessageListener> createConsumerMessageListenerPair(String topic) {
		Pair<MessageConsumer, GenericMessageListener> consumerAndListener = new Pair<MessageConsumer, GenericMessageListener>();
		try {
			MessageConsumer consumer = session.createConsumer(session.createTopic(topic));
			GenericMessageListener listener = new GenericMessageListener();
			consumer.setMessageListener(listener);
			consumerAndListener.setKey(consumer);
			consumerAndListener.setValue(listener);
		} catch (JMSException e) {
			logger.error(e.getMessage(),e);
			throw new IllegalStateException(e);
		}
		return consumerAndListener;
	}

	public void send(Message message,String topic) throws JMSException {
		if(!producers.containsKey(topic)){
			// The first send to a topic creates and caches its producer.
			producers.put(topic, session.createProducer(session.createTopic(topic)));
		}
		producers.get(topic).send(message);
	}

	public void send(String message,String topic) throws JMSException {
		logger.info("send: " + message + " to:"+topic );
		send(session.createTextMessage(message), topic);
	}

	public void close() {

		try {

			try {
				session.close();
				// Each field is nulled only if its close succeeds; the connection is closed even
				// when the session's close fails. Any later call on this stub throws
				// NullPointerException.
				session  = null;
			} finally {
				connection.close();
				connection = null;
			}

		} catch (JMSException e) {

			logger.error(e.getMessage(), e);
		}
	}

}
