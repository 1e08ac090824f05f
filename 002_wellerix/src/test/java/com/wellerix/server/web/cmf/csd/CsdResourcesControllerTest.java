/*
 * Unit-tests CsdResourcesController, which serves CSS that links each installed bundle's service
 * type to an icon, and also serves the icon bytes. Mocked bundles, bundle data, descriptor and
 * registry are injected into a spied controller. On that spy, doReturn replaces generateCss or
 * calculateChecksum so that each test isolates one step. getCssResources joins the CSS of every
 * bundle, and generateCss builds an icon URL from the bundle name, the icon path and a checksum
 * used as the version. getIcon returns PNG bytes with caching headers when the requested version
 * matches the checksum, and 404 otherwise.
 */
package com.wellerix.server.web.cmf.csd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.when;

import com.wellerix.csd.BundleData;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdRegistry;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.google.common.collect.ImmutableList;

import java.io.FileNotFoundException;
import java.util.Collection;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Spy;
import org.mockito.runners.MockitoJUnitRunner;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

@RunWith(MockitoJUnitRunner.class)
public class CsdResourcesControllerTest {

  @Mock private CsdBundle bundle1;
  @Mock private BundleData data1;
  @Mock private CsdBundle bundle2;
  @Mock private ServiceDescriptor descriptor1;
  @Mock private CsdRegistry repo;

  /**
   * Icon bytes whose checksum each test stubs instead of computing it.
   */
  private byte[] iconData = "datadata".getBytes();

  private String iconPath = "myPath.png";

  @InjectMocks @Spy private CsdResourcesController controller;

  @Before
  public void setup() {
    // Only bundle1 is registered by name and carries the descriptor and data that the icon tests
    // stub further; bundle2 is reached only through the installed list.
    when(bundle1.getData()).thenReturn(data1);
    when(bundle1.getServiceDescriptor()).thenReturn(descriptor1);
    when(bundle1.getName()).thenReturn("bundle1");
    when(bundle1.containsServiceDefinition()).thenReturn(true);
    when(bundle1.getServiceType()).thenReturn("csd_bundle1");

    when(repo.getInstalledCsd("bundle1")).thenReturn(bundle1);
  }

  @Test
  public void testGetCsdResources() {
    when(bundle2.containsServiceDefinition()).thenReturn(true);
    Collection<CsdBundle> bundles = ImmutableList.of(bundle1, bundle2);

    when(repo.getInstalledCsds()).thenReturn(bundles);

    // doReturn rather than when(...) is used so that stubbing the spy does not run the real
    // generateCss.
    doReturn("css1").when(controller).generateCss(bundle1);
    doReturn("css2").when(controller).generateCss(bundle2);

    ResponseEntity<String> response = controller.getCssResources("v");

    assertEquals("text/css", response.getHeaders().getContentType().toString());
    // Each bundle's CSS is followed by a newline, in the order the registry lists the bundles.
    assertEquals("css1\n" + "css2\n",
        response.getBody());
    assertEquals(HttpStatus.OK, response.getStatusCode());
  }

  @Test
  public void testGenerateCss() throws Exception {
    String version = "9090";
    when(descriptor1.getIcon()).thenReturn(iconPath);
    when(data1.getDataFile(iconPath)).thenReturn(iconData);
    // Forcing the checksum to "9090" makes it the version query parameter in the expected URL.
    doReturn(version).when(controller).calculateChecksum(iconData);

    String expectedCss = ".csd_bundle1ServiceIcon { background-image: url('"
        + "/cmf/csd/icon.png"
        + "?name="
        + "bundle1"
        + "&path="
        + iconPath
        + "&version=" + version + "'); }";

    String css = controller.generateCss(bundle1);
    assertEquals(expectedCss, css);
  }

  @Test
  public void testGenerateCssNoIcon() {
    // Without an icon, the CSS points at a static icon path instead of the icon endpoint.
    when(descriptor1.getIcon()).thenReturn(null);

    String css = controller.generateCss(bundle1);

    assertTrue(css.startsWith(".csd_bundle1ServiceIcon { background-image: url('/static/cms/icons/"));
  }

  @Test
  public void testGenerateCssBadIcon() throws Exception {
    when(descriptor1.getIcon()).thenReturn(iconPath);

    // An icon file that cannot be read yields empty CSS for that bundle rather than an exception.
    when(data1.getDataFile(iconPath)).thenThrow(new FileNotFoundException());

    assertEquals("", controller.generateCss(bundle1));
  }

  @Test
  public void testGetIcon() throws Exception {
    when(data1.getDataFile(iconPath)).thenReturn(iconData);
    // Checksum "1" matches the requested version "1", so the icon is served.
    doReturn("1").when(controller).calculateChecksum(iconData);

    ResponseEntity res = controller.getIcon("bundle1", iconPath, "1");

    assertEquals(iconData, res.getBody());
    assertEquals(MediaType.IMAGE_PNG, res.getHeaders().getContentType());
    // Expires must lie after the current time and a Cache-Control header must be present on a
    // successful icon response.
    assertTrue(DateTime.now().isBefore(res.getHeaders().getExpires()));
    assertTrue(!res.getHeaders().getCacheControl().isEmpty());
  }

  @Test
  public void testGetIconBundleNotFound() throws Exception {
    // The registry mock is not stubbed for badName and returns null, so the controller must answer
    // 404.
    ResponseEntity res = controller.getIcon("badName", "path", "version");
    assertEquals(HttpStatus.NOT_FOUND, res.getStatusCode());
  }

  @Test
  public void testGetIconBadVersion() throws Exception {
    when(data1.getDataFile(iconPath)).thenReturn(iconData);
    // Checksum "2" differs from the requested "1", so a request with an outdated version gets 404
    // instead of the bytes.
    doReturn("2").when(controller).calculateChecksum(iconData);

    ResponseEntity res = controller.getIcon("bundle1", iconPath, "1");

    assertEquals(HttpStatus.NOT_FOUND, res.getStatusCode());
  }
}
