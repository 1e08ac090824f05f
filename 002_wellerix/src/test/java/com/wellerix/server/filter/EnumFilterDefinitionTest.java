/*
 * Checks that EnumFilterDefinition keeps the display name, property name, comparison types and
 * enum constants passed to its constructor.
 */
package com.wellerix.server.filter;

import com.wellerix.filter.CompareType;
import com.google.common.collect.Lists;

import java.util.Formatter;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class EnumFilterDefinitionTest {

  @Test
  public void test() {
    final String displayName = "disp";
    final String propertyName = "prop";
    final List<CompareType> compareTypes = Lists.newArrayList(
        CompareType.EQ, CompareType.GT);

    // Formatter.BigDecimalLayoutForm is a small JDK enum, so the test needs no enum of its own;
    // values() returns a new array on each call, and assertArrayEquals compares the two element by
    // element in declared order.
    EnumFilterDefinition<Formatter.BigDecimalLayoutForm> fd =
      new EnumFilterDefinition<Formatter.BigDecimalLayoutForm>(
          displayName, propertyName, compareTypes, Formatter.BigDecimalLayoutForm.values());

    Assert.assertEquals(displayName, fd.getDisplayName());
    Assert.assertEquals(propertyName, fd.getPropertyName());
    Assert.assertEquals(compareTypes, fd.getCompareTypes());
    Assert.assertArrayEquals(Formatter.BigDecimalLayoutForm.values(), fd.getValues());
  }
}
