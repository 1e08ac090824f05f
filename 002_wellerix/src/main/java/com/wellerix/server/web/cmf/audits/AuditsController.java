/*
 * Serves the history pages for a host, a role instance and a service. Each handler opens its own
 * entity manager in a read-only transaction and resolves the path ids to database entities. It
 * then builds a time control that shows a range but no marker, and hands the page renderer the
 * entity plus a filter list that narrows the history to that entity. The same open, work,
 * close-in-finally sequence repeats in every handler, so the manager is released even when
 * validation or rendering throws.
 */
package com.wellerix.server.web.cmf.audits;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.filter.CompareType;
import com.wellerix.filter.Filter;
import com.wellerix.server.filter.FilterDefinitions;
import com.wellerix.server.web.cmf.HostInstanceHistory;
import com.wellerix.server.web.cmf.RoleInstanceHistory;
import com.wellerix.server.web.cmf.ServiceHistory;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.TimeControlParameters;
import com.google.common.collect.Lists;

import java.io.IOException;

import javax.servlet.http.HttpSession;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping({"/*"})
@PreAuthorize("hasRole('AUTH_AUDITS')")
public class AuditsController extends WebController {

    // Kept as a String because annotation defaultValue attributes need compile-time String
    // constants; it is the limit default for all three handlers.
    private static final String DEFAULT_AUDIT_LIMIT_STR = "40";

    @RequestMapping("hardware/hosts/{hostId}/history")
    public ModelAndView historyForHostInstance(HttpSession session,
            TimeControlParameters tcParams, @PathVariable Long hostId,
            @RequestParam(value = "offset", defaultValue = "0") Integer offset,
            @RequestParam(value = "limit", defaultValue = DEFAULT_AUDIT_LIMIT_STR) Integer limit) {
        // One entity manager per request; the finally block below must run close() whatever
        // happens after this point.
        CmfEntityManager cmfEM = createCmfEntityManager();
        try {
            // The transaction is opened for rollback and read-only, so the page lookups never
            // commit changes.
            cmfEM.beginForRollbackAndReadonly();
            // Must run before the filter is built, because the filter value comes from the
            // resolved host.
            DbHost host = validateHost(cmfEM, hostId);
            TimeControlModel timeControlModel = new TimeControlModel(session,
                    TimeControlModel.Mode.INTERACTIVE, tcParams);
            // Marker off and range on: the history view selects a time window rather than a single
            // instant.
            timeControlModel.setShowMarker(false);
            timeControlModel.setShowRange(true);
            HostInstanceHistory page = new HostInstanceHistory();
            page.setTimeControlModel(timeControlModel);

            // The host history is narrowed by the host's IP address, not by its id, using a single
            // EQ filter.
            return JamonModelAndView
                .of(page.makeRenderer(
                        host,
                        Lists
                            .newArrayList(new Filter(FilterDefinitions.HOST_IP_ADDRESS
                                .getPropertyName(), CompareType.EQ, host.getIpAddress()))));
        } finally {
            cmfEM.close();
        }
    }

    // Role instance history takes both the service and the role from the path and resolves each
    // separately.
    @RequestMapping("services/{serviceId}/instances/{roleId}/history")
    public ModelAndView historyForRoleInstance(HttpSession session,
            TimeControlParameters tcParams, @PathVariable Long serviceId,
            @PathVariable Long roleId,
            @RequestParam(value = "offset", defaultValue = "0") Integer offset,
            @RequestParam(value = "limit", defaultValue = DEFAULT_AUDIT_LIMIT_STR) Integer limit) {
        CmfEntityManager cmfEM = createCmfEntityManager();
        try {
            cmfEM.beginForRollbackAndReadonly();
            DbService service = validateService(cmfEM, serviceId);
            DbRole role = validateRole(cmfEM, roleId);
            TimeControlModel timeControlModel = new TimeControlModel(session,
                    TimeControlModel.Mode.INTERACTIVE, tcParams);
            timeControlModel.setShowMarker(false);
            timeControlModel.setShowRange(true);
            RoleInstanceHistory page = new RoleInstanceHistory();
            page.setTimeControlModel(timeControlModel);

            // Two filters are passed, one equating the service name and one equating the role
            // name, along with the role's handler.
            return JamonModelAndView.of(page.makeRenderer(role, getRoleHandler(role), Lists
                .newArrayList(new Filter(FilterDefinitions.SERVICE.getPropertyName(),
                        CompareType.EQ, service.getName()), new Filter(
                        FilterDefinitions.ROLE.getPropertyName(), CompareType.EQ, role.getName()))));
        } finally {
            cmfEM.close();
        }
    }

    // Service history filters only by service name, so it covers entries for any role in that
    // service.
    @RequestMapping("services/{serviceId}/history")
    public ModelAndView historyForService(HttpSession session,
            TimeControlParameters tcParams, @PathVariable Long serviceId,
            @RequestParam(value = "offset", defaultValue = "0") Integer offset,
            @RequestParam(value = "limit", defaultValue = DEFAULT_AUDIT_LIMIT_STR) Integer limit)
            throws IOException {
        CmfEntityManager cmfEM = createCmfEntityManager();
        try {
            cmfEM.beginForRollbackAndReadonly();
            DbService service = validateService(cmfEM, serviceId);
            TimeControlModel timeControlModel = new TimeControlModel(session,
                    TimeControlModel.Mode.INTERACTIVE, tcParams);
            timeControlModel.setShowMarker(false);
            timeControlModel.setShowRange(true);
            // The service handler is looked up inside the open transaction and passed to the
            // renderer with the service.
            ServiceHandler serviceHandler = getServiceHandler(service);
            ServiceHistory page = new ServiceHistory();
            page.setTimeControlModel(timeControlModel);

            return JamonModelAndView.of(page.makeRenderer(service, serviceHandler,
                    Lists.newArrayList(new Filter(FilterDefinitions.SERVICE.getPropertyName(),
                            CompareType.EQ, service.getName()))));
        } finally {
            cmfEM.close();
        }
    }
}
