package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.Maintainable;
import com.wellerix.cmf.model.MergeIntoExistingGroupDirective;
import com.wellerix.cmf.service.Validation;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.drools.template.ObjectDataCompiler;
import org.kie.api.KieBase;
import org.kie.api.KieServices;
import org.kie.api.builder.KieBuilder;
import org.kie.api.builder.KieFileSystem;
import org.kie.api.builder.model.KieBaseModel;
import org.kie.api.builder.model.KieModuleModel;
import org.kie.api.definition.type.FactType;
import org.kie.api.io.ResourceType;
import org.kie.api.logger.KieRuntimeLogger;
import org.kie.api.runtime.KieSession;
import org.kie.api.runtime.rule.QueryResultsRow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * Class that encapsulates interactions with the Drools rules engine.
 * Instances of RulesEngine are created by Spring as a bean. Sessions are
 * started with {@link #begin()}.
 */
@Component
public class RulesEngine {
  public static final String LOG_FILE_PROPERTY = "cmf.rules.log.file";
  public static final String KIE_PACKAGE_NAME = "com.wellerix.cmf.rules";

  public static enum AgendaGroup {
    ROLE_ASSIGNMENT,
    POST_ROLE_ASSIGNMENT,
    CONFIGURATION,
    POST_CONFIGURATION,
    SERVICE_DEPENDENCY,
    AGGREGATION,
    MEMORY_ALLOCATION,
    MEMORY_ALLOCATION_RM,
    MEMORY_CONFIGURATION,
    RESOURCE_MANAGEMENT
  }

  private static final Logger LOG = LoggerFactory.getLogger(RulesEngine.class);

  /**
   * Written by the init thread and read by other threads without synchronization; sanityCheck
   * joins that thread when it still sees null.
   */
  private static KieBase KBASE;

  // Kept to track whether the KBASE init thread is complete.
  private static final Thread initThread = new Thread(new InitThread());

  static {
    initThread.setName("RulesEngine-Init-Thread");
    // The tests set cmf.rules.lazyInit: the rules are then compiled when first used, as most test
    // classes never use them.
    if (!Boolean.getBoolean("cmf.rules.lazyInit")) {
      initThread.start();
    }
  }


  static class InitThread implements Runnable {
    public void run() {
      final String error = "Could not load rules knowledge base";
      try {
        LOG.info("Loading rules knowledge base.");

        // Set before any rule is compiled so the Drools Java dialect compiles rule code at this
        // language level.
        System.setProperty("drools.dialect.java.compiler.lnglevel", "1.7");

        final ResourcePatternResolver resourceResolver =
            new PathMatchingResourcePatternResolver();
        final KieServices ks = KieServices.Factory.get();
        final KieFileSystem kfs = ks.newKieFileSystem();
        final KieModuleModel kmodule = ks.newKieModuleModel();

        // Setup the dynamic role assignment template
        Resource templateResource = resourceResolver.getResource(
            "classpath:com/wellerix/cmf/rules"
                + "/" + "RoleAssignment.drt");
        final InputStream templateStream =
            templateResource.getInputStream();

        ObjectDataCompiler converter = new ObjectDataCompiler();
        // The role assignment template is expanded with the cluster assignment data into DRL text
        // that is compiled with the static rule files.
        final String drl = converter.compile(ClusterAssignments.CLUSTERS,
            templateStream);
        kfs.write(ks.getResources().newByteArrayResource(
            drl.getBytes()).setSourcePath("GeneratedTemplate.drl")
            .setResourceType(ResourceType.DRL));

        // Add all the rules (*.drl) as Sources
        Resource[] drlResouces = resourceResolver.getResources(
            "classpath*:com/wellerix/cmf/rules/*.drl");
        for (Resource resource : drlResouces) {
          byte[] rule = IOUtils.toByteArray(resource.getInputStream());
          kfs.write(ks.getResources().newByteArrayResource(rule)
                  .setSourcePath(resource.getFilename())
                  .setResourceType(ResourceType.DRL));
        }

        // Create the Base Model and Session Model
        final KieBaseModel baseModel = kmodule.newKieBaseModel(
            "defaultKBase").setDefault(true);
        baseModel.newKieSessionModel("defaultKSession").setDefault(true);

        // Create the kmodule.xml
        kfs.writeKModuleXML(kmodule.toXML());

        // Build the module
        KieBuilder kieBuilder = ks.newKieBuilder(kfs);
        kieBuilder.buildAll();

        KBASE = KieServices.Factory.get().newKieContainer(
            kieBuilder.getKieModule().getReleaseId()).getKieBase();

        LOG.info("Finished loading rules knowledge base: " +
            KBASE.getKiePackage(KIE_PACKAGE_NAME).getRules().size());
      } catch (Exception e) {
        // The exception ends only the init thread; KBASE stays null, and sanityCheck then reports
        // the failure to each caller.
        throw new RuntimeException(error, e);
      }
    }
  }

  /**
   * Returns at once when the base is loaded; otherwise starts init if it has not started (with
   * cmf.rules.lazyInit), blocks until it finishes and throws if it failed or the wait was
   * interrupted.
   */
  private void sanityCheck() {
    if (KBASE != null) {
      return;
    }
    try {
      LOG.info("Wait for the init thread to complete");
      // At this point KBASE is not set.
      synchronized (initThread) {
        if (initThread.getState() == Thread.State.NEW) {
          initThread.start();
        }
      }
      // Block and wait for the init thread to complete.
      initThread.join();

      // Initialization thread is complete. It either failed or set the value
      // of KBASE. Check again.
      if (KBASE != null) {
        return;
      }
      throw new RuntimeException("RulesEngine is not initialized successfully.");
    } catch (InterruptedException e) {
      LOG.error("RulesEngine init thread was interrupted", e);
      throw new RuntimeException("RulesEngine init thread was interrupted");
    }
  }

  /**
   * Create a new RulesSession.
   *
   * @return a newly created RulesSession
   */
  public RulesSession begin() {
    sanityCheck();
    // Each call yields an independent session; the caller must call dispose on it.
    RulesSession session = new RulesSession(KBASE.newKieSession());

    // Setting this system property enables a file log of rule execution for every new session.
    String logfile = System.getProperty(LOG_FILE_PROPERTY);
    if (logfile != null) {
      session.enableLogging(logfile);
    }

    return session;
  }

  // For testing purposes only
  FactType getFactType(String factType) {
    sanityCheck();
    return KBASE.getFactType(KIE_PACKAGE_NAME, factType);
  }

  @VisibleForTesting
  Collection<FactType> getFactTypes() {
    sanityCheck();
    return KBASE.getKiePackage(KIE_PACKAGE_NAME).getFactTypes();
  }

  /**
   * API to rules engine.
   */
  public static class RulesSession {
    private KieSession ksession;
    private KieRuntimeLogger logger;
    /**
     * Holds each config's value at insert time, so query results can tell configs the rules
     * changed from ones they left alone.
     */
    private final Map<DbConfig, String> configFacts = Maps.newHashMap();

    private RulesSession(KieSession ks) {
      this.ksession = ks;
    }

    /**
     * Calling dispose twice fails the null check, as does any other method afterwards.
     */
    public void dispose() {
      Preconditions.checkNotNull(ksession);
      if (logger != null) {
        logger.close();
        logger = null;
      }
      ksession.dispose();
      ksession = null;
    }

    public <T> void setGlobal(String name, T value) {
      Preconditions.checkNotNull(ksession);
      ksession.setGlobal(name, value);
    }

    @VisibleForTesting
    void enableLogging(String filename) {
      Preconditions.checkNotNull(ksession);
      // Logging may be enabled once per session.
      Preconditions.checkArgument(logger == null);

      logger = KieServices.get().getLoggers()
          .newFileLogger(ksession, filename);
    }

    public <T> void insert(T fact) {
      // Config values are captured before the fact enters the session, since rules may change them
      // as soon as it is inserted.
      if (fact instanceof ConfigValueProvider) {
        for (DbConfig c : ((ConfigValueProvider) fact).getEffectiveConfigs()) {
          configFacts.put(c, c.getValue());
        }
      } else if (fact instanceof DbConfig) {
        DbConfig c = (DbConfig) fact;
        configFacts.put(c, c.getValue());
      }

      Preconditions.checkNotNull(ksession);
      ksession.insert(fact);
    }

    public void fireRules(AgendaGroup group) {
      Preconditions.checkNotNull(ksession);
      Preconditions.checkNotNull(group);

      // Focus selects which group's rules fire; fireAllRules runs until the agenda is empty.
      ksession.getAgenda().getAgendaGroup(group.name()).setFocus();
      ksession.fireAllRules();
    }

    /**
     * Fires the validation rules, which carry no agenda group and so sit in the default (MAIN) one.
     */
    public void fireValidationRules() {
      Preconditions.checkNotNull(ksession);
      ksession.fireAllRules();
    }

    @VisibleForTesting
    <S, T> Collection<T> getQueryResults(String query, String obj,
        S... args) {
      Preconditions.checkNotNull(ksession);
      List<T> results = Lists.newArrayList();
      for (QueryResultsRow row : ksession.getQueryResults(
          query, args)) {
        T o1 = (T) row.get(obj);

        // Configs that are new or whose value changed since insertion are marked AUTO_CONFIG;
        // unchanged existing configs keep their update context.
        if (o1 instanceof DbConfig && !isUnmodifiedExistingConfig((DbConfig) o1)) {
          // These config are set by the rules engine as AUTO_CONFIG
          ((DbConfig) o1).setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
        }

        results.add(o1);
      }
      return results;
    }

    private boolean isUnmodifiedExistingConfig(DbConfig c) {
      // A config never inserted counts as changed, so it is tagged as auto-configured.
      if (!configFacts.containsKey(c)) {
        return false;
      }

      String existing = configFacts.get(c);
      return Objects.equal(existing, c.getValue());
    }

    /**
     * Find all the configs that the rules may have set.
     *
     * @return the DbConfigs
     */
    public Collection<DbConfig> findAllConfigs() {
      return getQueryResults("FIND_ALL_CONFIGS", "$config");
    }

    /**
     * Find all the configs for a particular service that the rules may have set.
     *
     * @param s the service for which we need service wide configs
     */
    public Collection<DbConfig> findConfigsWithService(DbService s) {
      return getQueryResults("FIND_CONFIGS_WITH_SERVICE",
          "$config", new DbService[]{s});
    }

    /**
     * Find all the roles that auto assignment needs to assign hosts for.
     *
     * @return the DbRoles
     */
    public Collection<DbRole> findAllRoles() {
      return getQueryResults("FIND_ALL_ROLES", "$role");
    }

    /**
     * Find all the role config groups that auto group needs to divide roles into.
     *
     * @return the DbRoleConfigGroups.
     */
    public Collection<DbRoleConfigGroup> findAllRoleConfigGroups() {
      return getQueryResults("FIND_ALL_ROLE_CONFIG_GROUPS", "$group");
    }

    public Collection<Validation> findServiceValidations(DbService service) {
      return getQueryResults("FIND_SERVICE_VALIDATIONS", "$validation",
          new DbService[]{service});
    }

    public Collection<Validation> findRoleConfigGroupValidations(DbService service, DbRoleConfigGroup group) {
      return getQueryResults("FIND_ROLE_CONFIG_GROUP_VALIDATIONS", "$validation",
          new ConfigValueProvider[]{service, group});
    }

    public Collection<Validation> findRoleValidations(DbService service,
        DbRole role) {
      return getQueryResults("FIND_ROLE_VALIDATIONS", "$validation",
          new Maintainable[]{service, role});
    }

    public Collection<Validation> findConfigContainerValidations(
        DbConfigContainer configContainer) {
      return getQueryResults("FIND_CONFIG_CONTAINER_VALIDATIONS",
          "$validation", new DbConfigContainer[]{configContainer});
    }

    public Collection<Validation> findHostValidations(
        DbConfigContainer hostsConfigContainer, DbHost host) {
      return getQueryResults("FIND_HOST_VALIDATIONS", "$validation",
          new ConfigValueProvider[]{hostsConfigContainer, host});
    }

    public Collection<MergeIntoExistingGroupDirective> findAllMergeIntoExistingGroupDirectives() {
      return getQueryResults("FIND_ALL_MERGE_INTO_EXISTING_GROUP_DIRECTIVES",
          "$mergeIntoExistingGroupDirectives");
    }
  }
}
