package com.wellerix.cmf.model;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test case for maintenance mode.
 */
public class MaintenanceModeTest {
  @Test
  public void testBasic() {
    // Create the basic object
    DbRole role = new DbRole("bar", "barType");
    // Maintenance mode starts off, with no owners, for the given role.
    MaintenanceMode mm = MaintenanceMode.off(role);
    Assert.assertEquals(role, mm.getTarget());
    Assert.assertFalse(mm.isOn());
    Assert.assertFalse(mm.isEffectivelyOn());

    // Add a host owner
    DbHost host = new DbHost("host1", "host1", "1.1.1.1", "/default");
    // Any owner turns it effectively on, but only the target itself as owner turns it on.
    addOwner(mm, host);
    Assert.assertFalse(mm.isOn());
    Assert.assertTrue(mm.isEffectivelyOn());

    // Add a cluster owner
    DbCluster cluster = new DbCluster("cdh4", 4l);
    addOwner(mm, cluster);
    Assert.assertFalse(mm.isOn());
    Assert.assertTrue(mm.isEffectivelyOn());

    // Add a service owner
    DbService service = new DbService("foo", "fooType");
    addOwner(mm, service);
    Assert.assertFalse(mm.isOn());
    Assert.assertTrue(mm.isEffectivelyOn());

    // Add a role owner
    addOwner(mm, role);
    // Adding the target role as its own owner is what makes isOn true.
    Assert.assertTrue(mm.isOn());
    Assert.assertTrue(mm.isEffectivelyOn());

    // Check that each owner's entity type matches the owner
    for (Maintainable owner : mm.getOwners()) {
      Assert.assertNotNull(owner);
      Assert.assertNotNull(owner.getEntityType());
      // Throws ClassCastException if an owner's reported entity type does not match its class.
      owner.getEntityType().cast(owner);
    }
  }

  /**
   * Each owner must be added exactly once, kept, and leave the mode effectively on.
   */
  private void addOwner(MaintenanceMode mm, Maintainable owner) {
    int numOwners = mm.getOwners().size();
    mm.addOwner(owner);
    Assert.assertTrue(mm.isEffectivelyOn());
    Assert.assertEquals(numOwners + 1, mm.getOwners().size());
    Assert.assertTrue(mm.getOwners().contains(owner));
  }
}
