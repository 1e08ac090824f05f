/*
 * Checks that FilterDefinitionImpl returns the display name, property name and comparison types
 * given to its constructor.
 */
package com.wellerix.server.filter;

import com.wellerix.filter.CompareType;
import com.wellerix.filter.FilterDefinition;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class FilterDefinitionTest {

  @Test
  public void test() {
    final String displayName = "disp";
    final String propertyName = "prop";
    final List<CompareType> compareTypes = Lists.newArrayList(
        CompareType.EQ, CompareType.GT);

    // Typing fd as the FilterDefinition interface makes the test use the getters declared there.
    FilterDefinition fd =
      new FilterDefinitionImpl(displayName, propertyName, compareTypes);

    Assert.assertEquals(displayName, fd.getDisplayName());
    Assert.assertEquals(propertyName, fd.getPropertyName());
    Assert.assertEquals(compareTypes, fd.getCompareTypes());
  }
}
