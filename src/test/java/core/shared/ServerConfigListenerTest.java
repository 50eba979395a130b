package core.shared;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class ServerConfigListenerTest {
    // job 1: Tomcat starts and stops the web app through the listener
    @Test
    void startsAndStopsWithTheWebApp() throws Exception {
        File oldTemp = File.createTempFile("pdftron", "tmp");
        ServerConfigListener listener = new ServerConfigListener();

        listener.contextInitialized(null);

        String base = System.getProperty("catalina.base");
        assertTrue(new File(base, "test/sample.pdf").isFile());
        assertTrue(new File(base, "static_data/AuxUpload").isDirectory());
        assertTrue(new File(base, "static_data/Uploaded").isDirectory());
        assertTrue(new File(base, "internal_data/temp").isDirectory());
        assertTrue(new File(base, "internal_data/AuxUpload").isDirectory());
        assertFalse(oldTemp.exists());

        listener.contextDestroyed(null);

        assertTrue(ServerConfig.getJobQueue().isShutdown());
    }
}
