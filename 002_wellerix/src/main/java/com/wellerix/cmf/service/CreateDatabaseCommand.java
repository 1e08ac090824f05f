/*
 * Manages a command that creates a database and user on the embedded database server for a service
 * whose database settings point at that server. isAvailable enables the command only when embedded
 * admin properties exist and the parsed service or role config matches the embedded database.
 * executeImpl marks the command skipped when the configured user already exists, and fails it on
 * any error. update submits the creation work once per command id to a single background thread
 * and records its Future in runningCommands. Progress and abort handling then go to CommandHelpers
 * under this object's lock.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.ORMProperties;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.wellerix.server.web.cmf.dbsetup.DbTestConnUtil;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ServiceCommand} that creates database objects.
 */
public abstract class CreateDatabaseCommand
    extends AbstractServiceCommand<SvcCmdArgs> {

  private static final Logger LOG =
      LoggerFactory.getLogger(CreateDatabaseCommand.class);

  private final ConfigLocator configLocator;

  private final String commandName;
  private final String msgPrefix;
  private final CommandPurpose purpose;
  private final CommandEventCode eventCode;

  // contains only entries corresponding to current commands
  private final ConcurrentMap<Long, Future<Void>> runningCommands;

  /**
   * Single-threaded, so creation tasks run one at a time in submission order.
   */
  private final ExecutorService execService;

  private final AbstractServiceHandler sh;

  /**
   * Creates a new instance of {@link CreateDatabaseCommand}.
   *
   * @param serviceHandler   handler of the service the database belongs to
   * @param sdp              service data provider
   * @param configLocator    config locator for accessing configuration
   * @param commandName      command name
   * @param messagePrefix    prefix for I18n message to use in getDisplayName()
   * @param purpose          command purpose
   * @param eventCode        command event code
   */
  public CreateDatabaseCommand(AbstractServiceHandler serviceHandler,
                               ServiceDataProvider sdp,
                               ConfigLocator configLocator, String commandName,
                               String messagePrefix, CommandPurpose purpose,
                               CommandEventCode eventCode) {
    super(sdp);

    // store stuff
    this.configLocator = configLocator;
    this.commandName = commandName;
    this.msgPrefix = messagePrefix;
    this.purpose = purpose;
    this.eventCode = eventCode;
    this.sh = serviceHandler;

    // create objects needed for running commands
    runningCommands = Maps.newConcurrentMap();
    // Must stay after the commandName assignment, because thread names are built from getName().
    execService = createExecService();
  }

  /**
   * Threads are named like "<commandName>-0", "<commandName>-1" and so on. They are daemon
   * threads, so they do not keep the JVM alive on shutdown.
   */
  private ExecutorService createExecService() {
    ThreadFactory tf = new ThreadFactoryBuilder()
        .setNameFormat(getName() + "-%d").setDaemon(true).build();
    return Executors.newSingleThreadExecutor(tf);
  }

  @Override
  public String getName() {
    return commandName;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(msgPrefix + ".name");
  }

  @Override
  public String getHelp() {
    return I18n.t(msgPrefix + ".help");
  }

  @Override
  public boolean isInternal() {
    // The command counts as internal exactly when the embedded manager has no admin properties,
    // the same condition that makes isAvailable return false.
    return (sdp.getEmbeddedDbManager().getDbAdminProperties() == null);
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return eventCode;
  }

  @Override
  public CommandPurpose getPurpose() {
    return purpose;
  }

  /**
   * Returns the service-level map, or the config map of the first role of the configured type.
   * With several such roles, the set's iteration order decides which one is used. Returns null
   * when no role has that type.
   */
  private Map<String, String> getConfigsMap(DbService service) {
    if (configLocator.isServiceLevelConfig()) {
      return service.getServiceConfigsMap();
    } else {
      Set<DbRole> rolesWithType =
          service.getRolesWithType(configLocator.getRoleType());
      // the first role with the correct type is loaded:
      return rolesWithType.isEmpty() ? null :
          rolesWithType.iterator().next().getConfigsMap();
    }
  }

  @Override
  public boolean isAvailable(DbService service) {
    ORMProperties embeddedDbAdminProperties =
        sdp.getEmbeddedDbManager().getDbAdminProperties();

    if (null == embeddedDbAdminProperties) {
      return false;
    }

    // A null map means there is no role of the required type, so the command is unavailable.
    Map<String, String> configsMap = getConfigsMap(service);
    if (null == configsMap) {
      return false;
    }

    // parse database properties:
    ORMProperties dbConfig = null;
    // A ParamParseException is logged at info level only and makes the command unavailable rather
    // than propagating.
    try {
      dbConfig = DbTestConnUtil.parseDbProperties(configLocator, configsMap, sh,
          sh.getVersion());
    } catch (ParamParseException e) {
      LOG.info(e.getMessage());
      return false;
    }
    if (null == dbConfig) {
      // invalid database config
      return false;
    }

    String externalHost = DbTestConnUtil.getEmbeddedDbExternalHost(
        sdp.getEmbeddedDbManager());
    // Throws NullPointerException when admin properties exist but no external host can be derived.
    Preconditions.checkNotNull(externalHost,
        "Mgmt properties must be present along with embedded db admin account");

    // Available only when the parsed host, type, name and user identify the embedded database.
    return DbTestConnUtil.isEmbeddedDbConfig(embeddedDbAdminProperties,
        externalHost, dbConfig.getHost(), dbConfig.getType(),
        dbConfig.getName(), dbConfig.getUser());
  }

  @Override
  public void update(CmfEntityManager cmfEM, final DbCommand command)
      throws CommandException {
    // start the task
    if (!runningCommands.containsKey(command.getId())) {
      // The config map is taken from the command's service at submission time. The task itself
      // reads admin properties and the external host later, when it runs.
      Future<Void> future = execService
          .submit(createCallable(getConfigsMap(command.getService())));
      runningCommands.put(command.getId(), future);
    }

    // delegate to command helpers, do locking here
    synchronized (this) {
      CommandHelpers.updateAsynchronousCommand(command, runningCommands,
          msgPrefix);
    }
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    synchronized (this) {
      CommandHelpers.abortAsynchronousCommand(command, runningCommands,
          msgPrefix);
    }
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbService service,
                             Set<DbRole> roles, SvcCmdArgs arg) {
    ORMProperties embeddedDbAdminProperties =
        sdp.getEmbeddedDbManager().getDbAdminProperties();
    Map<String, String> configsMap = getConfigsMap(service);
    // Sits outside the try, so a missing role throws instead of failing the command.
    Preconditions.checkNotNull(configsMap,
        "No role of type: " + configLocator.getHumanizedTypeName());
    try {
      Set<String> existingUsers =
          DbUtil.fetchEmbeddedDbUsers(embeddedDbAdminProperties);
      // If parsing returns null, getUser() throws NullPointerException. The catch below turns that
      // into a failed command with the ".failed" message.
      String user =
          DbTestConnUtil.parseDbProperties(configLocator, configsMap, sh,
              sh.getVersion()).getUser();
      // When the user is absent, the command is left untouched here and the database is created by
      // the task that update submits.
      if (existingUsers.contains(user)) {
        // the user already exists, so skip
        cmd.succeed(getSkippedMessage());
      }
    } catch (Exception e) {
      String message = getFailureMessage(e.getMessage());
      LOG.error(message, e);
      cmd.fail(message);
    }
  }

  protected Callable<Void> createCallable(final Map<String, String> configsMap) {
    // Returns null because the task has no result. Exceptions from createDb surface through the
    // Future that CommandHelpers inspects.
    return new Callable<Void>() {
      @Override
      public Void call() {
        ORMProperties embeddedDbAdminProperties =
            sdp.getEmbeddedDbManager().getDbAdminProperties();
        String externalHost = DbTestConnUtil.getEmbeddedDbExternalHost(
            sdp.getEmbeddedDbManager());
        DbTestConnUtil
            .createDb(embeddedDbAdminProperties, externalHost, configLocator,
                configsMap, sh, sh.getVersion());
        return null;
      }
    };
  }

  protected String getSkippedMessage() {
    return I18n.t(msgPrefix + ".skipped");
  }

  /**
   * The cause text is passed as the message argument, so a null exception message reaches I18n as
   * null.
   */
  protected String getFailureMessage(String cause) {
    return I18n.t(msgPrefix + ".failed", cause);
  }

  @Override
  public String getAuthority() {
    // Callers need the service-configuration authority to run this command.
    return "AUTH_SERVICE_CONFIG";
  }
}
