/*
 * Unit tests for ParcelClusterUpgradeStatus, which records which product versions need a cluster
 * upgrade. One test writes the private set directly through reflection to check the lookup on its
 * own. The others build the status through the static of factory from a mocked cluster and a
 * mocked UpgradeHandlerRegistry, and the registry's checkAvailability answer decides whether a
 * version ends up in that set. MockitoJUnitRunner creates fresh mocks and a freshly injected
 * status before each test, so stubbing in one test does not carry into the next.
 */
package com.wellerix.parcel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry.UpgradeAvailability;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry.UpgradeType;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ParcelClusterUpgradeStatusTest {
    @Mock
    private DbCluster dbCluster;

    @Mock
    private UpgradeHandlerRegistry uhr;

    /**
     * Mockito builds this instance and injects the mocks above where it can; only the
     * reflection-based tests use it.
     */
    @InjectMocks
    private ParcelClusterUpgradeStatus status;

    private final ProductVersion pv1 = new ProductVersion("CDH", "4.0.0");
    private final ProductVersion pv2 = new ProductVersion("CDH", "4.2.1");
    private final ProductVersion pv3 = new ProductVersion("CDH", "4.3.1");
    private final ProductVersion pv4 = new ProductVersion("FOOBAR", "4.3.1");
    private final Set<ProductVersion> pvs = ImmutableSet.of(pv1, pv2, pv3);

    @Test
    public void testClusterNeedsUpgrading() {
        // Because the field is written by name, renaming the private field breaks this test at run
        // time rather than at compile time.
        TestUtils.setPrivateField("parcelsNeedingUpgrade", ImmutableSet.of(pv1), status,
                ParcelClusterUpgradeStatus.class);

        assertTrue(status.clusterNeedsUpgrading(pv1));
        // pv2 has the same product as pv1 but a different version, so membership depends on the
        // whole product version, not the product alone.
        assertFalse(status.clusterNeedsUpgrading(pv2));
    }

    @Test(expected = NullPointerException.class)
    public void testClusterNeedsUpgradingNull() {
        // A null version is expected to throw NullPointerException rather than return false.
        status.clusterNeedsUpgrading(null);
    }

    @Test
    public void testContruction() {
        // Need to mock everythings so that UpgradeHandlerRegistry's
        // checkAvailibily is called.
        doReturn(CdhReleases.CDH4_0_0).when(dbCluster).getCdhVersion();

        // Each pass re-stubs checkAvailability to return an answer of the current type and then
        // builds a new status, so every UpgradeType value goes through the factory once.
        for (UpgradeType type : UpgradeType.values()) {
            UpgradeAvailability avail =
                    Mockito.mock(UpgradeAvailability.class);

            when(avail.getType()).thenReturn(type);
            when(avail.getReason()).thenReturn(MessageWithArgs.of("foo"));

            when(uhr.checkAvailability(Mockito.any(Release.class),
                    Mockito.any(Release.class))).thenReturn(avail);

            ParcelClusterUpgradeStatus aStatus =
                    ParcelClusterUpgradeStatus.of(dbCluster, pvs, uhr);

            // NO_CHANGE, DOWNGRADE and ERROR must leave pv1 out of the upgrade set, while
            // MAINTENANCE, UPGRADE and NEW_SERVICE must put it in; a type missing from this switch
            // falls through with no assertion.
            switch (type) {
            case NO_CHANGE:
            case DOWNGRADE:
            case ERROR:
                assertFalse(aStatus.clusterNeedsUpgrading(pv1));
                break;
            case MAINTENANCE:
            case UPGRADE:
            case NEW_SERVICE:
                assertTrue(aStatus.clusterNeedsUpgrading(pv1));
                break;
            }
        }
    }

    @Test
    public void testConstructionNoHandlers() {
        // Need to mock everythings so that UpgradeHandlerRegistry's
        // checkAvailibily is called.
        doReturn(CdhReleases.CDH4_0_0).when(dbCluster).getCdhVersion();
        // getReason is left unstubbed, so the mock returns null; the test passes as long as the
        // factory does not throw on a NO_CHANGE answer with no reason.
        UpgradeAvailability avail = Mockito.mock(UpgradeAvailability.class);
        when(avail.getType()).thenReturn(UpgradeType.NO_CHANGE);
        doReturn(avail).when(uhr).checkAvailability(Mockito.any(Release.class),
                Mockito.any(Release.class));
        ParcelClusterUpgradeStatus.of(dbCluster, pvs, uhr);
    }

    @Test
    public void testConstructionSkipProduct() {
        // pv4 carries a product other than CDH, and the factory must skip it without touching the
        // cluster or the registry, which verifyZeroInteractions checks on both mocks.
        Set<ProductVersion> pvs = ImmutableSet.of(pv4);
        ParcelClusterUpgradeStatus aStatus =
                ParcelClusterUpgradeStatus.of(dbCluster, pvs, uhr);
        assertFalse(aStatus.clusterNeedsUpgrading(pv4));
        verifyZeroInteractions(uhr, dbCluster);
    }
}
