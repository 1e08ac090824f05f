/*
 * Tests InheritedValueInfo's two factory methods and its masked copy. A default value has no
 * source display name, an inherited one keeps its source, and masking swaps the value for six
 * asterisks while the default flag stays as it was.
 */
package com.wellerix.server.web.cmf;

import org.junit.Assert;
import org.junit.Test;

public class InheritedValueInfoTest {

  @Test
  public void testCreateDefaultValueInfo() {
    // createForDefaultValue sets the default flag and leaves the source display name null.
    InheritedValueInfo info = InheritedValueInfo.createForDefaultValue("foo_value");
    Assert.assertEquals("foo_value", info.getInheritedValue());
    Assert.assertTrue(info.isDefault());
    Assert.assertNull(info.getSourceDisplayName());
  }

  @Test
  public void testCreateInheritedValueInfo() {
    InheritedValueInfo info = InheritedValueInfo.createForInheritedValue("foo_value", "bar_name");
    Assert.assertEquals("foo_value", info.getInheritedValue());
    Assert.assertFalse(info.isDefault());
    Assert.assertEquals("bar_name", info.getSourceDisplayName());
  }

  @Test
  public void testCreateMaskedDefaultInfo() {
    InheritedValueInfo info = InheritedValueInfo.createForDefaultValue("foo_value");
    // The masked copy keeps the default flag and the null source, so only the shown value changes.
    InheritedValueInfo maskedInfo = InheritedValueInfo.createMaskedCopy(info);
    Assert.assertEquals("******", maskedInfo.getInheritedValue());
    Assert.assertTrue(maskedInfo.isDefault());
    Assert.assertNull(maskedInfo.getSourceDisplayName());
  }

  @Test
  public void testCreateMaskedInheritedInfo() {
    InheritedValueInfo info = InheritedValueInfo.createForInheritedValue("foo_value", "bar_name");
    // For an inherited value the masked copy also stays non-default, and its value is the same
    // fixed mask whatever the original was.
    InheritedValueInfo maskedInfo = InheritedValueInfo.createMaskedCopy(info);
    Assert.assertEquals("******", maskedInfo.getInheritedValue());
    Assert.assertFalse(maskedInfo.isDefault());
    Assert.assertEquals("bar_name", info.getSourceDisplayName());
  }
}
