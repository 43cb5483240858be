/*
 * Runs TestFacade.main against a real TCP broker while capturing System.out, and passes if
 * "topicD: ffffoo" is printed within ten seconds. The original stream is restored and the broker
 * stopped in finally, even on failure.
 */
package s2h.util.jms;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

public class TestFacadeTest {

	@Test
	public void printsTheMessageSentToTopicD() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:61616");
		broker.start();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer at once for the polling loop.
		System.setOut(new PrintStream(printed, true));
		try {
			TestFacade.main(new String[0]);
			long end = System.currentTimeMillis() + 10 * 1000;
			while (!printed.toString().contains("topicD: ffffoo") && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
		} finally {
			System.setOut(out);
			broker.stop();
		}
		// The captured output serves as the failure message.
		assertTrue(printed.toString(), printed.toString().contains("topicD: ffffoo"));
	}

}
