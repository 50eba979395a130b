/*
 * Writes the configured ports, local host, SSL certificate and key paths, and fetch timeout in one
 * INFO line when initialize is called; the class keeps no state.
 */
package core.shared;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// the connection settings the server serves
public class ConnectionService {
    private static final Logger sLogger = LogManager.getLogger("ConnectionService");

    public static void initialize() {
        sLogger.info("HTTP port " + ServerConfig.getHttpPort()
                + ", HTTPS port " + ServerConfig.getHttpsPort()
                + ", local host " + ServerConfig.getLocalHost()
                + ", SSL certificate " + ServerConfig.getSSLCertPath()
                + ", SSL key " + ServerConfig.getSSLKeyPath()
                + ", fetch timeout " + ServerConfig.getFetchTimeout() + " ms");
    }
}
