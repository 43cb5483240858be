/*
 * Connects a JmsStub to a broker, registers two plain listeners and one object whose @OnTopic
 * methods cover two more topics, then sends one text message from a background thread and closes
 * the stub. main returns right after starting that thread, which keeps the program alive until the
 * send and close finish.
 */
package s2h.util.jms;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

import s2h.util.jms.annotation.OnTopic;

public class TestFacade {
	
	

	public static void main(String[] args) throws JMSException {
		
		ConnectionFactory factory = new ActiveMQConnectionFactory("tcp://localhost:61616");
		JmsStub gateway = new JmsStub(factory);
		
		gateway.addTopicListener("topicA", new MessageListener(){

			@Override
			public void onMessage(Message message) {
				try {
					System.out.println("topicA" 
					+ ((TextMessage)message).getText()
					);
				} catch (JMSException e) {
				}
				
			} 
			
		});
		gateway.addTopicListener("topicB", new MessageListener(){
			@Override
			public void onMessage(Message message) {
				try {
					System.out.println("topicB: " 
							+ ((TextMessage)message).getText()
					);
				} catch (JMSException e) {
				}
				
			} 
			
		});
		// getMethods finds both annotated methods, so this single object is registered under
		// topicC and topicD.
		gateway.addTopicListener( new Object(){
			@OnTopic("topicC")
			public void onTopicC(Message message) {
				if(message instanceof TextMessage){
					TextMessage t = (TextMessage) message ;
					try {
						System.out.println("topicC " + t.getText());
					} catch (JMSException e) {
						e.printStackTrace();
					}
					
				}
			} 			
			@OnTopic("topicD")
			public void onTopicD(TextMessage message) {
					try {
						System.out.println("topicD: " + message.getText());
					} catch (JMSException e) {
						e.printStackTrace();
					}
				}
			
						
		});
		
		new Thread(){
			public void run() {
				try {
					// The loop runs once; the second wait lets the topicD message arrive before
					// close ends the session.
					for(int i = 0 ; i< 1; ++i){
						Thread.sleep(3 * 1000);
						gateway.send("ffffoo", "topicD");
						
					}
					Thread.sleep(3 * 1000);
					gateway.close();
				} catch (JMSException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			};
		}.start();
		
		
		
	}

}
