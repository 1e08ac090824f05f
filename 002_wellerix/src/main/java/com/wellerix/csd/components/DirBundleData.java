package com.wellerix.csd.components;

import com.wellerix.csd.BundleData;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bundles a flat packaged CSD directory into a BundleData object of all
 * contents. When this is initialized all contents are scanned out of the
 * directory and placed into memory.
 */
public class DirBundleData extends BundleData {
    private static final Logger LOG = LoggerFactory.getLogger(DirBundleData.class);

    private final File csdRoot;
    private final String name;

    public DirBundleData(File csdRoot) {
        // Validation runs before any field is set, so a directory that fails canHandle never
        // yields a half-built instance.
        BundleDataCreationResult ret = canHandle(csdRoot);
        if (!BundleDataCreationResult.CSD_CHECK_OK.equals(ret)) {
            throw new IllegalArgumentException("Cannot handle [" + csdRoot + "] Error: " + ret.getDetail());
        }
        this.csdRoot = csdRoot;
        // The bundle name is the directory's last path element, with nothing stripped.
        this.name = csdRoot.getName();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSource() {
        return csdRoot.getPath();
    }

    /**
     * Check whether the provided path points to a readable directory.
     */
    public static BundleDataCreationResult canHandle(File path) {
        BundleDataCreationResult ret = BundleDataCreationResult.CSD_CHECK_OK;
        // A null path and a path that is not a directory both report CSD_PATH_NULL, so callers
        // cannot tell the two apart.
        if (path == null || !path.isDirectory()) {
            ret = BundleDataCreationResult.CSD_PATH_NULL;
        } else if (!path.canRead()) {
            ret = BundleDataCreationResult.CSD_NOT_READ_ACCESSIBLE;
        }
        return ret;
    }


    /**
     * Recrusively scan the directory for files and place them in memory as
     * bits.
     *
     * @param relativePath path of the directory relative to the CSD root
     * @throws IOException
     */
    private void addDataFilesInsideDir(String relativePath) throws IOException {
        File dir = new File(csdRoot, relativePath);
        File[] files = dir.listFiles();
        for (File f : files) {
            // Every listed entry must sit under the root plus a separator; this guarantees the
            // substring below drops exactly the root and one separator.
            Preconditions.checkArgument(f.getPath().startsWith(csdRoot.getPath() + File.separator));
            // With root "/csd" and file "/csd/scripts/run.sh" this yields "scripts/run.sh", the
            // key stored in data.
            String relativePathToCSD = f.getPath().substring(csdRoot.getPath().length() + 1);
            // Ignore symlinks.
            if (FileUtils.isSymlink(f)) {
                LOG.info("Skipping symbolic link {}", f);
            } else if (f.isDirectory()) {
                // Recursion passes the path relative to the root, so keys stay relative at every
                // depth.
                addDataFilesInsideDir(relativePathToCSD);
            } else if (f.isFile()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(f);
                    // The whole file is read into memory; a later entry with the same relative key
                    // replaces the earlier bytes.
                    data.put(relativePathToCSD, IOUtils.toByteArray(fis));
                } finally {
                    IOUtils.closeQuietly(fis);
                }
            } else {
                LOG.info("Skipping {}, most likely a broken symbolic link", f);
            }
        }
    }

    @Override
    public void initialize() throws IOException {
        // The empty relative path makes the scan start at the CSD root itself.
        addDataFilesInsideDir("");
    }

    @VisibleForTesting
    Map<String, byte[]> getData() {
        return data;
    }
}
