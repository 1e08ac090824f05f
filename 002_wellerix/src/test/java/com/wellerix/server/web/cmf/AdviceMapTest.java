/*
 * Checks that every health test descriptor from AllTestDescriptors has usable advice in AdviceMap.
 * Problems go into three lists: no HealthAdvice, a null message, or a message still starting with
 * "advice.", which the assertion reports as an entry missing from the properties file. The lists
 * are asserted only after the loop, so one run reports every failing descriptor.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmon.kaiser.AllTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.server.web.kaiser.AdviceMap;
import com.wellerix.server.web.kaiser.HealthAdvice;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.Assert;
import org.junit.Test;

public class AdviceMapTest {
  @Test
  public void testAdvicePresent() {
    List<HealthTestDescriptor> missingHealthAdvice = Lists.newArrayList();
    List<HealthTestDescriptor> nullMessages = Lists.newArrayList();
    List<String> missingEntries = Lists.newArrayList();

    // Check to make sure all advice names are present in the properties file.
    // This also catches typos.
    for (HealthTestDescriptor d : AllTestDescriptors.getAll()) {
      HealthAdvice advice = AdviceMap.getAdvice(d.getUniqueName());
      if (advice == null) {
        missingHealthAdvice.add(d);
      } else if (advice.getAdvice() == null) {
        nullMessages.add(d);
      } else if (StringUtils.startsWith(advice.getAdvice(), "advice.")) {
        missingEntries.add(advice.getAdvice());
      }
    }
    Assert.assertTrue("Missing HealthAdvice mappings: " + missingHealthAdvice,
                      missingHealthAdvice.isEmpty());
    Assert.assertTrue("Null advice messages: " + nullMessages,
                      nullMessages.isEmpty());
    Assert.assertTrue("Missing entries in properties file: " + missingEntries,
                      missingEntries.isEmpty());
  }
}
