package com.wellerix.csd.components;

import com.wellerix.cmf.command.components.StalenessChecker;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdException;
import com.wellerix.csd.CsdInfo;
import com.wellerix.csd.CsdInfoDetails;
import com.wellerix.csd.CsdRegistry;
import com.wellerix.csd.CsdRepositoryInfo;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component(CsdManager.BEAN_NAME)
@DependsOn("monitoringTypesInitializer")
public class CsdManager {
  public static final String BEAN_NAME = "csdManager";

  private final CsdLocalRepository repo;
  private final CsdRegistryImpl registry;
  private final StalenessChecker stalenessChecker;

  @Autowired
  public CsdManager(CsdLocalRepository repo,
      CsdRegistryImpl registry,
      StalenessChecker stalenessChecker) {
    this.repo = repo;
    this.registry = registry;
    this.stalenessChecker = stalenessChecker;
  }

  /**
   * Initializes the registry with the bundles available in the repository,
   * runs the staleness checker and registers a listener that runs it again
   * whenever a service handler is installed or uninstalled.
   * @throws CsdException On internal initialization errors.
   */
  @PostConstruct
  @DependsOn("cmGlobalEnvBean")
  public void initialize() throws CsdException {
    // Seeds the registry with every available bundle at startup, before the staleness listener
    // exists, so the single runNow below covers the whole initial load.
    registry.initialize(repo.getAvailableBundles());
    stalenessChecker.runNow("Initialized CSD registry");
    // Registered last so the bulk initialization above does not trigger one staleness run per
    // bundle.
    registry.addListener(new StalenessListener());
  }

  @VisibleForTesting
  class StalenessListener implements CsdRegistry.EventListener {

    @Override
    public void installed(CsdBundle bundle, ServiceHandler sh) {
      stalenessChecker.runNow("Installed service handler " + sh.getServiceType());
    }

    @Override
    public void uninstalled(ServiceHandler sh) {
      // Re-runs the staleness check after any handler is removed, including during reinstall.
      stalenessChecker.runNow("Unistalled service handler " + sh.getServiceType());
    }
  }

  private CsdBundle checkAndReturnBundle(String csdName,
      boolean checkIsInstalled) throws CsdException {
    CsdBundle bundle = repo.getAvailableBundle(csdName);
    if (bundle == null) {
      throw new CsdException("The CSD [" + csdName + "] is not available.");
    }
    // Availability is checked first, so a name missing from the repository reports "not available"
    // even when it was installed.
    if (checkIsInstalled && !registry.isInstalled(csdName)) {
      throw new CsdException("The CSD [" + csdName + "] is not installed.");
    }
    return bundle;
  }

  /**
   * Installs a new CSD.
   * @param csdName The name of the CSD.
   * @return The set of new service handlers created.
   * @throws com.wellerix.csd.CsdException On installation error.
   */
  public synchronized Set<ServiceHandler> install(String csdName)
      throws CsdException {
    CsdBundle bundle = checkAndReturnBundle(csdName,
        false /* not checking if the bundle is installed */);
    // CSDs that declare a database descriptor are rejected here; they can only be registered
    // through the startup path in initialize.
    if (bundle.containsServiceDefinition() &&
        bundle.getServiceDescriptor().getDatabase() != null) {
      throw new CsdException("Dynamic installation of this " +
          "CSD is not supported. (has database descriptor)");
    }
    return registry.install(bundle);
  }

  /**
   * Uninstalls a CSD
   * @param csdName The name of the CSD
   * @param force Indicates if a force uninstall should be performed.
   * @return The set of service handlers uninstalled
   * @throws CsdException on failure
   */
  public synchronized Set<ServiceHandler> uninstall(String csdName,
      boolean force)
      throws CsdException {
    CsdBundle bundle = checkAndReturnBundle(csdName, true /* checking if
    the bundle is installed */);
    return registry.uninstall(bundle, force);
  }

  /**
   * Reinstalls a CSD or all installed CSDs if a name is unspecified. This is a
   * destructive operation that will:
   * 1. Refresh the repository to include any new changes
   * 2. Check that the CSDs are still available after the refresh
   * 3. Uninstall the existing set of CSDs
   * 4. Reinstall the CSDs from the refreshed repository
   *
   * @param csdName - Either the name of the CSD in the repository to re-install
   *                or unspecified to re-install all existing CSDs
   * @param force - whether to perform a destructive force uninstall
   * @throws CsdException if the CSD cannot be reinstalled
   */
  public synchronized void reinstall(String csdName, boolean force) throws CsdException {
    Collection<CsdBundle> oldBundles;
    // If the csdName is provided we reinstall that CSD, otherwise
    // we reinstall all installed CSDs
    if (csdName != null) {
      // Looks up the installed bundle before the refresh, so a single-CSD reinstall fails early if
      // it is not installed.
      oldBundles = ImmutableList.of(checkAndReturnBundle(csdName, true));
    } else {
      oldBundles = registry.getInstalledCsds();
    }

    // The refresh swaps the repository snapshot; oldBundles still refer to the bundles from before
    // it.
    repo.refresh();

    // Assert that the CSDs have not disappeared
    Collection<CsdBundle> newBundles  = Lists.newArrayList();
    // Every CSD is checked before anything is uninstalled, so a missing CSD aborts the whole
    // reinstall with nothing changed.
    for (CsdBundle bundle : oldBundles) {
      String name = bundle.getName();
      if (!repo.isBundleAvailable(name)) {
        String msg = "CSD [%s] cannot be reinstalled. Not available after refresh";
        throw new CsdException(String.format(msg, name));
      }
      newBundles.add(repo.getAvailableBundle(name));
    }

    // Uninstall uses the old bundle objects because those are what the registry holds.
    for (CsdBundle bundle : oldBundles) {
      registry.uninstall(bundle, force);
    }

    // Installs the refreshed bundles through initialize, which bypasses the database-descriptor
    // restriction applied by install.
    registry.initialize(newBundles);
  }

  /**
   * Computes the services of a given CSD type and CSD usage statistics.
   * @param csdName The CSD name.
   * @return A descriptor.
   * @throws CsdException If the CSD is not available.
   */
  public CsdInfoDetails getCsdInfoDetails(String csdName) throws CsdException {
    CsdBundle bundle = repo.getAvailableBundle(csdName);
    if (bundle == null) {
      throw new CsdException("No available bundle named " + csdName);
    }
    // Collects distinct names of existing services whose type matches the CSD's service type.
    Set<String> serviceNames =
        Sets.newHashSet(findServicesByType(bundle.getServiceType()));
    return new CsdInfoDetails(bundle.getServiceDescriptor(),
        new CsdInfo(bundle, registry),
        serviceNames);
  }

  private Collection<String> findServicesByType(String serviceType) {
    // Uses the caller's current entity manager, so this must run inside an active transaction.
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    List<DbService> services = em.findServicesByType(serviceType);
    Set<String> serviceNames = Sets.newHashSet();
    for (DbService service : services) {
      serviceNames.add(service.getName());
    }
    return serviceNames;
  }

  /**
   * @return Returns the repository info built from the local repository
   * and the registry of installed CSDs.
   */
  public CsdRepositoryInfo getRepoInfo() {
    return new CsdRepositoryInfo(repo, registry);
  }
}
