/*
 * Immutable holder for what is needed to open one client connection: the host, the plugin port, a
 * socket timeout in milliseconds and a superuser name. HueHAJobClientHelper reads it through the
 * getters and passes the four values straight to the HueJobClientImpl constructor. Only the
 * hostname can actually be rejected as null here, and the superuser is stored without any check.
 */
package com.wellerix.cmf.cdhclient.common.mapred.thrifts;

import com.google.common.base.Preconditions;

public class HueJobClientConnectionInfo {
    private final String jobTrackerHostname;
    private final int jobTrackerHuePluginPort;
    private final int connectionTimeoutMs;
    private final String mrSuperuser;

    public HueJobClientConnectionInfo(
        String jobTrackerHostname,
        int jobTrackerHuePluginPort,
        int connectionTimeoutMs,
        String mrSuperuser) {
        Preconditions.checkNotNull(jobTrackerHostname);
        Preconditions.checkNotNull(jobTrackerHuePluginPort);
        Preconditions.checkNotNull(connectionTimeoutMs);
        this.jobTrackerHostname = jobTrackerHostname;
        this.jobTrackerHuePluginPort = jobTrackerHuePluginPort;
        this.connectionTimeoutMs = connectionTimeoutMs;
        // The superuser may be null here; the client later uses it as the effective_user request
        // option and, on secured connections, as the SASL service name.
        this.mrSuperuser = mrSuperuser;
    }

    public String getJobTrackerHostname() {
        return jobTrackerHostname;
    }

    public int getJobTrackerHuePluginPort() {
        return jobTrackerHuePluginPort;
    }

    public int getConnectionTimeoutMs() {
        return connectionTimeoutMs;
    }

    public String getMrSuperuser() {
        return mrSuperuser;
    }
}
