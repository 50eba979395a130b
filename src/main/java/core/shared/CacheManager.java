/*
 * Deletes files under the static data folder, oldest by modification time first, until the
 * remaining files are both younger than the maximum cache age and within the megabyte limit in
 * total. initialize hands purge to ServerConfig.addRepeatedTask at a one-minute interval. After
 * terminate, each call returns at once.
 */
package core.shared;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// keeps the files under the static data folder within the age and size limits
public class CacheManager {
    private static final Logger sLogger = LogManager.getLogger("CacheManager");

    private static final long sPurgeInterval = 60 * 1000L;

    private static volatile boolean sRunning = false;

    public static void initialize() {
        sRunning = true;
        ServerConfig.addRepeatedTask(CacheManager::purge, sPurgeInterval);
    }

    public static void terminate() {
        sRunning = false;
    }

    static void purge() {
        if (!sRunning) {
            return;
        }
        try (Stream<File> walk = Files.walk(Paths.get(ServerConfig.getStaticDataPath())).map(p -> p.toFile())) {
            // oldest first
            List<File> files = walk.filter(File::isFile)
                    .sorted(Comparator.comparingLong(File::lastModified))
                    .collect(Collectors.toList());
            long cutoff = System.currentTimeMillis() - ServerConfig.getMaxCacheAge().toMillis();
            long maxBytes = ServerConfig.getMaxCachedMB() * 1024 * 1024;
            long totalBytes = files.stream().mapToLong(File::length).sum();
            int deleteCount = 0;
            for (File file : files) {
                // The loop stops at the first file that is young enough once the total fits.
                // Example: with 1 MB (1,048,576 bytes) and two fresh 600 KB files totalling
                // 1,228,800, the older file is deleted, 614,400 remains, and the loop stops.
                if (file.lastModified() >= cutoff && totalBytes <= maxBytes) {
                    break;
                }
                long length = file.length();
                // A file that cannot be deleted leaves the total unchanged, and the loop goes on
                // to the next file.
                if (file.delete()) {
                    totalBytes -= length;
                    deleteCount++;
                }
            }
            if (deleteCount > 0) {
                sLogger.info("Purged " + deleteCount + " cached files");
            }
        } catch (Exception e) {
            sLogger.error("Cache purge failed: " + e);
        }
    }
}
