/*
 * Round-trips each kind of role getter through JSON and checks that the copy has the same concrete
 * class and is equal to the original.
 */
package com.wellerix.cmf.command.flow.work;

import com.wellerix.enterprise.JsonUtil2;

import org.junit.Assert;
import org.junit.Test;

public class CmdWorkRoleGetterTest {

  private void testJson(CmdWorkRoleGetter roleGetter) {
    Class<?> rgClass = roleGetter.getClass();

    String json = JsonUtil2.valueAsString(roleGetter);

    // Reading back into the runtime class makes the assertions below check that the getter's own
    // ID or key survives the trip.
    Object fromJson = JsonUtil2.valueFromString(rgClass, json);

    Assert.assertEquals(roleGetter.getClass(), fromJson.getClass());
    // Equality relies on the getter classes' equals methods.
    Assert.assertEquals(roleGetter, fromJson);
  }

  // CmdWorkRoleGetterById
  @Test
  public void testCmdWorkRoleGetterById() {
    testJson(new CmdWorkRoleGetterById(5L));
  }

  // CmdWorkRoleGetterByKey
  @Test
  public void testCmdWorkRoleGetterByKey() {
    testJson(new CmdWorkRoleGetterByKey("__KEY__"));
  }

}
