package com.wellerix.server.web.cmf;

import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.FirstRunCommand;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.server.cmf.cluster.AbstractCluster;
import com.wellerix.server.cmf.cluster.ClusterFactory;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for the First Run Wizard.
 * <p>
 * The Wizard first shows a page that allows users to select the package, and then another
 * page that allows users to configure the services. When the user clicks finish, the
 * wizard moves to a page that shows {@link FirstRunCommand} progress where users have the
 * option to re-try the commands if they failed, or to go back to the services
 * configuration page.
 */
@Controller
@RequestMapping(value = "/*")
public class ExpressWizardController extends WebController {
  /**
   * The supported group package names for the first run page. Each package contains a
   * list of services that will be created.
   */
  public enum Package {
    /**
     * The list contents are shared across requests, so a caller that mutates the list from
     * getServiceTypes() changes the package for every later wizard run.
     */
    BASIC(Lists.newArrayList("HDFS", "MAPREDUCE", "HUE")),
    HBASE(Lists.newArrayList("HDFS", "ZOOKEEPER", "HBASE")),
    FULL(Lists.newArrayList("HDFS", "MAPREDUCE", "ZOOKEEPER", "HBASE", "HUE"));

    private final List<String> serviceTypes;

    private Package(List<String> serviceTypes) {
      this.serviceTypes = serviceTypes;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getServiceTypes() {
      return serviceTypes;
    }
  }

  /**
   * Handles the auto config page.
   */
  @RequestMapping(value = "express-wizard/autoconfig",
                  method = RequestMethod.POST)
  public ModelAndView wizardAutoConfig(
      @RequestParam(value = "submit", required = true)
      String submitValue,
      @RequestParam(value = "package", required = false)
      String pkgName) {

    // Handle the quit process.
    if ("Quit Setup Process".equals(submitValue)) {
      // The quit check runs before the package check, so quitting works even when no package was
      // chosen.
      return redirectTo(CmfPath.Wizard.QUIT);
    }

    if (pkgName == null) {
      throw new MessageException("A package was not selected.");
    }

    try {
      // valueOf is case-sensitive and must match the constant name exactly, e.g. "HBASE" works but
      // "hbase" throws IllegalArgumentException.
      Package pkg = Package.valueOf(pkgName);
      // The call sits inside the try, so an IllegalArgumentException thrown while creating
      // services is also reported as an invalid package.
      return wizardCreateAndConfigureServices(pkg.getServiceTypes());
    } catch (IllegalArgumentException ex) {
      throw new MessageException("An invalid package was selected.");
    }
  }

  /**
   * Handles the services page.
   */
  @RequestMapping(value = "express-wizard/firstrun",
                  method = RequestMethod.GET)
  public ModelAndView wizardFirstRun(
      @RequestParam(value = "id", required = true)
      List<Long> serviceIds) {
    final CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      List<String> serviceNames = Lists.newLinkedList();
      for (Long id : serviceIds) {
        // A missing id makes findService return a result whose getName() fails; the
        // RuntimeException rolls back the transaction and is rethrown.
        serviceNames.add(cmfEM.findService(id).getName());
      }
      // The command is started inside the same transaction as the name lookup and is only
      // persisted by the commit that follows.
      final DbCommand command = startFirstRunCommand(cmfEM, serviceNames);
      cmfEM.commit();

      // Redirect to progress page
      return redirectTo(CmfPath.ExpressWizard.firstRunProgress(command));
    } catch (RuntimeException ex) {
      // Any runtime failure rolls back before rethrowing, so no partial command is left behind;
      // checked exceptions cannot reach here.
      cmfEM.rollback();
      throw ex;
    } finally {
      // Closing in finally releases the entity manager on both the success and the failure path.
      cmfEM.close();
    }
  }

  /**
   * Creates and configures services for a given list of service types and redirects to
   * the services configuration page. If any of these steps fail, the transaction is
   * rolled back.
   */
  private ModelAndView wizardCreateAndConfigureServices(
      List<String> serviceTypes) {
    final CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      // Services are created and looked up in one transaction, so the name lookup sees rows that
      // are not committed yet.
      List<String> serviceNames = createAndConfigureServices(cmfEM, serviceTypes);
      List<Long> serviceIds = Lists.newLinkedList();
      for (String s : serviceNames) {
        // The ids are collected in the order the cluster returned the service names, and that
        // order is kept in the redirect.
        serviceIds.add(cmfEM.findServiceByName(s).getId());
      }
      cmfEM.commit();

      // Redirect to services config page
      return redirectTo(CmfPath.ExpressWizard.servicesConfig(serviceIds));
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      throw ex;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Executes the "First Run" global command.
   *
   * @param cmfEM {@link CmfEntityManager} instance
   * @return The Command that was created
   */
  private DbCommand startFirstRunCommand(CmfEntityManager cmfEM,
      List<String> serviceNames) {
    return opsManager.executeGlobalCmd(cmfEM, "First Run", serviceNames);
  }

  /**
   * Handles the display of the first run command progress page for a given command.
   *
   * @param commandId The id of a first run command
   * @return A {@link ModelAndView} for the first run progress page
   */
  @RequestMapping(value = "express-wizard/firstrunprogress",
                  method = RequestMethod.GET)
  public ModelAndView wizardFirstRunProgress(
      @RequestParam(value = "id", required = true)
      Long commandId) {
    final CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // This is a read-only transaction that is rolled back on close, so rendering the page never
      // writes anything.
      cmfEM.beginForRollbackAndReadonly();
      final DbCommand command = findFirstRunCommandById(cmfEM, commandId);

      return JamonModelAndView.of(new ExpressWizardFirstRun()
          .makeRenderer(command, getFirstRunCommandProgressSummary(cmfEM, command)));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Handles the POST requests from the first run command progress page.
   *
   * @param commandId The id of a first run command
   * @param submitValue The value of the <code>submit</code> form parameter
   * @return A {@link ModelAndView} for the required response
   */
  @RequestMapping(value = "express-wizard/firstrunprogress",
                  method = RequestMethod.POST)
  public ModelAndView wizardFirstRunProgressDispatch(
      @RequestParam(value = "id", required = true)
      Long commandId,
      @RequestParam(value = "submit", required = true)
      String submitValue) {
    // An unknown submit value falls through to re-rendering the progress page rather than failing.
    if ("Retry".equals(submitValue)) {
      return wizardFirstRunProgressRetry(commandId);

    } else if ("Modify Configuration".equals(submitValue)) {
      return wizardFirstRunProgressReconfig(commandId);

    } else if ("Continue".equals(submitValue)) {
      // This is an absolute path, unlike the CmfPath helpers used for the other redirects.
      return redirectTo("/cmf/express-wizard/finish");

    } else {
      return wizardFirstRunProgress(commandId);
    }
  }

  /**
   * Re-runs a first run command.
   *
   * @param commandId The id of the command that need to be retried
   * @return A {@link ModelAndView} for the new first run progress page
   */
  private ModelAndView wizardFirstRunProgressRetry(Long commandId) {
    final CmfEntityManager em = createCmfEntityManager();
    try {
      em.begin();
      FirstRunCommand firstRunCommand = getGlobalFirstRunCommand();
      // The id is validated as a First Run command before its service names are reused.
      final DbCommand cmd = findFirstRunCommandById(em, commandId);

      List<String> serviceNames = firstRunCommand.getServiceNames(em, cmd);
      // Retry starts a new command with the same services; the old command is left untouched and
      // the redirect goes to the new id.
      final DbCommand newCommand =
          opsManager.executeGlobalCmd(em, "First Run", serviceNames);
      em.commit();

      return redirectTo(CmfPath.ExpressWizard.firstRunProgress(newCommand.getId()));
    } catch (RuntimeException ex) {
      em.rollback();
      throw ex;
    } finally {
      em.close();
    }
  }

  /**
   * Redirects to the services configuration page for the services of a first run command
   *
   * @param commandId The id of the first run command
   * @return A {@link ModelAndView} redirecting to the services configuration page
   */
  private ModelAndView wizardFirstRunProgressReconfig(Long commandId) {
    final CmfEntityManager em = createCmfEntityManager();
    try {
      // Reconfiguring only reads the command's service ids, so a read-only transaction is enough.
      em.beginForRollbackAndReadonly();
      FirstRunCommand firstRunCommand = getGlobalFirstRunCommand();
      final DbCommand cmd = findFirstRunCommandById(em, commandId);

      List<Long> serviceIds = firstRunCommand.getServiceIds(em, cmd);
      return redirectTo(CmfPath.ExpressWizard.servicesConfig(serviceIds));
    } finally {
      em.close();
    }
  }

  /**
   * @return The {@link FirstRunCommand} handler
   */
  private FirstRunCommand getGlobalFirstRunCommand() {
    // The cast assumes the registry maps "First Run" to a FirstRunCommand; anything else throws
    // ClassCastException.
    return (FirstRunCommand) getServiceHandlerRegistry().getGlobalCommand("First Run");
  }

  /**
   * Create and configure the services requested by the user on the healthy hosts.
   *
   * @param cmfEM A {@link CmfEntityManager} instance
   * @param serviceTypes The service types requested by the user
   */
  @VisibleForTesting
  List<String> createAndConfigureServices(CmfEntityManager cmfEM,
      List<String> serviceTypes) {
    List<DbHost> allHosts = cmfEM.findAllHosts();
    // Checking for an empty host list first gives the user a clearer message than the healthy-host
    // check below.
    if (allHosts.isEmpty()) {
      throw new MessageException("No hosts found");
    }

    List<DbHost> healthyHosts = getHealthyHosts(allHosts, cmfEM);
    // This throws IllegalStateException when hosts exist but none report GOOD health; that is not
    // a MessageException.
    Preconditions.checkState(!healthyHosts.isEmpty(), "No healthy hosts available.");

    // Create services
    AbstractCluster cluster = ClusterFactory.getCluster(healthyHosts, serviceTypes);
    cluster.createAndConfigureServices(cmfEM, opsManager);
    List<String> serviceNames = cluster.getCreatedServiceNames();
    return serviceNames;
  }

  /**
   * Returns all healthy hosts for the given list.
   *
   * @param allHosts List of all hosts
   * @param cmfEM A {@link CmfEntityManager} instance
   * @return List of healthy hosts
   */
  @VisibleForTesting
  static List<DbHost> getHealthyHosts(List<DbHost> allHosts,
      CmfEntityManager cmfEM) {
    List<DbHost> allHealthyHosts = Lists.newLinkedList();
    HostHandler hh = new HostHandler(cmfEM);
    for (DbHost host : allHosts) {
      final Enums.Health hostHealth = hh.health(host);
      // Only GOOD counts as healthy; every other health value excludes the host.
      if (hostHealth == Enums.Health.GOOD)  {
        allHealthyHosts.add(host);
      }
    }
    return allHealthyHosts;
  }

  /**
   * Finds a {@link DbCommand} by its id and checks if it's a {@link FirstRunCommand}
   *
   * @param cmfEM A {@link CmfEntityManager} instance
   * @param commandId The id of the command
   * @return The {@link DbCommand} instance
   */
  private DbCommand findFirstRunCommandById(CmfEntityManager cmfEM, long commandId) {
    final DbCommand command = cmfEM.findCommand(commandId);
    // The name check runs after the null check, so a missing id and a wrong command type give
    // different messages.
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

  /**
   * Gets the progress summary for a given command.
   *
   * @param em The entity manager
   * @param cmd The first run {@link DbCommand}
   * @return The progress summary
   */
  private List<ProgressSummary> getFirstRunCommandProgressSummary(
      CmfEntityManager em, DbCommand cmd) {
    final FirstRunCommand cmdHandler = (FirstRunCommand)
        getServiceHandlerRegistry().getGlobalCommand("First Run");
    return cmdHandler.getProgress(em, cmd);
  }

  /**
   * Handle service install progress AJAX poll from the client-side.
   *
   * @param commandId Id of the {@link FirstRunCommand} to poll for.
   * @return A list of {@link ProgressSummary} to be
   *         JSON-serialized.
   */
  @RequestMapping("express-wizard/firstrunprogressdata.json")
  @ResponseBody
  public List<ProgressSummary> wizardFirstRunProgressData(
      HttpServletResponse response,
      @RequestParam(value = "id", required = true)
      Long commandId) {
    final CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();
      final DbCommand cmd = findFirstRunCommandById(em, commandId);
      // The header is set explicitly because the response body is the JSON-serialized summary
      // list.
      response.addHeader("Content-Type", "application/json");
      return getFirstRunCommandProgressSummary(em, cmd);
    } finally {
      em.close();
    }
  }

  /** Handles the finish page. */
  @RequestMapping("express-wizard/finish")
  public ModelAndView wizardFinish() {
    return JamonModelAndView.of(new ExpressWizardFinish().makeRenderer());
  }
}
