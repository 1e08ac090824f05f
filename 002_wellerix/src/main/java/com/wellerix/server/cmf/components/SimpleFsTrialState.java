/*
 * Keeps a trial start time as an ISO-8601 string in one file, by default under the configuration
 * directory. Reads and writes never throw for I/O or parse trouble; they log a warning instead,
 * and a failed read yields null.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.Environment;
import com.wellerix.server.cmf.TrialState;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists the trial start-time as a simple text file in the configuration directory.
 */
public class SimpleFsTrialState implements TrialState {
    private static final Logger LOG = LoggerFactory.getLogger(SimpleFsTrialState.class);

    private static final String FILENAME = ".trial";
    private final File file;

    public SimpleFsTrialState() {
        this(new File(Environment.getConfDir(), FILENAME));
    }

    @VisibleForTesting
    public SimpleFsTrialState(File file) {
        this.file = file;
    }

    @Override
    public Instant getBeginTime() {
        // A missing file means no start time has been recorded, so the result is null rather than
        // an error.
        if (!file.exists()) {
            return null;
        }
        try {
            return Instant.parse(FileUtils.readFileToString(file));
        } catch (IOException e) {
            LOG.warn("Failed to read trial state", e);
            return null;
        } catch (RuntimeException e) {
            LOG.warn("Failed to parse trial state", e);
            return null;
        }
    }

    @Override
    public void setBeginTime(Instant time) {
        // A null time fails here with IllegalArgumentException before the file is touched.
        Preconditions.checkArgument(time != null);
        try {
            // Instant.toString writes the ISO-8601 form that getBeginTime parses back; a failed
            // write is only logged, so callers cannot detect it.
            FileUtils.writeStringToFile(file, time.toString());
        } catch (IOException e) {
            LOG.warn("Failed to write trial state", e);
        }
    }
}
