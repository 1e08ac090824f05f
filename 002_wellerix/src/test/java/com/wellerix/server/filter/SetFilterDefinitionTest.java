/*
 * Checks that SetFilterDefinition keeps its display name, property name and comparison types, and
 * returns its allowed values as a list sorted in natural String order.
 */
package com.wellerix.server.filter;

import com.wellerix.filter.CompareType;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class SetFilterDefinitionTest {

  @Test
  public void test() {
    String displayNameKey = "key";
    String propertyName = "prop";
    List<CompareType> compareTypes = Lists.newArrayList(CompareType.EQ);
    Set<String> valueSet = ImmutableSet.of("DATANODE", "NAMENODE");

    // The expected list is a sorted copy of the set, so the assertion holds whatever order the set
    // iterates in; here it is [DATANODE, NAMENODE].
    List<String> expectedValues = Lists.newArrayListWithCapacity(valueSet.size());
    expectedValues.addAll(valueSet);
    Collections.sort(expectedValues);

    SetFilterDefinition definition = new SetFilterDefinition(displayNameKey,
        propertyName, compareTypes, valueSet);

    Assert.assertEquals(displayNameKey, definition.getDisplayName());
    Assert.assertEquals(propertyName, definition.getPropertyName());
    Assert.assertEquals(compareTypes, definition.getCompareTypes());
    Assert.assertEquals(expectedValues, definition.getValues());
  }

}
