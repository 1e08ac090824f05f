/*
 * Tests for DbRoleStalenessStatus. One test persists a host, a service and a role inside
 * runInTransaction and checks the status the role exposes. The other builds statuses on two
 * unpersisted roles and checks how equality treats the role and the status value.
 */
package com.wellerix.cmf.model;

import javax.persistence.EntityManager;

import org.junit.Assert;
import org.junit.Test;

/**
 * Unit test for {@link DbRoleStalenessStatus}.
 */
public class DbRoleStalenessStatusTest extends DbBaseTest {

    /**
     * Test that a new {@link DbRoleStalenessStatus} is initialized
     * properly when added to a new role.
     */
    @Test
    public void testInitialization() {
        runInTransaction(new RunnableWithEM() {
            @Override
            public void run(EntityManager em) {
                DbHost h = new DbHost("host1", "host1", "1.1.1.1", "/default");
                em.persist(h);
                DbService s = new DbService("s1", "st1");
                em.persist(s);
                DbRole r = new DbRole("r1", "rt1");
                s.addRole(r);
                h.addRole(r);
                // Only the host and the service are passed to persist, yet the role is expected to
                // have an id afterwards, so saving the role depends on it having been added to s
                // before s is persisted.
                em.persist(s);

                // Test!
                DbRoleStalenessStatus rss = r.getStalenessStatus();
                Long roleId = r.getId();
                Assert.assertNotNull(roleId);
                // The status is expected to carry the same id as its role rather than an id of its
                // own.
                Assert.assertEquals(roleId, rss.getId());
                Assert.assertEquals(ConfigStalenessStatus.FRESH, rss.getStatus());
            }
        });
    }

    /**
     * Test that equals of {@link DbRoleStalenessStatus} works.
     */
    @Test
    public void testEquals() {
        DbRole r1 = new DbRole("r1", "rt1");
        DbRole r2 = new DbRole("r2", "rt1");
        DbRoleStalenessStatus rsiFreshSameRole = new DbRoleStalenessStatus(r1);
        rsiFreshSameRole.setStatus(ConfigStalenessStatus.FRESH);
        DbRoleStalenessStatus rsiStaleSameRole = new DbRoleStalenessStatus(r1);
        rsiStaleSameRole.setStatus(ConfigStalenessStatus.STALE);
        DbRoleStalenessStatus rsiFreshDiffRole = new DbRoleStalenessStatus(r2);
        rsiFreshDiffRole.setStatus(ConfigStalenessStatus.FRESH);

        // Two statuses on r1 compare equal even though one is FRESH and one is STALE, so equality
        // ignores the status value and follows the role.
        Assert.assertEquals(rsiFreshSameRole, rsiStaleSameRole);
        Assert.assertNotEquals(rsiFreshSameRole, rsiFreshDiffRole);
        Assert.assertNotEquals(rsiStaleSameRole, rsiFreshDiffRole);
    }
}
