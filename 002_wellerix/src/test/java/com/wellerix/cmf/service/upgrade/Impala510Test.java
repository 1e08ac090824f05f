/*
 * Checks the pre-upgrade validations of the Impala 5.10 handler. A service with no LLAMA role
 * yields none, and one with a LLAMA role yields a single non-parameter error carrying the
 * NO_UPGRADE_WITH_LLAMA message key.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import org.junit.Before;
import org.junit.Test;

public class Impala510Test {
  private DbService impala;
  private Impala510 upgrader;

  @Before
  public void setup() {
    upgrader = new Impala510();
    impala = mock(DbService.class);
  }

  @Test
  public void testNoLlama() {
    // getRolesWithType is unstubbed here, so the mock returns Mockito's default and the service
    // has no LLAMA role. The second argument is passed as null.
    ValidationCollection vc = upgrader.getPreUpgradeValidations(impala, null);
    assertEquals(0, vc.getAllValidations().size());
  }

  @Test
  public void testLlamaPresent() {
    DbRole llama = mock(DbRole.class);
    when(impala.getRolesWithType(ImpalaServiceHandler.RoleNames.LLAMA.name()))
      .thenReturn(ImmutableSet.of(llama));

    ValidationCollection vc = upgrader.getPreUpgradeValidations(impala, null);
    assertEquals(1, vc.getAllValidations().size());
    assertEquals(1, vc.getNonParamValidations().size());

    // Exactly one validation is asserted above, so the first element is that validation; the null
    // default only covers an empty result.
    Validation v = Iterables.getFirst(vc.getAllValidations(), null);
    assertNotNull(v);
    assertEquals(Validation.ValidationState.ERROR, v.getState());
    assertEquals(Impala510.I18nKeys.NO_UPGRADE_WITH_LLAMA.getKey(),
        v.getMessageWithArgs().messageId);
  }

  @Test
  public void testI8nKeys() {
    // Covers every constant of the handler's key enum through the test helper.
    for (I18nKey key : Impala510.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }
}
