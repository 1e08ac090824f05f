/*
 * Records this server in a shared database table and sweeps out entries that have gone stale. The
 * constructor resolves the local address and builds two tasks. syncup creates or refreshes this
 * server's row, keyed by an id kept in a file. cleanup deletes expired rows and then tells
 * registered listeners which servers were removed and who led before the deletion. start()
 * schedules both tasks on one shared thread and shutdown() stops it; if the address cannot be
 * resolved, the tasks are never built and start() throws from its null checks.
 */
package com.wellerix.server.cmf.components;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.model.DbCmServer;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.MapMaker;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps the local server state in the database.
 * If the system property 'com.wellerix.cmf.hostname' is set, then the value
 * will be used as the primary address for this host instead of
 * {@link InetAddress#getLocalHost()}.
 */
@Component
public class CmServerStateSynchronizer implements CmServerInstanceState {

    private static final Logger LOG = LoggerFactory.getLogger(CmServerStateSynchronizer.class);
    private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
            Duration.standardMinutes(1));

    /**
     * Null when the property is absent; after trimming, a blank or null value makes
     * determineLocalhost fall back to InetAddress.getLocalHost().
     */
    private final String CMSERVER_HOSTNAME = System.getProperty("com.wellerix.cmf.hostname", null);
    /**
     * A bare file name, joined to the storage directory by getServerIdFileName().
     */
    private final String CMSERVER_ID_FILENAME =
            System.getProperty(CmServerStateSynchronizer.class.getName() + ".CMSERVER_ID_FILENAME", "cmserver_id");


    /**
     * Period for both scheduled tasks, so this server's row is refreshed every 3 seconds by
     * default.
     */
    private final long EXECUTION_INTERVAL_SECONDS =
            Long.getLong(CmServerStateSynchronizer.class.getName() + ".EXECUTION_INTERVAL_SECONDS", 3);
    /**
     * How long shutdown() waits for a running task before it interrupts the thread.
     */
    private final long TERMINATION_GRACE_PERIOD_SECONDS =
            Long.getLong(
                    CmServerStateSynchronizer.class.getName() + ".TERMINATION_GRACE_PERIOD_SECONDS", 2);
    /**
     * Passed to deleteExpiredCmServers as the expiry period; with the defaults, syncup refreshes
     * this server's row about three times (10 / 3) within one period.
     */
    private final long EXPIRY_PERIOD_SECONDS =
            Long.getLong(
                    CmServerStateSynchronizer.class.getName() + ".CMSERVER_ENTRY_EXPIRY_PERIOD_SECONDS", 10);

    /**
     * A single thread means syncup and cleanup never run at the same time, and a run that overruns
     * only delays the next one.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final ScmParamTrackerStore paramStore;
    /**
     * Built only when the local address resolves; stays null otherwise, which makes start() throw.
     */
    private Runnable syncup;
    private Runnable cleanup;
    private final InetAddress localhost;
    /**
     * Guards the transitions so that start() and shutdown() each take effect at most once per
     * cycle.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    // Weakly referenced set of listeners.
    private final Set<CmServerExpiryListener> expiryListeners = Collections.newSetFromMap(
            new MapMaker().weakKeys().makeMap());

    /**
     * Implementations are called on a separate thread, not on the scheduler thread.
     */
    public static interface CmServerExpiryListener {

        /**
         * Called when one or more of the CM servers are expired.
         * @param expired Cm servers only got expired in this execution.
         * @param oldLeader leader id right before expiration.
         */
        void onExpired(List<DbCmServer> expired, String oldLeader);
    }

    /**
     * The set holds listeners by weak reference, so a caller must keep its own reference or the
     * listener can vanish; adding the same listener twice keeps one entry.
     */
    public void addExpiryListener(CmServerExpiryListener listener) {
        expiryListeners.add(listener);
    }

    private void invokeExpiryListener(final List<DbCmServer> expired, final String oldLeader) {
        // Skips creating a thread when no one is listening or nothing expired.
        if (expiryListeners.size() == 0 || expired.size() == 0) {
            return;
        }
        // Runs on a fresh single-thread executor so slow listeners cannot hold up the scheduled
        // cleanup thread.
        ExecutorService e = Executors.newSingleThreadExecutor();
        // Notify listeners asynchronously.
        e.submit(() -> {
            for (CmServerExpiryListener listener : expiryListeners) {
                listener.onExpired(expired, oldLeader);
            }
        });
    }

    /**
     * Creates the synchronizer without starting the scheduled tasks.
     */
    @Autowired
    public CmServerStateSynchronizer(final EntityManagerFactory emf, ScmParamTrackerStore paramStore) {
        checkNotNull(emf);
        checkNotNull(paramStore);
        this.paramStore = paramStore;
        // StringUtils.trim passes null through, so an unset property reaches determineLocalhost as
        // null.
        localhost = determineLocalhost(StringUtils.trim(CMSERVER_HOSTNAME));
        if (localhost == null) {
            LOG.error("Failed to get the localhost information. The local hostname didn't resolve the name. Check your DNS settings.");
            // Leaves syncup and cleanup null; the object still serves getHostName(), which returns
            // "" in this state.
            return;
        }
        // Each run opens its own entity manager and transaction, so one failed run leaves nothing
        // half-written for the next.
        syncup = () -> {
            checkNotNull(emf);
            final CmfEntityManager cmfEm = new CmfEntityManager(emf);
            try {
                cmfEm.begin();
                findThenUpdateOrCreateCmServer(cmfEm, localhost);
                cmfEm.commit();
                THROTTLED_LOG.info("Synced up");
            } catch (RuntimeException rex) {
                cmfEm.rollback();
                LOG.error("Failed on findThenUpdateOrCreateCmServer() : " + rex.getMessage());
            } finally {
                cmfEm.close();
            }
        };
        cleanup = () -> {
            checkNotNull(emf);
            final CmfEntityManager cmfEm = new CmfEntityManager(emf);
            List<DbCmServer> expired = new ArrayList<>();
            String oldLeader;
            try {
                cmfEm.begin();
                // The leader is read before deletion, so listeners learn who led before expired
                // rows disappeared. With no rows, getLeaderServer throws, and this run is skipped
                // through the catch.
                oldLeader = getLeaderServer(cmfEm).getCmServerId();
                expired.addAll(cmfEm.deleteExpiredCmServers(EXPIRY_PERIOD_SECONDS));
                cmfEm.commit();
                THROTTLED_LOG.info("Cleaned up");
            } catch (RuntimeException rex) {
                cmfEm.rollback();
                LOG.error("Failed on deleteExpiredCmServers() : " + rex.getMessage());
                // No notification is sent when the transaction did not commit.
                return;
            } finally {
                cmfEm.close();
            }
            // Called only after commit and close, so listeners see deletions that are already
            // stored.
            invokeExpiryListener(expired, oldLeader);
        };
    }

    public boolean start() {
        checkNotNull(syncup);
        checkNotNull(cleanup);
        // Only the caller that flips false to true schedules the tasks; a second call returns
        // false.
        if (!started.compareAndSet(false, true)) {
            LOG.warn("CmServerStateSynchronizer is running.");
            return false;
        }
        final long IMMEDIATELY = 0;
        // cleanup first runs 2 seconds after syncup, so the first sweep comes after this server's
        // first write.
        final long SLOWLY = 2;
        executor.scheduleAtFixedRate(syncup, IMMEDIATELY, EXECUTION_INTERVAL_SECONDS, TimeUnit.SECONDS );
        executor.scheduleAtFixedRate(cleanup, SLOWLY, EXECUTION_INTERVAL_SECONDS, TimeUnit.SECONDS );
        LOG.info("CmServerStateSynchronizer has been scheduled.");
        return true;
    }

    public boolean shutdown() {
        // Only succeeds after start(). The executor cannot be reused after shutdown, so a later
        // start() would be rejected when it schedules the tasks.
        if (!started.compareAndSet(true, false)) {
            LOG.warn("CmServerStateSynchronizer has not been started yet .");
            return false;
        } else { // CAS(true, false) is successful.
            LOG.info("CmServerStateSynchronizer is shutting down.");
            executor.shutdown();
            try {
                // Waits up to the grace period, then interrupts whatever task is still running.
                if (!executor.awaitTermination(TERMINATION_GRACE_PERIOD_SECONDS, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
            }
        }
        LOG.info("CmServerStateSynchronizer has been stopped.");
        return true;
    }

    /**
     * Resolves the configured name if one is given, otherwise the machine's own address. A bad
     * name falls back to the machine address, and null comes back only when that also fails.
     */
    @VisibleForTesting
    InetAddress determineLocalhost(String input) {
        InetAddress localhost = null;
        try {
            try {
                if (StringUtils.isBlank(input)) {
                    localhost = InetAddress.getLocalHost();
                } else {
                    localhost = InetAddress.getByName(input);
                }
            } catch (UnknownHostException e) {
                LOG.error("The given input for com.wellerix.cmf.hostname is not a valid hostname : " + input);
                try {
                    localhost = InetAddress.getLocalHost();
                } catch (UnknownHostException ignore) {
                    return null;
                }
            }
        } finally {
            // The finally block also runs on the null return, so localhost can be null here.
            if (localhost != null && localhost.isLoopbackAddress()) {
                LOG.error("The IP address found for this host is a loopback address. "
                        + "HA functionality will not work correctly.");
            }
        }
        // localhost is non-null here. The comparison ignores case, so "HOST" against a canonical
        // "host" logs nothing, while a short name that resolves to a longer canonical name is
        // logged.
        if (StringUtils.isNotBlank(input) && !StringUtils.equalsIgnoreCase(input, localhost.getCanonicalHostName())) {
            LOG.info("The given hostname has been overridden by " + localhost.getCanonicalHostName());
        }
        return localhost;
    }

    /**
     * A new row is built from the address and id and then persisted. An existing row gets its IP,
     * name and timestamp updated in place, and the caller's commit writes it.
     */
    @VisibleForTesting
    DbCmServer findThenUpdateOrCreateCmServer(final CmfEntityManager cmfEm, InetAddress localhost) {
        // Read from the file on every call; the first call on a fresh storage path creates the id.
        UUID cmServerId = getCmServerId();
        final DbCmServer cmServer = cmfEm.findCmServerWithCmServerId(cmServerId.toString());
        if (cmServer == null) {
            DbCmServer newCmServer = new DbCmServer(localhost, cmServerId);
            cmfEm.getEntityManager().persist(newCmServer);
            return newCmServer;
        } else {
            cmServer.setIpAddress(localhost.getHostAddress());
            cmServer.setName(localhost.getCanonicalHostName());
            cmServer.setLastUpdatedInstant(Instant.now());
            return cmServer;
        }
    }

    @VisibleForTesting
    String getServerIdFileName() {
        // If the configured directory does not exist, the id file goes to java.io.tmpdir, for
        // example "<tmpdir>/cmserver_id".
        String serverStoragePath = this.paramStore.get(ScmParams.SERVER_STORAGE_PATH);
        if (! new File(serverStoragePath).exists()) {
            serverStoragePath = System.getProperty("java.io.tmpdir");
        }
        return String.format("%s/%s", serverStoragePath, CMSERVER_ID_FILENAME);
    }

    @Override
    public String getHostName() {
        // Empty when the constructor could not resolve an address.
        if (localhost == null) {
            return "";
        }
        return localhost.getCanonicalHostName();
    }

    /**
     * A fixed offset of 0 makes the leader the first row returned by findAllCmServer, in whatever
     * order that query gives.
     */
    public int getLeaderOffset() {
        return 0;
    }

    public DbCmServer getLeaderServer(final CmfEntityManager cmfEm) {
        checkNotNull(cmfEm);
        int leaderOffset = getLeaderOffset();
        List<DbCmServer> allCmServers = cmfEm.findAllCmServer();
        // With offset 0 and two rows, row 0 is returned; with zero rows, the exception below is
        // thrown.
        if (leaderOffset >= 0) {
            if (allCmServers.size() > leaderOffset) {
                return allCmServers.get(leaderOffset);
            }
        }
        throw new RuntimeException("failed to get leader: leaderOffset(" + leaderOffset
                + "), CM server count (" + allCmServers.size() + ")");
    }

    public boolean isThatMyId(String cmServerId) {
        // Blank or non-UUID text is never this server's id; otherwise the comparison reads, and
        // may create, the id file.
        if (StringUtils.isBlank(cmServerId)) {
            return false;
        }
        UUID uuid;
        try {
            uuid = UUID.fromString(cmServerId);
        } catch (Exception ignore) {
            return false;
        }
        return uuid.equals(getCmServerId());
    }

    /**
     * Reads the server id from the id file, creating the file with a new random id
     * if it does not exist yet.
     */
    @Override
    public synchronized UUID getCmServerId() {
        // Runs under the object's lock, so two threads cannot both write an id for the same file.
        String filename = getServerIdFileName();
        File file = new File(filename);
        boolean created;
        try {
            // Returns true only when this call created the file, and false when it already
            // existed.
            created = file.createNewFile();
        } catch (IOException e) {
            String message = "Failed on java.io.File(" + filename + ")";
            LOG.error(message);
            throw new IllegalStateException(message, e);
        }
        // Catches a directory or other non-file sitting at the id path.
        if (!file.isFile()) {
            String message = filename + " exists. But it is not a file.";
            LOG.error(message);
            throw new IllegalStateException(message);
        }
        // An empty id file, left by an interrupted write, gets a fresh id like a new file.
        if (!created && file.length() == 0) {
            created = true;
        }
        if (created) {
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                UUID cmServerId = UUID.randomUUID();
                // UUID text is 36 ASCII characters, so its character length equals the number of
                // bytes written.
                out.write(cmServerId.toString().getBytes(Charset.defaultCharset()), 0, cmServerId.toString().length());
                return cmServerId;
            } catch (IOException e) {
                String message = "Failed on java.io.BufferedOutputStream(" + filename + ")";
                LOG.error(message);
                throw new IllegalStateException(message, e);
            }
        } else {
            try (InputStream in = new FileInputStream(file)) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                    // Only the first line is read; anything after it is ignored.
                    String line = reader.readLine();
                    // An empty file is handled above; unparseable content makes UUID.fromString
                    // fail with an unchecked exception, not the IllegalStateException above.
                    return UUID.fromString(line);
                }
            } catch (IOException e) {
                    String message = "Failed on java.io.readLine(" + filename + ")";
                    LOG.error(message);
                    throw new IllegalStateException(message, e);
            }
        }
    }
}
