/*
 * Tests run two Manager instances, a consumer and a producer, against an in-VM ActiveMQ broker,
 * and each test uses its own queue so that messages left from one test cannot reach another.
 * spec() builds the comma-separated connect string and puts each log file in a temporary folder.
 * After each test, both Managers are disconnected. The tests treat a null return from a Manager
 * call as success and compare any other returned string as error text.
 */
package com.cyvodex.enslib.jms;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManagerTest {

	static final String URL = "vm://localhost?broker.persistent=false&broker.useJmx=false";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Manager consumer = new Manager();
	Manager producer = new Manager();

	/**
	 * This runs after every test, even a failed one. The Disconnect results are ignored because
	 * some tests never connect the producer.
	 */
	@After
	public void disconnect() {
		producer.Disconnect(false);
		consumer.Disconnect(true);
	}

	/**
	 * The consumer connects first, and both Managers use an empty client ID.
	 */
	void connectBoth(String queue) {
		assertNull(consumer.Connect(spec(queue, "", "consumer.log"), true));
		assertNull(producer.Connect(spec(queue, "", "producer.log"), false));
	}

	/** An 8-field spec: url, JNDI factory, factory, queue, clientID, username, password, log file. */
	String spec(String queue, String clientID, String logName) {
		// For example, spec("TEXT", "", "consumer.log") gives
		// URL,org.apache.activemq.jndi.ActiveMQInitialContextFactory,ConnectionFactory,dynamicQueues/TEXT,,,,<folder>/consumer.log,
		// which has eight fields with clientID, username and password empty.
		return URL + ",org.apache.activemq.jndi.ActiveMQInitialContextFactory,ConnectionFactory,dynamicQueues/" + queue
				+ "," + clientID + ",,," + new File(folder.getRoot(), logName);
	}

	String log(String logName) throws Exception {
		return new String(Files.readAllBytes(new File(folder.getRoot(), logName).toPath()), "UTF-8");
	}

	static Message text(String type, String text) {
		Message message = new Message();
		message.setType(type);
		message.setText(text);
		return message;
	}

	@Test
	public void textMessageWithTypedPropertiesGoesFromProducerToConsumer() throws Exception {
		connectBoth("TEXT");
		Message sent = text("TextMessage", "hello");
		sent.setStringProperty("s", "abc");
		sent.setIntProperty("i", 7);
		sent.setLongProperty("l", 8L);
		sent.setBooleanProperty("b", true);
		sent.setDoubleProperty("d", 1.5);
		sent.setByteProperty("y", (byte) 'x');
		assertNull(producer.SendMessage(sent));
		// SendMessage writes the broker's message ID back into the sent Message, so the receiving
		// side can be matched against it below.
		assertNotNull(sent.getMessageId());

		assertNull(consumer.ReceiveMessage(5));
		Message received = consumer.GetLastReceivedMessage();
		assertEquals("hello", received.getText());
		assertEquals("TextMessage", received.getType());
		assertEquals(sent.getMessageId(), received.getMessageId());
		assertEquals("abc", received.getStringProperty("s"));
		assertEquals(Integer.valueOf(7), received.getIntProperty("i"));
		assertEquals(Long.valueOf(8L), received.getLongProperty("l"));
		assertEquals(Boolean.TRUE, received.getBooleanProperty("b"));
		assertEquals(Double.valueOf(1.5), received.getDoubleProperty("d"));
		assertEquals(Byte.valueOf((byte) 'x'), received.getByteProperty("y"));
	}

	@Test
	public void bytesMessageKeepsItsTypeAndOtherTypesArriveAsUnknown() throws Exception {
		connectBoth("TYPES");
		assertNull(producer.SendMessage(text("BytesMessage", "raw bytes")));
		assertNull(consumer.ReceiveMessage(5));
		assertEquals("BytesMessage", consumer.GetLastReceivedMessage().getType());
		assertEquals("raw bytes", consumer.GetLastReceivedMessage().getText());
		// Non-ASCII text in a BytesMessage must come back unchanged, so the sender and the
		// receiver must encode the text the same way.
		assertNull(producer.SendMessage(text("BytesMessage", "Grüße, 5 €")));
		assertNull(consumer.ReceiveMessage(5));
		assertEquals("Grüße, 5 €", consumer.GetLastReceivedMessage().getText());

		// A plain JMS connection sends a MapMessage, which Manager itself refuses to send (see
		// errorsComeBackAsText). This checks that the consumer still receives it and reports its
		// type as UnknownMessage.
		Connection direct = new ActiveMQConnectionFactory(URL).createConnection();
		Session session = direct.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MapMessage map = session.createMapMessage();
		map.setString("key", "value");
		session.createProducer(session.createQueue("TYPES")).send(map);
		direct.close();
		assertNull(consumer.ReceiveMessage(5));
		assertEquals("UnknownMessage", consumer.GetLastReceivedMessage().getType());
	}

	@Test
	public void receiveWithNothingQueuedReturnsNullAndNoMessage() throws Exception {
		connectBoth("EMPTY");
		assertNull(producer.SendMessage(text("TextMessage", "only one")));
		assertNull(consumer.ReceiveMessage(5));
		// The first receive took the only message, so this one times out and still returns null
		// rather than an error. The last received message is then null.
		assertNull(consumer.ReceiveMessage(1));
		assertNull(consumer.GetLastReceivedMessage());
	}

	@Test
	public void sendAfterDisconnectReconnects() throws Exception {
		connectBoth("RECONNECT");
		// The producer sends again right after Disconnect, so SendMessage has to reconnect using
		// its earlier spec.
		assertNull(producer.Disconnect(false));
		assertNull(producer.SendMessage(text("TextMessage", "after reconnect")));
		assertNull(consumer.ReceiveMessage(5));
		assertEquals("after reconnect", consumer.GetLastReceivedMessage().getText());
	}

	@Test
	public void errorsComeBackAsText() throws Exception {
		// A six-field spec is too short, so the index error comes back as text instead of being
		// thrown.
		assertTrue(new Manager().Connect("a,b,c,d,e,f", false).contains("ArrayIndexOutOfBoundsException"));

		connectBoth("ERRORS");
		// The role flag given to Connect decides which calls are allowed, and the returned text is
		// the exception's toString.
		assertEquals("java.lang.Exception: JMS connection is not a producer", consumer.SendMessage(text("TextMessage", "x")));
		assertEquals("java.lang.Exception: JMS connection is not a consumer", producer.ReceiveMessage(1));
		assertEquals("java.lang.Exception: JMS messageType 'MapMessage' not supported",
				producer.SendMessage(text("MapMessage", "x")));
	}

	@Test
	public void clientIdInUseGetsSuffixAndLogFileGetsTheConnectionsLines() throws Exception {
		assertNull(consumer.Connect(spec("CLIENTS", "CLIENT", "first.log"), true));
		Manager second = new Manager();
		// The first consumer still holds CLIENT, so the second gets CLIENT (2). The missing (3)
		// line shows that the search stops at the first free suffix.
		assertNull(second.Connect(spec("CLIENTS", "CLIENT", "second.log"), true));
		String log = log("second.log");
		assertTrue(log.contains("Connecting to JMS Server '" + URL + "' ..."));
		assertTrue(log.contains("Setting ClientID to CLIENT (2) ..."));
		assertFalse(log.contains("Setting ClientID to CLIENT (3) ..."));
		assertTrue(log.endsWith("Connected" + System.lineSeparator()));
		assertTrue(log("first.log").contains("Setting ClientID to CLIENT ..."));
		// The @After method does not cover this extra Manager, so the test disconnects it here.
		second.Disconnect(true);
	}

	@Test
	public void sevenFieldSpecUsesTheWebLogicFactory() throws Exception {
		// The seven fields are url, factory, queue, clientID, username, password and log file. The
		// folder path ends with a separator so that appending a file name gives a full path.
		String spec = URL + ",ConnectionFactory,dynamicQueues/SEVEN,,,," + folder.getRoot() + File.separator;
		assertNull(consumer.Connect(spec + "consumer.log", true));
		assertNull(producer.Connect(spec + "producer.log", false));
		assertNull(producer.SendMessage(text("TextMessage", "old format")));
		assertNull(consumer.ReceiveMessage(5));
		assertEquals("old format", consumer.GetLastReceivedMessage().getText());
		assertTrue(log("producer.log").contains("Setting INITIAL_CONTEXT_FACTORY to 'weblogic.jndi.WLInitialContextFactory'"));
	}
}
