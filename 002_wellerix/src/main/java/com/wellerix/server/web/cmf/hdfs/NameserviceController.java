/*
 * Serves the nameservice wizard endpoints under services/{serviceId}/nameserviceWizard/: edit and
 * failover dialogs, mountpoint edits, HA failover, ZNode initialization and a roll-edits
 * confirmation. Every handler opens its own CmfEntityManager, validates the service id against it
 * and closes it in a finally block. Page-rendering handlers use beginForRollbackAndReadonly.
 * Handlers that change state begin a transaction, commit on success and roll back on a
 * RuntimeException. Nameservice data comes from the HDFS connector's nameservice handler or from
 * HdfsServiceHandler, and executed commands are answered with a command details dialog.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.NameNodeRoleHandler;
import com.wellerix.cmf.service.hdfs.NameserviceHandler;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.cmf.service.hdfs.NameserviceInfoBase;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ServiceCommandConfirm;
import com.wellerix.server.web.cmf.ServiceCommandConfirmModel;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * HDFS Edit Nameservice controllers.
 */
@Controller
@RequestMapping("/*")
public class NameserviceController extends BaseCmonController {

  /**
   * Shared prefix; {serviceId} binds to each handler's serviceId path variable.
   */
  private static final String URL_PREFIX = "services/{serviceId}/nameserviceWizard/";

  /**
   * The cast means a service whose handler is not an HdfsServiceHandler fails here with
   * ClassCastException.
   */
  private List<NameserviceInfo> getExistingNameservices(DbService service) {
    HdfsServiceHandler hdfsHandler = (HdfsServiceHandler) getServiceHandler(service);
    return hdfsHandler.getNameserviceInfos(service);
  }

  /**
   * Edit Hdfs Nameservice Dialog
   */
  @RequestMapping(value = URL_PREFIX + "editWizard", method = RequestMethod.GET)
  public ModelAndView editNameservicePage(
      @PathVariable long serviceId,
      @RequestParam(value = "nameserviceName", required = true) String nameserviceName) {
    // The entity manager is closed in the finally block whether the lookup succeeds or throws.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      // The required nameserviceName selects which nameservice's info the edit dialog is filled
      // with.
      NameserviceInfo nsi = getNameserviceInfo(service, nameserviceName);
      NameserviceEditDialog page = new NameserviceEditDialog();
      return JamonModelAndView.of(page.makeRenderer(service, nsi));
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = URL_PREFIX + "failoverWizard", method = RequestMethod.GET)
  public ModelAndView failoverPopup(
      @PathVariable long serviceId,
      @RequestParam(value = "nameserviceName", required = false) String nameserviceName,
      @RequestParam(value = "returnUrl", required = false) String returnUrl) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      NameserviceInfo nsi = getNameserviceInfo(service, nameserviceName);
      // A missing returnUrl defaults to the service's details path followed by /nameservices.
      if (returnUrl == null) {
        returnUrl = CmfPath.to(CmfPath.Type.DETAILS, service) + "/"
            + "nameservices";
      }
      HAFailover page = new HAFailover();
      return JamonModelAndView.of(page.makeRenderer(service, nsi));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * The request body is a JSON NameserviceInfoBase. The answer is a JsonResponse holding "OK"
   * after commit, or the joined validation errors after rollback, or the caught exception.
   */
  @RequestMapping(value = URL_PREFIX + "edit", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<String> editNameservice(@PathVariable long serviceId,
      @RequestParam(value = "nameserviceJson", required = true) String nameserviceJson) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      // The config-change description is recorded in the same transaction before the service is
      // validated.
      opsManager.beginConfigWork(cmfEM,
          "Configured to edit Nameservice");
      DbService service = validateService(cmfEM, serviceId);
      NameserviceInfoBase nsib = JsonUtil.valueFromString(
          NameserviceInfoBase.class, nameserviceJson);
      String nameserviceName = nsib.getName();
      // Mountpoint edits need a name to find the nameservice's NameNodes, so a null name is
      // answered with a message before any validation.
      if (nameserviceName == null) {
        return new JsonResponse<String>(
            "Mountpoints cannot be edited for a nameless Nameservice", null);
      }
      // The edited nameservice is left out of the comparison so that it is not checked against its
      // own current entry.
      List<NameserviceInfo> otherNsInfos = getOtherNameserviceInfos(service,
          nameserviceName);
      // An empty error list is the only case in which config is written.
      List<String> errors = nsib.validateAgainst(otherNsInfos);
      if (errors.isEmpty()) {
        // Get all the namenodes that are part of the nameservice
        Set<DbRole> nns = createHdfsConnector(service).getNameNodes(
            nameserviceName);
        // The same mountpoint list is written as config on each NameNode of the nameservice; with
        // no NameNodes nothing is written, but the transaction still commits.
        for (DbRole nn : nns) {
          // Set the mount points for this nameservice
          opsManager.setConfig(cmfEM, HdfsParams.NAMESERVICE_MOUNTPOINTS,
              nsib.getMountPoints(), service, nn, null, null, null);
        }
        cmfEM.commit();
        return new JsonResponse<String>("OK", null);
      } else {
        cmfEM.rollback();
        // For example, the errors "a" and "b" are sent as "a<br/>b".
        return new JsonResponse<String>(Joiner.on("<br/>").join(errors), null);
      }
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      // The runtime failure is returned inside the JSON response instead of propagating to the
      // caller.
      return new JsonResponse<String>(ex);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Gets a list of all nameservices that are not {@code nameserviceName}.
   *
   * @param service The HDFS service.
   * @param nameserviceName The Nameservice to exclude.
   * @return The list of other nameservices.
   */
  private List<NameserviceInfo> getOtherNameserviceInfos(DbService service,
      String nameserviceName) {
    // nameserviceName must be non-null here, which editNameservice ensures before calling.
    List<NameserviceInfo> nsInfos = getExistingNameservices(service);
    List<NameserviceInfo> otherNsInfos = Lists.newArrayList();
    for (NameserviceInfo nsi : nsInfos) {
      // Because the comparison starts from the argument, an entry with a null name counts as
      // different and is kept.
      if (!nameserviceName.equals(nsi.getName())) {
        otherNsInfos.add(nsi);
      }
    }
    return otherNsInfos;
  }

  @RequestMapping(value = URL_PREFIX + "failover", method = RequestMethod.POST)
  public ModelAndView failover(@PathVariable long serviceId,
      @RequestParam(value = "nameserviceName", required = true) String nameserviceName,
      @RequestParam(value = "annName", required = true) String annName,
      @RequestParam(value = "force", required = false) String force) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      // An HTML checkbox sends "on" only when ticked, so null or any other value means no forced
      // failover.
      boolean forceFailover = "on".equals(force);
      DbService service = validateService(cmfEM, serviceId);
      NameNodeRoleHandler nnRH = ((HdfsServiceHandler) getServiceHandler(service))
        .getNameNodeRoleHandler();
      // HaFedWizardUtils issues the failover command, with annName and the force flag, through the
      // NameNode role handler.
      DbCommand command = HaFedWizardUtils.executeHAFailoverCommand(cmfEM,
          opsManager, nnRH, service, annName, forceFailover);
      // The commit happens before the details dialog is built; that dialog still uses the open
      // entity manager.
      cmfEM.commit();
      return getCommandDetailsDialog(cmfEM, command);
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      // Unlike editNameservice, this handler rethrows the failure after rollback instead of
      // turning it into a response.
      throw ex;
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = URL_PREFIX + "initializeZNode", method = RequestMethod.GET)
  public ModelAndView initializeZNode(@PathVariable long serviceId,
      @RequestParam(value = "nameserviceName", required = true) String nameserviceName) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbService service = validateService(cmfEM, serviceId);
      // Runs the HdfsInitalizeZNode service command with the nameservice name as its only
      // argument.
      DbCommand command = opsManager.executeServiceCmd(cmfEM, service,
          "HdfsInitalizeZNode",
          SvcCmdArgs.of(nameserviceName));
      cmfEM.commit();
      return getCommandDetailsDialog(cmfEM, command);
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      throw ex;
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = URL_PREFIX + "rollEdits", method = RequestMethod.GET)
  public ModelAndView rollEdits(@PathVariable long serviceId,
      @RequestParam(value = "nameserviceName", required = false) String nameserviceName) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Nothing is executed here: the handler only renders a confirmation for the "Roll edits"
      // command.
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      ServiceCommandHandler<? extends SvcCmdArgs> cmd = getServiceHandler(service)
        .getServiceCommand("Roll edits");
      // nameserviceName is optional, so the command arguments may hold null; HdfsServiceLinkHelper
      // builds this link that way.
      SvcCmdArgs args = SvcCmdArgs.of(nameserviceName);
      ServiceCommandConfirmModel mdl = new ServiceCommandConfirmModel(service,
          cmd, args);
      ModelAndView mv = JamonModelAndView.of(new ServiceCommandConfirm()
        .makeRenderer(mdl));
      return mv;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * checkArgument throws IllegalArgumentException when the service's handler does not support
   * HdfsConnector for this service's context.
   */
  private HdfsConnector createHdfsConnector(DbService service) {
    ServiceHandler serviceHandler = getServiceHandler(service);
    Preconditions.checkArgument(serviceHandler.supportsConnectorType(
      HdfsConnector.TYPE, ConnectorContext.of(service)));
    return serviceHandler.createConnector(HdfsConnector.TYPE,
      service);
  }

  /**
   * checkNotNull rejects a null service, while nameserviceName may be null when it comes from
   * failoverPopup.
   */
  private NameserviceInfo getNameserviceInfo(DbService service,
      String nameserviceName) {
    Preconditions.checkNotNull(service);
    HdfsConnector hdfsConn = createHdfsConnector(service);
    NameserviceHandler nameserviceHandler = hdfsConn.getNameserviceHandler();
    return nameserviceHandler.getNameserviceInfo(service, nameserviceName);
  }

}
