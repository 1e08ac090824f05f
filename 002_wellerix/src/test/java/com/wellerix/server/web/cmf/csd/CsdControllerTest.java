/*
 * Unit-tests CsdController with its CsdManager and CsdLocalRepository replaced by mocks and
 * injected into a spied controller. Each test calls a controller action directly. It then checks
 * that the call reached the expected manager or repository method and that the JsonResponse
 * message is "OK", or that it is not "OK" when the manager throws.
 */
package com.wellerix.server.web.cmf.csd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdException;
import com.wellerix.csd.CsdRepositoryInfo;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.components.CsdLocalRepository;
import com.wellerix.csd.components.CsdManager;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.Spy;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
@SuppressWarnings("unchecked")
public class CsdControllerTest {
  /**
   * Returned as the repository's external root path; only the mock ever sees it, so it does not
   * need to exist on disk.
   */
  private File rootPath = new File("some/path");

  @Mock private CsdManager manager;
  @Mock private CsdLocalRepository repository;

  @InjectMocks @Spy private CsdController controller;

  private CsdBundle installedBundle;

  private File badCsd = new File("some/bad/csd");

  @Before
  public void setup() {
    // A real bundle built from the echo test directory is the one valid bundle the repository mock
    // offers, and badCsd paired with "bad msg" is its one invalid entry.
    this.installedBundle = CsdTestUtils.createBundle(CsdTestUtils.ECHO_DIR);

    when(repository.getAvailableBundle(installedBundle.getName()))
        .thenReturn(installedBundle);

    when(repository.getAvailableBundles()).thenReturn(ImmutableList.of(installedBundle));
    when(repository.getInvalidBundles())
        .thenReturn(ImmutableMultimap.of(badCsd, "bad msg"));
    when(repository.getExternalRootPath()).thenReturn(rootPath);
  }

  @Test
  public void testList() {
    CsdRepositoryInfo mockInfo = Mockito.mock(CsdRepositoryInfo.class);
    when(manager.getRepoInfo()).thenReturn(mockInfo);
    // list is checked only for reaching the manager's getRepoInfo; its data is the mocked info
    // object.
    CsdRepositoryInfo info = controller.list().getData();
    verify(manager).getRepoInfo();
  }

  @Test
  public void testRefresh() {
    JsonResponse response = controller.refresh();
    assertEquals("OK", response.getMessage());
    verify(repository, times(1)).refresh();
  }

  @Test
  public void testInstall() throws Exception {
    CsdBundle bundle = Mockito.mock(CsdBundle.class);
    JsonResponse response = controller.install("thecsd");
    assertEquals("OK", response.getMessage());
    verify(manager).install("thecsd");
  }

  @Test
  public void testReinstallAll() throws Exception {
    // A null name is passed straight through to the manager together with the flag true, which the
    // test name treats as reinstalling everything.
    JsonResponse response = controller.reinstall(null);
    assertEquals("OK", response.getMessage());
    verify(manager, times(1)).reinstall(null, true);
  }

  @Test
  public void testReinstallSingle() throws Exception {
    CsdBundle bundle1 = createBundle("bundle1");
    JsonResponse response = controller.reinstall("bundle1");
    assertEquals("OK", response.getMessage());
    // The name comes from the mocked bundle, so the controller must forward "bundle1" unchanged
    // together with true.
    verify(manager, times(1)).reinstall(bundle1.getName(), true);
  }

  private CsdBundle createBundle(String name) {
    // Passing the name to Mockito.mock labels the mock in failure messages, while getName is
    // stubbed separately to return the same name.
    CsdBundle bundle1 = Mockito.mock(CsdBundle.class, name);
    when(bundle1.getName()).thenReturn(name);

    return bundle1;
  }

  @Test
  public void testInstallNotAvailable() throws Exception {
    assertEquals(0, manager.install("thecsd").size());
  }

  @Test
  public void testUninstall() throws Exception {
    JsonResponse response = controller.uninstall("thecsd", true);
    assertEquals(response.getMessage(), "OK");
    verify(manager).uninstall("thecsd", true);
  }

  @Test
  public void testUninstallThrows() throws Exception {
    // Making uninstall throw CsdException checks that the controller turns the exception into a
    // non-OK response instead of letting it escape.
    when(manager.uninstall("thecsd", false)).thenThrow(CsdException.class);
    assertError(controller.uninstall("thecsd", false));
  }

  private void assertError(JsonResponse response) {
    assertNotSame("OK", response.getMessage());
  }

}
