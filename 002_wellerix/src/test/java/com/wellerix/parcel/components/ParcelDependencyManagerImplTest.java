package com.wellerix.parcel.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.parcel.ParcelDependencyManager.RelationType;
import com.wellerix.parcel.ParcelException;
import com.wellerix.parcel.ParcelRelationsException;
import com.wellerix.parcel.ParcelRelationsException.Violation;
import com.wellerix.parcel.components.ParcelDependencyManagerImpl.Operator;
import com.wellerix.parcel.components.ParcelDependencyManagerImpl.ProductVersionRange;
import com.google.common.collect.BoundType;
import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ParcelDependencyManagerImplTest {
  private final static VersionString VERSION_4_2 = VersionString.of("4.2");
  private final static VersionString VERSION_4_3 = VersionString.of("4.3");

  private ParcelDependencyManagerImpl pdm;

  @Mock
  private DbCluster cluster;

  @Mock
  private ScmParamTrackerStore scmParamTrackerStore;

  private static final DbRelease CDH_5_0 = new DbRelease("CDH", "5.0");
  private static final DbRelease CDH_5_7_9 = new DbRelease("CDH", "5.7.9");
  private static final DbRelease CDH_5_9 = new DbRelease("CDH", "5.9");
  private static final DbRelease CDH_5_11 = new DbRelease("CDH", "5.11");
  private static final DbRelease CDH_4_4 = new DbRelease("CDH", "4.4");
  private static final DbRelease CDH_4_2 = new DbRelease("CDH", "4.2");
  private static final DbRelease CDH_4_1 = new DbRelease("CDH", "4.1");
  private static final DbRelease IMPALA_1_1 = new DbRelease("IMPALA", "1.1");
  /**
   * A version far above anything else, used so IMPALA ends up in a replace relation with CDH 5.0
   * whichever side is active.
   */
  private static final DbRelease IMPALA_FAR_FUTURE =
      new DbRelease("IMPALA", "99.1");
  /**
   * The constant is named 1_2 but the version is "1.0"; assertions compare the object itself, so
   * the name never affects a result.
   */
  private static final DbRelease SOLR_1_2 = new DbRelease("SOLR", "1.0");
  /**
   * The version carries a build suffix after the dash; testIgnoringBuildInVersion shows that range
   * matching ignores such a suffix.
   */
  private static final DbRelease HADOOP_LZO_P24 =
  new DbRelease("HADOOP_LZO", "0.4.15-1.gplextras.p0.24");
  private static final DbRelease FOO_2_0 = new DbRelease("FOO", "2.0");

  private final DbRelease a_1_0 = new DbRelease("A", "1.0");
  private final DbRelease dep_a_1_0 = new DbRelease("DEP_A", "1.0");
  private final DbRelease a_2_0 = new DbRelease("A", "2.0");
  private final DbRelease dep_a_2_0 = new DbRelease("DEP_A", "2.0");
  private final DbRelease a_3_0 = new DbRelease("A", "3.0");

  private final DbRelease spark2_0_45 = new DbRelease("SPARK2", "0.45");

  private final DbRelease b_1_0 = new DbRelease("B", "1.0");
  private final DbRelease conf_b_1_0 = new DbRelease("CONF_B", "1.0");
  private final DbRelease b_2_0 = new DbRelease("B", "2.0");
  private final DbRelease conf_b_2_0 = new DbRelease("CONF_B", "2.0");
  private final DbRelease b_3_0 = new DbRelease("B", "3.0");

  private final DbRelease c_1_0 = new DbRelease("C", "1.0");
  private final DbRelease hmm_c_1_0 = new DbRelease("HMM_C", "1.0");
  private final DbRelease c_2_0 = new DbRelease("C", "2.0");
  private final DbRelease hmm_c_2_0 = new DbRelease("HMM_C", "2.0");
  private final DbRelease c_3_0 = new DbRelease("C", "3.0");

  @Before
  public void setup() {
    // Stubs the relation-validation switch to true so the checks under test are on;
    // scmParamTrackerStore is never handed to pdm here, so this stub only applies if the manager
    // reaches the same store on its own.
    when(scmParamTrackerStore.get(ScmParams.PARCEL_RELATION_VALIDATION))
        .thenReturn(true);
    // A new manager for every test, so no state carries over between tests through pdm.
    pdm = new ParcelDependencyManagerImpl();

    // Instance fields are rebuilt per test, so these relation strings start fresh each time even
    // though some tests overwrite depends, conflicts or replaces on the shared releases.
    dep_a_1_0.setDepends("A (= 1.0)");
    dep_a_2_0.setDepends("A (= 2.0)");

    // Two ranges that leave out exactly one version, so conf_b_1_0 conflicts with every B except
    // 1.0. The second bound is written "1.0." with a trailing dot; testInverseConflicts expects
    // B(2.0) to hit this second range, at index 1.
    conf_b_1_0.setConflicts("B (<< 1.0), B (>> 1.0.)");
    conf_b_2_0.setConflicts("B (<< 2.0), B (>> 2.0.)");

    // Depends on C 1.0 and conflicts with anything above it, so activating C(2.0) breaks both
    // relations at once; testBothDependsAndConflicts relies on that.
    hmm_c_1_0.setDepends("C (= 1.0)");
    hmm_c_1_0.setConflicts("C (>> 1.0)");
    hmm_c_2_0.setDepends("C (= 2.0)");
    hmm_c_2_0.setConflicts("C (>> 2.0)");
  }

  /**
   * Tests that given: activated products: A(1.0), candidate to activate:
   * dep_a_2_0, meaning: a product that depends on version 2 of A, it is not
   * possible to activate product candidate as it depends on the non-activated
   * version 2 of A that was not requested to be activated.
   */
  @Test
  public void testDependsNotResolvable() throws ParcelException {
    // Activated and managed are the same single set, so no other A release is available to switch
    // to and the violation cannot be resolved.
    mockActivatedManagedReleases(ImmutableSet.of(a_1_0));
    try {
      pdm.validateDependenciesForActivation(cluster, dep_a_2_0);
      fail();
    } catch (ParcelRelationsException e) {
      assertFalse(e.getViolations().isEmpty());
      Violation violation = e.getViolations().get(0);
      assertEquals(RelationType.DEPENDS, violation.getType());
      assertEquals(dep_a_2_0, violation.getRelationOwner());
      assertEquals(
          ProductVersionRange.parse(dep_a_2_0.getDepends()).get(0),
          violation.getRelation());
      assertEquals("message.parcel.relation.dependencyNotSatisfied",
          violation.getMessage().messageId);
      // Not resolvable because A(2.0) is not among the managed releases, so no plan can satisfy
      // the dependency.
      assertFalse(e.isResolvable());
    }
  }

  /**
   * Tests that given: activated products: A(1.0), managed: A(2.0), candidate to
   * activate: dep_a_2_0, meaning: a product that depends on version 2 of A, it
   * is possible to activate product candidate after A(2.0) gets activated.
   */
  @Test
  public void testDependsResolvable() throws ParcelException {
    // Here A(2.0) is managed but not activated, which is what makes the same violation resolvable,
    // unlike testDependsNotResolvable.
    when(cluster.getManagedReleases()).thenReturn(ImmutableSet.of(a_2_0, a_1_0));
    when(cluster.getActivatedReleases()).thenReturn(ImmutableSet.of(a_1_0));
    try {
      pdm.validateDependenciesForActivation(cluster, dep_a_2_0);
      fail();
    } catch (ParcelRelationsException e) {
      assertFalse(e.getViolations().isEmpty());
      Violation violation = e.getViolations().get(0);
      assertEquals(RelationType.DEPENDS, violation.getType());
      assertEquals(dep_a_2_0, violation.getRelationOwner());
      assertEquals(
          ProductVersionRange.parse(dep_a_2_0.getDepends()).get(0),
          violation.getRelation());
      assertEquals("message.parcel.relation.dependencyNotSatisfied",
          violation.getMessage().messageId);
      assertTrue(e.isResolvable());
      // The plan swaps the active A: 1.0 goes down and 2.0 comes up in its place.
      assertEquals(ImmutableSet.of(a_1_0), e.getToDeactivate());
      assertEquals(ImmutableSet.of(a_2_0), e.getToActivate());
    }
  }

  /**
   * Tests that given: activated products: dep_a_1_0 (needs version 1 of A)
   * candidate to activate: A(2.0) meaning: activated product is not satisfied
   * if current candidate is activated, candidate cannot be activated without
   * dep_a_1_0 being deactivated.
   */
  @Test
  public void testInverseDepends() throws ParcelException {
    mockActivatedManagedReleases(ImmutableSet.of(dep_a_1_0));
    try {
      pdm.validateDependenciesForActivation(cluster, a_2_0);
      fail();
    } catch (ParcelRelationsException e) {
      assertFalse(e.getViolations().isEmpty());
      Violation violation = e.getViolations().get(0);
      assertEquals(RelationType.DEPENDS, violation.getType());
      assertEquals(dep_a_1_0, violation.getRelationOwner());
      assertEquals(
          ProductVersionRange.parse(dep_a_1_0.getDepends()).get(0),
          violation.getRelation());
      assertEquals("message.parcel.relation.dependencyNotSatisfied",
          violation.getMessage().messageId);
      // Resolving means taking the dependent release down; the candidate A(2.0) is not included in
      // toActivate.
      assertTrue(e.isResolvable());
      assertEquals(ImmutableSet.of(dep_a_1_0), e.getToDeactivate());

      assertEquals(ImmutableSet.of(), e.getToActivate());
    }
  }

  /**
   * Tests that given: activated products: B(1.0) candidate to activate:
   * conf_b_2_0 (can't have any B other than 2.0 active at the same time)
   * meaning: candidate product conflicts with activated product.
   */
  @Test
  public void testConflicts() throws ParcelException {
    mockActivatedManagedReleases(ImmutableSet.of(b_1_0));
    try {
      pdm.validateDependenciesForActivation(cluster, conf_b_2_0);
      fail();
    } catch (ParcelRelationsException e) {
      assertFalse(e.getViolations().isEmpty());
      Violation violation = e.getViolations().get(0);
      assertEquals(RelationType.CONFLICTS, violation.getType());
      assertEquals(conf_b_2_0, violation.getRelationOwner());
      // For conflicts the offender is the release that falls inside the conflicting range, while
      // the relation owner is the release that declared it.
      assertEquals(b_1_0, violation.getOffender());
      assertEquals(
          ProductVersionRange.parse(conf_b_2_0.getConflicts()).get(0),
          violation.getRelation());
      assertEquals("message.parcel.relation.explicitConflict",
          violation.getMessage().messageId);
      assertTrue(e.isResolvable());
      assertEquals(ImmutableSet.of(b_1_0), e.getToDeactivate());
      assertEquals(ImmutableSet.of(), e.getToActivate());
    }
  }

  @Test
  /**
   * Tests that given: activated products: conf_b_1_0 (can't have any B other
   * than 1.0 active at the same time) candidate to activate: B(2.0) meaning:
   * activated product conflicts with candidate product. Candidate product
   * can't be activated at the same time.
   */
  public void testInverseConflicts() throws ParcelException {
    mockActivatedManagedReleases(ImmutableSet.of(conf_b_1_0));
    try {
      pdm.validateDependenciesForActivation(cluster, b_2_0);
      fail();
    } catch (ParcelRelationsException e) {
      assertFalse(e.getViolations().isEmpty());
      Violation violation = e.getViolations().get(0);
      assertEquals(RelationType.CONFLICTS, violation.getType());
      assertEquals(conf_b_1_0, violation.getRelationOwner());
      assertEquals(b_2_0, violation.getOffender());
      // Index 1 is the "(>> 1.0.)" range, because B 2.0 is above 1.0; index 0 would be the "<<"
      // range.
      assertEquals(
          ProductVersionRange.parse(conf_b_1_0.getConflicts()).get(1),
          violation.getRelation());
      assertEquals("message.parcel.relation.explicitConflict",
          violation.getMessage().messageId);
      assertTrue(e.isResolvable());
      assertEquals(ImmutableSet.of(conf_b_1_0), e.getToDeactivate());
      assertEquals(ImmutableSet.of(), e.getToActivate());
    }
  }

  /**
   * Tests that given: activated products: A(1.0) candidate to activate: B(1.0) meaning
   * that the candidate product is deemed upgrade of activated product, so the
   * activated product must be deactivated before candidate product can be activated.
   */
  @Test
  public void testReplaces() throws ParcelException {
    b_1_0.setReplaces("A (= 1.0)");
    mockActivatedManagedReleases(ImmutableSet.of(a_1_0));
    try {
      pdm.validateDependenciesForActivation(cluster, b_1_0);
      fail();
    } catch (ParcelRelationsException e) {
      assertFalse(e.getViolations().isEmpty());
      Violation violation = e.getViolations().get(0);
      assertEquals(RelationType.REPLACES, violation.getType());
      assertEquals(b_1_0, violation.getRelationOwner());
      assertEquals(a_1_0, violation.getOffender());
      assertEquals(
          ProductVersionRange.parse(b_1_0.getReplaces()).get(0),
          violation.getRelation());
      assertEquals("message.parcel.relation.replaceConflict",
          violation.getMessage().messageId);
      assertTrue(e.isResolvable());
      assertEquals(ImmutableSet.of(a_1_0), e.getToDeactivate());
      // The candidate itself shows up in toActivate for a replace, unlike a plain conflict, where
      // toActivate stays empty.
      assertEquals(ImmutableSet.of(b_1_0), e.getToActivate());
    }
  }

  /**
   * As with testInverseConflicts, the javadoc here comes after the annotation.
   */
  @Test
  /**
   * Tests that given: activated products: A(1.0) candidate to activate: b_1_0
   * meaning that the activated product replaces the candidate product, so the
   * candidate cannot be activated.
   */
  public void testInverseReplaces() throws ParcelException {
    a_1_0.setReplaces("B (= 1.0)");
    mockActivatedManagedReleases(ImmutableSet.of(a_1_0));
    try {
      pdm.validateDependenciesForActivation(cluster, b_1_0);
      fail();
    } catch (ParcelRelationsException e) {
      assertFalse(e.getViolations().isEmpty());
      Violation violation = e.getViolations().get(0);
      assertEquals(RelationType.REPLACES, violation.getType());
      assertEquals(a_1_0, violation.getRelationOwner());
      assertEquals(b_1_0, violation.getOffender());
      assertEquals(
          ProductVersionRange.parse(a_1_0.getReplaces()).get(0),
          violation.getRelation());
      assertEquals("message.parcel.relation.replaceConflict",
          violation.getMessage().messageId);
      // The active release replaces the candidate, so no plan can fix it; the only way out would
      // be to give up the candidate.
      assertFalse(e.isResolvable());
    }
  }

  /**
   * Tests that given: activated products: A(1.0) and B(1.0), where B replaces A, candidate to
   * activate: C(1.0), the plan deactivates A and leaves the activated B as it is.
   */
  @Test
  public void testReplacesByActivatedOwner() throws ParcelException {
    b_1_0.setReplaces("A (= 1.0)");
    mockActivatedManagedReleases(ImmutableSet.of(a_1_0, b_1_0));
    try {
      pdm.validateDependenciesForActivation(cluster, c_1_0);
      fail();
    } catch (ParcelRelationsException e) {
      assertTrue(e.isResolvable());
      assertEquals(ImmutableSet.of(a_1_0), e.getToDeactivate());
      assertEquals(ImmutableSet.of(), e.getToActivate());
    }
  }

  /**
   * Tests that given: activated products: hmm_c_1_0 candidate to activate: c_2_0
   * meaning that the activated product depends on a different version of C
   * than C(2.0), also, it conflicts with the product version under
   * consideration.
   */
  @Test
  public void testBothDependsAndConflicts() throws ParcelException {
    mockActivatedManagedReleases(ImmutableSet.of(hmm_c_1_0));
    try {
      pdm.validateDependenciesForActivation(cluster, c_2_0);
      fail();
    } catch (ParcelRelationsException e) {
      assertFalse(e.getViolations().isEmpty());
      // The list of violations needs to stay consistent: first the dependency,
      // then the conflict.
      assertEquals(e.getViolations().toString(), 2, e.getViolations().size());
      Violation violation = e.getViolations().get(0);
      assertEquals(RelationType.DEPENDS, violation.getType());
      assertEquals(hmm_c_1_0, violation.getRelationOwner());
      assertEquals(
          ProductVersionRange.parse(hmm_c_1_0.getDepends()).get(0),
          violation.getRelation());
      assertEquals("message.parcel.relation.dependencyNotSatisfied",
          violation.getMessage().messageId);

      Violation violation2 = e.getViolations().get(1);
      assertEquals(RelationType.CONFLICTS, violation2.getType());
      assertEquals(hmm_c_1_0, violation2.getRelationOwner());
      assertEquals(
          ProductVersionRange.parse(hmm_c_1_0.getConflicts()).get(0),
          violation2.getRelation());
      assertEquals("message.parcel.relation.explicitConflict",
          violation2.getMessage().messageId);
      assertTrue(e.isResolvable());
      // The one owner breaks two relations but is listed for deactivation once, since the plan is
      // a set.
      assertEquals(ImmutableSet.of(hmm_c_1_0), e.getToDeactivate());
      assertEquals(ImmutableSet.of(), e.getToActivate());
    }
  }

  /**
   * Stage 1: Test a more complicated scenario: activated releases: B(1.0),
   * C(1.0) manage all releases: {A(1.0), B(1.0), C(1.0), A(2.0), B(2.0),
   * C(2.0))} candidate to activate: A(2.0)
   *
   * Meaning: B(1.0) and C(1.0) both depend on A(1.0) and A(1.0) is not part of
   * activated set. Activating A(2.0) requires deactivating them and activating
   * B(2.0) and C(2.0).
   */
  @Test
  public void testTwoProductsDependingOnSame() throws ParcelException {
    // These releases are shared with other tests' fields but rebuilt per test; the relations are
    // reset explicitly so this scenario does not depend on setup().
    a_1_0.setDepends(null);
    b_1_0.setDepends("A (= 1.0)");
    c_1_0.setDepends("A (= 1.0)");
    a_2_0.setDepends(null);
    b_2_0.setDepends("A (= 2.0)");
    c_2_0.setDepends("A (= 2.0)");

    when(cluster.getManagedReleases()).thenReturn(ImmutableSet.of(
        a_1_0, b_1_0, c_1_0, a_2_0, b_2_0, c_2_0));

    when(cluster.getActivatedReleases()).thenReturn(ImmutableSet.of(
        b_1_0, c_1_0));

    try {
      pdm.validateDependenciesForActivation(cluster, a_2_0);
      fail();
    } catch (ParcelRelationsException e) {
      assertFalse(e.getViolations().isEmpty());
      // One violation per dependent release, in activated-set order: B before C.
      assertEquals(e.getViolations().toString(), 2, e.getViolations().size());
      Violation bViolation = e.getViolations().get(0);
      assertEquals(RelationType.DEPENDS, bViolation.getType());
      assertEquals(b_1_0, bViolation.getRelationOwner());
      assertEquals(
          ProductVersionRange.parse(b_1_0.getDepends()).get(0),
          bViolation.getRelation());
      assertEquals("message.parcel.relation.dependencyNotSatisfied",
          bViolation.getMessage().messageId);

      Violation cViolation = e.getViolations().get(1);
      assertEquals(RelationType.DEPENDS, cViolation.getType());
      assertEquals(c_1_0, cViolation.getRelationOwner());
      assertEquals(
          ProductVersionRange.parse(c_1_0.getDepends()).get(0),
          cViolation.getRelation());
      assertEquals("message.parcel.relation.dependencyNotSatisfied",
          cViolation.getMessage().messageId);
      assertTrue(e.isResolvable());
      assertEquals(ImmutableSet.of(b_1_0, c_1_0), e.getToDeactivate());
      // The planner picks the managed B and C releases whose dependency is met by the candidate
      // A(2.0).
      assertEquals(ImmutableSet.of(b_2_0, c_2_0), e.getToActivate());
    }
  }

  /**
   * Stage 2 of complex scenario: activated releases: B(1.0), C(1.0) manage all
   * releases: {A(1.0), B(1.0), C(1.0), A(2.0), B(2.0), C(2.0)} candidate to
   * activate: A(3.0) meaning that deactivating B(1.0) and C(1.0) need to happen
   * before A(3.0), and since no managed release of B or C depends on A(3.0),
   * nothing is activated along with it.
   */
  @Test
  public void testTwoProductsDependingOnSameActivateBringsNoFriends() throws ParcelException {
    a_1_0.setDepends(null);
    b_1_0.setDepends("A (= 1.0)");
    c_1_0.setDepends("A (= 1.0)");
    a_2_0.setDepends(null);
    b_2_0.setDepends("A (= 2.0)");
    c_2_0.setDepends("A (= 2.0)");
    a_3_0.setDepends(null);

    // A(3.0) is deliberately not managed here, and no managed B or C depends on it, so nothing
    // joins the plan.
    when(cluster.getManagedReleases())
        .thenReturn(ImmutableSet.of(a_1_0, b_1_0, c_1_0, a_2_0, b_2_0, c_2_0));

    when(cluster.getActivatedReleases()).thenReturn(ImmutableSet.of(b_1_0, c_1_0));
    try {
      pdm.validateDependenciesForActivation(cluster, a_3_0);
      fail();
    } catch (ParcelRelationsException e) {
      assertFalse(e.getViolations().isEmpty());
      assertEquals(e.getViolations().toString(), 2, e.getViolations().size());
      Violation bViolation = e.getViolations().get(0);
      assertEquals(RelationType.DEPENDS, bViolation.getType());
      assertEquals(b_1_0, bViolation.getRelationOwner());
      assertEquals(
          ProductVersionRange.parse(b_1_0.getDepends()).get(0),
          bViolation.getRelation());
      assertEquals("message.parcel.relation.dependencyNotSatisfied",
          bViolation.getMessage().messageId);

      Violation cViolation = e.getViolations().get(1);
      assertEquals(RelationType.DEPENDS, cViolation.getType());
      assertEquals(c_1_0, cViolation.getRelationOwner());
      assertEquals(
          ProductVersionRange.parse(c_1_0.getDepends()).get(0),
          cViolation.getRelation());
      assertEquals("message.parcel.relation.dependencyNotSatisfied",
          cViolation.getMessage().messageId);
      assertTrue(e.isResolvable());
      assertEquals(ImmutableSet.of(b_1_0, c_1_0), e.getToDeactivate());
      // Empty because no managed release is satisfied by A(3.0); the dependents are only
      // deactivated.
      assertEquals(ImmutableSet.of(), e.getToActivate());
    }
  }

  /**
   * Stage 3 of complex scenario: activated releases: B(1.0), C(1.0) manage all
   * releases: {A(1.0), B(1.0), C(1.0), A(2.0), B(2.0), C(2.0), A(3.0), B(3.0),
   * C(3.0)} candidate to activate: A(2.0) meaning that deactivating B(1.0) and
   * C(1.0) need to happen before A(2.0) activation, and activating B(2.0) and
   * C(2.0) also needs to happen at the time of activating A(2.0)
   */
  @Test
  public void testTwoProductsDependingOnSameActivateBringsRightFriends()
      throws ParcelException {
    a_1_0.setDepends(null);
    b_1_0.setDepends("A (= 1.0)");
    c_1_0.setDepends("A (= 1.0)");
    a_2_0.setDepends(null);
    b_2_0.setDepends("A (= 2.0)");
    c_2_0.setDepends("A (= 2.0)");
    a_3_0.setDepends(null);
    b_3_0.setDepends("A (= 3.0)");
    c_3_0.setDepends("A (= 3.0)");

    // With versions 2.0 and 3.0 both present, the planner must pick the B and C matching the
    // candidate's version (2.0), not just any newer one.
    when(cluster.getManagedReleases())
        .thenReturn(ImmutableSet.of(a_1_0, b_1_0, c_1_0, a_2_0, b_2_0, c_2_0,
            a_3_0, b_3_0, c_3_0));

    when(cluster.getActivatedReleases())
        .thenReturn(ImmutableSet.of(b_1_0, c_1_0));
    try {
      pdm.validateDependenciesForActivation(cluster, a_2_0);
      fail();
    } catch (ParcelRelationsException e) {
      assertFalse(e.getViolations().isEmpty());
      assertEquals(e.getViolations().toString(), 2, e.getViolations().size());
      Violation bViolation = e.getViolations().get(0);
      assertEquals(RelationType.DEPENDS, bViolation.getType());
      assertEquals(b_1_0, bViolation.getRelationOwner());
      assertEquals(
          ProductVersionRange.parse(b_1_0.getDepends()).get(0),
          bViolation.getRelation());
      assertEquals("message.parcel.relation.dependencyNotSatisfied",
          bViolation.getMessage().messageId);

      Violation cViolation = e.getViolations().get(1);
      assertEquals(RelationType.DEPENDS, cViolation.getType());
      assertEquals(c_1_0, cViolation.getRelationOwner());
      assertEquals(
          ProductVersionRange.parse(c_1_0.getDepends()).get(0),
          cViolation.getRelation());
      assertEquals("message.parcel.relation.dependencyNotSatisfied",
          cViolation.getMessage().messageId);
      assertTrue(e.isResolvable());
      assertEquals(ImmutableSet.of(b_1_0, c_1_0), e.getToDeactivate());
      assertEquals(ImmutableSet.of(b_2_0, c_2_0), e.getToActivate());
    }
  }

  /**
   * Stage 4 of complex scenario: activated releases: B(1.0), C(1.0) manage all
   * releases: {A(1.0), B(1.0), C(1.0), A(2.0), B(2.0), C(2.0)}, where each B and
   * C conflicts with any A of a different version, candidate to activate:
   * A(2.0) meaning that deactivating B(1.0) and C(1.0) need to happen before
   * A(2.0) activation, and activating B(2.0) and C(2.0) also needs to happen at
   * the time of activating A(2.0)
   */
  @Test
  public void testTwoProductsConflictOnSame() throws ParcelException {
    // Each conflicts with every A except its own version, using the "<<"/">>" pair as a "!=".
    b_1_0.setConflicts("A (<< 1.0), A (>> 1.0)");
    c_1_0.setConflicts("A (<< 1.0), A (>> 1.0)");
    b_2_0.setConflicts("A (<< 2.0), A (>> 2.0)");
    c_2_0.setConflicts("A (<< 2.0), A (>> 2.0)");

    when(cluster.getManagedReleases())
        .thenReturn(ImmutableSet.of(a_1_0, b_1_0, c_1_0, a_2_0, b_2_0, c_2_0));

    when(cluster.getActivatedReleases())
        .thenReturn(ImmutableSet.of(b_1_0, c_1_0));

    try {
      pdm.validateDependenciesForActivation(cluster, a_2_0);
      fail();
    } catch (ParcelRelationsException e) {
      assertFalse(e.getViolations().isEmpty());
      assertEquals(e.getViolations().toString(), 2, e.getViolations().size());
      Violation bViolation = e.getViolations().get(0);
      assertEquals(RelationType.CONFLICTS, bViolation.getType());
      assertEquals(b_1_0, bViolation.getRelationOwner());
      assertEquals(a_2_0, bViolation.getOffender());
      assertEquals(
          ProductVersionRange.parse(b_1_0.getConflicts()).get(1),
          bViolation.getRelation());
      assertEquals("message.parcel.relation.explicitConflict",
          bViolation.getMessage().messageId);

      Violation cViolation = e.getViolations().get(1);
      assertEquals(RelationType.CONFLICTS, cViolation.getType());
      assertEquals(c_1_0, cViolation.getRelationOwner());
      assertEquals(a_2_0, cViolation.getOffender());
      assertEquals(
          ProductVersionRange.parse(c_1_0.getConflicts()).get(1),
          cViolation.getRelation());
      assertEquals("message.parcel.relation.explicitConflict",
          cViolation.getMessage().messageId);
      assertTrue(e.isResolvable());
      assertEquals(ImmutableSet.of(b_1_0, c_1_0), e.getToDeactivate());
      // Conflicts get the same replacement logic as depends: managed B and C releases that do not
      // conflict with A(2.0) are proposed.
      assertEquals(ImmutableSet.of(b_2_0, c_2_0), e.getToActivate());
    }
  }

  @Test
  public void testOperators() {
    assertEquals(ImmutableRangeSet.of(Range.greaterThan(VERSION_4_3)),
        Operator.getOperator(">>").getRanges(VERSION_4_3));
    assertEquals(ImmutableRangeSet.of(Range.atLeast(VERSION_4_3)),
        Operator.getOperator(">=").getRanges(VERSION_4_3));
    assertEquals(ImmutableRangeSet.of(Range.singleton(VERSION_4_3)),
        Operator.getOperator("=").getRanges(VERSION_4_3));
    assertEquals(ImmutableRangeSet.of(Range.atMost(VERSION_4_3)),
        Operator.getOperator("<=").getRanges(VERSION_4_3));
    assertEquals(ImmutableRangeSet.of(Range.lessThan(VERSION_4_3)),
        Operator.getOperator("<<").getRanges(VERSION_4_3));
    // "!=" is shown as two open rays that meet at the version, leaving out exactly that one point.
    assertEquals(ImmutableRangeSet.builder()
        .add(Range.downTo(VERSION_4_3, BoundType.OPEN))
        .add(Range.upTo(VERSION_4_3, BoundType.OPEN))
        .build(), Operator.getOperator("!=").getRanges(VERSION_4_3));
  }

  @Test
  public void testParsing() {
    ProductVersionRange pvr =
        Iterables.getOnlyElement(ProductVersionRange.parse("CDH"));
    assertEquals(pvr, ProductVersionRange.of("CDH", Range.<VersionString> all()));
    pvr = Iterables.getOnlyElement(ProductVersionRange.parse("CDH (>= 4.2)"));
    assertEquals(pvr,
        ProductVersionRange.of("CDH", Range.atLeast(VersionString.of("4.2"))));
    // The parser accepts missing or extra spaces around the name, operator and version.
    pvr = Iterables.getOnlyElement(ProductVersionRange.parse("CDH(>> 4.1)"));
    assertEquals(pvr,
        ProductVersionRange.of("CDH", Range.greaterThan(VersionString.of("4.1"))));
    pvr = Iterables.getOnlyElement(ProductVersionRange.parse("CDH ( =4.0)"));
    assertEquals(pvr,
        ProductVersionRange.of("CDH", Range.singleton(VersionString.of("4.0"))));
    pvr = Iterables.getOnlyElement(ProductVersionRange.parse("CDH (<=4.2)"));
    assertEquals(pvr,
        ProductVersionRange.of("CDH", Range.atMost(VersionString.of("4.2"))));
    pvr = Iterables.getOnlyElement(ProductVersionRange.parse("CDH (<<4.1)"));
    assertEquals(pvr,
        ProductVersionRange.of("CDH", Range.lessThan(VersionString.of("4.1"))));
    pvr = Iterables.getOnlyElement(ProductVersionRange.parse("CDH (!= 4.2)"));
    assertEquals(pvr, ProductVersionRange.of("CDH", ImmutableRangeSet
      .<VersionString> builder().add(Range.downTo(VERSION_4_2, BoundType.OPEN))
      .add(Range.upTo(VERSION_4_2, BoundType.OPEN)).build()));
    assertTrue(pvr.matchesRelease(CDH_5_0));
    assertTrue(pvr.matchesRelease(CDH_4_4));
    // 4.2 is the only point excluded; versions both below and above it match.
    assertFalse(pvr.matchesRelease(CDH_4_2));
    assertTrue(pvr.matchesRelease(CDH_4_1));

    // Comma-separated entries parse to a list in their original order.
    List<ProductVersionRange> ranges =
        ProductVersionRange.parse("CDH (>=4.1), IMPALA (>= 1.1)");

    assertEquals(2, ranges.size());
    assertEquals(ranges.get(0),
        ProductVersionRange.of("CDH", Range.atLeast(VersionString.of("4.1"))));
    assertEquals(ranges.get(1),
        ProductVersionRange.of("IMPALA", Range.atLeast(VersionString.of("1.1"))));
  }

  @Test
  public void testNotEqualOperatorParsing() {
    ProductVersionRange pvr =
        Iterables.getOnlyElement(ProductVersionRange.parse("CDH (!= 4.2)"));
    assertEquals(ProductVersionRange.of("CDH", ImmutableRangeSet
        .<VersionString> builder()
        .add(Range.downTo(VersionString.of("4.2"), BoundType.OPEN))
        .add(Range.upTo(VersionString.of("4.2"), BoundType.OPEN)).build()), pvr);
    assertTrue(pvr.matchesRelease(CDH_5_0));
    assertTrue(pvr.matchesRelease(CDH_4_4));
    assertFalse(pvr.matchesRelease(CDH_4_2));
    assertTrue(pvr.matchesRelease(CDH_4_1));
  }

  @Test
  public void testIgnoringBuildInVersion() {
    ProductVersionRange pvr =
        Iterables.getOnlyElement(ProductVersionRange.parse("CDH (= 5.0.1)"));
    // A plain "=" match ignores anything after the version's dash, so "5.0.1" equals a build of
    // 5.0.1.
    assertTrue(pvr.matchesRelease(new DbRelease("CDH", "5.0.1-0.cdh5b2.p0.5")));

    pvr = Iterables.getOnlyElement(
        ProductVersionRange.parse("CDH (= 5.0.1-foo-bar)"));
    // The shorter specified version, with its own dashes, still matches a release that carries
    // extra build text after it.
    assertTrue(pvr.matchesRelease(
        new DbRelease("CDH", "5.0.1-foo-bar-0.cdh5b2.p0.5")));

    pvr = Iterables.getOnlyElement(ProductVersionRange.parse("CDH (<< 5.0.1)"));
    // Since the build suffix is dropped, a build of 5.0.1 is neither below nor above 5.0.1.
    assertFalse(pvr.matchesRelease(new DbRelease("CDH", "5.0.1-0.cdh5b2.p0.5")));

    pvr = Iterables.getOnlyElement(ProductVersionRange.parse("CDH (>> 5.0.1)"));
    assertFalse(pvr.matchesRelease(new DbRelease("CDH", "5.0.1-0.cdh5b2.p0.5")));
  }

  @Test
  public void testGetHardcodedObsoletedReleases() {
    mockActivatedManagedReleases(ImmutableSet.of(CDH_4_4, IMPALA_1_1, SOLR_1_2, FOO_2_0));
    // Obsoleted releases come from rules built into the manager, not from a replaces field on CDH
    // 5.0; FOO has no such rule and is kept.
    assertEquals(
        ImmutableSet.of(CDH_4_4, IMPALA_1_1, SOLR_1_2),
        ImmutableSet.copyOf(pdm.getObsoletedReleases(cluster, CDH_5_0)));
  }

  @Test
  public void testGetDefinedObsoletedReleases() {
    DbRelease BAR_1_0 = new DbRelease("BAR", "1.0");
    mockActivatedManagedReleases(ImmutableSet.of(IMPALA_1_1, SOLR_1_2, FOO_2_0, BAR_1_0));

    DbRelease release = new DbRelease("BAR", "3.0");
    // A same-product release with a higher version obsoletes BAR 1.0 even without a replaces
    // entry, and FOO 2.0 is caught by the declared range.
    release.setReplaces("FOO (<< 2.5)");
    assertEquals(ImmutableSet.of(FOO_2_0, BAR_1_0),
        ImmutableSet.copyOf(pdm.getObsoletedReleases(cluster, release)));
  }

  /**
   * Validation Passes.
   *
   * Tests basic case where no warnings/errors are involved when adding a parcel
   * to current list of parcels.
   *
   * @throws ParcelException
   */
  public void testValidationPasses() throws ParcelException {
    mockActivatedManagedReleases(ImmutableSet.of(CDH_4_4, IMPALA_1_1));

    pdm.validateDependenciesForActivation(cluster, SOLR_1_2);
  }

  @Test
  public void testActivationDependsPasses() throws ParcelException {
    // Two entries for one product form a window: CDH must be at least 5.7 and below 5.10, and 5.9
    // satisfies both.
    spark2_0_45.setDepends("CDH (>= 5.7), CDH (<< 5.10)");

    mockActivatedManagedReleases(ImmutableSet.of(CDH_5_9));

    pdm.validateDependenciesForActivation(cluster, spark2_0_45);
  }

  @Test
  public void testActivationConflictsPasses() throws ParcelException {
    // Conflict ranges outside 5.7 through 5.10 leave CDH 5.9 clear.
    spark2_0_45.setConflicts("CDH (<< 5.7), CDH (>= 5.10)");

    mockActivatedManagedReleases(ImmutableSet.of(CDH_5_9));

    pdm.validateDependenciesForActivation(cluster, spark2_0_45);
  }

  @Test
  public void testActivationDependsOnLowerVersionFails() throws ParcelException {
    // 5.7.9 is below 5.7.10 because components compare numerically, not as text; this is the
    // lower-edge check.
    spark2_0_45.setDepends("CDH (>= 5.7.10), CDH (<< 5.10)");

    mockActivatedManagedReleases(ImmutableSet.of(CDH_5_7_9));

    try {
      pdm.validateDependenciesForActivation(cluster, spark2_0_45);
      fail();
    } catch (ParcelRelationsException e) {
      assertFalse(e.getViolations().isEmpty());
      Violation violation = e.getViolations().get(0);
      assertEquals(RelationType.DEPENDS, violation.getType());
    }
  }

  @Test
  public void testActivationConflictsOnLowerVersionFails() throws ParcelException {
    spark2_0_45.setConflicts("CDH (<< 5.7.10), CDH (>= 5.10)");

    mockActivatedManagedReleases(ImmutableSet.of(CDH_5_7_9));

    try {
      pdm.validateDependenciesForActivation(cluster, spark2_0_45);
      fail();
    } catch (ParcelRelationsException e) {
      assertFalse(e.getViolations().isEmpty());
      Violation violation = e.getViolations().get(0);
      assertEquals(RelationType.CONFLICTS, violation.getType());
    }
  }

  @Test
  public void testActivationDependsOnHigherVersionFails() throws ParcelException {
    // 5.11 is above 5.9 numerically; a plain string comparison would put "5.11" below "5.9".
    spark2_0_45.setDepends("CDH (>= 5.7.10), CDH (<< 5.9)");

    mockActivatedManagedReleases(ImmutableSet.of(CDH_5_11));

    try {
      pdm.validateDependenciesForActivation(cluster, spark2_0_45);
      fail();
    } catch (ParcelRelationsException e) {
      assertFalse(e.getViolations().isEmpty());
      Violation violation = e.getViolations().get(0);
      assertEquals(RelationType.DEPENDS, violation.getType());
    }
  }

  @Test
  public void testActivationConflictsOnHigherVersionFails() throws ParcelException {
    spark2_0_45.setConflicts("CDH (<< 5.7.10), CDH (>= 5.9)");

    mockActivatedManagedReleases(ImmutableSet.of(CDH_5_11));

    try {
      pdm.validateDependenciesForActivation(cluster, spark2_0_45);
      fail();
    } catch (ParcelRelationsException e) {
      assertFalse(e.getViolations().isEmpty());
      Violation violation = e.getViolations().get(0);
      assertEquals(RelationType.CONFLICTS, violation.getType());
    }
  }


  /**
   * hardcodedDependencyNotMetForActivatedParcel.
   *
   * Tests case where the release being activated has a hardcoded dependency
   * that is not satisfied by the activated releases.
   *
   * @throws ParcelException
   */

  @Test (expected = ParcelException.class)
  public void testHardcodedDependencyNotMetForActivatedParcel() throws ParcelException  {
    // Nothing is active, so IMPALA 1.1 is expected to fail against the manager's built-in
    // requirements.
    mockActivatedManagedReleases(ImmutableSet.<DbRelease> of());

    pdm.validateDependenciesForActivation(cluster, IMPALA_1_1);
  }

  /**
   * definedDependencyNotMetForActivatedParcel.
   *
   * Tests case where the release being activated has a defined dependency
   * that is not satisfied by the activated releases.
   *
   * @throws ParcelException
   */

  @Test (expected = ParcelException.class)
  public void testDefinedDependencyNotMetForActivatedParcel() throws ParcelException {

    mockActivatedManagedReleases(ImmutableSet.<DbRelease> of());

    DbRelease release = new DbRelease("FOO", "3.0");
    release.setDepends("BAZ (>> 1.2)");

    pdm.validateDependenciesForActivation(cluster, release);
  }

  @Test (expected = ParcelException.class)
  public void testDefinedDependencyNotMetForActivatedParcelVariation() throws ParcelException {
    mockActivatedManagedReleases(ImmutableSet.<DbRelease> of());

    DbRelease release = new DbRelease("FOO", "3.0");
    release.setDepends("BAZ (>> 1.2)");

    // The same check run through validateDependencies on the union set, which should reach the
    // same outcome as the activation path.
    pdm.validateDependencies(cluster,
        Sets.union(cluster.getActivatedReleases(), Sets.newHashSet(release)));
  }

  /**
   * hardcodedDependencyNotMetForExistingParcel.
   *
   * Tests hardcoded case where an existing release has a dependency on the new
   * release being added and so the new release conflicts.
   *
   * @throws ParcelException
   */
  @Test (expected = ParcelException.class)
  public void testHardcodedDependencyNotMetForExistingParcel()
      throws ParcelException {

    // The active IMPALA 1.1 expects CDH 5.0 to fail activation because of built-in relations.
    mockActivatedManagedReleases(ImmutableSet.of(IMPALA_1_1));

    pdm.validateDependenciesForActivation(cluster, CDH_5_0);
  }

  /**
   * definedDependencyNotMetForExistingParcel.
   *
   * Tests defined case where an existing release has a dependency on the new
   * release being added and so the new release conflicts.
   *
   * @throws ParcelException
   */

  @Test (expected = ParcelException.class)
  public void testDefinedDependencyNotMetForExistingParcel()
      throws ParcelException {

    DbRelease existingRelease = new DbRelease("FOO", "3.0");
    existingRelease.setDepends("BAZ (>> 1.2)");

    mockActivatedManagedReleases(ImmutableSet.of(existingRelease));

    DbRelease releaseBeingActivated = new DbRelease("BAZ", "1.0");

    pdm.validateDependenciesForActivation(cluster, releaseBeingActivated);
  }

  @Test (expected = ParcelException.class)
  public void testDefinedDependencyNotMetForExistingParcelVariation() throws ParcelException {
    DbRelease existingRelease = new DbRelease("FOO", "3.0");
    existingRelease.setDepends("BAZ (>> 1.2)");

    mockActivatedManagedReleases(ImmutableSet.of(existingRelease));

    DbRelease releaseBeingActivated = new DbRelease("BAZ", "1.0");

    pdm.validateDependencies(cluster,
        Sets.union(cluster.getActivatedReleases(), Sets.newHashSet(releaseBeingActivated)));
  }

  /**
   * hardcodedConflictForActivatedParcel.
   *
   * Tests hardcoded conflict case for an activated parcel.
   *
   * @throws ParcelException
   */
  @Test (expected = ParcelException.class)
  public void testHardcodedConflictForActivatedParcel() throws ParcelException {

    // Built-in rules expect IMPALA 1.1 to clash with this active HADOOP_LZO build.
    mockActivatedManagedReleases(ImmutableSet.of(CDH_4_4, HADOOP_LZO_P24));

    pdm.validateDependenciesForActivation(cluster, IMPALA_1_1);
  }

  /**
   * definedConflictForActivatedParcel.
   *
   * Tests defined conflict case for an activated parcel.
   *
   * @throws ParcelException
   */
  @Test (expected = ParcelException.class)
  public void testDefinedConflictForActivatedParcel() throws ParcelException {

    DbRelease existingRelease = new DbRelease("BAZ", "1.3");

    mockActivatedManagedReleases(ImmutableSet.of(existingRelease));

    DbRelease releaseBeingActivated = new DbRelease("FOO", "3.0");
    releaseBeingActivated.setConflicts("BAZ (>> 1.2)");

    pdm.validateDependenciesForActivation(cluster, releaseBeingActivated);
  }

  @Test (expected = ParcelException.class)
  public void testDefinedConflictForActivatedParcelVariation() throws ParcelException {
    DbRelease existingRelease = new DbRelease("BAZ", "1.3");

    mockActivatedManagedReleases(ImmutableSet.of(existingRelease));

    DbRelease releaseBeingActivated = new DbRelease("FOO", "3.0");
    releaseBeingActivated.setConflicts("BAZ (>> 1.2)");

    pdm.validateDependencies(cluster,
        Sets.union(cluster.getActivatedReleases(), Sets.newHashSet(releaseBeingActivated)));
  }

  /**
   * replaceConflictForExistingParcel.
   *
   * Tests case where upgrade is attempted but existing parcel specified usage
   * of upgrade operator therefore the new parcel would be conflicting.
   *
   * @throws ParcelException
   */
  @Test (expected = ParcelException.class)
  public void testReplaceConflictForExistingParcel() throws ParcelException {

    mockActivatedManagedReleases(ImmutableSet.of(CDH_5_0));

    // CDH 5.0 and a far-future IMPALA are expected to be in a built-in replace relation, failing
    // in both directions, including in the next test.
    pdm.validateDependenciesForActivation(cluster, IMPALA_FAR_FUTURE);
  }

  /**
   * replaceConflictForParcelBeingActivated.
   *
   * Tests case where upgrade is attempted but parcel being activated specified
   * usage of upgrade operator therefore the new parcel would be conflicting.
   *
   * @throws ParcelException
   */
  @Test (expected = ParcelException.class)
  public void testReplaceConflictForParcelBeingActivated()
      throws ParcelException {

    mockActivatedManagedReleases(ImmutableSet.of(IMPALA_FAR_FUTURE));

    pdm.validateDependenciesForActivation(cluster, CDH_5_0);
  }

  /**
   * hardcodedConflictForExistingParcel.
   *
   * Tests hardcoded case where an existing release has a conflict with the new
   * release being added.
   *
   * @throws ParcelException
   */
  @Test (expected = ParcelException.class)
  public void testHardcodedConflictForExistingParcel() throws ParcelException {

    mockActivatedManagedReleases(ImmutableSet.of(CDH_4_4, IMPALA_1_1));

    pdm.validateDependenciesForActivation(cluster, HADOOP_LZO_P24);
  }

  /**
   * definedConflictForExistingParcel.
   *
   * Tests defined case where an existing release has a conflict with the new
   * release being added.
   *
   * @throws ParcelException
   */
  @Test (expected = ParcelException.class)
  public void testDefinedConflictForExistingParcel() throws ParcelException {
    DbRelease existingRelease = new DbRelease("FOO", "3.0");
    existingRelease.setConflicts("BAZ (>> 1.2)");

    mockActivatedManagedReleases(ImmutableSet.of(existingRelease));

    DbRelease releaseBeingActivated = new DbRelease("BAZ", "1.3");

    pdm.validateDependenciesForActivation(cluster, releaseBeingActivated);
  }

  /**
   * validateDependenciesNoConflicts.
   *
   * Tests case where no conflicts exist in the set of releases being validated.
   *
   * @throws ParcelException
   */
  @Test
  public void testValidateDependenciesNoConflicts() throws ParcelException {

    // A call on its own, with nothing stubbed: this set is expected to pass, and the cluster mock
    // returns empty defaults.
    pdm.validateDependencies(
        cluster, ImmutableSet.of(CDH_4_4, IMPALA_1_1, SOLR_1_2));
  }

  /**
   * validateDependenciesConflicts.
   *
   * Tests case where a conflict exists in the set of releases being validated.
   *
   * @throws ParcelException
   */

  @Test (expected = ParcelException.class)
  public void testValidateDependenciesConflicts() throws ParcelException {

    // Same products as the passing case above, but with CDH 5.0 in place of 4.4, which is expected
    // to fail.
    pdm.validateDependencies(cluster, ImmutableSet.of(CDH_5_0, IMPALA_1_1,
        SOLR_1_2));
  }

  @Test
  public void testToString() {
    assertEquals("CDH", Iterables.getOnlyElement(ProductVersionRange.parse("CDH"))
        .toString());
    assertEquals("CDH (higher than 4.0)",
        Iterables.getOnlyElement(ProductVersionRange.parse("CDH (>>4.0)"))
            .toString());
    assertEquals("CDH (4.0 and higher)",
        Iterables.getOnlyElement(ProductVersionRange.parse("CDH (>=4.0)"))
            .toString());
    assertEquals("CDH (4.0)",
        Iterables.getOnlyElement(ProductVersionRange.parse("CDH (=4.0)"))
            .toString());
    assertEquals("CDH (4.0 and lower)",
        Iterables.getOnlyElement(ProductVersionRange.parse("CDH (<=4.0)"))
            .toString());
    assertEquals("CDH (lower than 4.0)",
        Iterables.getOnlyElement(ProductVersionRange.parse("CDH (<<4.0)"))
            .toString());
    assertEquals("CDH (not equal to 4.0)",
            Iterables.getOnlyElement(ProductVersionRange.parse("CDH (!=4.0)"))
                    .toString());
    // Two-sided ranges are written lower bound first, with each side given as its own phrase.
    assertEquals("CDH (higher than 4.1, lower than 5.0)", ProductVersionRange
        .of("CDH", Range.open(VersionString.of("4.1"), VersionString.of("5.0")))
        .toString());
    assertEquals("CDH (higher than 4.1, 5.0 and lower)", ProductVersionRange
        .of("CDH", Range.openClosed(VersionString.of("4.1"), VersionString.of("5.0")))
        .toString());
    assertEquals("CDH (4.1 and higher, 5.0 and lower)", ProductVersionRange
        .of("CDH", Range.closed(VersionString.of("4.1"), VersionString.of("5.0")))
        .toString());
    assertEquals("CDH (4.1 and higher, lower than 5.0)", ProductVersionRange
        .of("CDH", Range.closedOpen(VersionString.of("4.1"), VersionString.of("5.0")))
        .toString());
  }

  /**
   * Activated and managed return the same set, so no alternate releases exist and no plan can
   * bring in new versions.
   */
  private void mockActivatedManagedReleases(ImmutableSet<DbRelease> releases) {
    when(cluster.getActivatedReleases())
        .thenReturn(releases);
    when(cluster.getManagedReleases())
        .thenReturn(releases);
  }
}
