/*
 * Thrift client for a job tracker's plugin port that turns remote job data into the immutable
 * local types. The constructor builds a request context carrying the superuser as effective_user
 * and a socket with the given timeout. When secured, it wraps the socket in a SASL transport. It
 * then layers the binary protocol and Jobtracker.Client on top and opens the transport before
 * returning. Each query passes the same context, converts Thrift records field by field and
 * rethrows Thrift failures as java.io.IOException with the host and port in the message. After
 * close the object can't reconnect, because connect is only called from the constructor.
 */
package com.wellerix.cmf.cdhclient.common.mapred.thrifts.impl;

import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClient;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobCounter;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobCounterGroup;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobId;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobInProgress;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobProfile;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobStatus;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.hue.org.apache.thrift.TException;
import com.wellerix.hue.org.apache.thrift.protocol.TBinaryProtocol;
import com.wellerix.hue.org.apache.thrift.protocol.TProtocol;
import com.wellerix.hue.org.apache.thrift.transport.TSaslClientTransport;
import com.wellerix.hue.org.apache.thrift.transport.TSocket;
import com.wellerix.hue.org.apache.thrift.transport.TTransport;
import com.wellerix.hue.org.apache.thrift.transport.TTransportException;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;

import org.apache.hadoop.thriftfs.api.RequestContext;
import org.apache.hadoop.thriftfs.jobtracker.api.JobNotFoundException;
import org.apache.hadoop.thriftfs.jobtracker.api.Jobtracker;
import org.apache.hadoop.thriftfs.jobtracker.api.ThriftCounter;
import org.apache.hadoop.thriftfs.jobtracker.api.ThriftCounterGroup;
import org.apache.hadoop.thriftfs.jobtracker.api.ThriftGroupList;
import org.apache.hadoop.thriftfs.jobtracker.api.ThriftJobID;
import org.apache.hadoop.thriftfs.jobtracker.api.ThriftJobInProgress;
import org.apache.hadoop.thriftfs.jobtracker.api.ThriftJobList;
import org.apache.hadoop.thriftfs.jobtracker.api.ThriftJobPriority;
import org.apache.hadoop.thriftfs.jobtracker.api.ThriftJobState;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a remote Java client to get the State of the JobTracker.
 */
public class HueJobClientImpl implements HueJobClient {
    private static final Logger LOG = LoggerFactory
            .getLogger(HueJobClientImpl.class);

    /**
     * Wraps LOG with a ten-minute Duration and is used for the connection, job-list, translation
     * and counter messages; the conf XML path logs through LOG directly.
     */
    private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
            Duration.standardMinutes(10L));

    private final TTransport jtTransport;
    private final Jobtracker.Client jtProxy;
    private final String jobTrackerHostname;
    private final int jobTrackerHuePluginPort;
    private final String mrSuperuser;

    private final RequestContext jtCtx;

    public HueJobClientImpl(String jobTrackerHostname, int jobTrackerHuePluginPort, int connectionTimeoutMs,
                            String mrSuperuser, boolean isSecured) throws IOException {
        this.jobTrackerHostname = jobTrackerHostname;
        this.jobTrackerHuePluginPort = jobTrackerHuePluginPort;
        this.mrSuperuser = mrSuperuser;
        // context used on all calls.
        jtCtx = new RequestContext();
        Map<String, String> opts = new HashMap<String, String>();
        opts.put("effective_user", mrSuperuser);
        jtCtx.setConfOptions(opts);

        final TSocket socket =
                new TSocket(this.jobTrackerHostname, this.jobTrackerHuePluginPort);
        // The timeout is applied to the socket before any transport is layered on it, so it also
        // governs the SASL handshake and every later read.
        socket.setTimeout(connectionTimeoutMs);

        if (isSecured) {
            // Kerberos (GSSAPI) over SASL
            ImmutableMap<String, String> saslProps = ImmutableMap.of(Sasl.QOP,
                    "auth-conf, auth-int, auth");
            try {
                // GSSAPI with no authorization id; the superuser name is passed as the SASL
                // protocol (service) name and the hostname as the server name, so Kerberos targets
                // the service principal built from those two. No callback handler is given.
                jtTransport = new TSaslClientTransport("GSSAPI", null, this.mrSuperuser,
                        this.jobTrackerHostname, saslProps, null, socket);
            } catch (SaslException e) {
                String err = String.format("Could not establish connection with %s:%d",
                        this.jobTrackerHostname, this.jobTrackerHuePluginPort);
                THROTTLED_LOG.warn(err, e);
                // A SASL setup failure surfaces as IOException, so HueHAJobClientHelper treats it
                // like an unreachable host and moves on to the next candidate.
                throw new IOException(err, e);
            }
        } else {
            // Unsecured mode talks over the raw socket with no wrapping.
            jtTransport = socket;
        }

        TProtocol protocol = new TBinaryProtocol(jtTransport);
        jtProxy = new Jobtracker.Client(protocol);
        // Opening last means the transport, protocol and proxy all exist before any I/O happens; a
        // failure here leaves the constructor throwing, so no half-open instance is returned.
        connect();
    }

    private void connect() throws IOException {
        try {
            jtTransport.open();
        } catch (TTransportException e) {
            // The message includes the numeric TTransportException type code so the kind of
            // failure can be told apart in the logs.
            String err = String.format(
                    "Could not establish connection with %s:%d. TTransportException, type: %d",
                    this.jobTrackerHostname, this.jobTrackerHuePluginPort, e.getType());
            THROTTLED_LOG.warn(err, e);
            throw new IOException(err, e);
        }
    }

    @Override
    public boolean isConnected() {
        // Reports the transport's own open state; after close it returns false.
        return (null == jtTransport) ? false : jtTransport.isOpen();
    }

    @Override
    public void close() {
        // Closes the SASL wrapper or the raw socket, whichever was built, and the client can't be
        // reopened.
        jtTransport.close();
    }

    /**
     * @return a list of all jobs in the remote JobTracker
     */
    @Override
    public List<HueJobInProgress> getJobs() throws IOException {
        return getJobList(true);
    }

    /**
     * @return list of completed jobs in the remote JobTracker.
     */
    @Override
    public List<HueJobInProgress> getCompletedJobs() throws IOException {
        return getJobList(false);
    }

    /**
     * Shared by getJobs (all true, getAllJobs) and getCompletedJobs (all false, getCompletedJobs);
     * both remote calls return a ThriftJobList that is converted the same way.
     */
    private List<HueJobInProgress> getJobList(boolean all) throws IOException {
        try {
            final ThriftJobList allJobs = all ?
                    jtProxy.getAllJobs(jtCtx) : jtProxy.getCompletedJobs(jtCtx);
            // The capacity is sized from the reported job count so the list does not grow while
            // filling.
            final List<HueJobInProgress> ret = Lists.newArrayListWithCapacity(allJobs.getJobsSize());
            for (ThriftJobInProgress tjob : allJobs.getJobs()) {
                final HueJobId jobId = new HueJobId(
                        tjob.getJobID().getJobTrackerID(),
                        tjob.getJobID().getJobID(),
                        tjob.getJobID().getAsString());
                final HueJobProfile profile = new HueJobProfile(
                        tjob.profile.getName(), tjob.profile.getUser(), tjob.profile.getQueueName());
                final HueJobStatus jobStatus = new HueJobStatus(
                        tjob.status.getSetupProgress(), tjob.status.getMapProgress(),
                        tjob.status.getReduceProgress(), tjob.status.getCleanupProgress(),
                        translateRunState(tjob.status.getRunState()));

                // Priority is optional in the Thrift record, so a missing value stays null here
                // and is never passed to translatePriority.
                HueJobInProgress.HueJobPriority priority = null;
                if (null != tjob.getPriority()) {
                    priority = translatePriority(tjob.getPriority());
                }

                final HueJobInProgress jobInProgress = new HueJobInProgress(
                        jobId, profile, jobStatus, priority, tjob.getDesiredMaps(), tjob.getDesiredReduces(),
                        tjob.getStartTime(), tjob.getLaunchTime(), tjob.getFinishTime());
                ret.add(jobInProgress);
            }
            return ret;
        } catch (TException e) {
            String err = String.format("Could not get job list from %s:%d",
                    this.jobTrackerHostname, this.jobTrackerHuePluginPort);
            THROTTLED_LOG.warn(err, e);
            throw new IOException(err, e);
        }
    }

    /**
     * Maps each handled Thrift priority to the local constant of the same name; any other constant
     * is logged through the throttled logger and turned into IOException.
     */
    private HueJobInProgress.HueJobPriority translatePriority(ThriftJobPriority priority) throws IOException {
        switch (priority) {
            case VERY_HIGH:
                return HueJobInProgress.HueJobPriority.VERY_HIGH;
            case HIGH:
                return HueJobInProgress.HueJobPriority.HIGH;
            case NORMAL:
                return HueJobInProgress.HueJobPriority.NORMAL;
            case LOW:
                return HueJobInProgress.HueJobPriority.LOW;
            case VERY_LOW:
                return HueJobInProgress.HueJobPriority.VERY_LOW;
            default:
                THROTTLED_LOG
                        .warn("Could not translate hue thrift priority " + priority);
                throw new IOException("Unknown priority.");
        }
    }

    /**
     * Maps run states one to one by name, for example SUCCEEDED to HueJobStatus.State.SUCCEEDED;
     * an unhandled state is logged and raised as IOException.
     */
    private HueJobStatus.State translateRunState(ThriftJobState runState) throws IOException {
        switch (runState) {
            case RUNNING:
                return HueJobStatus.State.RUNNING;
            case SUCCEEDED:
                return HueJobStatus.State.SUCCEEDED;
            case FAILED:
                return HueJobStatus.State.FAILED;
            case PREP:
                return HueJobStatus.State.PREP;
            case KILLED:
                return HueJobStatus.State.KILLED;
            default:
                THROTTLED_LOG
                        .warn("Could not translate hue thrift run state " + runState);
                throw new IOException("Unknown run state.");
        }
    }

    @Override
    public String getJobConfXML(HueJobId hueJobId) throws IOException {
        // Rebuilds the Thrift id from the three stored fields, so the HueJobId must carry the same
        // values the tracker reported.
        final ThriftJobID jobId =
                new ThriftJobID(hueJobId.getJobTrackerID(), hueJobId.getJobID(), hueJobId.getAsString());
        try {
            return jtProxy.getJobConfXML(jtCtx, jobId);
        } catch (org.apache.hadoop.thriftfs.api.IOException e) {
            String err = String.format("Could not get job conf xml for job %s from %s:%d",
                    hueJobId.getAsString(), this.jobTrackerHostname, this.jobTrackerHuePluginPort);
            LOG.warn(err);
            throw new IOException(err, e);
        } catch (TException e) {
            String err = String.format("Could not get job conf xml for job %s from %s:%d",
                    hueJobId.getAsString(), this.jobTrackerHostname, this.jobTrackerHuePluginPort);
            LOG.warn(err);
            throw new IOException(err, e);
        }
    }

    @Override
    public List<HueJobCounterGroup> getJobCounters(HueJobId hueJobId)
            throws IOException {
        final ThriftJobID jobId =
                new ThriftJobID(hueJobId.getJobTrackerID(), hueJobId.getJobID(), hueJobId.getAsString());
        try {
            // A job unknown to the tracker raises JobNotFoundException, handled separately below.
            final ThriftGroupList jobCounterGroups = jtProxy.getJobCounters(jtCtx, jobId);
            final List<HueJobCounterGroup> ret =
                    Lists.newArrayListWithCapacity(jobCounterGroups.getGroupsSize());
            for (ThriftCounterGroup counterGroup : jobCounterGroups.getGroups()) {
                final List<HueJobCounter> jobCounters =
                        Lists.newArrayListWithCapacity(counterGroup.getCountersSize());
                // Counters come from the values of the group's counter map, so the order within a
                // group follows that map's iteration order; each one keeps only its name and
                // value.
                for (ThriftCounter thriftCounter : counterGroup.getCounters().values()) {
                    final HueJobCounter hueCounter =
                            new HueJobCounter(thriftCounter.getName(), thriftCounter.getValue());
                    jobCounters.add(hueCounter);
                }
                final HueJobCounterGroup hueCounterGroup =
                        new HueJobCounterGroup(counterGroup.getName(), jobCounters);
                ret.add(hueCounterGroup);
            }

            return ret;
        } catch (JobNotFoundException e) {
            String info = String.format(
                    "Could not get job counter groups for job %s from %s:%d. Job Not found.",
                    hueJobId.getAsString(), this.jobTrackerHostname, this.jobTrackerHuePluginPort);
            // A missing job is logged at info level without the stack trace, but the caller still
            // gets an IOException carrying the not-found message and cause.
            THROTTLED_LOG.info(info);
            throw new IOException(info, e);
        } catch (TException e) {
            String err = String.format("Could not get job counter groups for job %s from %s:%d",
                    hueJobId.getAsString(), this.jobTrackerHostname, this.jobTrackerHuePluginPort);
            THROTTLED_LOG.warn(err, e);
            throw new IOException(err, e);
        }
    }

    @Override
    public String getJobTrackerHostname() {
        return jobTrackerHostname;
    }
}
