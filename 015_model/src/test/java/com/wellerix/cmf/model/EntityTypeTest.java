/*
 * Checks that each listed entity type survives a JSON round trip as the same instance, and that an
 * unknown JSON name is rejected.
 */
package com.wellerix.cmf.model;

import static org.junit.Assert.assertSame;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Test;

public class EntityTypeTest {

  /** Every entity type, for tests that cover each of them. */
  public static final List<EntityType<?>> ALL = ImmutableList.<EntityType<?>>of(
      EntityType.CLUSTER, EntityType.SERVICE, EntityType.ROLE, EntityType.HOST,
      EntityType.PROCESS, EntityType.CLIENTCONFIG, EntityType.ROLE_CONFIG_GROUP,
      EntityType.GLOBAL);

  @Test
  public void testJsonRoundTrip() {
    for (EntityType<?> type : ALL) {
      // assertSame checks identity, not just equality, because TypedDbBaseId.equals compares types
      // with ==.
      assertSame(type, EntityType.fromJson(type.toJson()));
    }
  }

  /**
   * fromJson must throw IllegalArgumentException for a name that no type has.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testUnknownJson() {
    EntityType.fromJson("NO_SUCH_TYPE");
  }
}
