package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.service.ServiceDataProvider;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An archiver used to properly prepare global diagnostics data files.
 * This class takes a map of file names to file paths and archives such that the
 * file names are retained in the archive, while the file paths are used to retrieve the files
 * to place into the archive.
 *
 * This archiver will fail if the listed files are not found.
 */
public class FileArchiver extends  DataArchiver {
    private static final Logger LOG = LoggerFactory.getLogger(FileArchiver.class);

    private final Map<String, String> files;
    private final boolean moveDirectories;

    public FileArchiver(File archiveDir, ServiceDataProvider sdp, Map<String, String> files,
                        boolean moveDirectories) {
        super(archiveDir, sdp);
        this.files = files;
        this.moveDirectories = moveDirectories;
    }

    /**
     * Map keys become archive entry names and values are source paths; any missing path aborts the
     * whole archive with a RuntimeException.
     */
    @Override
    public void archive() throws Exception {
        LOG.info("Added diagnostics data files to support bundle.");

        for (String fileName : files.keySet()) {
            // Fail if the file does not exist
            File file = new File(files.get(fileName));
            if (!file.exists()) {
                throw new RuntimeException("File not found: " + file.getAbsolutePath());
            }

            if (file.isDirectory()) {
                // Directories are added by file, not under the map key, and moveDirectories is
                // passed through.
                addToArchive(file, moveDirectories);
            } else {
                // The stream opened here is handed to addToArchive and not closed in this method.
                addToArchive(fileName, new FileInputStream(files.get(fileName)));
            }
        }
    }
}
