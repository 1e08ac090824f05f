/*
 * Round-trip tests for the navigator filter converter, which maps web Filter objects to navigator
 * IPC QueryPart objects with convertTo and back with convertFrom. Two helper methods, not
 * annotated as tests, check one enum constant each in both directions. Two @Test methods drive
 * them over every Attribute and every CompareType constant. A filter on a made-up property name
 * becomes an EXTRA_VALUE part with the name carried separately, and gets its own test.
 */
package com.wellerix.server.web.cmf.navigator;

import com.wellerix.filter.CompareType;
import com.wellerix.filter.Filter;
import com.wellerix.navigator.ipc.Attribute;
import com.wellerix.navigator.ipc.QueryPart;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class NavigatorIpcFilterConverterTest {

  /**
   * One converter instance is shared by every test in the class.
   */
  private static NavigatorIpcFilterConverter converter = new NavigatorIpcFilterConverter();

  /**
   * An empty filter list must convert to an empty part list rather than fail.
   */
  @Test
  public void testToFromEmpty() {
    List<Filter> filters = Lists.newArrayList();
    List<QueryPart> parts = converter.convertTo(filters);
    Assert.assertEquals(0, parts.size());
  }

  public void testAttributeConversion(Attribute attribute) {
    // Attribute.EXTRA_VALUE is covered separately by testExtraValuesConversion.
    if (attribute == Attribute.EXTRA_VALUE) {
      return;
    }

    // Test convertTo a single QueryPart
    List<QueryPart> parts = converter.convertTo(Lists.newArrayList(new Filter(
        attribute.name(), CompareType.EQ, attribute.name())));
    Assert.assertEquals(
        "Conversion of attribute \"" + attribute.name() + "\" to QueryPart resulted in in valid "
            + "length.",
        1, parts.size());
    Assert.assertEquals("Conversion of attribute \"" + attribute.name() + "\" to QueryPart failed.",
        attribute, parts.get(0).getAttribute());

    // Test convertFrom a single QueryPart
    QueryPart part = new QueryPart();
    part.setAttribute(attribute);
    // This is the navigator's own CompareType enum, separate from the filter CompareType imported
    // above.
    part.setCompareType(
        com.wellerix.navigator.ipc.CompareType.EQ);
    part.setValue(attribute.name());

    Collection<Filter> filters = converter.convertFrom(Lists.newArrayList(part));
    Assert.assertEquals(
        "Conversion of attribute \"" + attribute.name() + "\" to Filter resulted in in valid "
            + "length.",
        1, filters.size());
    Assert.assertEquals("Conversion of attribute \"" + attribute.name() + "\" to Filter failed.",
            attribute.name(),
        filters.iterator().next().getPropertyName());
  }

  /**
   * Run only from the loop in testCompareTypeConversions, with the attribute fixed at OPERATION so
   * that only the compare type varies. The two CompareType enums are matched by constant name,
   * e.g. filter EQ must become navigator EQ and come back as filter EQ.
   */
  public void testCompareTypeConversion(CompareType compareType) {
    // CONTAINS is skipped.
    if (compareType == CompareType.CONTAINS) {
      return;
    }

    // Test convertTo a single QueryPart
    Attribute attribute = Attribute.OPERATION;
    List<QueryPart> parts = converter.convertTo(
        Lists.newArrayList(new Filter(attribute.name(), compareType, attribute.name())));
    Assert.assertEquals(
        "Conversion of compare type \"" + compareType.name() + "\" to QueryPart resulted in invalid "
            + "length.",
        1, parts.size());
    Assert.assertEquals(
        "Conversion of compare type \"" + compareType.name() + "\" to QueryPart failed.",
        compareType.name(), parts.get(0).getCompareType().name());

    // Test convertFrom a single QueryPart
    QueryPart part = new QueryPart();
    part.setAttribute(attribute);
    // valueOf throws IllegalArgumentException if the navigator enum has no constant of the same
    // name, which fails the test at that compare type.
    part.setCompareType(
        com.wellerix.navigator.ipc.CompareType.valueOf(compareType.name()));
    part.setValue(attribute.name());

    Collection<Filter> filters = converter.convertFrom(Lists.newArrayList(part));
    Assert.assertEquals(
        "Conversion of compare type \"" + compareType.name() + "\" to Filter resulted in invalid "
            + "length.",
        1, filters.size());
    Assert.assertEquals(
        "Conversion of compare type \"" + compareType.name() + "\" to Filter failed.",
        compareType.name(), filters.iterator().next().getCompareType().name());
  }

  @Test
  public void testAttributeConversions() {
    // The first failing assertion ends the loop, so later constants are not checked in that run.
    Attribute[] attributes = Attribute.values();
    for (int i = 0, l = attributes.length; i < l; i++) {
      testAttributeConversion(attributes[i]);
    }
  }

  @Test
  public void testCompareTypeConversions() {
    CompareType[] compareTypes = CompareType.values();
    for (int i = 0, l = compareTypes.length; i < l; i++) {
      testCompareTypeConversion(compareTypes[i]);
    }
  }

  @Test
  public void testExtraValuesConversion() {
    // basically assert that an extra value always gets converted
    final String paramName = "myExtraFieldName";
    final String paramValue = "myExtraFieldValue";

    // Test convertTo a single QueryPart
    List<QueryPart> parts = converter.convertTo(
        Lists.newArrayList(new Filter(paramName,
            CompareType.EQ, paramValue)));
    Assert.assertEquals(1, parts.size());
    // The made-up property name lands as EXTRA_VALUE, with the name moved into the extra field
    // name and the value kept unchanged.
    Assert.assertEquals(Attribute.EXTRA_VALUE, parts.get(0).getAttribute());
    Assert.assertEquals(paramName, parts.get(0).getExtraFieldName());
    Assert.assertEquals(paramValue, parts.get(0).getValue());

    // Test convertFrom a single QueryPart
    QueryPart part = new QueryPart();
    part.setAttribute(Attribute.EXTRA_VALUE);
    part.setCompareType(
        com.wellerix.navigator.ipc.CompareType.EQ);
    // On the way back the extra field name, not the attribute, becomes the filter's property name.
    part.setExtraFieldName(paramName);
    part.setValue(paramValue);

    Collection<Filter> filters = converter.convertFrom(Lists.newArrayList(part));
    Assert.assertEquals(1, filters.size());
    Filter f = filters.iterator().next();
    // Only the property name is asserted here; value and compare type of the returned filter are
    // not checked.
    Assert.assertEquals(
        paramName, f.getPropertyName());
  }

}
