/*
 * Checks that validators and actionables have translated text. It covers every registered service
 * handler and its role handlers, the host and SCM handlers, dynamic service customizers, and every
 * actionable metadata entry. A display name or description that still starts with "config.common"
 * counts as untranslated and is collected. ParamSpec validators and producers carrying NO_ID are
 * skipped. The validator test prints the collected keys sorted, then fails if there were any.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.notification.NotificationProducer;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.csd.components.CdswCustomizer;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandlerFactory;
import com.wellerix.cmf.service.csd.components.ServiceCustomizer;
import com.wellerix.cmf.service.greeter.GreeterServiceHandler;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.actionables.ActionableMetadata;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class NotificationProducerI18nTest extends MockBaseTest {
  /**
   * Matched by exact class through getClass, so a subclass of CdswCustomizer would not be skipped.
   */
  private Set<Class> SKIP_CSD_CUSTOMIZERS = ImmutableSet.of(CdswCustomizer.class);

  private List<Validator> getCsdValidators() {
    List<Validator> allValidators = Lists.newArrayList();
    for (ServiceCustomizer c : DynamicServiceHandlerFactory.getAllCustomizers()) {
      if (SKIP_CSD_CUSTOMIZERS.contains(c.getClass())) {
        continue;
      }
      // getValidators receives null here; a customizer that cannot handle null would have to be
      // listed in the skip set.
      allValidators.addAll(c.getValidators(null));
    }
    return allValidators;
  }

  @Test
  public void testI18nForAllValidators() {
    // A set, so a key reported by several validators is printed only once.
    Set<String> errors = Sets.newHashSet();
    for (ServiceHandler handler : shr.getAll()) {
      // Greeter has invalid configs, skip.
      if (handler instanceof GreeterServiceHandler) {
        continue;
      }

      // Service level
      for (Validator v : handler.getValidators()) {
        errors.addAll(validateValidator(v));
      }

      // Role level
      for (RoleHandler rh : handler.getRoleHandlers()) {
        for (Validator v : rh.getValidators()) {
          errors.addAll(validateValidator(v));
        }
      }
    }

    // Cloudera Manager level.
    for (Validator v : shr.getHostHandler().getValidators()) {
      errors.addAll(validateValidator(v));
    }
    for (Validator v : shr.getScmHandler().getValidators()) {
      errors.addAll(validateValidator(v));
    }
    // CSDs via the dynamic handler factory
    for (Validator v : getCsdValidators()) {
      errors.addAll(validateValidator(v));
    }


    // Sorted so the console lists the keys in a stable order, each followed by "=".
    List<String> sortedErrors = Lists.newArrayList(errors);
    Collections.sort(sortedErrors);
    for (String error : sortedErrors) {
      System.out.println(error + "=");
    }
    Assert.assertTrue("Validators are missing translations. See the console output!", errors.isEmpty());
  }

  private List<String> validateValidator(Validator v) {
    // ParamSpec validators contribute no errors.
    if (v instanceof ParamSpec) {
      return ImmutableList.<String>of();
    }
    // Compiles only because Validator can be passed as a NotificationProducer.
    return validateNotificationProducer(v);
  }

  private List<String> validateNotificationProducer(NotificationProducer np) {
    List<String> missing = Lists.newArrayList();

    // Producers without an id are not checked.
    if (np.getNotificationProducerId() == NotificationProducer.NO_ID) {
      return missing;
    }

    // Name and description are checked independently, so a producer with "config.common.x.name"
    // and "config.common.x.desc" adds two entries.
    if (np.getDisplayName().startsWith("config.common")) {
      missing.add(np.getDisplayName());
    }
    if (np.getDescription().startsWith("config.common")) {
      missing.add(np.getDescription());
    }

    return missing;
  }

  @Test
  public void testI18nForAllActionableMetadata() {
    List<String> allErrors = Lists.newArrayList();
    // Same check for actionables, but the list keeps duplicates and the assertion message reports
    // them instead of the console.
    for (ActionableMetadata actionable : ActionableMetadata.ACTIONABLE_METADATA) {
      allErrors.addAll(validateNotificationProducer(actionable));
    }
    Assert.assertTrue("Actionable errors: " + allErrors.toString(), allErrors.isEmpty());
  }
}
