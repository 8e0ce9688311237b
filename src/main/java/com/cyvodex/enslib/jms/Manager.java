/*
 * Wraps one JMS queue endpoint reached over JNDI, and reports every failure as an error string
 * rather than an exception. Connect parses a comma-separated spec, opens an optional UTF-8 log
 * file, and builds the context, factory, connection, session and queue, then a consumer or a
 * producer depending on the direction flag. SendMessage and ReceiveMessage convert between the
 * package's Message and JMS messages. Each reopens the connection when its handle is null. On any
 * failure each logs the error, tears everything down and returns the exception text. The received
 * message is kept in a field for GetLastReceivedMessage.
 */
package com.cyvodex.enslib.jms;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

public class Manager {

	/**
	 * Used as the JNDI initial context factory when the connection spec has fewer than eight
	 * fields.
	 */
	static String           DEFAULT_JNDI_FACTORY = "weblogic.jndi.WLInitialContextFactory";
	/**
	 * Set by Connect. True makes openConnection build a consumer and allows only ReceiveMessage;
	 * false builds a producer and allows only SendMessage.
	 */
	Boolean 				jmsIsConsumer        = true;
	/**
	 * Kept so openConnection can parse it again when SendMessage or ReceiveMessage reopen the
	 * connection after a failure.
	 */
	String  				jmsConnectionSpec    = null;
	InitialContext			jmsContext           = null;
	QueueConnectionFactory  jmsFactory           = null;
	QueueConnection         jmsConnection        = null;
	QueueSession            jmsSession           = null;
	Queue                   jmsQueue             = null;
	MessageProducer         jmsProducer          = null;
	MessageConsumer         jmsConsumer          = null;
	/**
	 * Opened once by initLogFile and not closed by closeConnection, so it lasts across disconnects
	 * and reconnects. Null means logging is off.
	 */
	BufferedWriter			logWriter            = null;
	/**
	 * Set by ReceiveMessage; it is null after a timeout or a failure.
	 */
	Message                 lastReceivedMessage  = null;

	// Public methods
	
	public String Connect(String connectionSpec, Boolean isInbound) {
		// Null means success. Otherwise it holds the exception text, and the partly built
		// connection has been torn down.
		String errorText = null;
		try {
			// This line is written only when a log file is already open from an earlier Connect,
			// because initLogFile runs below.
			logLine("Connect(" + isInbound + ") called");
			jmsConnectionSpec = connectionSpec;
			jmsIsConsumer = isInbound;
			// The limit -1 keeps trailing empty fields. For example, "url,cf,q,,user,pw," yields
			// seven fields, which is the old format with an empty log file name and so no logging.
			// A spec with fewer than seven fields throws an index exception here, and that
			// exception becomes the returned error text.
			String[] connectionSpecArray = jmsConnectionSpec.split(",", -1);
			String logfileName = null;
			if (connectionSpecArray.length >= 8) {
				logfileName = connectionSpecArray[7];
			} else {
				logfileName = connectionSpecArray[6];
			}
			initLogFile(logfileName);
			openConnection();
		}
		catch (Exception ex) {
			errorText = ex.toString();
			logLine(errorText);
			// Frees whatever openConnection had built before it failed.
			closeConnection();
		}
		
		return errorText;
	}

	/**
	 * The flag is only logged; closing works the same way for both directions.
	 */
	public String Disconnect(Boolean isInbound) {
		String errorText = null;
		try {
			logLine("Disconnect(" + isInbound + ") called");
			closeConnection();
		}
		catch (Exception ex) {
			errorText = ex.toString();
			logLine(errorText);
		}
		
		return errorText;
	}
	
	// Private methods

	private void openConnection() throws Exception {
		// Format: url "," JNDIfactory "," factory "," queue "," clientID "," username "," password "," logFile
		// old format without JNDI factory:
		// url "," factory "," queue "," clientID "," username "," password "," logFile

		String url ;
		String initialContextFactoryName ;
		String queueConnectionFactoryName ;
		String queueName ;
		String clientID ;
		String username ;
		String password ;
		
		// the connection spec fields
		String[] connectionSpecArray = jmsConnectionSpec.split(",", -1);
		if (connectionSpecArray.length >= 8) {
			// new format including JNDIfactory as 2nd parameter
			url = connectionSpecArray[0];
			initialContextFactoryName = connectionSpecArray[1];
			queueConnectionFactoryName = connectionSpecArray[2];
			queueName = connectionSpecArray[3];
			clientID = connectionSpecArray[4];
			username = connectionSpecArray[5];
			password = connectionSpecArray[6];
		} else {
			// old format without JNDI factory specified
			url = connectionSpecArray[0];
			initialContextFactoryName = DEFAULT_JNDI_FACTORY;
			queueConnectionFactoryName = connectionSpecArray[1];
			queueName = connectionSpecArray[2];
			clientID = connectionSpecArray[3];
			username = connectionSpecArray[4];
			password = connectionSpecArray[5];
		} 
		
		Hashtable<String, String> properties = new Hashtable<String,String>();
		logLine("Setting INITIAL_CONTEXT_FACTORY to '" + initialContextFactoryName + "' ...");
		properties.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactoryName);
		properties.put(Context.PROVIDER_URL, url);
		properties.put(Context.SECURITY_PRINCIPAL, username);
		properties.put(Context.SECURITY_CREDENTIALS, password);

		logLine("Connecting to JMS Server '" + url + "' ...");
		jmsContext = new InitialContext(properties);
		logLine("Creating ConnectionFactory '" + queueConnectionFactoryName + "' ...");
		jmsFactory = (QueueConnectionFactory) jmsContext.lookup(queueConnectionFactoryName);
		// The same username and password are passed both to JNDI and to the queue connection.
		jmsConnection = jmsFactory.createQueueConnection(username, password);

		// An empty client ID skips the loop. Otherwise up to 99 IDs are tried: the plain ID first,
		// then "ID (2)", "ID (3)" and so on, until setClientID stops throwing. If all 99 fail, the
		// loop ends and the connection goes on without a client ID.
		boolean notSet = true;
		if (clientID.length() > 0) {
			for (int attempt = 1; attempt < 100 && notSet; attempt++) {
				try {
					String attemptedClientID = (attempt > 1) ? clientID + " (" + attempt + ")" : clientID;
					logLine("Setting ClientID to " + attemptedClientID + " ...");
					jmsConnection.setClientID(attemptedClientID);
					notSet = false;
				}
				catch (Exception ex) {
					logLine(ex.toString());
				}
			}
		}
		
		logLine("Creating QueueSession ...");
		jmsSession = jmsConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		logLine("Looking up Queue name '" + queueName + "' ...");
		jmsQueue = (Queue) jmsContext.lookup(queueName);

		if (jmsIsConsumer) {
			logLine("Creating MessageConsumer ...");
			jmsConsumer = jmsSession.createConsumer(jmsQueue);
			// A consumer gets no messages until its connection is started, so start is called only
			// on this branch.
			jmsConnection.start();
		}
		else {
			logLine("Creating MessageProducer ...");
			jmsProducer = jmsSession.createProducer(jmsQueue);
		}
		
		logLine("Connected");
	}
	
	/**
	 * Closes consumer and producer, then the session, then the connection, then the JNDI context,
	 * each in its own try so that one failure does not skip the rest.
	 */
	private void closeConnection() {
		try {
			if (jmsConsumer != null) {
				try {
					jmsConsumer.close();
				}
				catch (Exception ex) {
				}
			}
			
			if (jmsProducer != null) {
				try {
					jmsProducer.close();
				}
				catch (Exception ex) {
				}
			}
			
			if (jmsSession != null) {
				try {
					jmsSession.close();
				}
				catch (Exception ex) {
				}
			}
			
			if (jmsConnection != null) {
				try {
					jmsConnection.stop();
				}
				catch (Exception ex) {
				}
			}
			
			if (jmsConnection != null) {
				try {
					jmsConnection.close();
				}
				catch (Exception ex) {
				}
			}
			
			if (jmsContext != null) {
				try {
					jmsContext.close();
				}
				catch (Exception ex) {
				}
			}
		}
		catch (Exception ex) {
		}
		
		// Clearing the handles is what makes SendMessage and ReceiveMessage call openConnection
		// again on their next call.
		jmsConsumer = null;
		jmsProducer = null;
		jmsQueue = null;
		jmsSession = null;
		jmsConnection = null;
		jmsFactory = null;
		jmsContext = null;
		logLine("Disconnected");
	}
	
	private void initLogFile(String logfileName) throws Exception {
		// An empty name leaves logging off. A second Connect keeps the first writer even if the
		// new name differs. FileOutputStream truncates an existing file.
		if (logfileName.length() > 0 && logWriter == null) {
			File logfile = new File(logfileName);
			FileOutputStream outputStream = new FileOutputStream(logfile);
			logWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "utf-8"));
		}
	}
	
	private void logLine(String logMsg) {
		try {
			if (logWriter != null) {
				logWriter.write(new Date() + "\t" + logMsg);
				logWriter.newLine();
				// Flushed after every line so the log reaches the file even if the writer is never
				// closed.
				logWriter.flush();
			}
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * Builds a TextMessage, or a BytesMessage holding the UTF-8 bytes of the text, then copies the
	 * properties and sends it. It writes the JMS message ID back into the given Message and
	 * returns null or the exception text.
	 */
	public String SendMessage(Message iscMessage) {
		String errorText = null;
		try {
			logLine("SendMessage() called");
			if (jmsIsConsumer) {
				throw new Exception("JMS connection is not a producer");
			}
			// The producer is null after a failure cleared the connection, so the connection is
			// rebuilt from the stored spec.
			if (jmsProducer == null) {
				openConnection();
			}

			String messageType = iscMessage.messageType;
			javax.jms.Message outgoing;
			if (messageType.equals("TextMessage")) {
				outgoing = jmsSession.createTextMessage(iscMessage.messageText);
			}
			else if (messageType.equals("BytesMessage")) {
				outgoing = jmsSession.createBytesMessage();
				((BytesMessage)outgoing).writeBytes(iscMessage.messageText.getBytes("utf-8"));
			}
			else {
				throw new Exception("JMS messageType '" + messageType + "' not supported");
			}
			
			Iterator<Map.Entry<String, Object>> it = iscMessage.messageProperties.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> pair = it.next();
				String key = pair.getKey();
				Object value = pair.getValue();
				try {
					// JMS accepts only String and primitive wrapper values here. Any other value
					// type raises an exception that aborts the send.
					outgoing.setObjectProperty(key, value);
				}
				catch(JMSException ex) {
					throw ex;
				}
			}
			jmsProducer.send(outgoing);
			iscMessage.messageId = outgoing.getJMSMessageID();
			logLine("Message sent successfully");
		}
		catch (Exception ex) {
			logLine("Caught exception in SendMessage()");
			errorText = ex.toString();
			logLine(errorText);
			// After this the producer is null, so the next call reconnects.
			closeConnection();
		}
		
		return errorText;
	}

	/**
	 * Returns null both when a message arrives and when the wait times out; the caller tells these
	 * apart by whether GetLastReceivedMessage is null. The timeout is in seconds: 5 becomes 5000
	 * ms. A timeout of 0 becomes receive(0), which JMS defines as waiting without limit.
	 */
	public String ReceiveMessage(Integer timeout /* seconds */) throws Exception {
		String errorText = null;
		try {
			if (!jmsIsConsumer) {
				throw new Exception("JMS connection is not a consumer");
			}
			if (jmsConsumer == null) {
				openConnection();
			}
			lastReceivedMessage = null;
			javax.jms.Message jmsMessage = jmsConsumer.receive(timeout * 1000);
			if (jmsMessage != null) {
				logLine("ReceiveMessage() received a message");
				lastReceivedMessage = new Message();
				if (jmsMessage instanceof TextMessage) {
					lastReceivedMessage.messageText = ((TextMessage)jmsMessage).getText();
					lastReceivedMessage.messageType = "TextMessage";
				}
				else if (jmsMessage instanceof BytesMessage) {
					BytesMessage byteMsg = (BytesMessage)jmsMessage;
					// the whole body is read into memory
					byte[] data = new byte[(int)byteMsg.getBodyLength()];
					byteMsg.readBytes(data);
					lastReceivedMessage.messageText = new String(data, "utf-8");
					lastReceivedMessage.messageType = "BytesMessage";
				}
				else {
					// Other message kinds, such as map, object or stream messages, keep only their
					// toString form and are typed "UnknownMessage".
					lastReceivedMessage.messageText = jmsMessage.toString();
					lastReceivedMessage.messageType = "UnknownMessage";
				}
				jmsMessage.acknowledge();
				lastReceivedMessage.messageId = jmsMessage.getJMSMessageID();

				// Property values keep their JMS types, such as Integer or Boolean, which
				// Message's typed getters rely on when casting.
				Enumeration<?> properties = jmsMessage.getPropertyNames();
				while (properties.hasMoreElements()) {
					String propertyName = (String)properties.nextElement();
					Object propertyValue = jmsMessage.getObjectProperty(propertyName);
					lastReceivedMessage.messageProperties.put(propertyName, propertyValue);
				}
			}
		}
		catch (Exception ex) {
			logLine("Caught exception in ReceiveMessage()");
			errorText = ex.toString();
			logLine(errorText);
			closeConnection();
		}
		
		return errorText;
	}
	
    public Message GetLastReceivedMessage() {
    	return lastReceivedMessage;
    }
}
