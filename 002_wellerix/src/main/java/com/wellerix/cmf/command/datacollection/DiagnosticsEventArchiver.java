/*
 * Collects recent diagnostics events from the database and stores them in the archive as a list of
 * descriptors. archive() opens its own CmfEntityManager and starts a read-only rollback
 * transaction. It reads one page of events through the DAO and converts each with
 * fromDbDiagnosticsEvent. It then writes the surviving descriptors to the diagnostics events file
 * path. An event whose details fail to convert is logged and dropped, so the rest of the archive
 * still goes ahead. The entity manager is closed in a finally block whether archiving succeeds or
 * throws.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbDiagnosticsEvent;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbDiagnosticsEventDao;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagnosticsEventArchiver extends DataArchiver {
    private static final Logger LOG = LoggerFactory.getLogger(DiagnosticsEventArchiver.class);

    private final EntityManagerFactory entityManagerFactory;

    public DiagnosticsEventArchiver(File archiveDir, ServiceDataProvider sdp,
                                    EntityManagerFactory entityManagerFactory) {
        super(archiveDir, sdp);
        this.entityManagerFactory = entityManagerFactory;
    }

    @Override
    public void archive() throws Exception {
        // Retrieve database events
        CmfEntityManager em = new CmfEntityManager(entityManagerFactory);
        try {
            em.beginForRollbackAndReadonly();

            DbDiagnosticsEventDao diagnosticsEventDao = em.getDiagnosticsEventDao();
            // Requests one page starting at index 0 with at most 250 entries, so no more than 250
            // events are archived and no later pages are fetched.
            List<DbDiagnosticsEvent> diagnosticsEvents = diagnosticsEventDao.getEvents(-1L, -1L, 0, 250);

            List<DiagnosticsEventDescriptor> diagnosticsEventDescriptors = Lists.newArrayList();
            for (DbDiagnosticsEvent diagnosticsEvent : diagnosticsEvents) {
                DiagnosticsEventDescriptor descriptor = fromDbDiagnosticsEvent(diagnosticsEvent);
                // A null descriptor marks a failed conversion that has already been logged, so
                // skipping it keeps the list limited to events that converted.
                if (descriptor != null) {
                    // Sometimes detailed event information cannot be JSON'ised
                    diagnosticsEventDescriptors.add(descriptor);
                }
            }
            // Written inside the try, so the descriptors are added while the entity manager is
            // still open; an empty event list is passed on as an empty list.
            addToArchive(DataCollectionConstants.DIAGNOSTICS_EVENTS_FILE.getPath(), diagnosticsEventDescriptors);
        } finally {
            // Runs even when the query or addToArchive throws, so the transaction opened above is
            // never left open.
            em.close();
        }

    }

    @VisibleForTesting
    protected static DiagnosticsEventDescriptor fromDbDiagnosticsEvent(DbDiagnosticsEvent diagnosticsEvent) {
        String eventName = diagnosticsEvent.getEventName();
        String eventType = diagnosticsEvent.getEventType();
        long eventTimeMillis = diagnosticsEvent.getEventTime().getMillis();
        try {
            return new DiagnosticsEventDescriptor(eventName, eventType, eventTimeMillis,
                diagnosticsEvent.getDetailsInternal());
        } catch (Exception e) {  // Deserializing the details can throw any number of exceptions.
            LOG.error(String.format("Failed to deserialize diagnostics event: %s", diagnosticsEvent.toString()), e);
            return null;
        }
    }
}
