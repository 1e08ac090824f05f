/*
 * Adds a process's stdout and stderr logs, fetched over HTTP from its host's agent, to a support
 * archive. archive() opens a read-only entity-manager transaction, reloads the process by its
 * stored id and writes two entries named from host, process name and id. A failed fetch becomes a
 * .error entry holding the message instead of aborting the archive.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.UrlUtil;
import com.wellerix.server.common.ConnectionUtils;
import com.wellerix.server.web.cmf.LogController;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A DataArchiver which can archive the stdout/stderr for a Process.
 */
public class ProcessStdoutStderrArchiver extends DataArchiver {
    private static final Logger LOG = LoggerFactory.getLogger(ProcessStdoutStderrArchiver.class);
    /**
     * HTTP suffix byte range asking for only the last 262144 bytes of the log.
     */
    private static final ImmutableMap<String, String> LAST_SECTION_RANGE =
            ImmutableMap.of("Range", "bytes=-262144");

    /**
     * Only the id is kept, so archive() reloads the process in its own entity manager.
     */
    private final long processId;

    public ProcessStdoutStderrArchiver(File archiveDir, ServiceDataProvider sdp, DbProcess process) {
        super(archiveDir, sdp);
        this.processId = process.getId();
    }

    @VisibleForTesting
    static String makeFilename(DbProcess p) {
        // E.g. host h1, process p and id 42 give process-stdout-stderr/h1-p-42.
        return String.format("process-stdout-stderr/%s-%s-%s",
                p.getHost().getName(), p.getName(), p.getId());
    }

    @Override
    public void archive() throws Exception {
        CmfEntityManager cmfEM = new CmfEntityManager(sdp.getEntityManagerFactory());
        try {
            // Begun for rollback and read-only; the finally block closes the manager even when a
            // fetch fails.
            cmfEM.beginForRollbackAndReadonly();
            internalArchive(cmfEM);
        } finally {
            IOUtils.closeQuietly(cmfEM);
        }
    }

    private void internalArchive(CmfEntityManager cmfEM) throws MalformedURLException {
        DbProcess process = cmfEM.findProcess(processId);
        // A process deleted since construction is logged and skipped, adding no entries.
        if (process == null) {
            ProcessStdoutStderrArchiver.LOG.info("Process , id:{}, not found ", processId);
            return;
        }

        String filename = makeFilename(process);

        URL stdoutUrl = new URL(LogController.processLogDownloadUrl(process, "stdout.log"));
        URL stderrUrl = new URL(LogController.processLogDownloadUrl(process, "stderr.log"));
        try {
            // Only stdout uses the range header and the explicit connection and read timeouts.
            this.addToArchive(filename + ".stdout.log",
                    ConnectionUtils.readAgentUrlWithTimeouts(
                            stdoutUrl, process.getHost().getHeartbeat(),
                            UrlUtil.DEFAULT_CONNECTION_TIMEOUT,
                            UrlUtil.DEFAULT_READ_TIMEOUT,
                            LAST_SECTION_RANGE));
        } catch (IOException e) {
            ProcessStdoutStderrArchiver.LOG.error(
                    "Error accessing " + stdoutUrl, e);
            addToArchive(filename + ".stdout.log.error",
                    "Error accessing " + stdoutUrl + "\n" + e.toString() + "\n");
        }
        try {
            // stderr is fetched in full through the two-argument overload, without a range header
            // or explicit timeouts.
            this.addToArchive(filename + ".stderr.log",
                    ConnectionUtils.readAgentUrlWithTimeouts(
                            stderrUrl, process.getHost().getHeartbeat()));
        } catch (IOException e) {
            ProcessStdoutStderrArchiver.LOG.error(
                    "Error accessing " + stderrUrl, e);
            addToArchive(filename + ".stderr.log.error",
                    "Error accessing " + stderrUrl + "\n" + e.toString() + "\n");
        }
    }
}
