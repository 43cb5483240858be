package s2h.util.jms.client;

import java.util.Queue;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import s2h.util.jms.annotation.OnTopic;

/**
 * Makes clients outside the library's package, as a user's code does.
 */
public class Clients {

	/**
	 * The returned class is anonymous and outside the library package, unlike the test's own
	 * handlers.
	 */
	public static Object anonymous(Queue<String> inbox) {
		return new Object() {
			@OnTopic("a1")
			public void onA1(TextMessage message) throws JMSException {
				inbox.add("a1:" + message.getText());
			}
		};
	}

}
