/*
 * Builds a session layer from a named configuration section. It reads the Connection key, chooses
 * a client session when the value contains a colon and a server session otherwise, then has the
 * new session load its transport from the same section.
 */
package it.renmeto.itmware;

import it.renmeto.utility.ConfigManager;

/**
 * Session layer build factory
 *
 */
public class SLFactory {
	static public SessionLayer createSession(String configSection, ISessionObserver observer) throws SLException {
		SessionLayer session = null;
		String connection;
		
		try {
			connection = ConfigManager.getStringProperty(configSection, "Connection");
		} catch (Exception e) {
			// Configuration error
			throw new SLException("Unable to retreive configuration.");
		}
		if (connection == null)
			throw new SLException("Configuration section " + configSection + " is missing the \"Connection\" key.");
		// For example, "a:1" gives a ClientSessionLayer and "1" gives a ServerSessionLayer.
		if (connection.contains(":"))
			//Client connection
			session = new ClientSessionLayer(observer);
		else
			session = new ServerSessionLayer(observer);
		session.loadTransport(configSection);
		return session;
	}
}
