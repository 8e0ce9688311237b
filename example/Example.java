import com.cyvodex.enslib.jms.Manager;
import com.cyvodex.enslib.jms.Message;

/**
 * A calling program: a producer Manager sends two messages to a queue of an embedded ActiveMQ
 * broker, and a consumer Manager receives them.
 */
public class Example {

	static final String SERVER = "vm://localhost?broker.persistent=false&broker.useJmx=false,"
			+ "org.apache.activemq.jndi.ActiveMQInitialContextFactory,ConnectionFactory,dynamicQueues/EXAMPLE,";

	public static void main(String[] args) throws Exception {
		Manager consumer = new Manager();
		Manager producer = new Manager();
		// url, JNDI factory, factory, queue, clientID, username, password, log file
		report("Connect consumer", consumer.Connect(SERVER + "example-consumer,,,target/example-consumer.log", true));
		report("Connect producer", producer.Connect(SERVER + "example-producer,,,target/example-producer.log", false));

		Message first = new Message();
		first.setText("Order 1001 shipped");
		first.setStringProperty("customer", "ACME");
		first.setIntProperty("quantity", 12);
		first.setBooleanProperty("express", true);
		report("SendMessage", producer.SendMessage(first));

		Message second = new Message();
		second.setType("BytesMessage");
		second.setText("Order 1002 on hold");
		second.setDoubleProperty("amount", 99.5);
		second.setByteProperty("priority", (byte) 'A');
		report("SendMessage", producer.SendMessage(second));

		for (int i = 0; i < 2; i++) {
			report("ReceiveMessage", consumer.ReceiveMessage(5));
			Message received = consumer.GetLastReceivedMessage();
			if (received == null) {
				System.out.println("No message received");
				continue;
			}
			System.out.println(received.getType() + ": " + received.getText() + " (" + received.getMessageId() + ")");
			for (String key : received.getPropertyKeys()) {
				System.out.println("  " + key + " = " + received.getProperty(key) + " [" + received.getPropertyType(key) + "]");
			}
		}

		report("Disconnect producer", producer.Disconnect(false));
		report("Disconnect consumer", consumer.Disconnect(true));
	}

	/** The Manager returns null on success and the error text otherwise. */
	static void report(String call, String errorText) {
		if (errorText != null) {
			System.out.println(call + " failed: " + errorText);
		}
	}
}
