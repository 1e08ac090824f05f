package com.wellerix.csd.components;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.common.Parser;
import com.wellerix.csd.BundleData;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.ServiceMonitoringDefinitionsDescriptor;
import com.wellerix.spring.components.PrototypeFactory;
import com.wellerix.validation.DescriptorValidator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@ThreadSafe
public class CsdLocalRepository {
  private static final Logger LOG =
      LoggerFactory.getLogger(CsdLocalRepository.class);
  /**
   * Bundled CSDs shipped with the server; scanned on every refresh whether or not the external
   * repository is enabled.
   */
  private static final File INTERNAL_CSD_DIR =
      new File(Environment.getHomeDir(), "csd");

  /**
   * Replaced as a whole on each refresh, never mutated, so readers see either the old or the new
   * snapshot without locking.
   */
  private RepositoryInfo repoInfo;

  private final Parser<ServiceDescriptor> sdlParser;
  private final DescriptorValidator<ServiceDescriptor> sdlValidator;
  private final Parser<ServiceMonitoringDefinitionsDescriptor> mdlParser;
  private final DescriptorValidator<ServiceMonitoringDefinitionsDescriptor> mdlValidator;
  private final PrototypeFactory<CmfEntityManager> cmfEmFactory;

  @Autowired
  public CsdLocalRepository(@Qualifier("sdlParser")
                            Parser<ServiceDescriptor> sdlParser,
                            @Qualifier("serviceDescriptorValidator")
                            DescriptorValidator<ServiceDescriptor> sdlValidator,
                            @Qualifier("mdlParser")
                            Parser<ServiceMonitoringDefinitionsDescriptor> mdlParser,
                            @Qualifier("serviceMonitoringDefinitionsDescriptorValidator")
                            DescriptorValidator<ServiceMonitoringDefinitionsDescriptor> mdlValidator,
                            PrototypeFactory<CmfEntityManager> cmfEmFactory) {
    this.sdlParser = sdlParser;
    this.sdlValidator = sdlValidator;
    this.mdlParser = mdlParser;
    this.mdlValidator = mdlValidator;
    this.cmfEmFactory = cmfEmFactory;
  }

  /**
   * Recomputes the set of available CSDs.
   */
  @PostConstruct
  public void refresh() {
    refresh(getExternalRootPath(), getInternalRootPath());
  }

  /**
   * Builds the new snapshot completely before assigning it, so a failure while scanning leaves the
   * previous snapshot in place.
   */
  public void refresh(File externalRootPath, File internalRootPath) {
    repoInfo = getRepositoryInfo(externalRootPath, internalRootPath);
  }

  /**
   * @return The configured external root path for CSDs.
   */
  public File getExternalRootPath() {
    // A read-only transaction that is always rolled back; the entity manager is closed even if
    // reading the setting throws.
    CmfEntityManager em  = cmfEmFactory.create(CmfEntityManager.class);
    try {
      em.beginForRollbackAndReadonly();
      return new File(ScmHandler.<String>getScmConfigValue(ScmParams.CSD_REPO_PATH,
              em.getScmConfigProvider()));
    } finally {
      em.close();
    }
  }

  /**
   * @return The configured internal root path for CSDs.
   */
  public File getInternalRootPath() {
    return INTERNAL_CSD_DIR;
  }

  /**
   * @return true if the external repo is enabled
   */
  public boolean isRepoEnabled() {
    CmfEntityManager em  = cmfEmFactory.create(CmfEntityManager.class);
    try {
      em.beginForRollbackAndReadonly();
      return ScmHandler.<Boolean>getScmConfigValue(ScmParams.CSD_REPO_ENABLED,
              em.getScmConfigProvider());
    } finally {
      em.close();
    }
  }

  /**
   * @return Returns a list of available bundles that can be installed
   */
  public List<CsdBundle> getAvailableBundles() {
    // Returns a copy so callers cannot alter the snapshot's list.
    return ImmutableList.copyOf(repoInfo.availableBundles);
  }

  /**
   * Reads a bundle by name
   * @param csdName The name of the bundle
   * @return null if not available or an available bundle
   */
  @Nullable
  public CsdBundle getAvailableBundle(String csdName) {
    // Linear scan that returns the first match; if both roots hold a bundle with the same name,
    // the external one wins because it is scanned first.
    for (CsdBundle bundle : repoInfo.availableBundles) {
      if (bundle.getName().equals(csdName)) {
        return bundle;
      }
    }
    return null;
  }

  /**
   * @return true if the bundle with the provided name is available for installation
   */
  public boolean isBundleAvailable(String csdName) {
    return getAvailableBundle(csdName) != null;
  }

  /**
   * @return Returns a map of invalid bundles to the list of reasons why they
   * are invalid.
   */
  public Multimap<File, String> getInvalidBundles() {
    return repoInfo.invalidCsds;
  }

  /**
   * Any bundle that cannot be loaded or fails validation is recorded against its file rather than
   * aborting the scan, so one bad CSD never hides the others.
   */
  @VisibleForTesting
  RepositoryInfo getRepositoryInfo(File externalRootPath, File internalRootPath) {
    List<CsdBundle> availableBundles = Lists.newArrayList();
    ImmutableMultimap.Builder<File, String> invalidCsds = ImmutableMultimap.builder();

    // Collect a list of all CSDs
    List<File> files = Lists.newArrayList();
    // We only poke the external path for files
    // if the CSD repo is enabled.
    if (isRepoEnabled()) {
      // External entries are added before internal ones, which decides which bundle a by-name
      // lookup finds when names repeat.
      files.addAll(createFileList(externalRootPath));
    } else {
      LOG.warn("External CSD repository is disabled.");
    }
    files.addAll(createFileList(internalRootPath));

    // Parse the files into CsdBundles
    for (File file : files) {
      BundleData bundleData = null;

      // Only runtime exceptions are caught here; IO failures reach this point already wrapped by
      // createBundleData.
      try {
        bundleData = createBundleData(file);
      } catch (RuntimeException e) {
        String msg = "Failed to load CSD from " + file + ", Error: " + e.getMessage();
        LOG.error(msg);
        invalidCsds.put(file, msg);
        continue;
      }

      CsdBundle bundle = new CsdBundle(sdlParser, sdlValidator, mdlParser, mdlValidator, bundleData);

      if (!bundle.isValidBundle()) {
        Set<String> errors = bundle.getValidationErrors();
        String errorStr = Joiner.on(", ").join(errors);

        LOG.warn("Skipping [" + file + "]: { " + errorStr + " }");

        // Each validation error becomes its own entry under the same file key.
        invalidCsds.putAll(file, errors);
        continue;
      }
      availableBundles.add(bundle);
    }

    return new RepositoryInfo(Lists.newArrayList(availableBundles), invalidCsds.build());
  }

  // Lists all entries of the directory.
  private List<File> createFileList(File directory) {
    List<File> files = Lists.newArrayList();
    // A missing or non-directory root yields an empty list and is not an error, so an unconfigured
    // root simply contributes no bundles.
    if (directory == null || !directory.isDirectory()) {
      LOG.warn("CSD root path [" + directory + "] does not exist. " +
               "CSD loading from this path skipped.");
      return files;
    }

    File[] fileList = directory.listFiles();

    // Sort the list so that files come before directories, since
    // listFiles() does not return the entries in a predictable order.
    Arrays.sort(fileList, new BundleFileComparator());
    files.addAll(Arrays.asList(fileList));

    return files;
  }

  // Create a bundle data for the CSD.
  //
  // The directory structure is mapped to a DirBundleData and
  // a JAR file to a JarBundleData. If the provided file is neither
  // a directory structure or a JAR file a helpful exception will
  // be thrown.
  private BundleData createBundleData(File file)
      throws RuntimeException {
    BundleData bundleData = null;
    BundleData.BundleDataCreationResult dirCanHandle = DirBundleData.canHandle(file);
    BundleData.BundleDataCreationResult jarCanHandle = JarBundleData.canHandle(file);

    // check the type of the provided CSD and then create the
    // appropriate BundleData
    if (BundleData.BundleDataCreationResult.CSD_CHECK_OK.equals(dirCanHandle)) {
      bundleData = new DirBundleData(file);
    } else if(BundleData.BundleDataCreationResult.CSD_CHECK_OK.equals(jarCanHandle)) {
      bundleData = new JarBundleData(file);
    }

    // initialize the BundleData
    if (bundleData != null) {
      try {
        bundleData.initialize();
      } catch (IOException e) {
        // Wrapped so the caller's RuntimeException handler records the file as invalid.
        throw new RuntimeException(e);
      }
      return bundleData;
    } else {
      throw new RuntimeException(preciseCreateBundleDataExceptionMsg(file, dirCanHandle, jarCanHandle));
    }
  }

  private String preciseCreateBundleDataExceptionMsg(File file, BundleData.BundleDataCreationResult dirBundleError, BundleData.BundleDataCreationResult jarBundleError) {
    // If the file doesn't exist, pass the directory handler error message.
    if (file == null || (!file.isFile() && !file.isDirectory())) {
      return dirBundleError.getDetail();
    } else if (file.isDirectory()) {
      return dirBundleError.getDetail();
    } else {
      return jarBundleError.getDetail();
    }
  }

  @VisibleForTesting
  static class BundleFileComparator implements Comparator<File> {
    @Override
    public int compare(File o1, File o2) {
      // Directories are ordered after files; entries of the same kind fall back to File's natural
      // path ordering.
      if (o1.equals(o2)) {
        return 0;
      } else if (o1.isDirectory() && !o2.isDirectory()) {
        return 1;
      } else if (!o1.isDirectory() && o2.isDirectory()) {
        return -1;
      } else {
        return o1.compareTo(o2);
      }
    }
  }

  @VisibleForTesting
  static class RepositoryInfo {
    public final List<CsdBundle> availableBundles;
    public final Multimap<File, String> invalidCsds;

    public RepositoryInfo(List<CsdBundle> availableBundles, Multimap<File, String> invalidCsds) {
      this.availableBundles = availableBundles;
      this.invalidCsds = invalidCsds;
    }

    /**
     * Empty snapshot with no available or invalid bundles.
     */
    public RepositoryInfo() {
      this(ImmutableList.<CsdBundle>of(), ImmutableMultimap.<File, String>of());
    }
  }
}
