/*
 * Tests the Kerberos encryption-type list parameter: parsing space-separated values,
 * round-tripping through the config file form, and validating each entry as a known encryption
 * type with an optional leading + or - and an optional ":keysalt" suffix. A malformed or unknown
 * entry gives a WARNING. When the KDC type is Active Directory, each known encryption type yields
 * one validation, CHECK if it is also in the AD set and WARNING otherwise. Mocks are built by hand
 * without a mock cluster base class.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class KerberosEncTypeParamSpecTest {

  private static final ServiceHandlerRegistry SHR = new ServiceHandlerRegistry();
  /**
   * A space separator makes parse split on spaces and toConfigFileString join with spaces, which
   * the round-trip check relies on.
   */
  private static final KerberosEncTypesParamSpec ENC_TYPE_PARAM =
      KerberosEncTypesParamSpec.builder()
          .displayNameKey("foo")
          .descriptionKey("bar")
          .templateName("car")
          .separator(" ")
          .build();

  @Test
  public void testParameter() throws ParamParseException {
    List<String> result = ENC_TYPE_PARAM.parse("aes128-cts");
    Assert.assertEquals(1, result.size());

    // Three space-separated entries give a list of size 3.
    result = ENC_TYPE_PARAM.parse("aes128-cts-hmac-sha1-96 aes256-cts rc4-hmac");
    Assert.assertEquals(3, result.size());

    List<String> original = ImmutableList.of("aes128-cts-hmac-sha1-96", "aes256-cts", "rc4-hmac");

    // Serialize to a config file and read it again.
    Assert.assertEquals(
        original,
        ENC_TYPE_PARAM.parse(ENC_TYPE_PARAM.toConfigFileString(original)));

  }

  @Test
  public void testEncTypeValidation() {
    for (String encType : KerberosEncTypesParamSpec.KERBEROS_ENCRYPTION_TYPES) {
      ParamSpecTestUtils.assertValid(SHR, ENC_TYPE_PARAM, ImmutableList.of(encType));
    }

    // ----- Valid enc type with + and - prefix.
    ParamSpecTestUtils.assertValid(SHR, ENC_TYPE_PARAM, ImmutableList.of("+aes256-cts"));
    ParamSpecTestUtils.assertValid(SHR, ENC_TYPE_PARAM, ImmutableList.of("-aes256-cts"));

    // ----- Invalid enc types.
    ParamSpecTestUtils.assertWarning(SHR, ENC_TYPE_PARAM, ImmutableList.of(""));
    // A sign is accepted only as a single leading character; a trailing + or a doubled -- warns.
    ParamSpecTestUtils.assertWarning(SHR, ENC_TYPE_PARAM, ImmutableList.of("aes256-cts+"));
    ParamSpecTestUtils.assertWarning(SHR, ENC_TYPE_PARAM, ImmutableList.of("--aes256-cts"));
    ParamSpecTestUtils.assertWarning(SHR, ENC_TYPE_PARAM, ImmutableList.of("INVALID"));
    // One bad entry makes the whole list warn even when the other entries are valid.
    ParamSpecTestUtils.assertWarning(SHR, ENC_TYPE_PARAM, ImmutableList.of("aes256-cts", "INVALID"));
    ParamSpecTestUtils.assertWarning(SHR, ENC_TYPE_PARAM, ImmutableList.of("aes256-cts", "INVALID:normal"));
  }

  @Test
  public void testKeysaltTypeValidation() {
    for (String keysaltType : KerberosEncTypesParamSpec.KERBEROS_KEYSALT_TYPES) {
      ParamSpecTestUtils.assertValid(SHR, ENC_TYPE_PARAM, ImmutableList.of("aes256-cts:" + keysaltType));
    }

    // ----- Valid enc type and keysalt combination with + and - prefix.
    ParamSpecTestUtils.assertValid(SHR, ENC_TYPE_PARAM, ImmutableList.of("+aes256-cts:normal"));
    ParamSpecTestUtils.assertValid(SHR, ENC_TYPE_PARAM, ImmutableList.of("-aes256-cts:special"));

    // ----- Invalid enc type and keysalt combinations.
    ParamSpecTestUtils.assertWarning(SHR, ENC_TYPE_PARAM, ImmutableList.of("aes256-cts:normal+"));
    // A sign placed on the keysalt part, rather than before the encryption type, warns.
    ParamSpecTestUtils.assertWarning(SHR, ENC_TYPE_PARAM, ImmutableList.of("aes256-cts:+normal"));
    ParamSpecTestUtils.assertWarning(SHR, ENC_TYPE_PARAM, ImmutableList.of("aes256-cts:INVALID"));
    ParamSpecTestUtils.assertWarning(SHR, ENC_TYPE_PARAM, ImmutableList.of("aes128-cts:normal", "aes256-cts:INVALID"));
    // An entry with a second ":" part warns even though its first two parts are valid.
    ParamSpecTestUtils.assertWarning(SHR, ENC_TYPE_PARAM, ImmutableList.of("aes128-cts:normal:INVALID"));
  }

  @Test
  public void testADKerberosEncTypeValidation() {
    ValidationContext vc = Mockito.mock(ValidationContext.class);
    DbService svc = Mockito.mock(DbService.class);
    Mockito.when(svc.getServiceVersion()).thenReturn(CdhReleases.of(1L));
    Mockito.when(vc.getService()).thenReturn(svc);
    Mockito.doReturn(ENC_TYPE_PARAM).when(vc).getParamSpec();

    DbConfig config = Mockito.mock(DbConfig.class);
    // The config, host and container mocks fill in only what the validation context is asked for
    // in this test.
    Mockito.when(config.getAttr()).thenReturn("host_triggers");
    Mockito.when(vc.getConfig()).thenReturn(config);

    DbHost host = Mockito.mock(DbHost.class);
    Mockito.when(host.getCluster()).thenReturn(null);
    Mockito.when(host.getHostId()).thenReturn("1");
    Mockito.when(host.getName()).thenReturn("Test");
    Mockito.when(vc.getHost()).thenReturn(host);

    DbConfigContainer configContainer = Mockito.mock(DbConfigContainer.class);
    Mockito.when(vc.getConfigContainer()).thenReturn(configContainer);
    DbConfig kdcTypeConfig = Mockito.mock(DbConfig.class);
    Mockito.when(kdcTypeConfig.getValue()).thenReturn("Active Directory");
    // Returning "Active Directory" for the KDC type template name is what switches validation to
    // the AD rules.
    Mockito.when(configContainer.getConfigContainerConfig(ScmParams.KDC_TYPE.templateName)).thenReturn(kdcTypeConfig);

    for (String encType : KerberosEncTypesParamSpec.KERBEROS_ENCRYPTION_TYPES) {
      boolean isAlsoADEncType = KerberosEncTypesParamSpec.AD_KERBEROS_ENCRYPTION_TYPES.contains(encType);
      Collection<Validation> validations = ENC_TYPE_PARAM.validate(SHR, vc,
          ImmutableList.of(encType));
      // Each single-entry list must produce exactly one validation, whose state is then checked
      // against AD membership.
      Assert.assertEquals(validations.size(), 1);
      for (Validation validation : validations) {
        if (isAlsoADEncType) {
          Assert.assertEquals(validation.getState(), Validation.ValidationState.CHECK);
        } else {
          Assert.assertEquals(validation.getState(), Validation.ValidationState.WARNING);
        }
      }
    }
  }
}
