/*
 * Tests CsdManager, which takes bundles from a CsdLocalRepository, hands them to a CsdRegistryImpl
 * and runs a StalenessChecker when the installed set changes. The repository, registry and checker
 * are mocks injected into a spied real manager. Each test stubs the repository or registry
 * answers, drives one manager method, then verifies which registry and checker calls followed.
 * Install and reinstall are expected to throw CsdException when the repository has no bundle by
 * the requested name. getRepoInfo is checked to gather root paths, availability, install state and
 * invalid entries from the mocks.
 */
package com.wellerix.csd.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.components.StalenessChecker;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.csd.BundleData;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdException;
import com.wellerix.csd.CsdInfo;
import com.wellerix.csd.CsdRepositoryInfo;
import com.wellerix.csd.descriptors.DatabaseDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.Spy;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class CsdManagerTest {

  @Mock private CsdLocalRepository repo;
  @Mock private CsdRegistryImpl registry;
  @Mock private StalenessChecker checker;
  @Spy @InjectMocks
  private CsdManager manager;

  @Test
  public void testInitialize() throws Exception {
    CsdBundle bundle1 = mock(CsdBundle.class, "b1");
    CsdBundle bundle2 = mock(CsdBundle.class, "b2");
    CsdBundle bundle3 = mock(CsdBundle.class, "b3");
    List<CsdBundle> bundles = ImmutableList.of(bundle1, bundle2, bundle3);

    when(repo.getAvailableBundles()).thenReturn(bundles);
    // initialize must pass the repository's list to registry.initialize, run the checker exactly
    // once, and register a StalenessListener.
    manager.initialize();

    verify(registry).initialize(bundles);
    verify(checker).runNow(anyString());
    verify(registry).addListener(any(CsdManager.StalenessListener.class));
  }

  @Test
  public void testStalenessChecker() throws Exception {
    CsdBundle bundle = mock(CsdBundle.class);
    ServiceHandler sh = mock(ServiceHandler.class);

    // StalenessListener is an inner class, so it is created from this manager and triggers this
    // manager's checker.
    CsdManager.StalenessListener listener = manager.new StalenessListener();
    listener.installed(bundle, sh);
    verify(checker).runNow(anyString());

    // The reset clears the runNow call recorded by installed, so the next verify counts only the
    // call made by uninstalled.
    Mockito.reset(checker);
    listener.uninstalled(sh);
    verify(checker).runNow(anyString());
  }

  @Test(expected = CsdException.class)
  public void testInstallThrow() throws Exception {
    // A null from getAvailableBundle means there is no bundle by that name, which install must
    // turn into a CsdException.
    when(repo.getAvailableBundle(anyString())).thenReturn(null);
    manager.install("foobar");
  }

  @Test(expected = CsdException.class)
  public void testInstallWithDatabase() throws Exception {
    CsdBundle bundle1 = createBundle("bundle1");

    when(repo.getAvailableBundle(anyString())).thenReturn(bundle1);

    when(bundle1.containsServiceDefinition()).thenReturn(true);
    ServiceDescriptor sd = mock(ServiceDescriptor.class);
    when(bundle1.getServiceDescriptor()).thenReturn(sd);
    // Any non-null database descriptor on a bundle that defines a service is expected to make
    // install throw.
    when(sd.getDatabase()).thenReturn(mock(DatabaseDescriptor.class));

    manager.install("foobar");
  }

  @Test(expected = CsdException.class)
  public void testReinstallThrow() throws CsdException {
    when(repo.getAvailableBundle(anyString())).thenReturn(null);
    manager.reinstall("foobar", true);
  }

  private CsdBundle createBundle(String name) {
    // The named mock makes failure messages identify the bundle. Its source is "/src/" plus the
    // name, for example "/src/avail1", which testGetRepoInfo compares with the reported source.
    CsdBundle bundle1 = mock(CsdBundle.class, name);
    when(bundle1.getName()).thenReturn(name);
    BundleData data = mock(BundleData.class);

    when(bundle1.getData()).thenReturn(data);
    when(data.getSource()).thenReturn("/src/" + name);

    return bundle1;
  }

  @Test(expected = CsdException.class)
  public void testReinstallBundleNoLongerAvailable() throws Exception {
    CsdLocalRepository repository = mock(CsdLocalRepository.class);

    CsdBundle bundle1 = createBundle("bundle1");
    CsdBundle bundle2 = createBundle("bundle2");

    Collection<CsdBundle> previouslyInstalled = ImmutableList.of(bundle1, bundle2);

    // The registry reports both bundles as installed, while only bundle1 is stubbed as still
    // available and installed.
    when(registry.getInstalledCsds()).thenReturn(previouslyInstalled);

    Set<String> newlyAvailable = ImmutableSet.of(bundle1.getName());

    when(repository.isBundleAvailable(anyString())).thenReturn(false);
    for (String name : newlyAvailable) {
      when(repository.isBundleAvailable(name)).thenReturn(true);
      when(registry.isInstalled(name)).thenReturn(true);
    }

    // With a null name, reinstall is expected to end in a CsdException, and the test passes once
    // it is thrown.
    manager.reinstall(null, true);

    // Verify reinstall processed
    verify(repository, times(1)).refresh();
    verify(registry, never()).install(any(CsdBundle.class));
    verify(registry).uninstall(any(CsdBundle.class), anyBoolean());
  }

  @Test
  public void testReinstallUseUpdatedBundle() throws Exception {
    CsdBundle old = createBundle("bundle1");
    CsdBundle updated = createBundle("bundle1");

    when(repo.isBundleAvailable(old.getName())).thenReturn(true);
    // Consecutive stubbing: the first getAvailableBundle call returns old and every later call
    // returns updated, so the manager must fetch the bundle again after refresh rather than reuse
    // the first answer.
    when(repo.getAvailableBundle(old.getName())).thenReturn(old).thenReturn(updated);

    when(registry.isInstalled(old.getName())).thenReturn(true);

    manager.reinstall(old.getName(), true);
    // Expected order: refresh once, uninstall the old bundle with the flag that was passed in,
    // then initialize with a one-element list; list equality compares elements in order.
    verify(repo, times(1)).refresh();
    verify(registry).uninstall(old, true);
    verify(registry).initialize(Lists.newArrayList(updated));
  }

  @Test
  public void testGetRepoInfo() {
    when(repo.getExternalRootPath()).thenReturn(new File("/ext"));
    when(repo.getInternalRootPath()).thenReturn(new File("/int"));

    CsdBundle avail1 = createBundle("avail1");
    when(repo.getAvailableBundle(avail1.getName())).thenReturn(avail1);
    when(repo.getAvailableBundles()).thenReturn(ImmutableList.of(avail1));

    when(registry.isInstalled(avail1.getName())).thenReturn(true);

    // A HashMultimap can hold several reasons per invalid file; here one file has one reason, so
    // keySet has a single element.
    Multimap<File, String> invalids = HashMultimap.create();
    File invalidFile = new File("/invalid");
    invalids.put(invalidFile, "boo");
    when(repo.getInvalidBundles()).thenReturn(invalids);

    CsdRepositoryInfo info = manager.getRepoInfo();
    assertEquals(repo.getExternalRootPath(), info.externalRootPath);
    assertEquals(repo.getInternalRootPath(), info.internalRootPath);
    // getOnlyElement fails unless exactly one available entry was reported.
    CsdInfo available = Iterables.getOnlyElement(info.availableCsds);
    assertEquals(avail1.getName(), available.csdName);
    assertEquals(avail1.getData().getSource(), available.source);
    // isInstalled comes from the registry stub, not from the repository.
    assertTrue(available.isInstalled);

    assertEquals(invalidFile, Iterables.getOnlyElement(info.invalidCsds.keySet()));
  }
}
