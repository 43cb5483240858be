/*
 * Checks JmsStub against an embedded ActiveMQ broker that each test starts afresh: @Before builds
 * a new stub and @After closes it. Listeners are Inbox queues that store the text of what they
 * receive. Each test sends through the stub and then polls the queues with timeouts. A message
 * expected to arrive is waited for up to five seconds. Absence is shown by a half-second poll that
 * returns null.
 */
package s2h.util.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import s2h.util.jms.annotation.OnTopic;
import s2h.util.jms.client.Clients;

public class JmsStubTest {

	/**
	 * Keeps the text of each message it gets, in order.
	 */
	static class Inbox extends LinkedBlockingQueue<String> implements MessageListener {
		@Override
		public void onMessage(Message message) {
			try {
				// Any message that is not a TextMessage fails here with a ClassCastException.
				add(((TextMessage) message).getText());
			} catch (JMSException e) {
				throw new IllegalStateException(e);
			}
		}

		String next() throws InterruptedException {
			// Returns null if nothing arrives within five seconds, so a missing delivery fails an
			// assertEquals instead of hanging the test.
			return poll(5, TimeUnit.SECONDS);
		}

		String none() throws InterruptedException {
			// The wait is short because the caller expects it to time out, so each check for
			// absence costs half a second.
			return poll(500, TimeUnit.MILLISECONDS);
		}
	}

	public static class Handlers extends Inbox {
		@OnTopic("a1")
		public void onA1(TextMessage message) throws JMSException {
			add("a1:" + message.getText());
		}

		@OnTopic("a2")
		public void onA2(Message message) throws JMSException {
			add("a2:" + ((TextMessage) message).getText());
		}

		/**
		 * This method and twoArguments take the wrong parameter type or count, and the later
		 * none() checks show neither was called.
		 */
		@OnTopic("a1")
		public void wrongType(BytesMessage message) {
			add("bytes");
		}

		@OnTopic("a1")
		public void twoArguments(Message message, String extra) {
			add("two");
		}
	}

	JmsStub stub;

	@Before
	public void connect() throws JMSException {
		stub = new JmsStub(new ActiveMQConnectionFactory("vm://test?broker.persistent=false&broker.useJmx=false"));
	}

	@After
	public void close() {
		// The test closeClosesTheConnection closes the stub itself and nulls the field, so the
		// stub is not closed twice.
		if (stub != null) {
			stub.close();
		}
	}

	@Test
	public void plainListenersGetEachMessageOfTheirTopicOnce() throws Exception {
		Inbox first = new Inbox(), second = new Inbox(), other = new Inbox();
		stub.addTopicListener("t1", first);
		stub.addTopicListener("t1", second);
		// This repeats the add of first on t1, yet first must still see each message exactly once.
		stub.addTopicListener("t1", first);
		stub.addTopicListener("t2", other);
		stub.send("one", "t1");
		stub.send("two", "t1");
		assertEquals("one", first.next());
		assertEquals("two", first.next());
		assertEquals("one", second.next());
		assertEquals("two", second.next());
		assertNull(other.none());
	}

	@Test
	public void removedListenerGetsNothingMoreOnAnyTopic() throws Exception {
		Inbox removed = new Inbox(), kept = new Inbox();
		stub.addTopicListener("r1", removed);
		stub.addTopicListener("r2", removed);
		stub.addTopicListener("r2", kept);
		// No topic is given, so the listener is dropped from both r1 and r2.
		stub.removeTopicListener(removed);
		stub.send("x", "r1");
		stub.send("y", "r2");
		assertEquals("y", kept.next());
		assertNull(removed.none());
	}

	@Test
	public void annotatedHandlersGetOnlyTheirTopic() throws Exception {
		// The anonymous subclass shows that annotations on inherited methods are found.
		// Clients.anonymous adds a handler object from another package.
		Handlers client = new Handlers(), inherited = new Handlers() { };
		Inbox outside = new Inbox();
		stub.addTopicListener(client);
		stub.addTopicListener(inherited);
		stub.addTopicListener(Clients.anonymous(outside));
		stub.send("x", "a1");
		assertEquals("a1:x", client.next());
		assertEquals("a1:x", inherited.next());
		assertEquals("a1:x", outside.next());
		stub.send("y", "a2");
		assertEquals("a2:y", client.next());
		assertEquals("a2:y", inherited.next());
		// Empty queues here prove that a2 went only to onA2 and that neither odd-signature handler
		// ran.
		assertNull(client.none());
		assertNull(inherited.none());
	}

	@Test
	public void topicWhoseConsumerFailedWorksOnTheNextAdd() throws Exception {
		ActiveMQConnection connection = (ActiveMQConnection) stub.getConnection();
		Inbox inbox = new Inbox();
		Handlers client = new Handlers();
		// an asynchronous consumer refuses a prefetch of zero
		connection.getPrefetchPolicy().setTopicPrefetch(0);
		// Both adds must fail with IllegalStateException, and the later adds on the same topics
		// must still work.
		assertThrows(IllegalStateException.class, () -> stub.addTopicListener("f", inbox));
		assertThrows(IllegalStateException.class, () -> stub.addTopicListener(client));
		connection.getPrefetchPolicy().setTopicPrefetch(100);
		stub.addTopicListener("f", inbox);
		stub.addTopicListener(client);
		stub.send("x", "f");
		stub.send("y", "a1");
		assertEquals("x", inbox.next());
		assertEquals("a1:y", client.next());
	}

	@Test
	public void sentMessageKeepsItsProperty() throws Exception {
		BlockingQueue<Message> got = new LinkedBlockingQueue<Message>();
		stub.addTopicListener("m", got::add);
		Message message = stub.getSession().createMessage();
		message.setStringProperty("colour", "blue");
		stub.send(message, "m");
		assertEquals("blue", got.poll(5, TimeUnit.SECONDS).getStringProperty("colour"));
	}

	@Test
	public void closeClosesTheConnection() {
		ActiveMQConnection connection = (ActiveMQConnection) stub.getConnection();
		stub.close();
		// Nulling the field stops @After from closing the stub a second time.
		stub = null;
		assertTrue(connection.isClosed());
	}

}
