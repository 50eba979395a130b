package core.shared;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;

// starts ServerConfig with the web app and ends it when Tomcat stops the web app
@WebListener
public class ServerConfigListener implements ServletContextListener {
    @Override
    public void contextInitialized(ServletContextEvent event) {
        try {
            ServerConfig.initialize();
        } catch (Exception e) {
            throw new IllegalStateException("ServerConfig failed to initialize", e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        ServerConfig.terminate();
    }
}
