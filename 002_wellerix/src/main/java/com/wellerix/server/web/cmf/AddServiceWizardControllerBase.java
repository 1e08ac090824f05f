package com.wellerix.server.web.cmf;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.FirstRunCommand;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.web.cmf.components.CmServerState;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Base class for controllers that implement the Add Service Wizard.
 *
 * It's abstract since add service wizard and express wizard differ in some functionality.
 */

@Controller
@PreAuthorize("hasRole('ROLE_ADMIN')")
public abstract class AddServiceWizardControllerBase extends BaseCmonController {

  @Autowired
  private CmServerState serverState;

  protected abstract boolean isExpressWizard();

  /**
   * Quit the wizard. Behavior differs depending on controller we use.
   */
  @RequestMapping("quit-service")
  protected abstract ModelAndView wizardQuit();

  /**
   * Specify the contents of this service's First Run.
   */
  @RequestMapping(value = "firstrun", method = RequestMethod.GET)
  public ModelAndView wizardFirstRun(
      @RequestParam(value = "id", required = true) List<Long> serviceIds,
      @RequestParam(value = "depId", required = false) List<Long> dependencyIds) {
    // One transaction covers the name lookups, starting the command and clearing the express
    // state. A runtime failure rolls all of them back.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();

      // Get the services out of the DB
      List<String> serviceNames = Lists.newLinkedList();
      for (Long id : serviceIds) {
        // Every id must resolve to a service; an unknown id fails on the getName call and rolls
        // the transaction back.
        serviceNames.add(cmfEM.findService(id).getName());
      }
      List<String> dependencyNames = Lists.newLinkedList();
      // The dependency ids are optional, so a missing parameter gives an empty list.
      if (dependencyIds != null) {
        for (Long id : dependencyIds) {
          dependencyNames.add(cmfEM.findService(id).getName());
        }
      }

      // Start the wizard command.
      DbCommand command = startFirstRunCommand(cmfEM, serviceNames, dependencyNames);

      // Where to redirect to, handled differently depending on what the command did.
      ModelAndView redirect;
      // A command that reports no progress steps has nothing to show, so the progress page is
      // skipped.
      if (getFirstRunCommandProgressSummary(cmfEM, command).isEmpty()) {
        // there's no progress, go to the finish page
        redirect = redirectTo("finish");
      } else {
        // there is progress; go to the progress page
        redirect = redirectTo(CmfPath.AddServiceWizard.firstRunProgress(command));
      }

      // Clear the express add-services state
      serverState.setExpressAddServicesState(null);
      cmfEM.commit();
      return redirect;
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  private DbCommand startFirstRunCommand(CmfEntityManager cmfEM,
      List<String> serviceNames, List<String> dependencyNames) {
    // Created services come first, marked by "CREATED_SERVICES"
    List<String> args = Lists.newLinkedList();
    // The marker word is followed by the names it labels. For example, services a and b with
    // dependency c give the arguments CREATED_SERVICES, a, b, DEPENDENCIES, c.
    args.add("CREATED_SERVICES");
    args.addAll(serviceNames);
    // Only pass dependencies if we have some
    if (!dependencyNames.isEmpty()) {
      // With no dependencies the DEPENDENCIES marker is left out completely, not sent with an
      // empty list.
      args.add("DEPENDENCIES");
      args.addAll(dependencyNames);
    }
    return opsManager.executeGlobalCmd(cmfEM,
        "First Run", BasicCmdArgs.of(args));
  }

  @RequestMapping(value = "firstrunprogress", method = RequestMethod.GET)
  public ModelAndView wizardFirstRunProgress(
      @RequestParam(value = "id", required = true) Long commandId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // A read-only transaction is enough because this only renders the page. Close is reached
      // without a commit.
      cmfEM.beginForRollbackAndReadonly();
      DbCommand command = findFirstRunCommandById(cmfEM, commandId);
      // Cloud status comes from the server configuration and is handed to the page along with the
      // express flag.
      boolean isCloud = ScmHandler.getScmConfigValue(ScmParams.PUBLIC_CLOUD_STATUS,
              cmfEM.getScmConfigProvider()).equals(ScmParams.PublicCloudStatus.ON_PUBLIC_CLOUD);
      return JamonModelAndView.of(new AddServiceWizardFirstRun().makeRenderer(command,
              getFirstRunCommandProgressSummary(cmfEM, command), isExpressWizard(), isCloud));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Handles the buttons submitted from the first run progress page.
   */
  @RequestMapping(value = "firstrunprogress", method = RequestMethod.POST)
  public ModelAndView wizardFirstRunProgressDispatch(
      @RequestParam(value = "id", required = true) Long commandId,
      @RequestParam(value = "submit", required = true) String submitValue) {
    if ("retry".equals(submitValue)) {
      return wizardFirstRunProgressRetry(commandId);
    } else if ("modifyConfiguration".equals(submitValue)) {
      return wizardFirstRunProgressReconfig(commandId);
    } else if ("Continue".equals(submitValue)) {
      return redirectTo("quit-service");
    } else {
      // An unknown submit value simply re-renders the progress page.
      return wizardFirstRunProgress(commandId);
    }
  }

  private ModelAndView wizardFirstRunProgressRetry(Long commandId) {
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.begin();
      FirstRunCommand firstRunCommand = getGlobalFirstRunCommand();
      DbCommand cmd = findFirstRunCommandById(em, commandId);
      // A retry starts a new First Run command from the arguments of the old one, then redirects
      // to the new command's progress.
      List<String> args = firstRunCommand.getArguments(em, cmd);
      DbCommand newCommand = opsManager.executeGlobalCmd(em,
              "First Run", BasicCmdArgs.of(args));
      em.commit();
      return redirectTo(CmfPath.AddServiceWizard.firstRunProgress(newCommand.getId()));
    } catch (RuntimeException e) {
      em.rollback();
      throw e;
    } finally {
      em.close();
    }
  }

  private ModelAndView wizardFirstRunProgressReconfig(Long commandId) {
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();
      FirstRunCommand firstRunCommand = getGlobalFirstRunCommand();
      DbCommand cmd = findFirstRunCommandById(em, commandId);
      // The false flag gives the created services and the true flag gives the dependencies. This
      // rebuilds both id lists for the config page.
      List<Long> serviceIds = firstRunCommand.getServiceIds(em, cmd, false);
      List<Long> dependencyIds = firstRunCommand.getServiceIds(em, cmd, true);
      return redirectTo(CmfPath.AddServiceWizard.servicesConfig(serviceIds, dependencyIds, isExpressWizard()));
    } finally {
      em.close();
    }
  }

  private FirstRunCommand getGlobalFirstRunCommand() {
    return (FirstRunCommand) getServiceHandlerRegistry()
        .getGlobalCommand("First Run");
  }

  /**
   * Rejects both an unknown id and the id of any other command. Without this, the progress pages
   * could be opened for commands that are not First Run.
   */
  private DbCommand findFirstRunCommandById(CmfEntityManager cmfEM, long commandId) {
    DbCommand command = cmfEM.findCommand(commandId);
    if (null == command) {
      throw new MessageException(
          String.format("Invalid First Run command id: %d", commandId));
    }
    if (!"First Run".equals(command.getName())) {
      throw new MessageException(
          String.format("Command %d is not a First Run command", commandId));
    }
    return command;
  }

  private List<ProgressSummary> getFirstRunCommandProgressSummary(CmfEntityManager em,
      DbCommand cmd) {
    FirstRunCommand cmdHandler = getGlobalFirstRunCommand();
    return cmdHandler.getProgress(em, cmd);
  }

  /**
   * The ajax fragment for the progress bar of first run. The content of this fragment is
   * wrapped in an id'd array which is then replaced in the UI at a particular time
   * interval. This allows the progress bar to update.
   */
  @RequestMapping("firstrun-progress-content.html")
  public ModelAndView installProgress(
      @RequestParam(value = "id", required = true) Long commandId) {
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();
      DbCommand cmd = findFirstRunCommandById(em, commandId);
      return JamonModelAndView.of(new AddServiceWizardFirstRunContent().makeRenderer(cmd,
              getFirstRunCommandProgressSummary(em, cmd)));
    } finally {
      em.close();
    }
  }

  /**
   * Utility to get the healthy hosts among the given hosts.
   *
   * @return A {@link List} of healthy {@link DbHost} instances.
   */
  public static List<DbHost> getHealthyHosts(HostHandler hostHandler,
      Collection<DbHost> allHosts, CmfEntityManager cmfEM) {
    List<DbHost> allHealthyHosts = Lists.newLinkedList();
    for (DbHost host : allHosts) {
      Enums.ScmHealth hostHealth = hostHandler.health(host);
      if (hostHealth == Enums.ScmHealth.GOOD) {
        allHealthyHosts.add(host);
      }
    }
    // An empty result is treated as an error instead of being returned. Callers therefore always
    // receive at least one host.
    if (allHealthyHosts.isEmpty()) {
      throw new MessageException("No healthy hosts available.");
    }
    return allHealthyHosts;
  }
}
