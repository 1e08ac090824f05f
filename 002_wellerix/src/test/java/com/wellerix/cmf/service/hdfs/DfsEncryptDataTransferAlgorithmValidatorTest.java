/*
 * Checks the HDFS validator that warns about weak data transfer encryption algorithms. Each test
 * case writes the enable flag and the algorithm onto the service. It then builds the validator
 * through HdfsServiceHandler and checks that it returns either exactly one WARNING with a fixed
 * localized message or nothing at all. All six cases run in order against the same hdfs service
 * built in clusterBuilder.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ConditionalErrorParamSpecValidator;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DfsEncryptDataTransferAlgorithmValidatorTest extends MockBaseTest {

  /**
   * Service under test, rebuilt by clusterBuilder before each test method; all helpers below read
   * and write it.
   */
  private DbService hdfs;

  @Before
  public void clusterBuilder() {
    // CDH5 HDFS with a single NN role.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_7_0).services("HDFS")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .build();
    // The name matches the first argument of roles(), which attached the NameNode role to this
    // service on host1.
    this.hdfs = cluster.getService("hdfs1");
  }

  @Test
  public void testCDH570EncryptDataTransferAlgorithmValidator() {
    // Should warn when the data transfer algorithm is RC4 or 3DES when data transfer is enabled
    setConfigAndValidate(true, "rc4", true);
    setConfigAndValidate(true, "3des", true);
    // The AES/CTR value is the control case: the flag is on but no warning is expected, so the
    // validator must look at the algorithm and not only at the flag.
    setConfigAndValidate(true, "AES/CTR/NoPadding", false);

    // Should not warn when data transfer is not enabled
    setConfigAndValidate(false, "rc4", false);
    setConfigAndValidate(false, "3des", false);
    // With the flag off, no value yields any validation at all.
    setConfigAndValidate(false, "AES/CTR/NoPadding", false);
  }

  /**
   * The third argument is the expectation only; it has no effect on the configs written.
   */
  private void setConfigAndValidate(boolean enableEncryptDataTransferAlgorithm,
                                    String encryptDataTransferAlgorithm,
                                    boolean isWarningPresent) {
    setConfigs(enableEncryptDataTransferAlgorithm, encryptDataTransferAlgorithm);
    checkValidation(isWarningPresent);
  }

  private void setConfigs(boolean enableEncryptDataTransferAlgorithm,
                          String encryptDataTransferAlgorithm) {
    // Both parameters are written on every call, so each case supplies its full input on hdfs.
    createConfig(hdfs, SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ENABLE,
                 enableEncryptDataTransferAlgorithm);
    createConfig(hdfs, SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ALGORITHM,
                 encryptDataTransferAlgorithm);
  }

  private void checkValidation(boolean isWarningPresent) {
    // A new context and a new validator are built for each check.
    ValidationContext ctx = ValidationContext.of(hdfs);
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(hdfs);
    ConditionalErrorParamSpecValidator<String> val
        = HdfsServiceHandler.getHdfsEncryptDataTransferAlgorithmValidator(sdp, sh);
    Collection<Validation> validations = val.validate(sdp.getServiceHandlerRegistry(), ctx);
    if (isWarningPresent) {
      // The size is asserted first, so getOnlyElement below never sees an empty or larger
      // collection.
      Assert.assertEquals(1, validations.size());
      Assert.assertEquals(Validation.ValidationState.WARNING,
                          Iterables.getOnlyElement(validations).getState());
      // The message must equal the warning key formatted with the algorithm parameter's display
      // name, so changing either the key or its argument fails these cases.
      Assert.assertEquals(
              I18n.t("config.common.validator.hdfs_encrypt_data_transfer_algorithm_validator.warning",
                     SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ALGORITHM.getDisplayName()),
              Iterables.getOnlyElement(validations).getMessage());
    } else {
      // In the no-warning cases nothing may be returned, not even a validation in another state.
      Assert.assertTrue(validations.isEmpty());
    }
  }
}
