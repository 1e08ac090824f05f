/*
 * Serves the home page: the index handler returns the page shell with tabs and buttons, and the
 * index.json handler returns status data built from health, cluster and monitoring information.
 * initialize must run before createCMHomeDisplayInfo, because it creates the SystemHealth that
 * supplies the health information. Each handler opens its own entity manager, begins a read-only
 * rollback transaction and closes it in a finally block. Failures are logged and rethrown.
 */
package com.wellerix.server.web.cmf.home;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.cmf.actionables.ActionablesProvider;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.cmf.components.CmServerState;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.SimplePage;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;

import javax.persistence.EntityManagerFactory;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for the Cloudera Manager home page.
 */
@Controller
@RequestMapping("/*")
public class CMHomeController extends BaseCmonController {

  private static final Logger LOG = LoggerFactory.getLogger(CMHomeController.class);

  protected static final int NUM_HEALTH_SUMMARY = HealthTestResult.Summary.values().length;

  private final TrialManager trialMgr;
  private final CmServerState serverState;
  private final ActionablesProvider actionablesProvider;

  /**
   * Stays null until initialize runs; tests may replace it directly.
   */
  @VisibleForTesting
  protected SystemHealth systemHealth = null;

  @Autowired
  public CMHomeController(TrialManager trialMgr, CmServerState serverState,
      ActionablesProvider actionablesProvider) {
    this.trialMgr = trialMgr;
    this.serverState = serverState;
    this.actionablesProvider = actionablesProvider;
  }

  @Override
  public void initialize(EntityManagerFactory dbResource, ServiceDataProvider sdp, ClientProtocol cp) {
    super.initialize(dbResource, sdp, cp);
    // Built after super.initialize, from the base class's request pool and service locator plus
    // the same database resource and data provider.
    systemHealth =
        new SystemHealth(getFirehoseRequestPool(), getMgmtServiceLocator(), dbResource,
            sdp);
  }

  /**
   * Links to the first monitoring role found for the nozzle type, or returns null when there is
   * none, so the display's URL stays null.
   */
  private String getNozzleStatusUrl(CmfEntityManager cmfEM, NozzleType nozzleType) {
    String smonLink = null;
    List<DbRole> roles = getMonitoringRoles(cmfEM, nozzleType);

    if (roles.size() > 0) {
      smonLink = CmfPath.to(CmfPath.Type.DEFAULT, roles.get(0));
    }
    return smonLink;
  }

  /**
   * @return Object used for rendering client-side
   *         MVC.
   */
  public CMHomeDisplay createCMHomeDisplayInfo() throws Exception {
    CmfEntityManager cmfEM = createCmfEntityManager();

    // Health information comes from SystemHealth, not the entity manager, so it is fetched before
    // the transaction begins.
    SystemHealth.HealthInfo healthInfo = systemHealth.getHealthInfo();
    CMHomeDisplay displayInfo = null;

    try {
      cmfEM.beginForRollbackAndReadonly();

      CMHomeHelper cmHomeHelper =
          new CMHomeHelper(cmfEM, healthInfo, actionablesProvider, getServiceHandlerRegistry());

      // The helper builds the display from entities, health and actionables; the two nozzle URLs
      // are set on it afterwards with the same entity manager.
      displayInfo = cmHomeHelper.build();

      displayInfo.setServiceMonitoringNozzleUrl(getNozzleStatusUrl(cmfEM,
          NozzleType.SERVICE_MONITORING));
      displayInfo.setHostMonitoringNozzleUrl(getNozzleStatusUrl(cmfEM,
          NozzleType.HOST_MONITORING));

    } catch (Exception ex) {
      LOG.error("Exception while creating the CM Home Json:" + ex.getMessage());
      // Rethrown after logging, so the handler's request fails.
      throw ex;
    } finally {
      // Runs on success and failure alike; the transaction is only for reading and is never
      // committed.
      cmfEM.close();
    }

    return displayInfo;
  }

  /**
   * Handler method for index.json.
   */
  @RequestMapping("index.json")
  public void CMHomeJSON(HttpServletResponse response)
      throws Exception {
    try {
      CMHomeDisplay displayInfo = createCMHomeDisplayInfo();
      // Jackson writes the fields marked with @JsonProperty in CMHomeDisplay to the response.
      writeJackson2JsonToHttpResponse(displayInfo, response);
    } catch (Exception ex) {
      LOG.error("Exception while rendering the CM Home Json:" + ex.getMessage());
      throw ex;
    }
  }

  /**
   * Handler method for index.
   */
  @RequestMapping("index")
  public ModelAndView CMHomePage()
      throws Exception {
    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      cmfEM.beginForRollbackAndReadonly();
      // The buttons depend on trial and server state and are read inside the transaction.
      List<MenuItem> pageButtons = CMHomeHelper.getPageButtonsOnLandingPage(cmfEM, true, trialMgr, serverState);

      SimplePage page = new SimplePage();
      page.setPageTitle(I18n.t("label.home"));
      page.setTabs(CmfPath.CMHome.getMenuItems());
      page.setSelectedTabText(I18n.t("label.status"));
      page.setSelectedAppTab("");
      page.setJsPath("cloudera/cmf/homePage/CMHomePage");
      page.setPageButtons(pageButtons);

      // The renderer is created inside the try, so the entity manager is closed only after it
      // exists.
      return JamonModelAndView.of(page.makeRenderer());
    } catch (Exception ex) {
      LOG.error("Exception while rendering the CM Home page:" + ex.getMessage());
      throw ex;
    } finally {
      cmfEM.close();
    }
  }
}
