/*
 * Writes the arguments of a diagnostics data collection run into the archive as JSON, using the
 * DataArchiver base to place the entry.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.JsonUtil2;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An archiver used to back up the command arguments of diagnostics data collection.
 */
public class DiagnosticsDataUploadCmdArgsArchiver extends DataArchiver {
    private static final Logger LOG = LoggerFactory.getLogger(DiagnosticsDataUploadCmdArgsArchiver.class);
    private DiagnosticsDataUploadCmdArgs commandArgs;

    /**
     * The arguments object is kept as given and only read when archive() runs, so changes made to
     * it after construction show up in the output.
     */
    public DiagnosticsDataUploadCmdArgsArchiver(File archiveDir, ServiceDataProvider sdp, DiagnosticsDataUploadCmdArgs commandArgs) {
        super(archiveDir, sdp);
        this.commandArgs = commandArgs;
    }

    @Override
    protected void archive() throws Exception {
        LOG.info("Adding command arguments information to archive");
        // The whole arguments object is serialized by JsonUtil2 and stored under the fixed entry
        // name arguments.json.
        addToArchive("arguments.json", JsonUtil2.valueAsString(commandArgs));
    }
}
