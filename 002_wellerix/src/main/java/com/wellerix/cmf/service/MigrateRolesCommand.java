package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.MigrateRolesCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.common.Util;
import com.wellerix.server.web.common.Humanize;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates roles from one host to another.
 */
public class MigrateRolesCommand extends AbstractHostCmdWorkCommand<MigrateRolesCmdArgs> {

  public static final String COMMAND_NAME = "MigrateRoles";
  private static final String MSG_KEY_INFIX = "host.migrateRoles";

  private static final Joiner COMMA_JOINER = Joiner.on(", ");
  private static final Logger LOG = LoggerFactory.getLogger(MigrateRolesCommand.class);

  @VisibleForTesting
  static enum I18nKeys implements I18nKey {
    NO_ROLES_TO_MIGRATE {
      @Override
      public int getNumArgs() {
        return 0;
      }
    },
    DUPLICATE_ROLE_NAMES {
      @Override
      public int getNumArgs() {
        return 1;
      }
    },
    NO_SUCH_ROLES_ON_HOST {
      @Override
      public int getNumArgs() {
        return 2;
      }
    },
    ROLE_TYPES_UNSUPPORTED {
      @Override
      public int getNumArgs() {
        return 1;
      }
    },
    SOURCE_AND_TARGET_HOSTS_IDENTICAL {
      @Override
      public int getNumArgs() {
        return 0;
      }
    },
    TARGET_HOST_ID_NOT_FOUND {
      @Override
      public int getNumArgs() {
        return 1;
      }
    },
    ROLE_TYPES_ALREADY_ON_TARGET {
      @Override
      public int getNumArgs() {
        return 2;
      }
    },
    TARGET_HOST_DECOMMISSIONED {
      @Override
      public int getNumArgs() {
        return 1;
      }
    },
    TARGET_HOST_UNHEALTHY {
      @Override
      public int getNumArgs() {
        return 1;
      }
    },;

    public String getKey() {
      // Each key follows the form message.command.host.migrateRoles.<lower-case enum name>. For
      // example, NO_ROLES_TO_MIGRATE becomes
      // message.command.host.migrateRoles.no_roles_to_migrate.
      return String.format("message.command.%s.%s", MSG_KEY_INFIX, name().toLowerCase());
    }
  }

  /**
   * Produces text such as "<service type> <role type>" using the humanized names, for the error
   * messages.
   */
  private static final Function<DbRole, String> TO_QUALIFIED_ROLE_TYPE = new Function<DbRole, String>() {
    public String apply(DbRole role) {
      return Humanize.humanizeServiceType(role.getService().getServiceType())
          + " " + Humanize.humanizeRoleType(role.getRoleType());
    }
  };

  private final HostHandler hostHandler;
  private final RoleMigrationHandlerRegistry registry;

  public MigrateRolesCommand(HostHandler hostHandler, ServiceDataProvider sdp) {
    super(sdp);
    this.hostHandler = hostHandler;
    this.registry = new RoleMigrationHandlerRegistry(sdp);
  }

  /**
   * Stores the migration plan as a map from handlers to roles.
   */
  @VisibleForTesting
  static class MigrationPlan { // package private for testing.
    final Multimap<RoleMigrationHandler, DbRole> handlerMap;
    final DbHost targetHost;

    MigrationPlan(Multimap<RoleMigrationHandler, DbRole> handlerMap, DbHost targetHost) {
      this.handlerMap = handlerMap;
      this.targetHost = targetHost;
    }
  }

  /**
   * Stores the necessary information to perform an actual migration.
   */
  @VisibleForTesting
  static class Migration {
    final RoleMigrationHandler handler;
    final Collection<DbRole> roles;

    Migration(RoleMigrationHandler handler, Collection<DbRole> roles) {
      this.handler = handler;
      this.roles = roles;
    }

    /**
     * Only orders migrations of the same service type, and throws IllegalArgumentException
     * otherwise. Migrations whose handlers have equal first role types compare as equal, and a
     * TreeSet using this comparator keeps only one of them.
     */
    static final Comparator<Migration> SAME_SERVICE_COMPARATOR = new Comparator<Migration>() {
      public int compare(Migration m1, Migration m2) {
        RoleMigrationHandler h1 = m1.handler;
        RoleMigrationHandler h2 = m2.handler;

        Preconditions.checkArgument(
            h1.getServiceType().equals(h2.getServiceType()));

        return h1.getRoleTypes().first().compareTo(h2.getRoleTypes().first());
      }
    };
  }

  /**
   * Builds one sequential work item for moving the named roles off sourceHost. All validation,
   * from argument checks through every handler's own checks, finishes before any step is produced,
   * so a rejected request never yields partial steps.
   */
  public CmdWork constructWork(DbHost sourceHost, MigrateRolesCmdArgs args) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();

    MigrationPlan plan = validateArgs(em, sourceHost, args);
    List<Migration> migrations = getOrderedMigrations(em, plan);

    // Validate every migration with its handler before any steps are created.
    List<MessageWithArgs> validationErrors = Lists.newArrayList();

    // Errors from every handler are gathered first so that one exception reports all of them
    // together, rather than stopping at the first failing handler.
    for (Migration migration : migrations) {
      validationErrors.addAll(migration.handler.validateMigration(em,
          migration.roles, sourceHost, plan.targetHost, args.clearStaleRoleData()));
    }

    if (!validationErrors.isEmpty()) {
      throw new CmdWorkCreationException(validationErrors);
    }

    // Add steps.
    List<CmdStep> steps = Lists.newArrayList();
    for (Migration migration : migrations) {
      LOG.info("Migrating roles from {} to {}: {}. {} stale role data.",
          new String[] {sourceHost.getDisplayName(), plan.targetHost.getDisplayName(),
          Util.toDisplayNames(migration.roles),
          args.clearStaleRoleData() ? "Clearing" : "Not clearing"});
      // Steps are appended in the order from getOrderedMigrations, so cluster services follow
      // their dependency order and the sequential work runs them in that order.
      steps.addAll(migration.handler.getMigrationSteps(em, migration.roles,
          sourceHost, plan.targetHost, args.clearStaleRoleData()));
    }

    return SeqCmdWork.of(steps);
  }

  /**
   * Validate the commandArguments and return a mapping from
   * handlers to roles, and finally the target host.
   * If anything is found invalid, a CmdWorkCreationException is thrown.
   */
  @VisibleForTesting
  MigrationPlan validateArgs(CmfEntityManager em, DbHost sourceHost, MigrateRolesCmdArgs args) {
    if (args.getRoleNamesToMigrate().isEmpty()) {
      throw new CmdWorkCreationException(MessageWithArgs.of(I18nKeys.NO_ROLES_TO_MIGRATE));
    }

    // Resolve role names to actual roles.
    Set<String> roleNames = Sets.newHashSet();
    List<String> invalidRoleNames = Lists.newArrayList();
    List<String> duplicateRoleNames = Lists.newArrayList();
    List<DbRole> rolesToMigrate = Lists.newArrayListWithCapacity(args.getRoleNamesToMigrate().size());
    Map<String, DbRole> sourceHostRoleMap = Maps.newHashMap();

    for (DbRole role : sourceHost.getRoles()) {
      sourceHostRoleMap.put(role.getName(), role);
    }

    // A repeated name is recorded once per extra occurrence and is not looked up again. For
    // example, "a,a,b" gives the duplicate list ["a"] and migrates a and b, provided both are on
    // the host.
    for (String roleName : args.getRoleNamesToMigrate()) {
      if (!roleNames.add(roleName)) {
        duplicateRoleNames.add(roleName);
        continue;
      }

      DbRole role = sourceHostRoleMap.get(roleName);
      if (role == null) {
        invalidRoleNames.add(roleName);
        continue;
      }

      rolesToMigrate.add(role);
    }

    // We only throw an exception at the end if we *could* validate all role names.

    // Check of duplicate/invalid role names.
    List<MessageWithArgs> errors = Lists.newArrayList();

    // Duplicate and unknown names are both reported in one exception, so the caller sees every bad
    // name at once.
    if (!duplicateRoleNames.isEmpty()) {
      errors.add(MessageWithArgs.of(I18nKeys.DUPLICATE_ROLE_NAMES,
          COMMA_JOINER.join(duplicateRoleNames)));
    }

    if (!invalidRoleNames.isEmpty()) {
      errors.add(MessageWithArgs.of(I18nKeys.NO_SUCH_ROLES_ON_HOST,
          sourceHost.getDisplayName(), COMMA_JOINER.join(invalidRoleNames)));
    }

    if (!errors.isEmpty()) {
      throw new CmdWorkCreationException(errors);
    }

    // Check to see whether any handlers can be found.
    Multimap<RoleMigrationHandler, DbRole> handlerMap;

    // Roles without a handler are reported together in the
    // I18nKeys.ROLE_TYPES_UNSUPPORTED message.
    try {
      // This runs only after every name has resolved, so the registry sees only roles that exist
      // on the source host.
      handlerMap = registry.assignHandlers(rolesToMigrate);
    } catch (RoleMigrationHandlerRegistry.HandlerNotFoundException e) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          I18nKeys.ROLE_TYPES_UNSUPPORTED,
          toQualifiedRoleTypes(e.getRolesWithoutHandlers())));
    }

    // Check the target host's decommissioned status.
    // We CAN migrate to hosts that are still in maintenance mode.

    // First, check to make sure the host is not the same as the source host.
    if (args.getTargetHostId().equals(sourceHost.getHostId())) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          I18nKeys.SOURCE_AND_TARGET_HOSTS_IDENTICAL));
    }

    // The identical-host check comes before the lookup, so a target id equal to the source fails
    // with its own message rather than a host-state error.
    DbHost targetHost = em.findHostByHostId(args.getTargetHostId());
    if (targetHost == null) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          I18nKeys.TARGET_HOST_ID_NOT_FOUND, args.getTargetHostId()));
    }

    // Check to see whether any roles of the same type are located on the target host.
    // We ensure that only one role of a given type is on a host.

    // Gather a set of the unique role types to migrate.
    Set<ConfigLocator> locatorsToMigrate = Sets.newHashSet();
    // Roles are keyed by service type plus role type. Two roles of the same type on different
    // services of the same type therefore count as one locator here.
    for (DbRole role : rolesToMigrate) {
      locatorsToMigrate.add(ConfigLocator.getConfigLocator(role.getService().getServiceType(),
          role.getRoleType()));
    }

    // Find any locators that match the roles found on the target host.
    Set<DbRole> intersection = Sets.newHashSet();

    for (DbRole role : targetHost.getRoles()) {
      ConfigLocator loc = ConfigLocator.getConfigLocator(role.getService().getServiceType(),
          role.getRoleType());
      if (locatorsToMigrate.contains(loc)) {
        intersection.add(role);
      }
    }

    // Any role on the target that already has a migrating type rejects the whole request, because
    // a host may carry only one role of a given type.
    if (!intersection.isEmpty()) {
      throw new CmdWorkCreationException(MessageWithArgs.of(I18nKeys.ROLE_TYPES_ALREADY_ON_TARGET,
          targetHost.getDisplayName(), toQualifiedRoleTypes(intersection)));
    }

    // Check to ensure the target host is not decommissioned.
    // The source host is not decommissioned here.

    if (!targetHost.isCommissioned()) {
      errors.add(MessageWithArgs.of(
          I18nKeys.TARGET_HOST_DECOMMISSIONED, targetHost.getDisplayName()));
    }

    if (!errors.isEmpty()) {
      throw new CmdWorkCreationException(errors);
    }

    // Check host health.
    if (!hostHandler.isHostHealthy(targetHost)) {
      errors.add(MessageWithArgs.of(
          I18nKeys.TARGET_HOST_UNHEALTHY, targetHost.getDisplayName()));
    }

    if (!errors.isEmpty()) {
      throw new CmdWorkCreationException(errors);
    }

    return new MigrationPlan(handlerMap, targetHost);
  }

  /**
   * Converts a collection of roles into a comma-separated, qualified string of role types.
   */
  @VisibleForTesting
  static String toQualifiedRoleTypes(Collection<DbRole> roles) {
    return COMMA_JOINER.join(Collections2.transform(roles, TO_QUALIFIED_ROLE_TYPE));
  }

  @VisibleForTesting
  List<Migration> getOrderedMigrations(CmfEntityManager em, MigrationPlan plan) {
    // Find the set of required services.
    Map<DbService, SortedSet<Migration>> serviceMigrations = Maps.newHashMap();
    // A handler's roles may span several services. They are grouped so that each per-service
    // sorted set only receives migrations of that service's type, which SAME_SERVICE_COMPARATOR
    // requires.
    for (Map.Entry<RoleMigrationHandler, Collection<DbRole>> entry : plan.handlerMap.asMap().entrySet()) {
      // Collect roles explicitly by service, so that roles a handler covers
      // are split into one migration per service.
      Multimap<DbService, DbRole> serviceRoles = HashMultimap.create();

      for (DbRole role : entry.getValue()) {
        serviceRoles.put(role.getService(), role);
      }

      for (DbService service : serviceRoles.keySet()) {
        Migration migration = new Migration(entry.getKey(), serviceRoles.get(service));
        SortedSet<Migration> migrations = serviceMigrations.get(service);
        if (migrations == null) {
          migrations = Sets.newTreeSet(Migration.SAME_SERVICE_COMPARATOR);
          serviceMigrations.put(service, migrations);
        }

        migrations.add(migration);
      }
    }

    // Split out cluster and non-cluster services.
    Set<DbService> clusterServices = Sets.newHashSet();
    Set<DbService> nonClusterServices = Sets.newHashSet();

    for (DbService service : serviceMigrations.keySet()) {
      if (service.getCluster() == null) {
        nonClusterServices.add(service);
      } else {
        clusterServices.add(service);
      }
    }

    // Use DependencyUtils to order the cluster services by their dependencies.
    List<DbService> orderedClusterServices = DependencyUtils
        .getDependencyOrderedInconsistentServices(clusterServices,
            sdp.getServiceHandlerRegistry(), em);

    // A flattened, ordered list of per-service sorted lists.
    List<Migration> orderedMigrations = Lists.newArrayList();
    for (DbService service : orderedClusterServices) {
      orderedMigrations.addAll(serviceMigrations.get(service));
    }
    for (DbService service : nonClusterServices) {
      orderedMigrations.addAll(serviceMigrations.get(service));
    }

    return orderedMigrations;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbHost target) {
    // Returning null places no availability restriction on the target host.
    return null;
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_KEY_INFIX;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HOST_MIGRATE_ROLES;
  }

  @Override
  public boolean isInternal() {
    // Marked internal; the migration runs only through callers inside the server.
    return true;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.MIGRATE_ROLES;
  }
}
