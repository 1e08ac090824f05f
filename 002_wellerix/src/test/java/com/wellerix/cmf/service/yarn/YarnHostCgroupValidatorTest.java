/*
 * Unit-tests the host cgroup validator using only Mockito mocks, with a service-level context
 * whose service returns two NodeManager roles on hosts h1 and h2. The first test checks that the
 * final boolean argument gates the check, that hosts without resource management enabled produce
 * one error listing them, and that enabling it turns the result into a CHECK. The second test
 * covers the ten-name cap on listed hosts.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class YarnHostCgroupValidatorTest {

  @Test
  public void testValidator() throws ParamParseException {
    YarnHostCgroupValidator validator = new YarnHostCgroupValidator();
    ValidationContext context = Mockito.mock(ValidationContext.class);
    DbService service = Mockito.mock(DbService.class);
    Mockito.when(context.getService()).thenReturn(service);
    Mockito.when(context.getLevel()).thenReturn(Enums.ConfigScope.SERVICE);
    DbRole r1 = Mockito.mock(DbRole.class);
    DbRole r2 = Mockito.mock(DbRole.class);
    DbHost h1 = Mockito.mock(DbHost.class);
    DbHost h2 = Mockito.mock(DbHost.class);
    Mockito.when(r1.getHost()).thenReturn(h1);
    Mockito.when(r2.getHost()).thenReturn(h2);
    Mockito.when(h1.getName()).thenReturn("h1");
    Mockito.when(h2.getName()).thenReturn("h2");
    // One map backs both hosts, so the single put further down flips h1 and h2 together.
    Map<String, String> configs = Maps.newHashMap();
    configs.put(ResourceManagementParams.ENABLED.getTemplateName(), "false");
    Mockito.when(h1.getConfigsMap()).thenReturn(configs);
    Mockito.when(h2.getConfigsMap()).thenReturn(configs);
    Set<DbRole> roles = ImmutableSet.of(r1, r2);
    // The validator looks roles up by the NODEMANAGER type, and ImmutableSet iterates in insertion
    // order, matching the h1,h2 order the assertion expects.
    Mockito.when(service.getRolesWithType("NODEMANAGER")).thenReturn(roles);

    // Only the context and the final flag are real inputs here; with the flag false the result is
    // an empty collection.
    Collection<Validation> result = validator.performValidation(null, context, null, null, false);
    Assert.assertTrue("Cgroups disabled, so no result.", result.isEmpty());

    result = validator.performValidation(null, context, null, null, true);
    Assert.assertEquals("Cgroups enabled, hosts bad.", 1L, result.size());
    Assert.assertEquals(Validation.ValidationState.ERROR, Iterables.getOnlyElement(result).getState());
    Assert.assertTrue(Iterables.getOnlyElement(result).getMessage().contains("h1,h2"));

    // There is still exactly one result, since getOnlyElement throws otherwise, but its state is
    // now CHECK instead of ERROR.
    configs.put(ResourceManagementParams.ENABLED.getTemplateName(), "true");
    result = validator.performValidation(null, context, null, null, true);
    Assert.assertEquals("Hosts now have rm enabled.", Validation.ValidationState.CHECK,
        Iterables.getOnlyElement(result).getState());
  }

  @Test
  public void testFirstHosts() {
    YarnHostCgroupValidator validator = new YarnHostCgroupValidator();
    // Eleven names are cut to the first ten in set order, while exactly ten and nine pass through
    // whole, so the cap applies only above ten.
    Assert.assertEquals(
        ImmutableList.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"),
        validator.firstTenHosts(ImmutableSet.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11")));
    Assert.assertEquals(
        ImmutableList.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"),
        validator.firstTenHosts(ImmutableSet.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "10")));
    Assert.assertEquals(
        ImmutableList.of("1", "2", "3", "4", "5", "6", "7", "8", "9"),
        validator.firstTenHosts(ImmutableSet.of("1", "2", "3", "4", "5", "6", "7", "8", "9")));
  }
}
