package com.wellerix.cmf.cdhclient.common.mapred.thrifts;

import java.io.IOException;
import java.util.List;

/**
 * This interface provides a remote Java client to get the State of the JobTracker.
 */
public interface HueJobClient {
    /**
     * @return the hostname of the JobTracker we are connected to.
     */
    public String getJobTrackerHostname();

    /**
     * @return the List of all jobs currently known to the JobTracker.
     */
    public List<HueJobInProgress> getJobs() throws IOException;

    /**
     * @return the List of completed jobs currently known to the JobTracker.
     */
    public List<HueJobInProgress> getCompletedJobs() throws IOException;

    /**
     * Get latest job configuration XML.
     *
     * @param hueJobId identifies the job you're asking about.
     * @return the job configuration XML contents.
     * @throws IOException
     */
    public String getJobConfXML(HueJobId hueJobId) throws IOException;

    /**
     * Get latest job counters for a job.
     *
     * @param hueJobId identifies the job you're asking about.
     * @return Groups of counters for the job.
     */
    public List<HueJobCounterGroup> getJobCounters(HueJobId hueJobId) throws IOException;

    /**
     * @return true if underlying connection is open
     */
    public boolean isConnected();

    /**
     * Closes underlying connection.
     */
    public void close();

}
