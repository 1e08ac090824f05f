/*
 * Serves the actionables dialog with three endpoints: one renders the modal page, one returns
 * every actionable gathered from a fixed list of aggregators, and one returns a single count
 * summarising them. Each database read opens its own entity manager, starts a read-only
 * transaction and closes it in a finally block. The count is memoized for thirty seconds, so
 * initialize must run before the count endpoint is used.
 */
package com.wellerix.server.web.cmf.actionables;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.EnumMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for the actionables dialog box.
 */
@Controller
@RequestMapping(value = "/*")
public class ActionablesController extends WebController {

  /**
   * Aggregators are queried in this order, which also fixes the order of the concatenated list
   * returned by the data call.
   */
  private static final List<ActionableAggregator> ACTIONABLE_AGGREGATORS =
      ImmutableList.of(
          new ValidationMessageAggregator(),
          new StaleParcelActionableAggregator(),
          new ServerRestartActionable());

  /**
   * The response in the form of a json-able map to be sent to the UI when the
   * desired actionable count is zero.
   */
  private static final Map<String, String> ZERO_COUNT_RESPONSE =
      ImmutableMap.of(
          "type", MessageLevel.INFO.getUILevel(),
          "value", "0");

  /**
   * The actionable count response is cached for this many seconds.
   */
  private static final long ACTIONABLE_COUNT_CACHE_DURATION_SECONDS = 30;

  /**
   * Null until initialize runs; after that it is shared by all requests to this controller.
   */
  private Supplier<Map<String, String>> actionableCountSupplier;

  @Override
  public void initialize(EntityManagerFactory emf, ServiceDataProvider sdp,
      ClientProtocol cp) {
    super.initialize(emf, sdp, cp);

    // The first get computes the map, later gets within 30 seconds return that same map, and the
    // first call after expiry recomputes it. The computation opens and closes its own entity
    // manager, since the endpoint that triggers it holds none.
    actionableCountSupplier =
        Suppliers.memoizeWithExpiration(new Supplier<Map<String, String>>() {
          @Override
          public Map<String, String> get() {
            CmfEntityManager cmfEM = createCmfEntityManager();
            try {
              cmfEM.beginForRollbackAndReadonly();
              return getActionablesCount(cmfEM, getServiceHandlerRegistry());
            } finally {
              cmfEM.close();
            }
          }
        }, ACTIONABLE_COUNT_CACHE_DURATION_SECONDS, TimeUnit.SECONDS);
  }

  /**
   * Root page for actionables.
   */
  @RequestMapping(value = "actionables/status", method = RequestMethod.GET)
  public ModelAndView getStatus(
      @RequestParam(value = "groupBy", required = false) String groupBy) {
    // groupBy is optional and may be null; it is passed unchanged to the template, which writes it
    // into a script string.
    return JamonModelAndView.of(new Actionables().makeRenderer(groupBy));
  }

  /**
   * Data call for actionables.
   */
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  @RequestMapping("actionables/data")
  public @ResponseBody
  List<Actionable> getActionables() throws Exception {

    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      List<Actionable> actionables = Lists.newArrayList();
      for (ActionableAggregator aa : ACTIONABLE_AGGREGATORS) {
        // Lists are appended as returned, so identical actionables from different aggregators all
        // remain.
        actionables.addAll(aa.getActionables(cmfEM, shr));
      }
      return actionables;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Data call for actionables count.
   */
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  @RequestMapping("actionables/count")
  public @ResponseBody
  JsonResponse getActionablesCount() throws Exception {
    // Served from the memoized supplier, so the reported count can lag the database by up to 30
    // seconds.
    return new JsonResponse("OK", actionableCountSupplier.get());
  }

  /**
   * Data call for actionables count. Hits the database.
   */
  private Map<String, String> getActionablesCount(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr) {

    // Sums the per-level counts across aggregators. If one returns {WARN=2} and another {ERROR=1,
    // WARN=3}, the multiset holds ERROR once and WARN five times. A negative count makes add
    // throw.
    EnumMultiset<MessageLevel> multiset = EnumMultiset.create(MessageLevel.class);
    for (ActionableAggregator aa : ACTIONABLE_AGGREGATORS) {
      for (Map.Entry<MessageLevel, Integer> counts : aa.getAggregateActionableCounts(
          cmfEM, shr).entrySet()) {
        multiset.add(counts.getKey(), counts.getValue());
      }
    }

    // If there are no entries, or every count is zero, the multiset is empty and the shared INFO/0
    // response is returned.
    if (multiset.isEmpty()) {
      return ZERO_COUNT_RESPONSE;
    }

    Map<String, String> result = Maps.newHashMap();
    // Report the count of the first message level, in declaration order,
    // that has any actionables.
    for (MessageLevel level : MessageLevel.values()) {
      // A non-empty multiset guarantees a match, so the result always has both keys. With the sums
      // above and ERROR declared before WARN, the result is ERROR's UI level with value 1, and
      // WARN's 5 is not reported.
      int count = multiset.count(level);
      if (count > 0) {
        result.put("type", level.getUILevel());
        result.put("value", String.valueOf(count));
        break;
      }
    }

    return result;
  }
}
