/*
 * Keeps a registry of installed service-description bundles, keyed by bundle name, and wires each
 * installed bundle into the rest of the server. On install, its handlers go into the handler
 * registry, database config entries and connection-test commands are registered, translations are
 * pushed into the Translator, listeners are notified and parcel repository URLs are added;
 * uninstall reverses the handler, translation, listener and parcel steps. At startup, initialize
 * keeps only the highest-versioned bundle of each service type and installs each one, logging and
 * skipping any that fail. install, uninstall and the lookup methods all run under one shared lock.
 * uninstall refuses to remove a bundle whose service type still has services, unless forced.
 */
package com.wellerix.csd.components;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.csd.components.DynamicDbConfigFactory;
import com.wellerix.cmf.service.csd.components.DynamicDbConnectionTestCommand;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandler;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandlerFactory;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdException;
import com.wellerix.csd.CsdRegistry;
import com.wellerix.csd.descriptors.CompatibilityDescriptor;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.Translator;
import com.wellerix.parcel.ParcelManager;
import com.wellerix.server.cmf.components.CmGlobalEnv;
import com.wellerix.server.web.cmf.dbsetup.ConfigRegistry;
import com.wellerix.server.web.cmf.dbsetup.ConfigRegistryEntry;
import com.wellerix.spring.components.PrototypeFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CsdRegistryImpl implements CsdRegistry {
  private static final Logger LOG =
          LoggerFactory.getLogger(CsdRegistryImpl.class);

  /**
   * A platform type missing from this map yields null in checkPlatformCompatibility, so that check
   * then passes only if the current environment is also null.
   */
  private static final Map<CompatibilityDescriptor.PlatformType, ScmParams.CdpEnv> CDP_ENV_MAPPING = ImmutableMap.of(
      CompatibilityDescriptor.PlatformType.PUBLIC_CLOUD, ScmParams.CdpEnv.PUBLIC_CLOUD,
      CompatibilityDescriptor.PlatformType.DATA_CENTER, ScmParams.CdpEnv.DATA_CENTER
  );

  private final ServiceHandlerRegistry shr;
  private final DynamicServiceHandlerFactory handlerFactory;
  private final PrototypeFactory<CmfEntityManager> cmfEmFactory;
  /**
   * A copy-on-write list lets addListener run without the lock while install and uninstall iterate
   * over the listeners.
   */
  private final List<EventListener> listeners = Lists.newCopyOnWriteArrayList();
  private final CsdTranslationManager translationManager;
  private final ParcelManager parcelManager;
  private final CmGlobalEnv cmGlobalEnv;
  private final DynamicDbConfigFactory dbConfigFactory;
  /**
   * It must be reentrant because install, uninstall, installMdlOnlyBundle and getInstalledCsd call
   * isInstalled, which takes this same lock again from the same thread.
   */
  private Lock lock = new ReentrantLock();

  /**
   * Map of the csd name to the registry info for a CSD bundle.
   */
  @VisibleForTesting
  final Map<String, RegistryInfo> registryInfo = Maps.newConcurrentMap();

  @Autowired
  public CsdRegistryImpl(
               ServiceHandlerRegistry shr,
               DynamicServiceHandlerFactory handlerFactory,
               PrototypeFactory<CmfEntityManager> cmfEmFactory,
               CsdTranslationManager translationManager,
               ParcelManager parcelManager,
               CmGlobalEnv cmGlobalEnv) {
    this.shr = shr;
    this.handlerFactory = handlerFactory;
    this.cmfEmFactory = cmfEmFactory;
    this.translationManager = translationManager;
    this.parcelManager = parcelManager;
    this.cmGlobalEnv = cmGlobalEnv;
    // Unlike the other collaborators, this factory is built here rather than injected.
    this.dbConfigFactory = new DynamicDbConfigFactory();
  }

  @VisibleForTesting
  public void initialize(Collection<CsdBundle> bundles) throws CsdException {
    Preconditions.checkNotNull(bundles);

    // keep only the latest version of each service type's CSD
    bundles = filterBundlesByLatestVersion(bundles);

    // Bundles with a service definition get the full install. Bundles with only monitoring
    // definitions take the mdl-only path. Bundles with neither are skipped without a log line.
    for (CsdBundle bundle : bundles) {
      if (bundle.containsServiceDefinition()) {
        try {
          // Catching every Exception means one bad bundle (duplicate name, invalid, wrong platform
          // or generation) is logged and the rest still install.
          install(bundle);
        } catch (Exception e) {
          String msg = "Could not install csd [%s]. Skipping";
          LOG.warn(String.format(msg, bundle.getName()), e);
        }
      } else if (bundle.containsServiceMonitoringDefinitions()) {
        try {
          installMdlOnlyBundle(bundle);
        } catch (CsdException e) {
          String msg = "Could not install csd [%s] monitoring definitions. Skipping";
          LOG.warn(String.format(msg, bundle.getName()), e);
        }
      }
    }
  }

  /**
   * Example: A (type X, 1.0), B (type X, 2.0) and C (type Y, 1.0) give [B, C], in input order. Two
   * bundles of the same type at the same highest version are both kept.
   */
  private List<CsdBundle> filterBundlesByLatestVersion(Collection<CsdBundle> bundles) {
    // group by service type and find highest version for that type
    Map<String, List<CsdBundle>> byServiceType = bundles.stream()
        .collect(Collectors.groupingBy(CsdBundle::getServiceType));

    Map<String, VersionString> latestVersions = byServiceType.entrySet().stream()
        .collect(Collectors.toMap(Map.Entry::getKey, e -> findLatestVersionOfBundles(e.getValue())));

    // filter the bundles list: keep only those that are at the more recent version.
    // maintains original order, which can be useful to make log messages/startup more
    // consistent/deterministic -if there are two CSDs with the same generation field
    // e.g. if CSD generation is not used, this processing order might matter more than it should
    // but at least there'll be consistent behavior.
    LinkedList<CsdBundle> sortedLatestBundles = Lists.newLinkedList();
    for (CsdBundle b: bundles) {
      VersionString version = latestVersions.get(b.getServiceType());
      // Uses compareTo rather than equals, so any version that compares equal to the maximum
      // counts as latest.
      if (b.getVersionString().compareTo(version) == 0) {
        sortedLatestBundles.add(b);
      }
    }

    return sortedLatestBundles;
  }

  private VersionString findLatestVersionOfBundles(List<CsdBundle> bundles) {
    // Cannot be empty when called from filterBundlesByLatestVersion, since groupingBy only creates
    // non-empty groups. That also makes the later get() calls safe.
    Preconditions.checkArgument(!bundles.isEmpty());

    // group by version first
    Map<VersionString, List<CsdBundle>> bundlesByVersion = bundles.stream()
        .collect(Collectors.groupingBy(CsdBundle::getVersionString));

    // pick maximum version
    VersionString latestVersion = bundlesByVersion.keySet().stream()
        .max(VersionString::compareTo)
        .get();

    // emit warning if versions are non-homogeneous between CSDs
    if (bundlesByVersion.keySet().size() > 1) {
      // Every bundle in this list has the same service type, so the first one names the group.
      String serviceType = bundles.stream().findFirst().get().getServiceType();
      LOG.warn("Found multiple CSDs with non-homogeneous versions for service type {}. "
          + "Latest version is {}", serviceType, latestVersion);
      LOG.info("Please cleanup the repository by removing extraneous or unneeded CSDs");
      bundles.stream()
          .filter(csd -> csd.getVersionString().compareTo(latestVersion) != 0)
          .sorted(Comparator.comparing(CsdBundle::getName))
          .forEach(csd -> LOG.info("Ignoring CSD: bundle name [{}], version {}",
              csd.getName(), csd.getVersionString()));
    }

    return latestVersion;
  }

  /**
   * Installs the defined bundle, containing only a mdl file.
   *
   * @param bundle The mdl-only bundle to install
   * @throws CsdException when there are errors during install.
   */
  private void installMdlOnlyBundle(CsdBundle bundle) throws CsdException {
    // Registers the bundle with an empty handler set. Its name then blocks a later full install
    // under the same name, and uninstall removes only its translations and no handlers.
    lock.lock();
    try {
      Preconditions.checkNotNull(bundle);

      if (isInstalled(bundle.getName())) {
        throw new CsdException(String.format("Bundle named [%s] already installed",
            bundle.getName()));
      }

      if (!bundle.isValidBundle()) {
        throw new CsdException(String.format("Bundle named [%s] is not valid",
            bundle.getName()));
      }

      if (!bundle.containsServiceMonitoringDefinitions()) {
        throw new CsdException(String.format("Bundle named [%s] does not contain " +
            "service monitoring definition", bundle.getName()));
      }

      // Translations are pushed into the Translator before the entry is stored, so they are
      // available once isInstalled reports true.
      Map<SupportedLocale, Properties> translations = installTranslations(bundle);

      RegistryInfo info =
          new RegistryInfo(bundle.getName(), bundle, Sets.<DynamicServiceHandler>newHashSet(), translations);
      this.registryInfo.put(info.csdName, info);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public Set<ServiceHandler> install(CsdBundle bundle) throws CsdException {
    lock.lock();
    try {
      Preconditions.checkNotNull(bundle);

      if (isInstalled(bundle.getName())) {
        throw new CsdException(String.format("Bundle named [%s] already installed",
            bundle.getName()));
      }

      if (!bundle.isValidBundle()) {
        throw new CsdException(String.format("Bundle named [%s] is not valid",
            bundle.getName()));
      }

      if (!bundle.containsServiceDefinition()) {
        throw new CsdException(String.format("Bundle named [%s] does not contain " +
            "service definition", bundle.getName()));
      }

      String csdName = bundle.getName();

      // Both compatibility checks run before any translation or handler is registered, so a
      // rejected bundle changes nothing in the registry.
      checkPlatformCompatibility(bundle);
      checkGenerationCompatibility(bundle);

      Map<SupportedLocale, Properties> translations = installTranslations(bundle);

      Set<DynamicServiceHandler> handlers = handlerFactory.createServiceHandlers(bundle);
      RegistryInfo info = new RegistryInfo(csdName, bundle, handlers, translations);

      HostHandler hostHandler = shr.getHostHandler();
      // Every handler is added to the handler registry. Database wiring happens only for handlers
      // for which the factory returns a non-null config entry.
      for (DynamicServiceHandler handler : handlers) {
        shr.add(handler);

        // Register the database information with the config registry.
        ConfigRegistryEntry dbConfig =
            dbConfigFactory.createConfigRegistryEntry(bundle, handler);

        if (dbConfig != null) {
          ConfigRegistry.getInstance().registerEntry(dbConfig);
          // Commands are looked up by name in the host handler's container. The test command is
          // added only when no command of that name exists yet, so handlers or reinstalls that
          // yield the same name add it once.
          DynamicDbConnectionTestCommand cmdConnTest =
              new DynamicDbConnectionTestCommand(handler, hostHandler);
          // Avoid duplicates
          if (hostHandler.getCommandContainer().getCommand(cmdConnTest.getName()) == null) {
            hostHandler.addToCommandContainer(cmdConnTest);
          }
        }
      }

      // The entry is stored only after all handlers are registered. Listeners below therefore see
      // the bundle as installed.
      this.registryInfo.put(info.csdName, info);

      LOG.info("Installed {} handlers for CSD [{}]", handlers.size(), csdName);

      // Each listener is called once per handler, with the bundle and that handler.
      for (DynamicServiceHandler handler : handlers) {
        for (EventListener listener : listeners) {
          listener.installed(bundle, handler);
        }
      }

      // Runs in its own read-write transaction. A RuntimeException from it propagates out of
      // install after the bundle is already registered.
      manageParcelRepos(handlers, true);

      // Returns an immutable copy, so callers cannot alter the set kept in RegistryInfo.
      return ImmutableSet.<ServiceHandler>copyOf(handlers);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public Set<ServiceHandler> uninstall(CsdBundle csdBundle, boolean force) throws CsdException {
    lock.lock();
    try {
      Preconditions.checkNotNull(csdBundle);

      String csdName = csdBundle.getName();
      if (!isInstalled(csdName)) {
        throw new CsdException("CSD ["+csdName+"] not currently installed.");
      }
      RegistryInfo info = this.registryInfo.get(csdName);
      // The service type comes from the registered bundle; the argument supplies only the name
      // used to find it.
      String serviceType = info.bundle.getServiceType();

      // The read-only transaction is only for the service lookup. It is closed in the finally
      // block, so it is released even when the in-use check throws.
      CmfEntityManager cmfEM = cmfEmFactory.create(CmfEntityManager.class);
      Set<DynamicServiceHandler> handlers;

      try {
        cmfEM.beginForRollbackAndReadonly();

        List<DbService> services = cmfEM.findServicesByType(serviceType);
        // Example: with services "s1" and "s2" of this type and force false, the message names
        // "s1,s2". With force true, uninstall goes ahead while those services still exist.
        if (!services.isEmpty() && !force) {
          Collection<String> serviceNames = extractServiceNames(services);
          Joiner joiner = Joiner.on(",");
          throw new CsdException("CSD ["+csdName+"] cannot be uninstalled" +
                  " since services [" +joiner.join(serviceNames)+"] are" +
                  " still using the CSD");
        }
        // Else uninstall.
        handlers = info.handlers;
        for (DynamicServiceHandler handler : handlers) {
          shr.remove(handler);
        }

        this.registryInfo.remove(csdName);

        LOG.info("Uninstalled handler for CSD [" + csdName + "]");

        // Removes only the keys named in the English properties, which getTranslations always
        // supplies.
        uninstallTranslations(info.bundle.getServiceType(), info.translations);
      } finally {
        cmfEM.close();
      }

      // Listener calls and parcel cleanup come after the entity manager is closed and the entry is
      // removed.
      for (DynamicServiceHandler handler : handlers) {
        for (EventListener listener : listeners) {
          listener.uninstalled(handler);
        }
      }

      manageParcelRepos(handlers, false);

      return ImmutableSet.<ServiceHandler>copyOf(handlers);
    } finally {
      lock.unlock();
    }
  }

  @VisibleForTesting
  void manageParcelRepos(Set<DynamicServiceHandler> handlers,
      boolean shouldBeInstalled) {
    Preconditions.checkNotNull(handlers);
    // Add or remove parcel repos if present in the csd descriptor
    CmfEntityManager cmfEm = cmfEmFactory.create(CmfEntityManager.class);
    try {
      cmfEm.begin();

      boolean installCsdRepoUrls =
          ScmHandler.getScmConfigValue(ScmParams.PARCEL_INSTALL_CSD_REPO_URLS, cmfEm.getScmConfigProvider());
      if (!installCsdRepoUrls) {
        LOG.info("Not installing parcel URLs from CSDs due to CM " +
            "configuration.");
        // Returns without commit or rollback. The finally block still closes the entity manager.
        return;
      }

      for (DynamicServiceHandler handler : handlers) {
        Set<String> repos = handler.getParcelRepoUrls();
        if (repos != null) {
          if (shouldBeInstalled) {
            repos.forEach(url -> parcelManager.addRemoteRepo(cmfEm, url));
          } else {
            repos.forEach(url -> parcelManager.removeRemoteRepo(cmfEm, url));
          }
        }
      }

      cmfEm.commit();
    } catch (RuntimeException e) {
      cmfEm.rollback();
      throw e;
    } finally {
      cmfEm.close();
    }
  }

  /**
   * Ensures the platform of the specified bundle matches the
   * current CDP environment.
   *
   * @param bundle The bundle to check for compatibility
   */
  @VisibleForTesting
  void checkPlatformCompatibility(CsdBundle bundle) throws CsdException {
    // Bundles with no platform pass. Otherwise, for example, a bundle for PUBLIC_CLOUD on a
    // DATA_CENTER install throws CsdException.
    Preconditions.checkNotNull(bundle);
    if (bundle.getPlatform() == null) {
      // No platform specified, so the CSD is accepted on any platform.
      return;
    }
    CmfEntityManager em = cmfEmFactory.create(CmfEntityManager.class);
    try {
      em.beginForRollbackAndReadonly();

      final ScmParams.CdpEnv currentCdpEnv = cmGlobalEnv.getCdpEnv();
      final ScmParams.CdpEnv requiredCdpEnv = CDP_ENV_MAPPING.get(bundle.getPlatform());

      if (requiredCdpEnv != currentCdpEnv) {
        throw new CsdException("Current platform is not supported");
      }
    } finally {
      em.close();
    }
  }

  /**
   * Ensures the generation of the specified bundle is compatible
   * with the currently registered services.
   *
   * @param bundle The bundle to check for compatibility
   */
  @VisibleForTesting
  void checkGenerationCompatibility(CsdBundle bundle)
    throws CsdException {

    Preconditions.checkNotNull(bundle);

    String csdName = bundle.getName();
    String serviceType = bundle.getServiceType();
    long generation = bundle.getGeneration();

    CmfEntityManager cmfEM = cmfEmFactory.create(CmfEntityManager.class);
    try {
      cmfEM.beginForRollbackAndReadonly();

      List<DbService> services = cmfEM.findServicesByType(serviceType);

      List<String> errors = Lists.newArrayListWithExpectedSize(services.size());
      for (DbService service : services) {
        if (service.getGeneration() != generation) {
          String msg = "[%s] with generation [%d]";
          errors.add(String.format(msg, service.getName(), service.getGeneration()));
        }
      }

      if (!errors.isEmpty()) {
        Joiner joiner = Joiner.on(",");
        String msg = "CSD [%s] with generation [%d] is not compatible with " +
            "installed services: %s";
        throw new CsdException(String.format(msg, csdName,
            generation, joiner.join(errors)));
      }
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Builds the per-locale properties and registers them with the Translator under the bundle's
   * service type; the map is kept in RegistryInfo for uninstall.
   */
  private Map<SupportedLocale, Properties>
      installTranslations(CsdBundle bundle) {
    Map<SupportedLocale, Properties> translations =
        translationManager.getTranslations(bundle);

    // Ensure the translations for this service are installed into the
    // translation service
    Translator.addTranslations(bundle.getServiceType(), translations);

    return translations;
  }

  @VisibleForTesting
  void uninstallTranslations(String serviceType, Map<SupportedLocale, Properties> translations) {
    // Expects an ENGLISH entry, which the map from CsdTranslationManager always has.
    Properties english = translations.get(SupportedLocale.ENGLISH);
    Translator.removeTranslations(serviceType, english.stringPropertyNames());
  }

  @Override
  public Collection<CsdBundle> getInstalledCsds() {
    lock.lock();
    try {
      // Returns a new list, so later installs or uninstalls do not change a collection already
      // handed out.
      Collection<CsdBundle> csds = Lists.newArrayList();
      for (RegistryInfo info : this.registryInfo.values()) {
        csds.add(info.bundle);
      }
      return csds;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public CsdBundle getInstalledCsd(String csdName) {
    lock.lock();
    try {
      // An unknown name throws IllegalStateException, not CsdException, so callers should check
      // isInstalled first.
      Preconditions.checkState(isInstalled(csdName));
      return this.registryInfo.get(csdName).bundle;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public boolean isInstalled(String csdName) {
    lock.lock();
    try {
      return this.registryInfo.containsKey(csdName);
    } finally {
      lock.unlock();
    }
  }

  private Collection<String> extractServiceNames(Collection<DbService> services) {
    // Returns a lazy view over the services; here it is iterated once, by the Joiner building the
    // error message.
    return Collections2.transform(services, new Function<DbService, String>() {
      @Override
      public String apply(DbService input) {
        return input.getName();
      }
    });
  }

  /**
   * Entry for a single installed CSD. Holds the necessary
   * information to handle uninstall and inspection requests.
   */
  @VisibleForTesting
  static class RegistryInfo {
    final String csdName;
    final CsdBundle bundle;
    /**
     * Empty for mdl-only bundles. uninstall removes exactly these from the handler registry.
     */
    final Set<DynamicServiceHandler> handlers;
    /**
     * Kept so that uninstall removes the same translation keys that install added.
     */
    final Map<SupportedLocale, Properties> translations;

    public RegistryInfo(String csdName, CsdBundle bundle,
                        Set<DynamicServiceHandler> handlers,
                        Map<SupportedLocale, Properties> translations) {
      this.csdName = Preconditions.checkNotNull(csdName);
      this.bundle = Preconditions.checkNotNull(bundle);
      this.handlers = Preconditions.checkNotNull(handlers);
      this.translations = Preconditions.checkNotNull(translations);
    }
  }

  @Override
  public void addListener(EventListener listener) {
    // Does not take the lock, and no method removes a listener, so listeners stay registered for
    // the registry's lifetime.
    listeners.add(listener);
  }
}
