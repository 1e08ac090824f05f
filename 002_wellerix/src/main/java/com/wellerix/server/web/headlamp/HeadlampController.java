/*
 * Provides a base web controller for Headlamp file-search and activity pages. initialize builds a
 * MgmtServiceLocator from the entity manager factory and the service handler registry, and the
 * Headlamp client and activity-monitoring nozzle are reached through it, so those accessors work
 * only after initialize. Search results are written to the HTTP response as CSV or JSON depending
 * on the report format. Each of the three exception handlers opens a read-only rollback
 * transaction, looks up a single role and renders an error page. If the lookup fails, the handler
 * logs the error and still renders the page with a null role.
 */
package com.wellerix.server.web.headlamp;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.enterprise.ThriftUtil;
import com.wellerix.headlamp.api.FileSearchResult;
import com.wellerix.headlamp.api.FileSearchResults;
import com.wellerix.headlamp.api.HeadlampOperationException;
import com.wellerix.headlamp.api.HeadlampService;
import com.wellerix.reports.HeadlampServerUnavailableException;
import com.wellerix.reports.ReportFormat;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.common.CsvInMemoryGenerator;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.cmon.ActivityFirehoseUnavailable;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.reports.HeadlampRequestFailed;
import com.wellerix.server.web.reports.HeadlampServerUnavailable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import javax.persistence.EntityManagerFactory;
import javax.servlet.http.HttpServletResponse;

import org.apache.thrift.TException;
import org.joda.time.Instant;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;

public class HeadlampController extends WebController {

    /**
     * Null until initialize runs, so the accessors below would throw NullPointerException before
     * then.
     */
    private MgmtServiceLocator mgmtServiceLocator;

    @Override
    public void initialize(EntityManagerFactory emf, ServiceDataProvider sdp,
            ClientProtocol cp) {
        super.initialize(emf, sdp, cp);
        mgmtServiceLocator = new MgmtServiceLocator(emf, sdp.getServiceHandlerRegistry());
    }

    protected HeadlampService.Iface createHeadlampClient() {
        return mgmtServiceLocator.getHeadlampClient();
    }

    protected MgmtServiceLocator getMgmtServiceLocator() {
        return mgmtServiceLocator;
    }

    protected NozzleIPCWrapper getActivityMonitoringNozzleIPCWrapper() throws MgmtServiceLocatorException {
        return mgmtServiceLocator.getNozzleIPCWrapper(NozzleType.ACTIVITY_MONITORING);
    }

    /**
     * For CSV, ".csv" is appended, so "results" becomes "results.csv". XLS and PDF write no body
     * here, and any other format is sent as JSON, ignoring the filename. A null format throws
     * NullPointerException at the switch.
     */
    protected void writeSearchResultToHttpResponse(List<FileSearchResult> searchResults,
            ReportFormat format, String filename, HttpServletResponse response) throws IOException, TException {
        // Get proper content and content type depending on desired format
        switch (format) {
        case CSV:
            filename = filename + ".csv";
            writeCsvStringToHttpResponse(getSearchResultsAsCsv(searchResults), filename, response);
            break;
        case XLS:
        case PDF:
            // Nothing is written for these formats
            break;
        default:
            writeJsonStringToHttpResponse(getSearchResultsAsJSON(searchResults), response);
            break;
        }
    }

    /**
     * Wraps the list in a Thrift FileSearchResults struct, so the JSON has that struct's shape,
     * and serialization failures surface as TException.
     */
    protected String getSearchResultsAsJSON(List<FileSearchResult> searchResults)
            throws TException {
        FileSearchResults output = new FileSearchResults();
        output.setResults(searchResults);
        return ThriftUtil.thriftToJson(output);
    }

    /**
     * The header row has eleven localized labels, and each result row must list its fields in the
     * same column order, so add a column in both places together.
     */
    protected String getSearchResultsAsCsv(List<FileSearchResult> searchResults) {
        CsvInMemoryGenerator csv = new CsvInMemoryGenerator();
        csv.currentRow()
           .addCell(I18n.t("label.fileSearch.path"))
           .addCell(I18n.t("label.fileSearch.owner"))
           .addCell(I18n.t("label.fileSearch.group"))
           .addCell(I18n.t("label.fileSearch.mode"))
           .addCell(I18n.t("label.fileSearch.atime"))
           .addCell(I18n.t("label.fileSearch.mtime"))
           .addCell(I18n.t("label.fileSearch.size"))
           .addCell(I18n.t("label.fileSearch.raw_size"))
           .addCell(I18n.t("label.fileSearch.dsquota"))
           .addCell(I18n.t("label.fileSearch.nsquota"))
           .addCell(I18n.t("label.fileSearch.filecount"));
        csv.addNewLine();
        for (FileSearchResult row : searchResults) {
            csv.currentRow()
               .addCell(row.path)
               .addCell(row.owner)
               .addCell(row.group)
               .addCell(row.mode)
               .addCell(new Instant(row.atime).toString())
               .addCell(new Instant(row.mtime).toString())
               .addCell(row.size)
               .addCell(row.rawSize)
               .addCell(row.diskspaceQuota)
               .addCell(row.namespaceQuota)
               .addCell(row.fileCount);
            csv.addNewLine();
        }

        return csv.toString();
    }

    /**
     * Takes the first Headlamp server role. It throws MessageException when none is found,
     * including when the registry has no management handler.
     */
    protected DbRole getReportsManager(CmfEntityManager cmfEM) {
        List<DbRole> repmanRoles = getRepManRoles(cmfEM);
        if (repmanRoles.isEmpty()) {
            throw new MessageException("Could not find the Reports Manager role");
        }
        return repmanRoles.get(0);
    }

    private List<DbRole> getRepManRoles(CmfEntityManager cmfEM) {
        MgmtServiceHandler mgmtSrvHandler = getServiceHandlerRegistry().getMgmtHandler();
        List<DbRole> roles = Lists.newArrayList();
        // With no management handler the empty list is returned, and getReportsManager turns that
        // into its error.
        if (mgmtSrvHandler != null) {
            roles = mgmtSrvHandler.getHeadlampServers(cmfEM);
        }
        return roles;
    }

    /**
     * Handles Headlamp operation exception.
     */
    @ExceptionHandler(HeadlampOperationException.class)
    public ModelAndView headlampOperationException(HeadlampOperationException t) {
        CmfEntityManager cmfEM = createCmfEntityManager();
        DbRole role = null;
        try {
            cmfEM.beginForRollbackAndReadonly();
            MgmtServiceHandler mgmt = getServiceHandlerRegistry().getMgmtHandler();
            List<DbRole> roles = mgmt.getHeadlampServers(cmfEM);
            // getOnlyElement throws when the list has zero or several roles, and a missing
            // management handler throws NullPointerException. Both are runtime exceptions, so the
            // catch below renders the page with role still null.
            role = Iterables.getOnlyElement(roles);
            return JamonModelAndView.of(new HeadlampRequestFailed().makeRenderer(t, role));
        } catch (RuntimeException e) {
            LOG.error("Error while rendering Headlamp operation exception.", e);
            return JamonModelAndView.of(new HeadlampRequestFailed().makeRenderer(t, role));
        } finally {
            // Runs on every path, including the fallback render, so the entity manager is always
            // closed.
            cmfEM.close();
        }
    }
    
    /**
     * Handles HeadlampServerUnavailableException.
     */
    @ExceptionHandler(HeadlampServerUnavailableException.class)
    public ModelAndView headlampServerUnavailableException(HeadlampServerUnavailableException t) {
        CmfEntityManager cmfEM = createCmfEntityManager();
        DbRole role = null;
        try {
            cmfEM.beginForRollbackAndReadonly();
            MgmtServiceHandler mgmt = getServiceHandlerRegistry().getMgmtHandler();
            List<DbRole> roles = mgmt.getHeadlampServers(cmfEM);
            // Same lookup and fallback as the operation handler: zero or several Headlamp server
            // roles leave role null for the page.
            role = Iterables.getOnlyElement(roles);
            return JamonModelAndView.of(new HeadlampServerUnavailable().makeRenderer(t, role));
        } catch (RuntimeException e) {
            LOG.error("Error while rendering Headlamp unavailable exception.", e);
            return JamonModelAndView.of(new HeadlampServerUnavailable().makeRenderer(t, role));
        } finally {
            cmfEM.close();
        }
    }
    
    /**
     * Handles Activity firehose unavailable exception.
     */
    @ExceptionHandler(BaseCmonController.ActivityFirehoseUnavailableException.class)
    public ModelAndView activityFirehoseUnavailableException(BaseCmonController.ActivityFirehoseUnavailableException t) {
        CmfEntityManager cmfEM = createCmfEntityManager();
        DbRole role = null;
        try {
            cmfEM.beginForRollbackAndReadonly();
            MgmtServiceHandler mgmt = getServiceHandlerRegistry().getMgmtHandler();
            // Looks up potential activity-monitoring firehoses rather than Headlamp servers, and
            // again needs exactly one role or the page is rendered with a null role.
            List<DbRole> roles = mgmt.getPotentialFirehoses(cmfEM, NozzleType.ACTIVITY_MONITORING);
            role = Iterables.getOnlyElement(roles);
            return JamonModelAndView.of(new ActivityFirehoseUnavailable().makeRenderer(t, role));
        } catch (RuntimeException e) {
            LOG.error("Error while rendering firehose unavailable exception.", e);
            return JamonModelAndView.of(new ActivityFirehoseUnavailable().makeRenderer(t, role));
        } finally {
            cmfEM.close();
        }
    }
}
