package com.wellerix.csd.components;

import com.wellerix.csd.BundleData;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;

/**
 * Represents a jar file loaded into the in memory filesystem. When this is intialized
 * all contents of the jar are copied into the data.
 */
public class JarBundleData extends BundleData {
    private static final String JAR_EXTENSION = ".jar";

    private final File jarFile;
    private final String name;

    public JarBundleData(File jarFile) {
        // Validation runs before any field is set, so an unusable jar never yields a half-built
        // instance.
        BundleDataCreationResult ret = canHandle(jarFile);
        if (!BundleDataCreationResult.CSD_CHECK_OK.equals(ret)) {
            throw new IllegalArgumentException("Cannot handle [" + jarFile + "] Error: " + ret.getDetail());
        }
        String fileName = jarFile.getName();
        this.jarFile = jarFile;
        // Name is the file name without the .jar extension.
        this.name = fileName.substring(0, fileName.length() - JAR_EXTENSION.length());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSource() {
        return jarFile.getPath();
    }

    /**
     * Check whether the given File is a readable jar file.
     */
    public static BundleDataCreationResult canHandle(File path) {
        BundleDataCreationResult ret = BundleDataCreationResult.CSD_CHECK_OK;
        // A null path and a path that is not a regular file both report CSD_PATH_NULL.
        if (path == null || !path.isFile()) {
            ret = BundleDataCreationResult.CSD_PATH_NULL;
        } else if (!path.canRead()) {
            ret = BundleDataCreationResult.CSD_NOT_READ_ACCESSIBLE;
        } else if (!path.getName().endsWith(JAR_EXTENSION)) {
            ret = BundleDataCreationResult.CSD_NO_JAR_EXTENSION;
        }
        return ret;
    }

    @Override
    public void initialize() throws IOException {
        JarFile jar = new JarFile(jarFile);
        InputStream iStream = null;
        // The outer finally closes the jar even if reading an entry throws.
        try {
            Enumeration<JarEntry> entries = jar.entries(); //gives ALL entries in jar
            while(entries.hasMoreElements()) {
                final JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    // Ignore directories, the partial paths will be implied with the added file
                    // names
                    continue;
                }
                try {
                    iStream = jar.getInputStream(entry); // get the InputStream
                    // Entry names are used unchanged as keys, matching the relative-path keys of
                    // the directory bundle.
                    data.put(entry.getName(), IOUtils.toByteArray(iStream));
                } finally {
                    IOUtils.closeQuietly(iStream);
                }
            }
        } finally {
            jar.close();
        }
    }

    @VisibleForTesting
    Map<String, byte[]> getData() {
        return data;
    }
}
