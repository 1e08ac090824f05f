package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.Tuples;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.paywall.PaywallHelper;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.upgrade.annotations.MigrationHandler;
import com.wellerix.cmf.service.upgrade.annotations.SkipUpgradeHandlers;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.cmf.CdhSupportedHelper;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.RangeSet;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeRangeSet;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * The registry of service upgrade handlers. The upgrade handlers are registered
 * with a specific version and are run when upgrading past that version.
 */
public class UpgradeHandlerRegistry extends AbstractUpgradeRegistry<UpgradeHandler, Release> {

  private static final Logger LOG = LoggerFactory.getLogger(UpgradeHandlerRegistry.class);

  private static final Set<UpgradeType> SUPPORTED_UPGRADE_TYPES = Sets.immutableEnumSet(
      UpgradeType.UPGRADE, UpgradeType.MAINTENANCE, UpgradeType.NEW_SERVICE);

  private static final Multimap<String, String> RUN_SPECIAL_COMMAND_IN_RU =
      ImmutableMultimap.<String, String>builder()
      .put("YARN", "YarnInstallMrFrameworkJars")
      .put("YARN_SERVICES", "YarnInstallServiceDependencies")
          .build();

  /**
   * ALWAYS_RUN_COMMANDS is a mapping between service type and the post upgrade commands
   * that are run on every upgrade of that service, if the new version defines them.
   */
  private static final Map<String, List<String>> ALWAYS_RUN_COMMANDS =
      ImmutableMap.<String, List<String>>builder()
          .put("OOZIE", ImmutableList.of("InstallOozieShareLib"))
          .put("SPARK", ImmutableList.of("SparkUploadJarServiceCommand"))
          .put("SPARK_ON_YARN", ImmutableList.of("SparkUploadJarServiceCommand"))
          .put("SQOOP", ImmutableList.of("SqoopServerUpgrade"))
          .put("YARN", ImmutableList.of("YarnInstallMrFrameworkJars"))
          .put("YARN_SERVICES", ImmutableList.of("YarnInstallServiceDependencies"))
          .put("HDFS", ImmutableList.of("HdfsStartNameNodesSafemodeWait"))
          .put("TEZ", ImmutableList.of("TezUploadTar"))
          .build();

  /**
   * RUN_IF_NOTHING_ELSE defines what command to run when there's no explicit upgrade handler
   * defined for a specific service.
   */
  private static final Map<String, List<String>> RUN_IF_NOTHING_ELSE = ImmutableMap.of();

  private static final Set<String> ALWAYS_RUN_BACKUP_SINGLE_DB = ImmutableSet.of("SQOOP");

  /**
   * MIGRATED_SERVICE_TYPES_MAP maps a service type to the service type it corresponds to
   * in a given release range. For example, SPARK2_ON_YARN stays SPARK2_ON_YARN before CDH 6
   * and becomes SPARK_ON_YARN since CDH 6.
   */
  private static final Map<String, RangeMap<Release, String>> MIGRATED_SERVICE_TYPES_MAP =
      ImmutableMap.of("SPARK2_ON_YARN",
      ImmutableRangeMap.<Release, String>builder()
          .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0, "SPARK2_ON_YARN")
          .put(Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0, "SPARK_ON_YARN")
          .build(),
      "SENTRY",
      ImmutableRangeMap.<Release, String>builder()
          .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0, "SENTRY")
          .put(Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0, "RANGER")
          .build(),
      "KEYTRUSTEE",
      ImmutableRangeMap.<Release, String>builder()
          .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_1_1, "KEYTRUSTEE")
          .put(Constants.SERVICE_VERSIONS_SINCE_CDH7_1_1, "RANGER_KMS_KTS")
          .build()
      );

  public enum I18nKeys implements I18nKey {
    NO_CHANGE(1),
    CANNOT_DOWNGRADE(2),
    UNSUPPORTED_VERSION(2),
    UNSUPPORTED_MINOR_UPGRADE(2),
    UNSUPPORTED_MAJOR_UPGRADE(2),
    SERVICE_NO_MAJOR_UPGRADE(1),
    CONFIRM_DOWNGRADE_RESTORE_DB(2),
    CONFIRM_DOWNGRADE_RESTORE_DB_CHECKBOX(1),
    UNSUPPORTED_CM_VERSION_NEWER(3),
    UNSUPPORTED_CM_VERSION_OLDER(3),
    UNSUPPORTED_CDH_VERSION_6(2);
    private final int numArgs;

    private I18nKeys(int numArgs) {
        this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      return "message.cluster.upgrade." + this.name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }
    }

  public static enum UpgradeType {
    NO_CHANGE,   // Newer and older versions are the same
    UPGRADE,     // Newer version is a newer minor release
    MAINTENANCE, // Newer version is a maintenance release of the same minor version
    DOWNGRADE,   // Newer version is an older minor release
    ERROR,        // Something else went wrong, don't allow the upgrade.
    NEW_SERVICE, // Corresponds to the FIRST parcel being used for this service.
  }

  /**
   * This holds release to the handlers registered at that release, sorted by release. It stays
   * null until populate() runs. getUpgradeHandlers assumes it has been populated.
   */
  private SortedMap<Release, SortedSet<UpgradeHandler>> handlers = null;

  private UpgradeStateFactory upgradeStateFactory;

  public UpgradeHandlerRegistry() {
    this(new UpgradeStateFactoryImpl());
  }

  @VisibleForTesting
  public UpgradeHandlerRegistry(UpgradeStateFactory usf) {
    this.upgradeStateFactory = usf;
  }

  /**
   * Validates the @SkipUpgradeHandlers definitions of the given handlers: a skip range must
   * not contain the handler's own registered version, and the registered version must not be
   * lower than the upper end of any skipped range.
   * @param handlersList all the handlers defined in code
   */
  @VisibleForTesting
  void validateSkipUpgradeHandlers(ImmutableList<UpgradeHandler> handlersList) {
    // This runs once at populate time, so a bad skip definition fails startup instead of silently
    // dropping handlers during an upgrade.
    handlersList.stream()
        .filter(h -> AnnotationUtils.findAnnotation(h.getClass(), SkipUpgradeHandlers.class) != null)
        .forEach(h -> {
          SkipUpgradeHandlers ann = AnnotationUtils.findAnnotation(h.getClass(), SkipUpgradeHandlers.class); // this is not null
          for (SkipUpgradeHandlers.OfServiceType x : ann.value()) {
            Range<Release> range = getSkipRange(x);
            // The skip range is closed-open [from, to). A handler registered at 7.1.1 may
            // therefore skip [7.1.0, 7.1.1), but not a range containing 7.1.1.
            if (range.contains(h.getRegisteredVersion())) {
              throw new IllegalStateException(
                  String.format("Cannot skip self. The skip range must not contain the handler itself: " +
                      "handler=%s, registered version=%s, conflicting range definition=%s",
                      h.getClass().getName(), h.getRegisteredVersion(), range));
            } else if (h.getRegisteredVersion().lessThan(range.upperEndpoint())) {
              throw new IllegalStateException(
                  String.format("Cannot skip future releases. The registered version must be greater than any skipped range: " +
                          "handler=%s, registered version=%s, conflicting range definition=%s",
                      h.getClass().getName(), h.getRegisteredVersion(), range));
            }
          }
        });
  }

  private static class NoMajorUpgradeHandler extends AbstractUpgradeHandler {
    private final Release release;

    NoMajorUpgradeHandler(Release release, String serviceType) {
      super(serviceType);
      this.release = release;
    }

    @Override
    public Release getRegisteredVersion() {
      return release;
    }

    @Override
    public ValidationCollection getPreUpgradeValidations(DbService service,
        CmfEntityManager em) {

      ValidationCollection vc = new ValidationCollection();

      vc.add(ImmutableList.of(
          Validation.error(ValidationContext.of(service),
              MessageWithArgs.of(I18nKeys.SERVICE_NO_MAJOR_UPGRADE,
                  service.getDisplayName()))));

      return vc;
    }
  }

  /**
   * This handler is built per upgrade and registered at the new release. It carries commands from
   * ALWAYS_RUN_COMMANDS that the new version's service handler defines.
   */
  private static class AlwaysRunHandler extends AbstractUpgradeHandler {
    private final Release oldRelease, newRelease;
    private final List<String> relevantCommands;
    private final List<String> relevantRuCommands;

    public AlwaysRunHandler(Release oldRelease, Release newRelease, String serviceType, List<String> relevantCommands,
                            List<String> relevantRuCommands) {
      super(serviceType);
      this.oldRelease = oldRelease;
      this.newRelease = newRelease;
      this.relevantCommands = relevantCommands;
      this.relevantRuCommands = relevantRuCommands;
    }

    @Override
    public Release getRegisteredVersion() {
      return newRelease;
    }

    @Override
    protected boolean hasSingleDbToBackup() {
      return ALWAYS_RUN_BACKUP_SINGLE_DB.contains(getServiceType());
    }

    @Override
    public List<ConfirmInfo> getConfirmations(DbService service) {
      // During downgrades, try to inform the user of which databases the
      // upgrade backup'ed up, and that those DBs should probably be restored
      // in order for the downgrade to successfully complete.
      if (newRelease.lessThan(oldRelease)
          && (getBackupMessages().size() > 0 || getDbsToBackup().size() > 0)) {
        String serviceDisplayType = Humanize.humanizeServiceType(getServiceType());
        return ImmutableList.of(
          new ConfirmInfo(I18n.t(I18nKeys.CONFIRM_DOWNGRADE_RESTORE_DB,
                                 serviceDisplayType, newRelease),
                          I18n.t(I18nKeys.CONFIRM_DOWNGRADE_RESTORE_DB_CHECKBOX,
                                 serviceDisplayType)));
      }
      return ImmutableList.of();
    }

    @Override
    public List<String> getPostUpgradeCommandNames(CmfEntityManager em, DbService service,
                                                   boolean isServiceUpgradeRolling) {
      // In a rolling upgrade only the RU-eligible subset is returned, and it may be empty.
      return isServiceUpgradeRolling ? relevantRuCommands : relevantCommands;
    }

    @Override
    public String toString() {
      // This prints the full configured list, not only the commands filtered for this version.
      return "AlwaysRunHandler " + getServiceType() + " " + newRelease + ALWAYS_RUN_COMMANDS.get(getServiceType());
    }


  }

  private static class RunIfNothingElseHandler extends AbstractUpgradeHandler {
    private final Release release;
    private final List<String> relevantCommands;
    private final List<String> relevantRuCommands;

    public RunIfNothingElseHandler(Release release, String serviceType, List<String> relevantCommands,
                                   List<String> relevantRuCommands) {
      super(serviceType);
      this.release = release;
      this.relevantCommands = relevantCommands;
      this.relevantRuCommands = relevantRuCommands;
    }

    @Override
    public Release getRegisteredVersion() {
      return release;
    }

    @Override
    public List<String> getPostUpgradeCommandNames(CmfEntityManager em, DbService service,
                                                  boolean isServiceUpgradeRolling) {
      return isServiceUpgradeRolling ? relevantRuCommands : relevantCommands;
    }

    @Override
    public String toString() {
      return "RunIfNothingElseHandler " + getServiceType() + " " + release + relevantCommands;
    }
  }

  /**
   * This may be called only once, and the checkState enforces it. The order of the list does not
   * decide run order, because buildHandlersMap groups handlers by registered release.
   */
  public void populate(ServiceDataProvider sdp) {
    Preconditions.checkState(this.handlers == null);
    ImmutableList.Builder<UpgradeHandler> flatHandlers = ImmutableList.builder();
    flatHandlers.add(
        // CDH 4.5
        new Hdfs4_5(sdp),
        new MapReduce4_5(sdp),
        new Yarn4_5(sdp),
        new Zk4_5(sdp),
        new HBase4_5(sdp),
        new Oozie4_5(sdp),
        new Hive4_5(sdp),
        new Sqoop4_5(sdp),
        new Impala4_5(sdp),

        // CDH 5.2
        new Hdfs52(sdp),
        new Hive52(sdp),

        // CDH 5.4
        new Hdfs54(sdp),
        new Hive54(sdp),
        new Oozie54(sdp),

        // CDH 5.5
        new Isilon55(),

        // CDH 5.7
        new Hive57(sdp),
        new Kafka57(),

        // CDH 5.8
        new Impala58(sdp),

        // CDH 5.9
        new Hdfs59(sdp),

        // CDH 5.10
        new Impala510(),

        // CDH 5.12
        new Hive512(),
        new Impala512(),

    // CDH 5.13
        new HiveNotificationListener513(sdp),
        new SentryDbUpgradeHandler(CdhReleases.CDH5_13_0),
        new Sentry513(),

        // CDH 5.16
        new SentryDbUpgradeHandler(CdhReleases.CDH5_16_0),
        new HiveUpgradeMetaStoreHandler(CdhReleases.CDH5_16_0, sdp),
        new Hdfs60(sdp),
        new Hive60(sdp),
        new Yarn60(sdp),

        // CDH 6.0
        new SentryDbUpgradeHandler(CdhReleases.CDH6_0_0),
        new Spark2OnYarnMigration60(sdp),
        new Spark1Migration60(sdp),
        new Hbase60(sdp),
        new Solr60(sdp),
        new Hue60(),
        new Oozie60(sdp),
        new Impala60(),
        new KeystoreIndexer60(sdp),
        new HiveProxyGroups513(sdp),
        new Kafka60(sdp),
        new CdswNotSupported60(sdp),

        // CDH 6.1
        new Impala61(sdp),
        new SentryDbUpgradeHandler(CdhReleases.CDH6_1_0),
        new HiveUpgradeMetaStoreHandler(CdhReleases.CDH6_1_0, sdp),

        // CDH 6.2
        new Kafka62(sdp),
        new Sqoop62(sdp),
        new HiveUpgradeMetaStoreHandler(CdhReleases.CDH6_2_0, sdp),
        new SparkOnYarn62(),

        // CDH 7.0
        new Solr70(sdp),
        new Hive70(sdp),
        new HiveOnTez70(sdp),
        new Kafka70(sdp),
        new Yarn70(sdp),
        new Impala70(sdp),
        new Hdfs700(sdp),
        new SentryToRangerMigration700(sdp),
        new Hue70(sdp),
        new Hbase70(sdp),
        new SparkOnYarn70(sdp),
        new Atlas70(sdp),
        new KeystoreIndexer70(sdp),

        // CDH 7.1
        new Hbase71(sdp),
        new RemoveHiveOnSparkParams71(sdp, "HIVE"),
        new RemoveHiveOnSparkParams71(sdp, "HIVE_ON_TEZ"),
        new Solr71(sdp),
        new KeyTrusteeKMStoRangerKMS711(sdp),
        new SRM711(sdp),
        new QueueManager71(sdp),
        new HiveUpgradeMetaStoreHandler(CdhReleases.CDH7_1_0, sdp),
        new HiveUpgradeMetaStoreHandler(CdhReleases.CDH7_1_1, sdp),
        new HiveUpgradeMetaStoreHandler(CdhReleases.CDH7_1_4, sdp),

        // 7.1.1
        new RangerDbConfig(CdhReleases.CDH7_1_1, sdp),
        new RangerDbUpgrade(CdhReleases.CDH7_1_1),
    
        new Ranger71(sdp),

        // 7.1.4
        new RangerDbUpgrade(CdhReleases.CDH7_1_4),
        new Oozie714(sdp),

        // 7.1.5
        new RangerDbUpgrade(CdhReleases.CDH7_1_5),

        // 7.1.6
        new AtlasHeapSizeUpgrade(CdhReleases.CDH7_1_6, sdp),
        // Add new upgrade handler for HeapSize check
        new RangerHeapSizeUpgrade(CdhReleases.CDH7_1_6, sdp),
        new RangerDbUpgrade(CdhReleases.CDH7_1_6),
        // 7.2.7
        new AtlasHeapSizeUpgrade(CdhReleases.CDH7_2_7, sdp),
        // 7.2.8
        new AtlasHeapSizeUpgrade(CdhReleases.CDH7_2_8, sdp),
        new RangerHeapSizeUpgrade(CdhReleases.CDH7_2_7, sdp),
        new RangerHeapSizeUpgrade(CdhReleases.CDH7_2_8, sdp),

        // 7.2.1
        new RangerDbConfig(CdhReleases.CDH7_2_1, sdp),
        new RangerDbUpgrade(CdhReleases.CDH7_2_1),

        new Knox711(sdp),

        // 7.2.2
        new Yarn722(sdp),
        new HiveUpgradeMetaStoreHandler(CdhReleases.CDH7_2_2, sdp),
        new RangerDbUpgrade(CdhReleases.CDH7_2_2),
        new Oozie722(sdp),

        //7.2.3
        new RangerDbUpgrade(CdhReleases.CDH7_2_3),
        //7.2.6
        new RangerDbUpgrade(CdhReleases.CDH7_2_6),
        //7.2.7
        new RangerDbUpgrade(CdhReleases.CDH7_2_7),
        //7.2.8
        new RangerDbUpgrade(CdhReleases.CDH7_2_8)

    );

    ImmutableList<UpgradeHandler> handlersList = flatHandlers.build();
    // Skip definitions are validated before the map is built, so an invalid annotation throws
    // IllegalStateException and leaves handlers null.
    validateSkipUpgradeHandlers(handlersList);

    this.handlers = buildHandlersMap(handlersList);
  }

  public UpgradeStateManager getUpgradeStateManager() {
    return upgradeStateFactory;
  }

  @VisibleForTesting
  public UpgradeStateFactory getUpgradeStateFactory() {
    return upgradeStateFactory;
  }

  /**
   * Returns the service type that the given <code>serviceType</code> corresponds to in the
   * given <code>release</code>, according to MIGRATED_SERVICE_TYPES_MAP.
   * For example, "SPARK2_ON_YARN" with a CDH 5.x release stays "SPARK2_ON_YARN",
   * while "SPARK2_ON_YARN" with a CDH 6.x release gives "SPARK_ON_YARN".
   * If there is no mapping, <code>serviceType</code> itself is returned.
   *
   * @param serviceType the service type to resolve
   * @param release the release to resolve the service type for
   * @return new serviceType
   */
  private String getNewServiceType(String serviceType, Release release) {
    // A release falling outside every range of the map also falls back to the original type.
    if (MIGRATED_SERVICE_TYPES_MAP.containsKey(serviceType)
        && MIGRATED_SERVICE_TYPES_MAP.get(serviceType).get(release) != null) {
      return MIGRATED_SERVICE_TYPES_MAP.get(serviceType).get(release);
    }
    return serviceType;
  }

  // Gets the upgrade handlers to run for potentially multiple versions.
  private List<UpgradeHandler> getSpecialHandlers(ServiceDataProvider sdp, Release oldRelease,
      Release newRelease, String serviceType, boolean hasRegisteredHandler ) {
    List<UpgradeHandler> ret = Lists.newArrayList();

    // Check for any service handlers we might be missing before we can figure
    // out if the upgrade is supported.
    TreeRangeSet<Release> unsupportedVersions = TreeRangeSet.create();
    // The whole range from the old to the new release is checked only when the old release was
    // itself backed by a service handler and this is not a downgrade. Otherwise only the new
    // release must be covered. For example, going from 5.10 to 5.14 needs every release in [5.10,
    // 5.14] covered by some handler's supported range.
    if (oldRelease != Release.NULL && !newRelease.lessThan(oldRelease)
        && sdp.getServiceHandlerRegistry().get(serviceType, oldRelease) != null) {
      // Old version was previously supported, so we consider all versions in–between
      // to be unsupported. If we support all of those, there will be an empty range.
      unsupportedVersions.add(Range.closed(oldRelease, newRelease));
    } else {
      // Add a range of just the new version - we expect a service handler
      // for it, so if it's not supported, that range will remain.
      unsupportedVersions.add(Range.singleton(newRelease));
    }
    // A handler under either the current type or its migrated name for the new release counts as
    // covering. That way SPARK2_ON_YARN moving to a CDH 6 release is covered by SPARK_ON_YARN
    // handlers.
    for (ServiceHandler sh : sdp.getServiceHandlerRegistry().getAll()) {
      if (sh.getServiceType().equals(serviceType) ||
          sh.getServiceType().equals(getNewServiceType(serviceType, newRelease))) {
        unsupportedVersions.remove(sh.getSupportedReleaseRange());
      }
    }
    // Any gap left over short-circuits the method. Only missing-handler entries are returned, one
    // per uncovered range, and no always-run or Sentry handlers are added.
    if (!unsupportedVersions.isEmpty()) {
      // All unsupported service handler versions cause the
      // UpgradeHandlerRegistry to error out.
      for (Range<Release> gap : unsupportedVersions.asRanges()) {
        ret.add(new MissingServiceHandlerUpgradeHandler(serviceType, newRelease,
            gap, sdp));
      }
      return ret;
    }

    // Special case the sentry db.
    Release latestMinorRelease = Release.of(newRelease.getProduct(),
        newRelease.major(), newRelease.minor(), 0);
    // Both conditions must hold. The old release predates explicit registration, and it is older
    // than the x.y.0 of the new release, so an upgrade within the same minor does not trigger it.
    if (serviceType.equals("SENTRY")
        && oldRelease.lessThan(SentryDbUpgradeHandler.EXPLICIT_REGISTRATION_SINCE)
        && oldRelease.lessThan(latestMinorRelease)) {
      // Before explicit registration, run it any time the sentry version
      // increases.
      ret.add(new SentryDbUpgradeHandler(latestMinorRelease));
    }

    // List always-run commands. These run on every upgrade of the service,
    // including upgrades within the same major version.
    if (ALWAYS_RUN_COMMANDS.containsKey(serviceType)) {
      ImmutableList.Builder<String> builder = ImmutableList.builder();
      ImmutableList.Builder<String> ruBuilder = ImmutableList.builder();
      ServiceHandler serviceHandler = sdp.getServiceHandlerRegistry().get(serviceType,
          newRelease);

      // Filter out commands not defined in this version
      if (null != serviceHandler) {
        for (String commandName : ALWAYS_RUN_COMMANDS.get(serviceType)) {
          if (null != serviceHandler.getServiceCommand(commandName)) {
            builder.add(commandName);
            // Under a rolling upgrade only commands listed in RUN_SPECIAL_COMMAND_IN_RU are kept.
            // The others run only in a full upgrade.
            if (RUN_SPECIAL_COMMAND_IN_RU.containsEntry(serviceType, commandName)) {
              ruBuilder.add(commandName);
            }
          }
        }
      }

      List<String> relevantCommands = builder.build();
      List<String> relevantRuCommands = ruBuilder.build();

      // Only add the UpgradeHandler if there is at least one
      if (relevantCommands.size() > 0) {
        ret.add(new AlwaysRunHandler(oldRelease, newRelease, serviceType,
            relevantCommands, relevantRuCommands));
      }
    }

    // This applies only when no version-registered handler was selected for this service in
    // getUpgradeHandlers. The map is currently empty, so this block never adds anything.
    if (RUN_IF_NOTHING_ELSE.containsKey(serviceType) && !hasRegisteredHandler) {

      ImmutableList.Builder<String> builder = ImmutableList.builder();
      ImmutableList.Builder<String> ruBuilder = ImmutableList.builder();
      ServiceHandler serviceHandler = sdp.getServiceHandlerRegistry().get(serviceType,
          newRelease);

      for (String commandName : RUN_IF_NOTHING_ELSE.get(serviceType)) {
        // Unlike the always-run block, serviceHandler is not null-checked here before use.
        if (null != serviceHandler.getServiceCommand(commandName)) {
          builder.add(commandName);
          if (RUN_SPECIAL_COMMAND_IN_RU.containsEntry(serviceType, commandName)) {
            ruBuilder.add(commandName);
          }
          }
      }

      List<String> relevantCommands = builder.build();
      List<String> relevantRuCommands = ruBuilder.build();

      // Only add the UpgradeHandler if there is at least one
      if (relevantCommands.size() > 0) {
        ret.add(new RunIfNothingElseHandler(newRelease, serviceType,
            relevantCommands, relevantRuCommands));
      }

    }

    // A SPARK2_ON_YARN service moving from a pre-CDH 6 release to a CDH 6 release
    // gets the DisallowedSpark2Downgrade60 handler.
    if (oldRelease.lessThan(CdhReleases.CDH6_0_0)
        && DisallowedSpark2Downgrade60.ALL_CDH6_RELEASES.contains(newRelease)
        && serviceType.equals("SPARK2_ON_YARN")) {
      ret.add(new DisallowedSpark2Downgrade60(newRelease, serviceType, sdp));
    }

    return ret;
  }

  /**
   * Returns the set of services in the cluster whose version matches the upgrade target.
   */
    public static Set<DbService> getServicesAddedByUpgrade(DbCluster cluster, Release newVersion) {
      CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    return em.findServicesInCluster(cluster).stream().filter(s -> s.getServiceVersion().equals(newVersion.roundOff())).collect(Collectors.toSet());
  }

  /**
   * Get the upgrade handlers needed to upgrade a specific {@link DbService}.
   *
   * @param ctx           the upgrade context
   * @return an ordered list of {@link UpgradeHandler} instances for the given
   *         service. An empty list might be returned.
   */
  public List<UpgradeHandler> getUpgradeHandlers(UpgradeContext ctx) {
    Preconditions.checkNotNull(ctx.service);
    // Only UPGRADE, MAINTENANCE and NEW_SERVICE are accepted. Downgrades, no-change and errors
    // throw IllegalArgumentException here.
    Preconditions.checkArgument(
        SUPPORTED_UPGRADE_TYPES.contains(checkAvailability(ctx.oldRelease, ctx.newRelease).type));

    String serviceType = ctx.service.getServiceType();

    List<UpgradeHandler> allHandlers = Lists.newArrayList();
    List<SkipUpgradeHandlers> skipDefinitions = Lists.newArrayList();

    for (Release r : handlers.keySet()) {
      // Handlers run for releases in (old, new]. A handler registered exactly at the old release
      // already ran.
      if (r.atMost(ctx.oldRelease)) {
        // Release doesn't need to be run, skip it.
        continue;
      }

      // The keys are sorted, so once one exceeds the target no later key can qualify.
      if (ctx.newRelease.lessThan(r)) {
        // Release is beyond what is currently being upgraded to, stop here.
        break;
      }

      for (UpgradeHandler h : handlers.get(r)) {
        boolean shouldAddHandler = serviceType.equals(h.getServiceType());

        if (shouldAddHandler) {
          // only add the handler int return list if it's an actual object for the target service type
          if (ctx.isAddedService()) {
            if (AnnotationUtils.findAnnotation(h.getClass(), MigrationHandler.class) != null) {
              // if we're dealing with a new service being added, we won't execute all the previous register handlers,
              // with the exception of the ones marked as migration handlers
              LOG.debug("Adding {} to upgrade handlers, because marked as @MigrationHandler (service={})",
                  h.getClass().getName(), ctx.service.getName());
              allHandlers.add(h);
            }
          } else {
            allHandlers.add(h);
          }
        }
        // Skip annotations are collected from every handler in the range, including handlers of
        // other service types. One service's handler can therefore suppress another type's
        // handlers.
        SkipUpgradeHandlers skip = AnnotationUtils.findAnnotation(h.getClass(), SkipUpgradeHandlers.class);
        if (skip != null) {
          skipDefinitions.add(skip);
        }
      }
    }

    // This is computed before the special handlers are added, so it reflects only
    // version-registered handlers. It feeds the run-if-nothing-else decision.
    boolean hasRegisteredHandler = !allHandlers.isEmpty();
    for (UpgradeHandler h : getSpecialHandlers(ctx.sdp, ctx.oldRelease, ctx.newRelease,
        serviceType, hasRegisteredHandler)) {
      allHandlers.add(h);
    }

    // Skipping is applied after the special handlers are added, so they can be removed too if
    // their registered version falls in a skip range.
    allHandlers = removeSkippedHandlers(allHandlers, skipDefinitions);
    // Dedup keeps the first occurrence by handler id. Registered handlers win over special
    // handlers with the same id, since they come earlier in the list.
    return dedupHandlers(allHandlers);
  }

  /**
   * Processes @SkipUpgradeHandlers upgrade handler skip definitions. Iterates through the upgrade handler skip definitions and for
   * each definition, collects the skipped versions to a RangeSet per service type. Passed in handlers whose registered version
   * falls into the RangeSet of their service type are filtered out.
   * @param handlers a list of upgrade handlers which should be applied in an upgrade scenario
   * @param skips a list of skip annotations
   * @return a filtered upgrade handler list with the skipped handlers removed
   */
  @VisibleForTesting
  List<UpgradeHandler> removeSkippedHandlers(List<UpgradeHandler> handlers, List<SkipUpgradeHandlers> skips) {
    Map<String, RangeSet<Release>> rangesToRemove = Maps.newHashMap();
    for (SkipUpgradeHandlers skip : skips) {
      for (SkipUpgradeHandlers.OfServiceType x : skip.value()) {
        Range<Release> range = getSkipRange(x);
        // Multiple skip annotations for the same service type are unioned into a single range set.
        rangesToRemove.merge(x.serviceType(),
            ImmutableRangeSet.of(range),
            (a, b) -> ImmutableRangeSet.<Release>builder()
                .addAll(a)
                .addAll(b)
                .build());
      }
    }

    return handlers.stream()
        .filter(h -> {
          RangeSet<Release> unwantedRangeSetForType = rangesToRemove.get(h.getServiceType());
          if (unwantedRangeSetForType == null) {
            return true;
          } else if (unwantedRangeSetForType.contains(h.getRegisteredVersion())) {
            LOG.info("Upgrade handler (class={}, registeredVersion={}) removed due to @SkipUpgradeHandlers (range = {})",
                h.getClass().getName(), h.getRegisteredVersion(), unwantedRangeSetForType.toString());
            return false;
          } else {
            return true;
          }
        })
        // collect to a mutable list
        .collect(Collectors.toCollection(LinkedList::new));
  }

  @VisibleForTesting
  Range<Release> getSkipRange(SkipUpgradeHandlers.OfServiceType x) {
    Release lower = Release.parse("CDH", x.from());
    Release upper = Release.parse("CDH", x.to());
    // The range is closed-open, so "to" is excluded. For from=7.1.0 and to=7.1.1, 7.1.0 is skipped
    // but 7.1.1 is not.
    return Range.closedOpen(lower, upper);
  }

  @VisibleForTesting
  static ImmutableList<UpgradeHandler> dedupHandlers(List<UpgradeHandler> original) {
    HashSet<String> handlerIds = Sets.newHashSet();
    ImmutableList.Builder<UpgradeHandler> builder = ImmutableList.builder();
    for (UpgradeHandler h : original) {
      // Because of this check, a later handler with the same id never replaces an earlier one.
      if (handlerIds.contains(h.getHandlerId())) {
        // A handler we've seen before. Strip it out
        continue;
      }
      handlerIds.add(h.getHandlerId());
      builder.add(h);
    }
    return builder.build();
  }

  public static class UpgradeAvailability {
    private final UpgradeType type;
    private final MessageWithArgs reason;

    private UpgradeAvailability(UpgradeType type, I18nKeys key, String... args) {
      Preconditions.checkNotNull(type);
      this.type = type;
      this.reason = null == key ? null : MessageWithArgs.of(key, args);
    }

    public UpgradeType getType() {
      return type;
    }

    public MessageWithArgs getReason() {
      return reason;
    }
  }

  /**
   * Check to see if an upgrade is supported.  This does NOT take into account
   * whether or not a particular service supports the newer version.
   * @param oldRelease release we are upgrading from
   * @param newRelease release we are upgrading to
   * @return if the upgrade is supported, with the reason (if unsupported)
   */
  public UpgradeAvailability checkAvailability(Release oldRelease, Release newRelease) {
    // An old release of NULL means the service had no version before, so it is treated as a new
    // service before the product check.
    if (oldRelease == Release.NULL) {
      return new UpgradeAvailability(UpgradeType.NEW_SERVICE, null);
    }
    Preconditions.checkArgument(Release.sameProduct(oldRelease.getProduct(), newRelease.getProduct()));

    // Both releases are rounded off before comparing, so builds that differ only below the
    // rounding are NO_CHANGE.
    oldRelease = oldRelease.roundOff();
    newRelease = newRelease.roundOff();
    Release cmRelease = VersionData.getRelease().roundOff();
    if (oldRelease.equals(newRelease)) {
      return new UpgradeAvailability(UpgradeType.NO_CHANGE, I18nKeys.NO_CHANGE,
                                     oldRelease.toString());
    } else if(oldRelease.sameMajor(Release.of("CDH", 6, 0, 0)) &&
       newRelease.sameMajor(Release.of("CDH", 7, 0, 0))) {
      return new UpgradeAvailability(UpgradeType.ERROR, I18nKeys.UNSUPPORTED_MAJOR_UPGRADE, 
                                     oldRelease.toString(), newRelease.toString());
    }
    // A non-null result means the new release is not supported by this server. The branches below
    // only choose which message to report.
    MessageWithArgs mv = CdhSupportedHelper.checkIfSupported(newRelease);
    if (mv != null) {
      // Check if the new release is below the minimum supported CDH release
      if(CdhSupportedHelper.checkBelowMinimumCdhSupported(newRelease)){
          return new UpgradeAvailability(
                                         UpgradeType.ERROR,
                                         I18nKeys.UNSUPPORTED_CM_VERSION_OLDER,
                                         cmRelease.getVersion().toString(),
                                         newRelease.getVersion().toString(),
                                         CdhSupportedHelper.getMinimumReleaseSupported().getVersion().toString());
      } else if (newRelease.lessThan(oldRelease)) {
        return new UpgradeAvailability(UpgradeType.DOWNGRADE, I18nKeys.CANNOT_DOWNGRADE,
                                       oldRelease.toString(), newRelease.toString());
      } else if (!CdhSupportedHelper.checkCM60xCdhIsSupported(newRelease)) {
        return new UpgradeAvailability(UpgradeType.ERROR, I18nKeys.UNSUPPORTED_CDH_VERSION_6,
                                       oldRelease.toString(), newRelease.toString());
      } else {
        return new UpgradeAvailability(UpgradeType.ERROR, I18nKeys.UNSUPPORTED_CM_VERSION_NEWER,
                                       cmRelease.getVersion().toString(),
                                       newRelease.getVersion().toString(),
                                       newRelease.roundDownMinor().getVersion().toString());
      }
    } else if (oldRelease.sameMinor(newRelease)) {
      return new UpgradeAvailability(UpgradeType.MAINTENANCE, null);
    } else if (newRelease.lessThan(oldRelease)) {
      return new UpgradeAvailability(UpgradeType.DOWNGRADE, I18nKeys.CANNOT_DOWNGRADE,
                                     oldRelease.toString(), newRelease.toString());
    } else {
      return new UpgradeAvailability(UpgradeType.UPGRADE, null);
    }
  }

  public List<String> getSuggestedPackageVersions(Release currentRelease) {
    ImmutableList.Builder<String> builder = ImmutableList.builder();
    for (VersionString version : getReleases()) {
      UpgradeAvailability availability = checkAvailability(currentRelease, Release.parse("CDH", version.toString()));
      if (SUPPORTED_UPGRADE_TYPES.contains(availability.type)) {
        builder.add(version.toString());
      } else {
        LOG.debug("Rejected package version " + version.toString() + " because " + availability.type.toString() + " not supported");
      }
    }
    return builder.build();
  }

  public List<ProductVersion> getSuggestedParcelVersions(Release currentRelease, List<ProductVersion> allParcelVersions) {
    ImmutableList.Builder<ProductVersion> builder = ImmutableList.builder();
    for (ProductVersion pv : allParcelVersions) {
      UpgradeAvailability availability = checkAvailability(currentRelease, Release.parse(pv.product, pv.version));
      if (SUPPORTED_UPGRADE_TYPES.contains(availability.type)) {
        builder.add(pv);
      } else {
        LOG.debug("Rejected parcel " + pv.toString() + " because " + availability.type.toString() + " not supported");
      }
    }
    return builder.build();
  }

  public static List<VersionString> getReleases(String urlString) {
    // Check if its a valid Url

    URL url;

    try {
      // This parses first so the user-info part can be read. A malformed URL gives an empty list
      // rather than an exception.
      url = new URL(urlString);
    } catch (MalformedURLException e) {
      return ImmutableList.of();
    }

    try {
      Connection conn = Jsoup.connect(urlString);

      // Add url basic authorization if needed
      if (StringUtils.isNotBlank(url.getUserInfo())) {
        String encoded =
            Base64.getEncoder().encodeToString((url.getUserInfo()).getBytes());
        conn.header("Authorization", "Basic " + encoded);
      }

      // Connect with a timeout to avoid random delays
      Document doc = conn.timeout(10_000).get();
      return getReleasesHelper(doc);
    } catch (IOException e) {
      return ImmutableList.of();
    }
  }

  public static List<VersionString> getReleases(long cdhVersion) {
    Release begin = Release.of("CDH", cdhVersion, 0, 0);
    Release end = begin.nextMajorRelease();
    // If the latest CDH release too old, skip the lookup
    if(CdhReleases.LATEST_CDH_RELEASE.lessThan(begin)) {
        return ImmutableList.<VersionString>of();
    }

    List<VersionString> versions = Lists.newArrayList();
    // This gives the repository entries from x.0.0 inclusive up to the next major exclusive.
    Map<Release, Tuples.BiTuple<Boolean, String>> subMap = CDHResources.CDH_REPOSITORY
        .subMap(begin, true, end, false);

    for (Map.Entry<Release, Tuples.BiTuple<Boolean, String>> entry : subMap.entrySet()) {
      Release release = entry.getKey();
      Boolean isPaywall = entry.getValue().first;
      String url = entry.getValue().second;
      // Entries with a blank URL are skipped, and paywalled entries get credentials added before
      // fetching.
      if (StringUtils.isNotBlank(url)) {
        if (isPaywall) {
          url = new PaywallHelper().getBaseArchiveUrlWithCredentials(release,
              url,
              CDHResources.BASE_ARCHIVE_URL,
              CmfEntityManager.currentCmfEntityManager());
        }
        versions.addAll(getReleases(url));
      }
    }
    // This sorts newest first.
    Collections.sort(versions, Collections.reverseOrder());
    return versions;
  }

  /**
   * A back door for tests.
   */
  @VisibleForTesting
  protected static String testHtml;

  public static List<VersionString> getReleases() {

    // Get release list
    if (testHtml != null) {
      return getReleasesHelper(Jsoup.parse(testHtml));
    }
    return ImmutableList.copyOf(getReleases(7));
  }

    @VisibleForTesting
  public static List<VersionString> getReleasesHelper(Document doc) {
    Elements links = doc.select("a[href]");
    List<VersionString> found = Lists.newArrayList();
    for (Element e : links) {
      String href = e.attr("href");
      // Only hrefs shaped like "7.1.4/" are taken, which is three numeric parts and a trailing
      // slash.
      if (!Pattern.matches("^\\d+\\.\\d+\\.\\d+/$", href)) {
            continue;
      }
      Release rel = Release.parse("CDH", href.replace("/", ""));
      MessageWithArgs mv = CdhSupportedHelper.checkIfSupported(rel);
        // Releases not supported by this server are dropped from the list.
        if (mv != null) {
            continue;
        }
      found.add(rel.getVersion());
    }
    return ImmutableList.copyOf(found);
  }
}
