/*
 * Tests ParcelIdentity, which parses and builds parcel file names of the form
 * product-version-distro.parcel and, for diffs, product-baseVersion-version-distro.diff. The
 * parsing tests go through filename or url, and the building tests through the parcel and diff
 * factories. testInvalid pairs isValid with filename, so the two must agree on every rejected
 * name.
 */
package com.wellerix.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.CDHResources;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class ParcelIdentityTest {

    @Test
    public void testParcelIdentityString() {
        ParcelIdentity identity = ParcelIdentity.filename("CDH-4.1.0-el5.parcel");
        assertEquals("CDH", identity.getProduct());
        assertEquals("4.1.0", identity.getVersion());
        assertEquals(CDHResources.Distro.RHEL5, identity.getDistro());
        assertFalse(identity.isDiff());

        // For a diff the first version is the base, and the second is what getVersion returns.
        identity = ParcelIdentity.filename("CDH-4.1.0-4.2.0-el5.diff");
        assertEquals("CDH", identity.getProduct());
        assertEquals("4.2.0", identity.getVersion());
        assertEquals("4.1.0", identity.getBaseVersion());
        assertEquals(CDHResources.Distro.RHEL5, identity.getDistro());
        assertTrue(identity.isDiff());
    }

    @Test
    public void testEmbeddedDashes() {
        // The test expects the product to end at the first dash and the distro to sit just before
        // the suffix, with everything in between, dashes included, kept as the version.
        ParcelIdentity identity = ParcelIdentity.filename(
                "CDH-4.2.0-1cdh4.2.0.p0.53-el5.parcel");
        assertEquals("CDH", identity.getProduct());
        assertEquals("4.2.0-1cdh4.2.0.p0.53", identity.getVersion());
        assertEquals(CDHResources.Distro.RHEL5, identity.getDistro());
        assertFalse(identity.isDiff());

        identity = ParcelIdentity.filename(
                "CDH-4.2.0-1cdh4.2.0.p0.53-4.2.0-1cdh4.2.0.p1+funky.53-el5.diff");
        assertEquals("CDH", identity.getProduct());
        assertEquals("4.2.0-1cdh4.2.0.p1+funky.53", identity.getVersion());
        assertTrue(identity.isDiff());
        assertEquals(CDHResources.Distro.RHEL5, identity.getDistro());
    }

    /**
     * Each name must be refused both by isValid, which returns false, and by filename, which
     * throws IllegalArgumentException; Assert.fail reports a name that parses.
     */
    private void testInvalid(String name) {
        assertFalse(ParcelIdentity.isValid(name));
        try {
            ParcelIdentity.filename(name);
            Assert.fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Test
    public void testInvalidParcelName() {
        testInvalid("someRandomString");
    }

    @Test
    public void testMissingSuffix() {
        testInvalid("CDH-4.1.0-el5");
    }

    @Test
    public void testIncorrectSuffix() {
        testInvalid("CDH-4.1.0-el5.blah");
    }

    @Test
    public void testTooFewElements() {
        testInvalid("CDH-4.1.0.parcel");
    }

    @Test
    public void testBadDiff() {
        // Three plain versions before the distro are rejected, while the dashed diff above, which
        // has more dashes, is accepted, so the number of dashes alone does not decide validity.
        testInvalid("CDH-4.1.0-4.2.0-4.3.0-el5.diff");
    }

    @Test
    public void testBadDiff2() {
        // A diff suffix with only one version is refused, because a diff needs both a base and a
        // target.
        testInvalid("CDH-4.1.0-el5.diff");
    }

    @Test
    public void testUnknownDistro() {
        // The distro tag must map to a known CDHResources.Distro value.
        testInvalid("CDH-4.5.0-karmic.parcel");
    }

    @Test
    public void testParcelIdentityURL() throws IllegalArgumentException {
        // The parsed fields equal those from the bare file name in the first test, so only the
        // file name at the end of the URL is used.
        ParcelIdentity identity = ParcelIdentity.url(
                "http://localhost/CDH-4.1.0-el5.parcel");
        assertEquals("CDH", identity.getProduct());
        assertEquals("4.1.0", identity.getVersion());
        assertEquals(CDHResources.Distro.RHEL5, identity.getDistro());
        assertFalse(identity.isDiff());
    }

    @Test
    public void testGetFileName() {
        // Building reverses parsing: each Distro writes its short tag (lucid, squeeze), and a diff
        // puts the base version before the target.
        assertEquals("CDH-1.0-lucid.parcel",
                ParcelIdentity.parcel("CDH", "1.0", CDHResources.Distro.UBUNTU_LUCID).
                        getFileName());
        assertEquals("FOO-9.0-10.0-squeeze.diff",
                ParcelIdentity.diff("FOO", "9.0", "10.0", CDHResources.Distro.DEBIAN_SQUEEZE).
                        getFileName());
    }

    @Test
    public void testMatch() {
        assertFalse(ParcelIdentity.parcel("CDH", "1.0", CDHResources.Distro.UBUNTU_LUCID).
                match("ABC", "1.0"));
        assertFalse(ParcelIdentity.parcel("CDH", "1.0", CDHResources.Distro.UBUNTU_LUCID).
                match("CDH", "2.0"));
        assertTrue(ParcelIdentity.parcel("CDH", "1.0", CDHResources.Distro.UBUNTU_LUCID).
                match("CDH", "1.0"));

        // A diff matches on its target version only, so asking about its base version gives false.
        assertFalse(ParcelIdentity.diff("CDH", "1.0", "1.1", CDHResources.Distro.UBUNTU_LUCID).
                match("CDH", "1.0"));
        assertTrue(ParcelIdentity.diff("CDH", "1.0", "1.1", CDHResources.Distro.UBUNTU_LUCID).
                match("CDH", "1.1"));
    }

    @Test
    public void testFileNameComparator() {
        final String BASE1 = "foo-7.0-el6.parcel";
        final String DIFF1 = "foo-7.0-7.1-el6.diff";
        final String BASE2 = "bar-5.0.0-el6.parcel";
        final String DIFF2 = "bar-5.0.0-5.0.8-el6.diff";

        List<String> filenames = Lists.newArrayList(DIFF2, DIFF1, BASE1, BASE2);
        // The input starts with the diffs; the expected order puts both parcels ahead of both
        // diffs and, within each kind, the bar name ahead of foo.
        Collections.sort(filenames, ParcelIdentity.FILENAMES_CMP);

        assertEquals(BASE2, filenames.get(0));
        assertEquals(BASE1, filenames.get(1));
        assertEquals(DIFF2, filenames.get(2));
        assertEquals(DIFF1, filenames.get(3));
    }
}
