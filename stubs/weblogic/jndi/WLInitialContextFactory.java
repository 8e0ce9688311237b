// Stand-in for WebLogic's JNDI factory, which cannot be had here: it hands every lookup on to
// ActiveMQ's JNDI factory, so that a 7-field connection spec reaches an ActiveMQ broker. It is on
// the test classpath only.
package weblogic.jndi;

import org.apache.activemq.jndi.ActiveMQInitialContextFactory;

public class WLInitialContextFactory extends ActiveMQInitialContextFactory {
}
