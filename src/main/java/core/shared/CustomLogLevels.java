package core.shared;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class CustomLogLevels {
    // between WARN (300) and INFO (400): printed at INFO and DEBUG, quiet at WARN
    public static final Level BASIC = Level.forName("BASIC", 350);

    private static final Logger sLogger = LogManager.getLogger("CustomLogLevels");

    // BASIC is registered with log4j as this class loads
    public static void initialize() {
        sLogger.debug("Registered log level " + BASIC + " (" + BASIC.intLevel() + ")");
    }

    public static void configureGlobalLogLevel(String levelName) {
        Configurator.setRootLevel(Level.toLevel(levelName, Level.INFO));
    }
}
