/*
 * Checks that TypedDbBaseId serializes, for every entity type in EntityTypeTest.ALL, to JSON
 * containing that type's JSON form and reads back equal, and that two ids built from the same
 * number and type are equal.
 */
package com.wellerix.cmf.model;

import com.wellerix.enterprise.JsonUtil2;

import org.junit.Assert;
import org.junit.Test;

public class TypedDbBaseIdTest {

  @Test
  public void testSerialize() {
    for (EntityType<?> type : EntityTypeTest.ALL) {
      TypedDbBaseId id = TypedDbBaseId.of(123L, type);

      // Verify serialized form is sensible
      String json = JsonUtil2.valueAsString(id);
      Assert.assertTrue(json.contains(type.toJson()));

      // Verify round-trip
      TypedDbBaseId deser = JsonUtil2.valueFromString(TypedDbBaseId.class, json);
      Assert.assertEquals(id, deser);
    }
  }

  @Test
  public void testEquals() {
    Assert.assertEquals(TypedDbBaseId.of(3L, EntityType.HOST),
        TypedDbBaseId.of(3L, EntityType.HOST));
  }

}
