package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.cmf.event.query.QueryBuilder;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmon.MgmtServiceLocator;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonGenerator;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventsArchiver extends DataArchiver {
    private static final Logger LOG = LoggerFactory.getLogger(EventsArchiver.class);

    private final Instant startTime;
    private final Instant endTime;
    private final MgmtServiceLocator mgmtServiceLocator;
    private final EventStoreQueryAPI externalEventStoreAPI;
    private int maxEvents;
    private int batchSize;

    /**
     * We collect events using multiple batches because the unbounded size of the events collection causes us
     * to go OOM.
     * <p/>
     * The batch size defaults to 1,000 events per query to the event store.
     */
    private static final int DEFAULT_BATCH_SIZE =
        Integer.getInteger(EventsArchiver.class.getName() + ".DEFAULT_BATCH_SIZE", 1000);

    /**
     * We limit the maximum number of events to be added to a single bundle to 10,000.
     */
    private static final int DEFAULT_MAX_EVENTS =
        Integer.getInteger(EventsArchiver.class.getName() + ".DEFAULT_MAX_EVENTS", 10000);

    public EventsArchiver(File archiveDir, ServiceDataProvider sdp,
                          Instant startTime, Instant endTime, ServiceHandlerRegistry shr,
                          EntityManagerFactory emf) {
        this(archiveDir, sdp, startTime, endTime, shr, emf, null, DEFAULT_MAX_EVENTS, DEFAULT_BATCH_SIZE);
    }

    /**
     * The maxEvents and batchSize values must be non-negative. When eventStore is null, a locator
     * is built and its proxy is fetched per archive() call and closed afterwards; a supplied store
     * is used as is and never closed here.
     */
    public EventsArchiver(File archiveDir, ServiceDataProvider sdp,
                          Instant startTime, Instant endTime, ServiceHandlerRegistry shr,
                          EntityManagerFactory emf, EventStoreQueryAPI eventStore, int maxEvents, int batchSize) {
        super(archiveDir, sdp);
        // Check that input is valid
        Preconditions.checkArgument(maxEvents >= 0);
        Preconditions.checkArgument(batchSize >= 0);

        this.maxEvents = maxEvents;
        this.batchSize = batchSize;
        this.startTime = startTime;
        this.endTime = endTime;

        if (eventStore == null) {
            mgmtServiceLocator = new MgmtServiceLocator(emf, shr);
            externalEventStoreAPI = null;
        } else {
            mgmtServiceLocator = null;
            externalEventStoreAPI = eventStore;
        }
    }

    @Override
    public void archive() throws Exception {
        long queryTimeLower = startTime.getMillis();
        long queryTimeUpper = endTime.getMillis();
        // Exactly one of the two fields is non-null, as set in the constructor.
        EventStoreQueryAPI eventStore = (externalEventStoreAPI != null) ? externalEventStoreAPI : mgmtServiceLocator.getEventStoreQueryProxy();

        // Events are first streamed to an unredacted file, then copied with redaction to
        // events.json and the raw file deleted.
        File outFile = new File(archiveDir, "events.json.unredacted");
        outFile.getParentFile().mkdirs();
        FileOutputStream os = null;
        JsonGenerator jsong = null;

        try {
            os = new FileOutputStream(outFile);
            jsong = getObjectMapper().getJsonFactory().createJsonGenerator(os);
            jsong.useDefaultPrettyPrinter();
            jsong.writeStartArray();

            // Get the events in batches.
            int numEvents = 0;
            // Each batch asks for min(batchSize, remaining). For example, maxEvents 2500 and
            // batchSize 1000 gives requests of 1000, 1000 and 500. A final short batch below
            // batchSize ends the loop early. A batchSize of 0 returns no events, and an empty
            // batch also ends the loop.
            while (numEvents < maxEvents) {
                LOG.info("Fetching data from the event store.");
                List<Event> events = eventStore.doQuery(new QueryBuilder()
                    .setCreateInterval(queryTimeLower, queryTimeUpper)
                    .setTimeSortedDescending(true)
                    .setFirstResultIndex(numEvents )
                    .setMaxResults(Math.min(batchSize, maxEvents - numEvents))  // we want to get at most maxEvents
                    .build())
                .getEvents();

                for (Event e : events) {
                    numEvents++;
                    // write event to the stream
                    getObjectMapper().writeValue(jsong, e);
                }
                // if we got fewer events than we asked for
                if (events.size() < batchSize || events.isEmpty()) {
                    break;
                }
            }
            jsong.writeEndArray();
            jsong.flush();
            LOG.info("Archived {} events from event store.", numEvents);
        } finally {
            // Generator closed before stream; both quietly, so close errors don't mask an earlier
            // exception.
            IOUtils.closeQuietly(jsong);
            IOUtils.closeQuietly(os);
            if (externalEventStoreAPI == null) {
                eventStore.closeQueryAPI();
            }
        }

        File src = new File(archiveDir, "events.json.unredacted");
        File dest = new File(archiveDir, "events.json");
        copyWithRedaction(src, dest);
        src.delete();
    }
}
