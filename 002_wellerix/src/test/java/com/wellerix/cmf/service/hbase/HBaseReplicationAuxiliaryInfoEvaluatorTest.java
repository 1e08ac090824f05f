/*
 * Checks that the replication auxiliary-info evaluator turns JSON input into a list of six
 * evaluated properties. The list holds four fixed constants from the evaluator, then the
 * credential provider path and the replication user name. A subclass overrides getParamSpecValue
 * to return a test resource file's contents, so evaluateConfig runs against an unstubbed mocked
 * context. Each case compares whole lists, so the order and count of properties matter as much as
 * their values.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mockito.Mockito;

public class HBaseReplicationAuxiliaryInfoEvaluatorTest {

  @Rule
  public ExpectedException expectedException = ExpectedException.none();

  @Test
  public void testEvaluateConfig() throws ConfigGenException {
    // The expected strings contain characters such as '>', '@' and '/' and mixed case, and they
    // must match the evaluator's output exactly.
    runAndVerifyEvaluateConfig("hbase_replication_auxiliary_info_1.json", "credential/Provider>Path", "usr@name");
    runAndVerifyEvaluateConfig("hbase_replication_auxiliary_info_2.json", "SOME-path", "AdMiN");
    runAndVerifyEvaluateConfig("hbase_replication_auxiliary_info_3.json", "hdfs://credential/Provider/jceks", "hbase_replication");
  }

  private void runAndVerifyEvaluateConfig(String testInputFile,
                                          String expectedCredentialPathPropertyValue,
                                          String expectedUserNamePropertyValue) throws ConfigGenException {
    List<EvaluatedConfig> expectedConfig = getExpectedConfig(expectedCredentialPathPropertyValue, expectedUserNamePropertyValue);
    List<EvaluatedConfig> actualConfig = runEvaluateConfig(testInputFile);

    // verify
    Assert.assertEquals(expectedConfig, actualConfig);
  }

  private List<EvaluatedConfig> getExpectedConfig(String expectedCredentialPathPropertyValue, String expectedUserNamePropertyValue) {
    final EvaluatedConfig expectedCredentialPathProperty = new EvaluatedConfig(
        "hbase.security.replication.credential.provider.path",
        expectedCredentialPathPropertyValue);
    final EvaluatedConfig expectedUserNameProperty = new EvaluatedConfig(
        "hbase.security.replication.user.name",
        expectedUserNamePropertyValue);

    // List equality is positional, so the four constants must come first and in this order,
    // followed by the path and then the user name.
    return Lists.newArrayList(
        HBaseReplicationAuxiliaryInfoEvaluator.SECURITY_EXTERNAL_AUTHENTICATOR_PROPERTY,
        HBaseReplicationAuxiliaryInfoEvaluator.CLIENT_SASL_PROVIDER_EXTRAS_PROPERTY,
        HBaseReplicationAuxiliaryInfoEvaluator.CLIENT_SASL_PROVIDER_CLASS_PROPERTY,
        HBaseReplicationAuxiliaryInfoEvaluator.SERVER_SASL_PROVIDER_EXTRAS_PROPERTY,
        expectedCredentialPathProperty,
        expectedUserNameProperty);
  }

  private List<EvaluatedConfig> runEvaluateConfig(String testInputFile) throws ConfigGenException {
    final HBaseReplicationAuxiliaryInfoEvaluator evaluator = new MockedHBaseReplicationAuxiliaryInfoEvaluator(testInputFile);
    final ConfigEvaluationContext ctx = Mockito.mock(ConfigEvaluationContext.class);
    // The property name is arbitrary, and the context mock has no stubbing, so all input comes
    // from the overridden getParamSpecValue.
    final String propertyName = "propertyName";
    return evaluator.evaluateConfig(ctx, propertyName);
  }

  private static class MockedHBaseReplicationAuxiliaryInfoEvaluator
      extends HBaseReplicationAuxiliaryInfoEvaluator {

    private final String testInputFileName;

    private MockedHBaseReplicationAuxiliaryInfoEvaluator(String testInputFileName) {
      super();
      this.testInputFileName = testInputFileName;
    }

    @Override
    protected String getParamSpecValue(ConfigEvaluationContext ctx) throws ConfigGenException {
      try {
        // With no leading slash, getResource resolves the file name relative to this class's
        // package.
        final String testInputFilePathStr = this.getClass().getResource(testInputFileName).getPath();
        final Path testInputFilePath = Paths.get(testInputFilePathStr);
        final byte[] testInputFileBuf = Files.readAllBytes(testInputFilePath);
        // The bytes are decoded with the platform default charset.
        return new String(testInputFileBuf);
      } catch (IOException ex) {
        // Assert.fail throws, so a read error fails the test with the IO message, and the return
        // below only satisfies the compiler.
        Assert.fail(ex.getMessage());
      }

      return null;
    }
  }
}
