/*
 * Tests CsdBundle against mocked parsers, validators and bundle data. The focus is how it derives
 * the bundle name, service type, generation and platform, and how parseAndValidateSdl and
 * parseAndValidateMdl report descriptors and errors. Setup makes each parser return its descriptor
 * mock for the shared byte array and makes descriptor names match the bundle, then wraps the
 * bundle in a Mockito spy. Individual tests either restub those mocks or reset them to build a
 * failing case. Because unstubbed validators return an empty set, validation errors in these tests
 * come only from explicit validator stubs or from a failed read.
 */
package com.wellerix.csd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.spy;

import com.wellerix.common.Parser;
import com.wellerix.csd.CsdBundle.ParseInfo;
import com.wellerix.csd.descriptors.CompatibilityDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.ServiceMonitoringDefinitionsDescriptor;
import com.wellerix.validation.DescriptorValidator;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class CsdBundleTest {

  /**
   * Both descriptor paths return this one array, and each parser is stubbed on it, so sdlParser
   * yields sdl and mdlParser yields mdl.
   */
  private static final byte[] DATA = new byte[] {'a', 'b'};
  private static final String VERSION = "1.0.p1";
  private static final String NAME = "myservice";
  /**
   * Evaluates to "myservice-1.0.p1", the name-dash-version form that the descriptor name and
   * version stubs are compared against.
   */
  private static final String BUNDLE_NAME = NAME + "-" + VERSION;

  @Mock
  private Parser<ServiceDescriptor> sdlParser;

  @Mock
  private Parser<ServiceMonitoringDefinitionsDescriptor> mdlParser;

  @Mock
  private BundleData bundleData;

  @Mock
  private ServiceDescriptor sdl;

  @Mock
  private ServiceMonitoringDefinitionsDescriptor mdl;

  @Mock
  private DescriptorValidator<ServiceDescriptor> sdlValidator;

  @Mock
  private DescriptorValidator<ServiceMonitoringDefinitionsDescriptor> mdlValidator;

  @Mock
  private CompatibilityDescriptor compatibility;

  private CsdBundle bundle;

  /**
   * The generation expected whenever the service descriptor has no compatibility block or that
   * block has no generation.
   */
  private long defaultGeneration = 1L;

  @Before
  public void setup() throws Exception {
    Mockito.when(bundleData.getName()).thenReturn(BUNDLE_NAME);
    Mockito.when(bundleData.getDataFile("descriptor/service.sdl")).thenReturn(DATA);
    Mockito.when(bundleData.getDataFile("descriptor/service.mdl")).thenReturn(DATA);
    Mockito.when(sdlParser.parse(DATA)).thenReturn(sdl);
    Mockito.when(mdlParser.parse(DATA)).thenReturn(mdl);
    Mockito.when(sdl.getName()).thenReturn(NAME);
    Mockito.when(mdl.getName()).thenReturn(NAME);
    // A spy is used so that getGenerationNoSdl can replace containsServiceDefinition and
    // containsServiceMonitoringDefinitions while the rest runs real code.
    bundle = spy(new CsdBundle(sdlParser, sdlValidator, mdlParser,
        mdlValidator, bundleData));
  }

  @Test
  public void testGetName() {
    // The bundle name comes from BundleData, while the service type below comes from the parsed
    // descriptor's name.
    assertEquals(BUNDLE_NAME, bundle.getName());
  }

  @Test
  public void testGetServiceType() {
    assertEquals(NAME, bundle.getServiceType());
  }

  @Test
  public void testGetGenerationNoCompatibility() {
    // A null compatibility block must fall back to the default generation of 1 rather than fail.
    Mockito.when(sdl.getCompatibility()).thenReturn(null);
    assertEquals(defaultGeneration, bundle.getGeneration());
  }

  @Test
  public void testGetGenerationNoGeneration() {
    Mockito.when(sdl.getCompatibility()).thenReturn(compatibility);
    Mockito.when(compatibility.getGeneration()).thenReturn(null);
    assertEquals(defaultGeneration, bundle.getGeneration());
  }

  @Test
  public void getGetGeneration() {
    Mockito.when(sdl.getCompatibility()).thenReturn(compatibility);
    // A generation present in the compatibility descriptor, here 3, is returned as is.
    Mockito.when(compatibility.getGeneration()).thenReturn(3l);
    assertEquals(3l, bundle.getGeneration());
  }

  @Test (expected = IllegalStateException.class)
  public void getGenerationNoSdl() throws Exception {
    // After resetting the spy, neither descriptor is reported as present, and getGeneration is
    // expected to throw IllegalStateException instead of returning the default.
    reset(bundle);
    doReturn(false).when(bundle).containsServiceDefinition();
    doReturn(false).when(bundle).containsServiceMonitoringDefinitions();
    bundle.getGeneration();
  }

  @Test
  public void testParseAndValidateCsdBadStream() throws Exception {
    // Resetting bundleData drops the setup stubs, so reading the service descriptor throws
    // IOException. That is expected to yield a null descriptor and one validation error rather
    // than a thrown exception.
    reset(bundleData);
    Mockito.when(bundleData.getDataFile("descriptor/service.sdl")).thenThrow(IOException.class);
    ParseInfo<?> info = bundle.parseAndValidateSdl(sdlParser);
    assertNull(info.descriptor);
    assertEquals(1, info.validationErrors.size());
  }

  @Test
  public void testParseAndValidateCsdBadName() throws Exception {
    // A descriptor name that differs from the bundle name still produces a descriptor and no
    // errors, so name checks are not reported by this path.
    Mockito.when(sdl.getName()).thenReturn(NAME + "other");
    Mockito.when(sdl.getVersion()).thenReturn(VERSION);
    ParseInfo<?> info = bundle.parseAndValidateSdl(sdlParser);
    assertNotNull(info.descriptor);
    assertEquals(0, info.validationErrors.size());
  }

  @Test
  public void testParseAndValidateNoSdlVersion() throws Exception {
    // After the reset the bundle name no longer carries a version suffix, and parsing is still
    // expected to succeed with no errors.
    reset(bundleData);

    Mockito.when(bundleData.getDataFile("descriptor/service.sdl")).thenReturn(DATA);
    Mockito.when(sdlParser.parse(DATA)).thenReturn(sdl);

    Mockito.when(bundleData.getName()).thenReturn("NOVersionName");

    ParseInfo<?> info = bundle.parseAndValidateSdl(sdlParser);
    assertNotNull(info.descriptor);
    assertEquals(0, info.validationErrors.size());
  }

  @Test
  public void testParseAndValidateNoMdlVersion() throws Exception {
    reset(bundleData);

    Mockito.when(bundleData.getDataFile("descriptor/service.mdl")).thenReturn(DATA);
    Mockito.when(mdlParser.parse(DATA)).thenReturn(mdl);

    // This is the monitoring-definitions counterpart of the previous case, with the same
    // expectation of a descriptor and no errors.
    Mockito.when(bundleData.getName()).thenReturn("NOVersionName");

    ParseInfo<?> info = bundle.parseAndValidateMdl(mdlParser);
    assertNotNull(info.descriptor);
    assertEquals(0, info.validationErrors.size());
  }

  @Test
  public void testParseAndValidateWrongSdlVersion() throws Exception {
    Mockito.when(sdl.getName()).thenReturn(NAME);
    // A version that differs from the one in the bundle name is also not reported as an error.
    Mockito.when(sdl.getVersion()).thenReturn(VERSION + "other");
    ParseInfo<?> info = bundle.parseAndValidateSdl(sdlParser);
    assertNotNull(info.descriptor);
    assertEquals(0, info.validationErrors.size());
  }

  @Test
  public void testParseAndValidateWrongMdlVersion() throws Exception {
    Mockito.when(mdl.getName()).thenReturn(NAME);
    Mockito.when(mdl.getVersion()).thenReturn(VERSION + "other");
    ParseInfo<?> info = bundle.parseAndValidateMdl(mdlParser);
    assertNotNull(info.descriptor);
    assertEquals(0, info.validationErrors.size());
  }

  @Test
  public void testParseAndValidateSdlValidationErrors() throws Exception {
    Mockito.when(bundleData.getName()).thenReturn(NAME + "-" + VERSION);
    Mockito.when(sdl.getName()).thenReturn(NAME);
    Mockito.when(sdl.getVersion()).thenReturn(VERSION);
    // Whatever the validator returns is passed through: two messages give two validation errors,
    // while the descriptor is still returned.
    Mockito.when(sdlValidator.validate(sdl)).thenReturn(ImmutableSet.of("error1", "error2"));
    ParseInfo<?> info = bundle.parseAndValidateSdl(sdlParser);
    assertNotNull(info.descriptor);
    assertEquals(2, info.validationErrors.size());
  }

  @Test
  public void testParseAndValidateMdlValidationErrors() throws Exception {
    Mockito.when(bundleData.getName()).thenReturn(NAME + "-" + VERSION);
    Mockito.when(mdl.getName()).thenReturn(NAME);
    Mockito.when(mdl.getVersion()).thenReturn(VERSION);
    // The monitoring-definitions path reports its validator's errors in the same way.
    Mockito.when(mdlValidator.validate(mdl)).thenReturn(ImmutableSet.of("error1", "error2"));
    ParseInfo<?> info = bundle.parseAndValidateMdl(mdlParser);
    assertNotNull(info.descriptor);
    assertEquals(2, info.validationErrors.size());
  }

  /**
   * Checks the platform returned from the compatibility descriptor.
   */
  @Test
  public void testParsePlatformCompatibility() throws Exception {
    // The compatibility mock's platform is unstubbed here, so it returns null, and getPlatform is
    // expected to pass that null through.
    Mockito.when(sdl.getCompatibility()).thenReturn(compatibility);
    assertNull(bundle.getPlatform());

    Mockito.when(compatibility.getPlatform()).thenReturn(
        CompatibilityDescriptor.PlatformType.DATA_CENTER);
    assertEquals(CompatibilityDescriptor.PlatformType.DATA_CENTER, bundle.getPlatform());

    Mockito.when(compatibility.getPlatform()).thenReturn(
        CompatibilityDescriptor.PlatformType.PUBLIC_CLOUD);
    assertEquals(CompatibilityDescriptor.PlatformType.PUBLIC_CLOUD, bundle.getPlatform());
  }
}
