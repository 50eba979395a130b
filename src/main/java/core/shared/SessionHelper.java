/*
 * Writes one INFO line when initialize is called: whether session auth and per-session caching are
 * on, the balancer cookie name, whether cookies are secured, and whether JSESSIONID is disabled.
 */
package core.shared;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// the session settings of the server
public class SessionHelper {
    private static final Logger sLogger = LogManager.getLogger("SessionHelper");

    public static void initialize() {
        sLogger.info("Session auth " + ServerConfig.isSessionAuthEnabled()
                + ", per-session caching " + ServerConfig.isSessionCachingEnabled()
                + ", balancer cookie " + ServerConfig.getSCookieName()
                + ", secure cookies " + ServerConfig.shouldSecureCookies()
                + ", JSESSIONID disabled " + ServerConfig.getDisableJsession());
    }
}
