/*
 * Drives ServerConfig's start and stop through the listener, the way Tomcat would, with a
 * truncated wvs_config.json in place. It then checks what startup should leave behind: the sample
 * file and the data folders under catalina.base, an earlier pdftron temp file removed, and a job
 * queue that is shut down once the context is destroyed.
 */
package core.shared;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class ServerConfigListenerTest {
    // Tomcat starts and stops the web app through the listener,
    // also when wvs_config.json is malformed: the environment is read instead
    @Test
    void startsAndStopsWithTheWebApp() throws Exception {
        String base = System.getProperty("catalina.base");
        // The config file sits beside catalina.base, not inside it, and its parent folder must
        // exist or writeString fails.
        Path configFile = Paths.get(base).resolveSibling("wvs_config.json");
        Files.createDirectories(configFile.getParent());
        Files.writeString(configFile, "{\n\"TRN_LOG_LEVEL\": \"DEBUG\",\n");
        // This is made before startup so the test can see startup delete older pdftron temp files.
        File oldTemp = File.createTempFile("pdftron", "tmp");
        ServerConfigListener listener = new ServerConfigListener();

        // A null event works because neither listener method reads it.
        listener.contextInitialized(null);
        Files.delete(configFile);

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
