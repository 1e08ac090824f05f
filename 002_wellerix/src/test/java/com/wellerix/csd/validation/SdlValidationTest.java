/*
 * Writes service descriptor text into a temporary bundle directory and loads it as a CsdBundle,
 * using parsers and validators from a ValidatorConfiguration. It then checks both the parsed model
 * and the validation errors. Each test starts from the classpath sample and builds a single bundle
 * from it.
 */
package com.wellerix.csd.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.components.DirBundleData;
import com.wellerix.csd.descriptors.LegacyProvidesKms;
import com.wellerix.csd.ProvidesConnectorHelper;
import com.wellerix.csd.descriptors.RoleDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.health.HealthAggregationDescriptor;
import com.wellerix.csd.descriptors.parameters.PortNumberParameter;
import com.wellerix.csd.validation.components.ValidatorConfiguration;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A CSD's service descriptor is read and validated the way the server's repository reads it: a
 * bundle directory, the "sdlParser" and "serviceDescriptorValidator" of the server's validator
 * configuration, and CsdBundle.
 */
public class SdlValidationTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * JUnit makes a new test instance for each method, so each test gets its own configuration.
   */
  private final ValidatorConfiguration config = new ValidatorConfiguration();

  private CsdBundle bundle(String sdl) throws IOException {
    // TemporaryFolder.newFolder fails if the folder already exists, so bundle can be called only
    // once per test.
    File root = tmp.newFolder("ECHO-5.0");
    FileUtils.writeStringToFile(new File(root, "descriptor/service.sdl"), sdl,
        StandardCharsets.UTF_8);
    DirBundleData data = new DirBundleData(root);
    data.initialize();
    return new CsdBundle(config.sdlParser(), config.serviceDescriptorValidator(),
        config.mdlParser(), config.serviceMonitoringDefinitionsDescriptorValidator(), data);
  }

  private static String sample() throws IOException {
    // The sample is read from the classpath, and try-with-resources closes the stream.
    try (InputStream in = SdlValidationTest.class.getResourceAsStream("/parser/service_full.sdl")) {
      return IOUtils.toString(in, StandardCharsets.UTF_8);
    }
  }

  @Test
  public void testValidDescriptor() throws Exception {
    CsdBundle bundle = bundle(sample());
    // The validation errors become the failure message, so a failing run shows why the sample is
    // invalid.
    assertTrue(bundle.getValidationErrors().toString(), bundle.isValidBundle());
    assertEquals("ECHO", bundle.getServiceType());
    assertEquals(2L, bundle.getGeneration());

    ServiceDescriptor sdl = bundle.getServiceDescriptor();
    RoleDescriptor webServer = sdl.getRoles().get(0);
    // The cast assumes the first role's first parameter is a port number parameter, and it fails
    // otherwise.
    PortNumberParameter port = (PortNumberParameter) webServer.getParameters().get(0);
    assertEquals(Long.valueOf(8080), port.getDefault());
    assertTrue(webServer.getHealthAggregation()
        instanceof HealthAggregationDescriptor.NonSingletonAggregationDescriptor);
    LegacyProvidesKms kms = ProvidesConnectorHelper.getProvidesKms(sdl);
    assertEquals("ECHO_WEBSERVER", kms.getRoleName());
  }

  @Test
  public void testBuiltInRoleTypeRejected() throws Exception {
    // Only the quoted role name is replaced, turning a CSD role type into the name of a built-in
    // one.
    CsdBundle bundle = bundle(sample().replace("\"ECHO_MASTER_SERVER\"", "\"DATANODE\""));
    assertFalse(bundle.isValidBundle());
    // getOnlyElement fails unless there is exactly one error, so the replacement must cause no
    // other error.
    String error = Iterables.getOnlyElement(bundle.getValidationErrors());
    assertTrue(error, error.contains("DATANODE is the type of a built-in role"));
  }
}
