/*
 * Checks that AutoCompleteFilterDefinition hands back the display name, property name, comparison
 * list and value URI given to its constructor. Each getter result is compared with equals against
 * the local it came from, so a getter that swapped two values would fail.
 */
package com.wellerix.server.filter;

import com.wellerix.filter.CompareType;
import com.google.common.collect.Lists;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class AutoCompleteFilterDefinitionTest {

  @Test
  public void test() throws URISyntaxException {

    final String displayName = "disp";
    final String propertyName = "prop";
    final List<CompareType> compareTypes = Lists.newArrayList(
        CompareType.EQ, CompareType.GT);
    // new URI("test") parses as a relative URI with only a path, which is enough because only
    // equality is checked.
    final URI valueUri = new URI("test");

    AutoCompleteFilterDefinition fd = new AutoCompleteFilterDefinition(
        displayName, propertyName, compareTypes, valueUri);

    Assert.assertEquals(displayName, fd.getDisplayName());
    Assert.assertEquals(propertyName, fd.getPropertyName());
    Assert.assertEquals(compareTypes, fd.getCompareTypes());
    Assert.assertEquals(valueUri, fd.getValueUri());
  }
}
