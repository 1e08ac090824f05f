/*
 * Exercises each static builder in DatabaseParameterFactoryHelper with a mocked parameter whose
 * getters are stubbed, then checks the spec that comes back. Every test checks that the name,
 * label, description and config name are copied into the template name, display name, description
 * and property name. It also checks that the spec carries the ADD_SERVICE_AND_EXPRESS wizard
 * setting and that its labels contain the matching DB_ label. What differs from builder to builder
 * is how the default, valid values, required flag and credential provider flag are produced.
 */
package com.wellerix.csd.descriptors.parameters;

import static com.wellerix.cmf.service.config.AutoConfigWizard.ADD_SERVICE_AND_EXPRESS;
import static com.wellerix.cmf.service.config.ParamSpecLabel.DB_HOST;
import static com.wellerix.cmf.service.config.ParamSpecLabel.DB_JDBC_URL_OVERRIDE;
import static com.wellerix.cmf.service.config.ParamSpecLabel.DB_NAME;
import static com.wellerix.cmf.service.config.ParamSpecLabel.DB_PASSWORD;
import static com.wellerix.cmf.service.config.ParamSpecLabel.DB_PORT;
import static com.wellerix.cmf.service.config.ParamSpecLabel.DB_TYPE;
import static com.wellerix.cmf.service.config.ParamSpecLabel.DB_USER;
import static com.wellerix.cmf.version.Release.NULL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.csd.descriptors.components.DatabaseParameterFactoryHelper;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;

public class DatabaseParameterFactoryHelperTest {

  @Test
  public void testDbTypeParamSpec() {
    DbTypeParameter shape = mock(DbTypeParameter.class);
    when(shape.getName()).thenReturn("mockTemplate");
    when(shape.getLabel()).thenReturn("mockLabel");
    when(shape.getDescription()).thenReturn("mockDescription");
    // Valid values are given as the parameter-side DbType enum; the spec is expected to report the
    // corresponding DatabaseParamSpecs.DBType constants.
    when(shape.getValidValues()).thenReturn(ImmutableSet.of(DbType.POSTGRESQL, DbType.MYSQL));
    when(shape.getConfigName()).thenReturn("mockConfName");
    // The default is supplied as the JSON form of MYSQL, a string, and must come back from the
    // spec as the DBType.MYSQL constant, so the builder converts between the two representations.
    when(shape.getDefault()).thenReturn(DbType.MYSQL.toJson());
    when(shape.isRequired()).thenReturn(true);

    // The builder is typed to return an enum spec over DatabaseParamSpecs.DBType, not over the
    // DbType used on the parameter.
    EnumParamSpec<DatabaseParamSpecs.DBType> spec =
        DatabaseParameterFactoryHelper.buildDbTypeParamSpec(shape);

    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    // The set comparison ignores order, so POSTGRESQL then MYSQL matches however the builder
    // orders them.
    assertEquals(ImmutableSet.of(DatabaseParamSpecs.DBType.POSTGRESQL,
        DatabaseParamSpecs.DBType.MYSQL), spec.getValidValues(NULL));
    assertEquals("mockConfName", spec.getPropertyName(NULL));
    assertEquals(DatabaseParamSpecs.DBType.MYSQL, spec.getDefaultValue(NULL));
    assertEquals(true, spec.isRequired(NULL));
    // The wizard setting is not stubbed on the mock, so this value comes from the builder itself.
    assertEquals(ADD_SERVICE_AND_EXPRESS, spec.getAutoConfigWizard());
    assertTrue(spec.getLabels().contains(DB_TYPE));
  }

  @Test
  public void testDbNameParamSpec() {
    StringParameter shape = mock(StringParameter.class);
    when(shape.getName()).thenReturn("mockTemplate");
    when(shape.getLabel()).thenReturn("mockLabel");
    when(shape.getDescription()).thenReturn("mockDescription");
    when(shape.getConfigName()).thenReturn("mockConfName");
    // The database name default is taken straight from the parameter.
    when(shape.getDefault()).thenReturn("mockDbName");
    when(shape.isRequired()).thenReturn(true);

    StringParamSpec spec =
        DatabaseParameterFactoryHelper.buildDbNameParamSpec(shape);

    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    assertEquals("mockConfName", spec.getPropertyName(NULL));
    assertEquals("mockDbName", spec.getDefaultValue(NULL));
    assertEquals(true, spec.isRequired(NULL));
    assertEquals(ADD_SERVICE_AND_EXPRESS, spec.getAutoConfigWizard());
    assertTrue(spec.getLabels().contains(DB_NAME));
  }

  @Test
  public void testDbHostParamSpec() {
    StringParameter shape = mock(StringParameter.class);
    when(shape.getName()).thenReturn("mockTemplate");
    when(shape.getLabel()).thenReturn("mockLabel");
    when(shape.getDescription()).thenReturn("mockDescription");
    when(shape.getConfigName()).thenReturn("mockConfName");
    // getDefault is left unstubbed for the host, yet the spec must report localhost, so that
    // default is supplied by the builder rather than copied.
    when(shape.isRequired()).thenReturn(true);

    StringParamSpec spec =
        DatabaseParameterFactoryHelper.buildDbHostParamSpec(shape);

    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    assertEquals("mockConfName", spec.getPropertyName(NULL));
    assertEquals("localhost", spec.getDefaultValue(NULL));
    assertEquals(true, spec.isRequired(NULL));
    assertEquals(ADD_SERVICE_AND_EXPRESS, spec.getAutoConfigWizard());
    assertTrue(spec.getLabels().contains(DB_HOST));
  }

  @Test
  public void testDbPortParamSpec() {
    PortNumberParameter shape = mock(PortNumberParameter.class);
    when(shape.getName()).thenReturn("mockTemplate");
    when(shape.getLabel()).thenReturn("mockLabel");
    when(shape.getDescription()).thenReturn("mockDescription");
    when(shape.getConfigName()).thenReturn("mockConfName");
    // The port default is a long, and the spec returns a boxed number whose longValue is compared.
    when(shape.getDefault()).thenReturn(4432L);
    when(shape.isRequired()).thenReturn(true);

    PortNumberParamSpec spec =
        DatabaseParameterFactoryHelper.buildDbPortParamSpec(shape);

    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    assertEquals("mockConfName", spec.getPropertyName(NULL));
    assertEquals(4432L, spec.getDefaultValue(NULL).longValue());
    assertEquals(true, spec.isRequired(NULL));
    assertEquals(ADD_SERVICE_AND_EXPRESS, spec.getAutoConfigWizard());
    assertTrue(spec.getLabels().contains(DB_PORT));
  }

  @Test
  public void testDbUserParamSpec() {
    StringParameter shape = mock(StringParameter.class);
    when(shape.getName()).thenReturn("mockTemplate");
    when(shape.getLabel()).thenReturn("mockLabel");
    when(shape.getDescription()).thenReturn("mockDescription");
    when(shape.getConfigName()).thenReturn("mockConfName");
    when(shape.getDefault()).thenReturn("mockUser");
    when(shape.isRequired()).thenReturn(true);

    // The user builder is checked the same way as the name builder: its own default is copied and
    // the DB_USER label is expected.
    StringParamSpec spec =
        DatabaseParameterFactoryHelper.buildDbUserParamSpec(shape);

    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    assertEquals("mockConfName", spec.getPropertyName(NULL));
    assertEquals("mockUser", spec.getDefaultValue(NULL));
    assertEquals(true, spec.isRequired(NULL));
    assertEquals(ADD_SERVICE_AND_EXPRESS, spec.getAutoConfigWizard());
    assertTrue(spec.getLabels().contains(DB_USER));
  }

  @Test
  public void testDbPasswordParamSpec() {
    // The password builder works on a PasswordParameter and returns a PasswordParamSpec, and no
    // default is asserted for it.
    PasswordParameter shape = mock(PasswordParameter.class);
    when(shape.getName()).thenReturn("mockTemplate");
    when(shape.getLabel()).thenReturn("mockLabel");
    when(shape.getDescription()).thenReturn("mockDescription");
    when(shape.getConfigName()).thenReturn("mockConfName");
    when(shape.isRequired()).thenReturn(true);
    // No default is stubbed for the password; instead the credential provider flag is set, and it
    // must reappear as usesCredentialProvider.
    when(shape.isCredentialProviderCompatible()).thenReturn(true);

    PasswordParamSpec spec =
        DatabaseParameterFactoryHelper.buildDbPasswordParamSpec(shape);

    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    assertEquals("mockConfName", spec.getPropertyName(NULL));
    assertEquals(true, spec.isRequired(NULL));
    // usesCredentialProvider takes a release argument, so it is called with Release.NULL like the
    // other versioned getters.
    assertEquals(true, spec.usesCredentialProvider(NULL));
    assertEquals(ADD_SERVICE_AND_EXPRESS, spec.getAutoConfigWizard());
    assertTrue(spec.getLabels().contains(DB_PASSWORD));
  }

  @Test
  public void testJdcbOverrideParamSpec() {
    // The same mock is reused for both builds in this test.
    StringParameter shape = mock(StringParameter.class);
    when(shape.getName()).thenReturn("mockTemplate");
    when(shape.getLabel()).thenReturn("mockLabel");
    when(shape.getDescription()).thenReturn("mockDescription");
    when(shape.getConfigName()).thenReturn("mockConfName");
    // This is the only builder tested with required set to false, and the spec must keep it false.
    when(shape.isRequired()).thenReturn(false);

    StringParamSpec spec =
        DatabaseParameterFactoryHelper.buildJdbcUrlOverrideParamSpec(shape);

    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    assertEquals("mockConfName", spec.getPropertyName(NULL));
    // With getDefault unstubbed, the JDBC URL override spec has no default, which is checked
    // through the unversioned getter.
    assertNull(spec.getDefaultValueNoVersion());
    assertEquals(false, spec.isRequired(NULL));
    assertEquals(ADD_SERVICE_AND_EXPRESS, spec.getAutoConfigWizard());
    assertTrue(spec.getLabels().contains(DB_JDBC_URL_OVERRIDE));

    // The stub is added after the first build, so the spec is built again to pick up the new
    // default.
    when(shape.getDefault()).thenReturn("defaultValue");
    spec = DatabaseParameterFactoryHelper.buildJdbcUrlOverrideParamSpec(shape);
    // The stubbed default passes through unchanged into the spec.
    assertEquals("defaultValue", spec.getDefaultValueNoVersion());
  }
}
