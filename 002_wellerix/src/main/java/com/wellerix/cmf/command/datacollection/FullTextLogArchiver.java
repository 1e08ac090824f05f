package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.log.LogInfo;
import com.wellerix.server.common.ConnectionUtils;
import com.wellerix.server.web.cmf.CmfPath;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A data archiver that dumps log data to an archive directory structure.
 * This archiver operates on unexpanded log files but it doesn't ship them directly --
 * it streams the log files out to the archive. It also does not re-compress
 * log files, in that it avoids decompressing any unexpanded logs. When we
 * retrieve unexpanded logs, the agent returns them as a gzip
 * stream. So we simply inject this gzip stream into the output end of the
 * support bundle.
 */
public class FullTextLogArchiver extends DataArchiver {
    private static final Logger LOG = LoggerFactory.getLogger(FullTextLogArchiver.class);

    /**
     * The maximum amount of time to search
     */
    @VisibleForTesting
    static final Duration SEARCH_TIMEOUT = Duration.standardMinutes(1);

    /**
     * the host that will respond to retrieve_log_compressed requests
     */
    private DbHost host;

    /**
     * the unexpanded log files to search. All logs in this set belong to
     * `host`.
     */
    private Set<LogInfo> toSearch;

    /**
     * the maximum number of bytes per file to collect
     */
    private long fileByteLimit;

    private Long startTime;

    /**
     * the end range to look for
     */
    private long endTime;

    /**
     * a map from output path (in the archive) to input path on disk
     */
    protected Map<String, String> outputPathToInputPath;

    /**
     * a map from absolute file path to role ID
     */
    protected Map<String, String> outputPathToRoleId;

    /**
     * a map from each log to its output path in the archive
     */
    protected Map<LogInfo, String> logInfoToOutputPath;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FullTextLogArchiver(");
        for (LogInfo li : toSearch) {
            sb.append(li.getRoleId());
            sb.append(":");
            sb.append(li.getDirectory());
            sb.append("/");
            sb.append(li.getPath());
            sb.append(",");
        }
        sb.append(";max=");
        sb.append(fileByteLimit);
        sb.append(",host=");
        sb.append(host.getName());
        sb.append(")");
        return sb.toString();
    }

    /**
     * FullTextLogArchiver without a start time
     */
    public FullTextLogArchiver(File archiveDir, ServiceDataProvider sdp,
                               DbHost host, Set<LogInfo> toSearch, long fileByteLimit, long endTime) {
        super(archiveDir, sdp);
        this.host = host;
        this.toSearch = toSearch;
        this.fileByteLimit = fileByteLimit;
        this.endTime = endTime;
    }

    public FullTextLogArchiver(File archiveDir, ServiceDataProvider sdp,
                               DbHost host, Set<LogInfo> toSearch, long fileByteLimit, Long startTime, long endTime) {
        super(archiveDir, sdp);
        this.host = host;
        this.toSearch = toSearch;
        this.fileByteLimit = fileByteLimit;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @VisibleForTesting
    InputStream retrieveLogCompressed(LogInfo log) throws IOException {
        DbHostHeartbeat hb = host.getHeartbeat();
        if (hb == null || hb.getHostStatus() == null) {
            LOG.warn("No heartbeat for host {}, cannot retrieve logs", host);
            return null;
        }

        ImmutableMap.Builder<String, Object> params = ImmutableMap.<String, Object>builder()
            .put("byte_limit", fileByteLimit)
            .put("end_time", endTime)
            .put("search_timeout_millis", SEARCH_TIMEOUT.getMillis())
            .put("log_path", log.getPath())
            .put("log_type", log.getType().name());

        // The start time is sent only when one was given; the constructor without it leaves it
        // null.
        if (startTime != null) {
            params.put("start_time", startTime.longValue());
        }

        String fullQuery = "?" + CmfPath.buildQueryString(params.build());

        String agentURL = hb.getHostStatus().getAgentUrl().toString();
        String queryURL = agentURL + "retrieve_log_compressed" + fullQuery;
        LOG.debug("Making request for log to agent with URL: " + queryURL);
        URL url = new URL(queryURL);
        // Read timeout is the agent search timeout plus 500 ms, so the agent can finish its own
        // one-minute search first.
        return ConnectionUtils.readAgentUrlWithTimeouts(url, hb, SEARCH_TIMEOUT.plus(500));
    }

    @Override
    protected String getArchiverId() {
        return host.getName();
    }

    /**
     * This code fills the archive by iterating over all the logs on the
     * agent. For each log file:
     * 1. We find its output path on the archive and do a quick collision
     *    check. If we find a collision, we use a counter variable to avoid
     *    subsequent collisions. This logic is in fillPathMaps().
     * 2. Make a request to retrieve_log_compressed.
     * 3. Stream the response into the archive.
     */
    @Override
    public void archive() throws Exception {
        // This shadows the archiveDir field: paths here are relative entry names under
        // logs/<host>-<address>, not disk paths.
        File archiveDir = new File("logs", host.getName() + "-" + host.getAddress());
        LOG.info("Archiving log events and log collection metadata to " + archiveDir);

        // Must run before the loop, since it fills logInfoToOutputPath and both mapping files.
        fillPathMaps();

        for (LogInfo log: toSearch) {
            Stopwatch s = Stopwatch.createUnstarted();
            s.start();
            String outputPath = logInfoToOutputPath.get(log);
            InputStream logDataIs = null;
            // A failure for one log writes a .error entry in its place and moves on, so one bad
            // log doesn't stop the rest.
            try {
                logDataIs = retrieveLogCompressed(log);
                File archivePath = new File(archiveDir, outputPath);
                addToArchive(archivePath.getPath(), logDataIs, false);
            } catch (Exception e) {
                LOG.error("Error collecting log " + log.getPath(), e);
                File archiveErrorPath = new File(archiveDir, outputPath + ".error");
                addToArchive(archiveErrorPath.getPath(), String.format(
                    "Error collecting log %s: %s\n", log.getPath(), e.getMessage()));
            } finally {
                s.stop();
                // Timing is recorded per log path whether retrieval succeeded or failed.
                addPerfData("requestElapsedTimeMillis-" + log.getPath(), s.elapsed(TimeUnit.MILLISECONDS));
                IOUtils.closeQuietly(logDataIs);
            }
        }

        File metaPath = new File(archiveDir, "path-mapping.json");
        addToArchive(metaPath.getPath(), JsonUtil.mapToJsonString(outputPathToInputPath));

        File roleIdPath = new File(archiveDir, "role-id-mapping.json");
        addToArchive(roleIdPath.getPath(), JsonUtil.mapToJsonString(outputPathToRoleId));
    }

    /**
     * Initialize collections of mapping from log path on the archive to log path on the agent.
     * This method also populates `logInfoToOutputPath`, a mapping used subsequently in `archive`.
     */
    @VisibleForTesting
    protected void fillPathMaps() {
        Set<String> outputPaths = Sets.newHashSet();

        /* A mapping from the name of the log file on the archive to the path
         * on the agent that we're collecting */
        outputPathToInputPath = Maps.newHashMap();

        /* A mapping from the path on the agent to the role ID that we're
         * collecting */
        outputPathToRoleId = Maps.newHashMap();

        /* A mapping from a LogInfo POJO to the path that we'll assign to the
         * file on the archive */
        logInfoToOutputPath = Maps.newHashMap();

        for (LogInfo log: toSearch) {
            /* If the base name is 'stdout.log.gz', we'd clobber the previously
             * written 'stdout.log.gz' file.
             * 
             * We also want to guard against impossible filenames like '.gz' and
             * '.bash_profile.gz'. FilenameUtils.getExtension('.gz') returns
             * 'gz', so I'm rolling a small hack. */
            String outputPath = FilenameUtils.getName(log.getPath()) + ".gz";

            int i = 0;
            // remove all periods then check:
            if (outputPath.replaceAll("\\.", "").equals("gz")) {
                outputPath = log.getRoleType() + "." + this.host.getName() + ".gz";
            } else if (outputPath.startsWith(".")) {
                outputPath = log.getRoleType() + outputPath;
            }

            // Suffixes use the raw base name, not the adjusted one. For example, two stdout.log
            // files map to stdout.log.gz and then stdout.log.1.gz, and the counter keeps rising
            // until a free name is found.
            while (outputPaths.contains(outputPath)) {
                /* We can't figure out a descriptive name. Let's add a counter to
                 * avoid collision. log files are unique by path */
                LOG.warn("Log file at {} tried to write to duplicate path {}",
                    log.getPath(), outputPath);
                i++;
                outputPath = FilenameUtils.getName(log.getPath()) + "." + i + ".gz";
            }

            outputPaths.add(outputPath);
            outputPathToInputPath.put(outputPath, log.getPath());
            // This map is keyed by input path, not output path despite its name.
            outputPathToRoleId.put(log.getPath(), String.valueOf(log.getRoleId()));
            logInfoToOutputPath.put(log, outputPath);
        }
    }

    @VisibleForTesting
    protected Map<String, String> getOutputPathToInputPath() {
        return outputPathToInputPath;
    }
}
