package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.web.cmf.include.HostDisplayStatus;
import com.wellerix.server.web.cmf.include.RoleInstanceDisplayStatus;
import com.wellerix.server.web.cmf.include.ServiceDisplayStatus;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.JamonModelAndView;

import java.util.List;

import javax.servlet.http.HttpSession;

import org.joda.time.Instant;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Responsible for displaying status for a service, role instance or host. It
 * produces the health section of the details page.
 */
@Controller
@RequestMapping("/*")
public class HealthStatusBarController extends BaseCmonController {

  private static final String HEALTH_STATUS_BAR = "healthStatusBar";

  /**
   * Produce the status bar for a service.
   *
   * @param serviceId ID of the service.
   * @param timestamp Timestamp used to gather up the status.
   * @param currentMode indicates whether to get the latest status or not.
   */
  @RequestMapping("services/{serviceId}/" + HEALTH_STATUS_BAR)
  public ModelAndView serviceStatusBar(HttpSession session,
      @PathVariable long serviceId,
      @RequestParam(value = "timestamp", required = true) Long timestamp,
      @RequestParam(value = "currentMode", required = true) Boolean currentMode)
          throws Exception {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The transaction is read-only and rolled back, so nothing rendering this bar can persist
      // changes. The finally block below closes it on every path.
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      ServiceHandler serviceHandler = getServiceHandler(service);
      ClientConfigHandler cch = serviceHandler.getClientConfigHandler();
      // Services without a client config handler are shown as having no downloadable client
      // config.
      boolean isClientConfigDownloadable = cch == null ? false :
        cch.isDownloadable(cmfEM, service);
      // The timestamp is epoch milliseconds. currentMode asks for the latest status instead of the
      // state at that instant.
      Instant instant = new Instant(timestamp.longValue());
      StatusProvider provider = new StatusProvider(
          getMgmtServiceLocator(), getFirehoseRequestPool());
      com.wellerix.cmf.protocol.firehose.status.ServiceStatus serviceStatus = provider.getServiceStatus(
          getServiceHandlerRegistry(), service, instant, currentMode);
      List<String> roleTypes = getRoleTypes(serviceHandler);
      ServiceDisplayStatus page = new ServiceDisplayStatus();
      page.setHasClientConfig(cch != null);
      page.setIsClientConfigAvailable(isClientConfigDownloadable);
      return JamonModelAndView.of(page.makeRenderer(currentMode.booleanValue(),
          service, serviceStatus, serviceHandler, roleTypes));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Produce the status bar for a role instance.
   *
   * @param serviceId ID of the service.
   * @param roleId id of the role.
   * @param timestamp Timestamp used to gather up the status.
   * @param currentMode indicates whether to get the latest status or not.
   */
  @RequestMapping("services/{serviceId}/instances/{roleId}/" + HEALTH_STATUS_BAR)
  public ModelAndView roleInstanceStatusBar(HttpSession session,
      @PathVariable long serviceId, @PathVariable long roleId,
      @RequestParam(value = "timestamp", required = true) Long timestamp,
      @RequestParam(value = "currentMode", required = true) Boolean currentMode)
          throws Exception {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // The role is looked up by roleId alone; serviceId from the path is not used.
      DbRole role = validateRole(cmfEM, roleId);
      RoleHandler roleHandler = getRoleHandler(role);
      ServiceHandler serviceHandler = getServiceHandler(role.getService());
      Instant instant = new Instant(timestamp.longValue());
      StatusProvider provider = new StatusProvider(
          getMgmtServiceLocator(), getFirehoseRequestPool());
      RoleStatus roleStatus = provider.getRoleStatus(
          getServiceHandlerRegistry(), role, instant, currentMode);
      RoleInstanceDisplayStatus page = new RoleInstanceDisplayStatus();

      return JamonModelAndView.of(page.makeRenderer(currentMode.booleanValue(),
          role, roleStatus, serviceHandler, roleHandler,
          SubjectType.isMonitoredRoleType(role.getService().getServiceType(),
              role.getRoleType())));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Produce the status bar for a host.
   *
   * @param hostId id of the host.
   * @param timestamp Timestamp used to gather up the status.
   * @param currentMode indicates whether to get the latest status or not.
   */
  @RequestMapping("hardware/hosts/{hostId}/" + HEALTH_STATUS_BAR)
  public ModelAndView hostStatusBar(HttpSession session,
      @PathVariable long hostId,
      @RequestParam(value = "timestamp", required = true) Long timestamp,
      @RequestParam(value = "currentMode", required = true) Boolean currentMode)
          throws Exception {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHost host = validateHost(cmfEM, hostId);
      // Host status goes through the same provider as services and roles, and it is read inside
      // the same read-only transaction.
      HostHandler hostHandler = getHostHandler();
      Instant instant = new Instant(timestamp.longValue());
      StatusProvider provider = new StatusProvider(
          getMgmtServiceLocator(), getFirehoseRequestPool());
      HostStatus hostStatus = provider.getHostStatus(getServiceHandlerRegistry(),
          host, instant, currentMode);

      HostDisplayStatus page = new HostDisplayStatus();
      return JamonModelAndView
          .of(page.makeRenderer(currentMode.booleanValue(), host, hostHandler, hostStatus));
    } finally {
      cmfEM.close();
    }
  }
}
