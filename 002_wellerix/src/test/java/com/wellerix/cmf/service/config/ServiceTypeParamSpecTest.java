/*
 * Tests ServiceTypeParamSpec in three areas: parsing a service name into a service found through
 * the mocked entity manager, validating a chosen dependency against allowed types and versions,
 * and listing valid service types per release. The validation cases share checkValidation. It
 * builds a required spec allowing type1 and type2 and a mocked context whose service is version 1.
 * Each case registers service handlers at chosen versions and mocks the dependency to steer which
 * single validation comes back.
 */
package com.wellerix.cmf.service.config;

import static com.google.common.collect.Iterables.getOnlyElement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;

import org.junit.Test;

public class ServiceTypeParamSpecTest extends MockBaseTest {

  @Test
  public void testParse() {
    ServiceTypeParamSpec sps = ServiceTypeParamSpec.builder()
        .displayNameKey("foo")
        .descriptionKey("foo")
        .templateName("foo")
        .build();
    // "none", the empty string and null all parse to null; any other text is looked up by name
    // through em.findServiceByName.
    assertNull(sps.parse("none"));
    assertNull(sps.parse(""));
    assertNull(sps.parse(null));
    DbService blah = mock(DbService.class);
    when(em.findServiceByName("blah")).thenReturn(blah);
    assertEquals(blah, sps.parse("blah"));
  }

  @Test
  public void testValidateNoValue() {
    // A required spec with no value gives one error whose message is plain text built from the
    // template name "foo".
    checkValidation(null, Validation.ValidationState.ERROR,
        MessageWithArgs.of("Missing required value: foo"));
  }

  @Test
  public void testValidationIncorrectType() {
    DbService dep = mock(DbService.class);
    when(dep.getServiceType()).thenReturn("type3");
    when(dep.getServiceVersion()).thenReturn(CdhReleases.of(1L));
    // type3 has a handler at the matching version but is not in the spec's allowed list. The error
    // lists the allowed types joined by "/" and then the actual type.
    createServiceHandler("type1", CdhReleases.of(1L), null);
    createServiceHandler("type2", CdhReleases.of(1L), null);
    createServiceHandler("type3", CdhReleases.of(1L), null);
    checkValidation(dep, Validation.ValidationState.ERROR,
        MessageWithArgs.of("message.serviceDependency.incorrectType", "type1/type2", "type3"));
  }

  @Test
  public void testValidationNoValidTypes() {
    DbService dep = mock(DbService.class);
    when(dep.getServiceType()).thenReturn("type2");
    when(dep.getServiceVersion()).thenReturn(CdhReleases.of(1L));
    // Both allowed types have handlers only at version 2, while the service and the dependency are
    // version 1. The expected result is noValidTypes naming the dependency's type.
    createServiceHandler("type1", CdhReleases.of(2L), null);
    createServiceHandler("type2", CdhReleases.of(2L), null);
    checkValidation(dep, Validation.ValidationState.ERROR,
        MessageWithArgs.of("message.serviceDependency.noValidTypes", "type2"));
  }

  @Test
  public void testValidationIncorrectVersion() {
    DbService dep = mock(DbService.class);
    when(dep.getServiceType()).thenReturn("type1");
    when(dep.getServiceVersion()).thenReturn(CdhReleases.of(2L));
    // type1 is allowed and has a handler at version 1, but the dependency reports version 2. The
    // message carries the expected version, then the actual one, as strings.
    createServiceHandler("type1", CdhReleases.of(1L), null);
    createServiceHandler("type2", CdhReleases.of(1L), null);
    checkValidation(dep, Validation.ValidationState.ERROR,
        MessageWithArgs.of("message.serviceDependency.incorrectVersion",
            CdhReleases.of(1L).toString(), CdhReleases.of(2L).toString()));
  }

  @Test
  public void testValidationCorrect() {
    DbService dep = mock(DbService.class);
    when(dep.getServiceType()).thenReturn("type1");
    when(dep.getServiceVersion()).thenReturn(CdhReleases.of(1L));
    createServiceHandler("type1", CdhReleases.of(1L), null);
    // A passing validation still returns one entry, in state CHECK with a null message.
    checkValidation(dep, Validation.ValidationState.CHECK, null);
  }

  @Test
  public void testGetValidServiceTypes() {
    ServiceTypeParamSpec sps;

    sps = HiveParams.MAPREDUCE_YARN;
    // The same spec gives different sets by release: MAPREDUCE is valid with CDH5_0_0 but not with
    // CDH6_0_0.
    assertEquals(ImmutableSet.of("MAPREDUCE", "YARN"),
        sps.getValidServiceTypes(shr, CdhReleases.CDH5_0_0, null));
    assertEquals(ImmutableSet.of("YARN"),
        sps.getValidServiceTypes(shr, CdhReleases.CDH6_0_0, null));

    sps = MgmtParams.NAVIGATOR_KAFKA_SERVICE;
    assertEquals(ImmutableSet.of("KAFKA"),
        sps.getValidServiceTypes(shr, CmReleases.MGMT, null));
  }

  private void checkValidation(Object value, Validation.ValidationState expectedState,
      MessageWithArgs expectedMessage) {
    // Every validation case uses this same spec, so expected messages mention type1/type2 and
    // "foo".
    ServiceTypeParamSpec sps = ServiceTypeParamSpec.builder()
        .displayNameKey("foo")
        .descriptionKey("foo")
        .templateName("foo")
        .addServiceType("type1")
        .addServiceType("type2")
        .required(true)
        .build();
    ValidationContext vc = mock(ValidationContext.class);
    DbService svc = mock(DbService.class);
    when(svc.getServiceVersion()).thenReturn(CdhReleases.of(1L));
    when(svc.getServiceType()).thenReturn("otherType");
    when(vc.getService()).thenReturn(svc);
    when(vc.getLevel()).thenReturn(Enums.ConfigScope.SERVICE);
    org.mockito.Mockito.doReturn(sps).when(vc).getParamSpec();
    Collection<Validation> vals = sps.validate(shr, vc, value);
    // getOnlyElement fails unless exactly one validation is returned; vals.toString() is the
    // failure text, so every returned validation is shown.
    assertEquals(vals.toString(), expectedState, getOnlyElement(vals).getState());
    assertEquals(expectedMessage, getOnlyElement(vals).getMessageWithArgs());
  }
}
