/*
 * Picks a working connection from several candidate job trackers. getOrCreateHueHAJobClient walks
 * the candidates in the collection's iteration order and calls getHueJobClient for each one. That
 * call builds a HueJobClientImpl, whose constructor already opens the transport, so an IOException
 * there means the candidate can't be reached. The first candidate that connects is returned, and
 * failures are logged and skipped. If every candidate fails, the hostnames are joined into one
 * IOException.
 */
package com.wellerix.cmf.cdhclient.common.mapred.thrifts.impl;

import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClientConnectionInfo;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Collection;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HueHAJobClientHelper {
    private static final Logger LOG = LoggerFactory
            .getLogger(HueHAJobClientHelper.class);

    private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
            Duration.standardMinutes(10L));

    /**
     * Tries each of the given job tracker addresses in turn and returns a client
     * connected to the first one that can be reached.
     * @param jobClientConnectionInfos
     * @param isSecured
     * @return a connected JobClient object to some active job tracker.
     * @throws IOException
     */
    public static HueJobClientImpl getOrCreateHueHAJobClient(
            Collection<HueJobClientConnectionInfo> jobClientConnectionInfos,
            boolean isSecured) throws IOException {
        // An empty collection fails here with IllegalArgumentException, not IOException, so
        // callers see a different exception type for no candidates than for all candidates
        // failing.
        Preconditions.checkNotNull(jobClientConnectionInfos);
        Preconditions.checkArgument(jobClientConnectionInfos.size() >= 1);
        StringBuffer failedJTs = new StringBuffer();
        // Example: with candidates jt1 and jt2, if jt1 refuses, a warning is logged and jt2 is
        // tried; if jt2 connects, its client is returned and jt2's failure text is never built.
        for(HueJobClientConnectionInfo activeJTCandidateConnectionInfo : jobClientConnectionInfos) {
            try {
                LOG.debug("Attempting Hue HA JobClient connection to JT at : " +
                        activeJTCandidateConnectionInfo.getJobTrackerHostname());
                return getHueJobClient(activeJTCandidateConnectionInfo, isSecured);
            } catch (IOException ioe) {
                // only failed connections are collected, as a successful one is returned
                failedJTs.append(activeJTCandidateConnectionInfo.getJobTrackerHostname());
                failedJTs.append(" ");
                LOG.warn("Failed to get Hue HA JobClient connection to JT at : " +
                        activeJTCandidateConnectionInfo.getJobTrackerHostname() +
                        " due to: " + ioe.getMessage());
            }
        }
        // With both failing the message ends in "jt1 jt2 ", with a trailing space. Only
        // IOException is caught above, so any other exception from a candidate stops the loop at
        // once.
        throw new IOException("Failed to get Hue HA JobClient connection to: " + failedJTs.toString());
    }

    private static HueJobClientImpl getHueJobClient(
            HueJobClientConnectionInfo hueJobClientConnectionInfo,
            boolean isSecured) throws IOException {
        // The client constructor connects before returning, so the object handed back is already
        // open.
        return new HueJobClientImpl(hueJobClientConnectionInfo.getJobTrackerHostname(),
                hueJobClientConnectionInfo.getJobTrackerHuePluginPort(),
                hueJobClientConnectionInfo.getConnectionTimeoutMs(),
                hueJobClientConnectionInfo.getMrSuperuser(),
                isSecured);
    }
}
