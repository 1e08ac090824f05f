/*
 * Pins down how ValidationCollection ranks validations for each parameter context. In the flat
 * view each context keeps one winner: the highest state (ERROR over WARNING over CHECK), and among
 * equal states the one added last. The per-state views pick a last-added winner for each state on
 * its own, while getAllValidations and getAllSingleParamValidations keep every entry. Across
 * contexts, results follow the order in which each context was first added, not the order of the
 * winners. Contexts that share a ParamSpec but differ in owner stay separate.
 */
package com.wellerix.cmf.service;

import static com.wellerix.cmf.service.Validation.ValidationState.CHECK;
import static com.wellerix.cmf.service.Validation.ValidationState.ERROR;
import static com.wellerix.cmf.service.Validation.ValidationState.WARNING;
import static com.wellerix.cmf.service.Validation.check;
import static com.wellerix.cmf.service.Validation.error;
import static com.wellerix.cmf.service.Validation.warning;
import static com.wellerix.cmf.service.ValidationContext.of;
import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.Enums.ConfigContainerType;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import org.junit.Test;

public class ValidationCollectionTest {
  private final DbService s = new DbService("foo", "fooType");

  /**
   * The two specs differ only in their keys, which is enough to give them separate slots in the
   * collection.
   */
  private final ParamSpec<Boolean> ps = BooleanParamSpec.builder()
      .displayNameKey("name")
      .descriptionKey("desc")
      .templateName("key")
      .required(false)
      .build();

  private final ParamSpec<Boolean> ps2 = BooleanParamSpec.builder()
      .displayNameKey("name2")
      .descriptionKey("desc2")
      .templateName("key2")
      .required(false)
      .build();

  /**
   * Both contexts sit on the same service with no DbConfig, so they differ only by ParamSpec; v1c
   * through v4e share vctx and compete, while v5w_ps2 stands alone.
   */
  private final ValidationContext vctx = of(s)
      .detail(ps, (com.wellerix.cmf.model.DbConfig) null);
  private final ValidationContext vctx_ps2 = of(s)
      .detail(ps2, (com.wellerix.cmf.model.DbConfig) null);

  // msg1 and msg2 are applied to the same paramspec, so only msg2 should be returned
  private final Validation v1c = check(vctx,
      MessageWithArgs.of("msg1"));
  /**
   * v2w and v3w have the same state, so which one wins depends only on the order in which they are
   * added.
   */
  private final Validation v2w = warning(vctx,
      MessageWithArgs.of("msg2"));
  private final Validation v3w = warning(vctx,
      MessageWithArgs.of("msg3"));
  /**
   * v4e is the only error, and it beats every other validation on vctx whenever it is present.
   */
  private final Validation v4e = error(vctx,
      MessageWithArgs.of("msg4"));

  // msg5 applies to a different ParamSpec so should be displayed
  private final Validation v5w_ps2 = warning(vctx_ps2,
      MessageWithArgs.of("msg5_ps2"));

  @Test
  public void testKeepHighestPriorityValidationForAParamSpec() {
    // Order should not matter. Try with lower-priority checks first
    ValidationCollection vc = new ValidationCollection();
    vc.add(Lists.newArrayList(v1c, v2w));
    assertEquals(ImmutableList.of(v2w), vc.getParamValidations());
    // getSingleParamValidation returns the winner for ps under vctx, so the state is the one v2w
    // carries.
    assertEquals(ValidationState.WARNING, vc.getSingleParamValidation(ps, vctx).getState());
    // The full list for one context puts higher states first, so v2w comes before v1c whichever
    // was added first.
    assertEquals(
        ImmutableList.of(v2w, v1c),
        vc.getAllSingleParamValidations(ps, vctx));

    // Try with higher-priority checks first
    vc = new ValidationCollection();
    vc.add(Lists.newArrayList(v2w, v1c));
    assertEquals(ImmutableList.of(v2w), vc.getParamValidations());
    // Nothing is dropped from the full collection; the set comparison ignores order because only
    // the flat views are ranked.
    assertEquals(Sets.newHashSet(v1c, v2w), Sets.newHashSet(vc.getAllValidations()));
    assertEquals(ValidationState.WARNING, vc.getSingleParamValidation(ps, vctx).getState());
    assertEquals(ImmutableList.of(v2w, v1c), vc.getAllSingleParamValidations(ps, vctx));
  }

  @Test
  public void testKeepLatestHighestPriorityValidationForAParamSpec() {
    // Order should not matter, but the order of priorities should
    // Try with lowest-priority checks first
    ValidationCollection vc = new ValidationCollection();
    // v2w and v3w are both warnings, so v3w wins because it was added after v2w.
    vc.add(Lists.newArrayList(v1c, v2w, v3w));
    assertEquals(ImmutableList.of(v3w), vc.getParamValidations());
    // The CHECK view still holds v1c even though a warning outranks it, since each state view
    // picks its own winner.
    assertEquals(ImmutableList.of(v1c), vc.getParamValidations(CHECK));
    assertEquals(ImmutableList.of(v3w), vc.getParamValidations(WARNING));
    // A state with no entries gives an empty list.
    assertEquals(ImmutableList.of(), vc.getParamValidations(ERROR));
    assertEquals(ValidationState.WARNING, vc.getSingleParamValidation(ps, vctx).getState());
    // Within one state the full list keeps insertion order: v2w was added before v3w, so it comes
    // first, and v1c, the only check, comes last.
    assertEquals(
        ImmutableList.of(v2w, v3w, v1c),
        vc.getAllSingleParamValidations(ps, vctx));

    // Try with middle-order checks first
    vc = new ValidationCollection();
    // Here v2w is added last among the warnings, so it now wins and v3w comes before it in the
    // full list.
    vc.add(Lists.newArrayList(v3w, v1c, v2w));
    assertEquals(ImmutableList.of(v2w), vc.getParamValidations());
    assertEquals(ImmutableList.of(v1c), vc.getParamValidations(CHECK));
    assertEquals(ImmutableList.of(v2w), vc.getParamValidations(WARNING));
    assertEquals(ImmutableList.of(), vc.getParamValidations(ERROR));
    assertEquals(ValidationState.WARNING, vc.getSingleParamValidation(ps, vctx).getState());
    assertEquals(
        ImmutableList.of(v3w, v2w, v1c),
        vc.getAllSingleParamValidations(ps, vctx));

    // Try with an error among the checks and warnings
    vc = new ValidationCollection();
    // v4e wins even though it is added second; the WARNING view still reports v3w, the last
    // warning added, and the error does not affect it.
    vc.add(Lists.newArrayList(v1c, v4e, v2w, v3w));
    assertEquals(ImmutableList.of(v4e), vc.getParamValidations());
    assertEquals(ImmutableList.of(v1c), vc.getParamValidations(CHECK));
    assertEquals(ImmutableList.of(v3w), vc.getParamValidations(WARNING));
    assertEquals(ImmutableList.of(v4e), vc.getParamValidations(ERROR));
    assertEquals(ValidationState.ERROR, vc.getSingleParamValidation(ps, vctx).getState());
    // Sorted by state, then by insertion: the error v4e, then the warnings v2w and v3w, then the
    // check v1c.
    assertEquals(
        ImmutableList.of(v4e, v2w, v3w, v1c),
        vc.getAllSingleParamValidations(ps, vctx));
  }

  @Test
  public void testMultipleParamSpecsAndValidationsAndPrioritiesPerParamSpec() {
    // Try with lowest-priority checks first
    ValidationCollection vc = new ValidationCollection();
    // The error for ps and the lone warning for ps2 both win, one for each context.
    vc.add(Lists.newArrayList(v1c, v4e, v5w_ps2, v2w, v3w));
    // ps comes first because v1c, its first entry, was added before any ps2 entry.
    assertEquals(ImmutableList.of(v4e, v5w_ps2), vc.getParamValidations());
    assertEquals(ImmutableList.of(v1c), vc.getParamValidations(CHECK));
    // The warning view also follows first-added context order: ps first appeared through v1c,
    // ahead of v5w_ps2, so v3w leads even though v5w_ps2 was added before v3w.
    assertEquals(ImmutableList.of(v3w, v5w_ps2), vc.getParamValidations(WARNING));
    // Passing null as the second argument gives the same result as the one-argument form.
    assertEquals(ImmutableList.of(v3w, v5w_ps2), vc.getParamValidations(WARNING, null));
    assertEquals(ImmutableList.of(v4e), vc.getParamValidations(ERROR));
    assertEquals(ImmutableList.of(v4e), vc.getParamValidations(ERROR, null));
    assertEquals(ValidationState.ERROR, vc.getSingleParamValidation(ps, vctx).getState());
    // ps2's only validation is a warning, so its winner's state is WARNING regardless of the error
    // on ps.
    assertEquals(ValidationState.WARNING, vc.getSingleParamValidation(ps2, vctx_ps2).getState());
    assertEquals(
        ImmutableList.of(v4e, v2w, v3w, v1c),
        vc.getAllSingleParamValidations(ps, vctx));
    // Full lists are kept per context, so v5w_ps2 does not appear under ps and nothing from ps
    // appears here.
    assertEquals(
        ImmutableList.of(v5w_ps2),
        vc.getAllSingleParamValidations(ps2, vctx_ps2));

    // Try with highest-priority checks first
    vc = new ValidationCollection();
    vc.add(Lists.newArrayList(v5w_ps2, v1c, v2w, v3w));
    // With no error, v3w wins for ps, and ps2 now leads because v5w_ps2 was added first.
    assertEquals(ImmutableList.of(v5w_ps2, v3w), vc.getParamValidations());
    assertEquals(ImmutableList.of(v1c), vc.getParamValidations(CHECK));
    assertEquals(ImmutableList.of(v5w_ps2, v3w), vc.getParamValidations(WARNING));
    assertEquals(ImmutableList.of(v5w_ps2, v3w), vc.getParamValidations(WARNING, null));
    assertEquals(ImmutableList.of(), vc.getParamValidations(ERROR));
    assertEquals(ImmutableList.of(), vc.getParamValidations(ERROR, null));

    // Try with the second ParamSpec's warning last
    vc = new ValidationCollection();
    // v2w is added after v3w, so it wins for ps, and ps still leads because v1c was added before
    // v5w_ps2.
    vc.add(Lists.newArrayList(v1c, v3w, v2w, v5w_ps2));
    // Since the last w for a ParamSpec gets added to the array, this array is not sorted
    assertEquals(ImmutableList.of(v2w, v5w_ps2), vc.getParamValidations());
    assertEquals(ImmutableList.of(v1c), vc.getParamValidations(CHECK));
    assertEquals(ImmutableList.of(v2w, v5w_ps2), vc.getParamValidations(WARNING));
    assertEquals(ImmutableList.of(v2w, v5w_ps2), vc.getParamValidations(WARNING, null));
    // With no error added, the ERROR view stays empty in both forms.
    assertEquals(ImmutableList.of(), vc.getParamValidations(ERROR));
    assertEquals(ImmutableList.of(), vc.getParamValidations(ERROR, null));
  }

  @Test
  public void testSharedParamSpecs() {
    // One StringParamSpec is reused across five contexts with different owners: the service, the
    // service with its role config group, the role, the host and the all-hosts container.
    DbService service = new DbService("fooService", "fooType");
    DbHost host = new DbHost("h1", "h1", "1.2.3.4", "/default");
    DbRole role = DbTestUtils.createRole("fooRole", host, "fooRoleType", service);
    DbRoleConfigGroup group = service.getSingleRoleConfigGroup("fooRoleType");
    DbConfigContainer hostsConfigContainer = new DbConfigContainer(
        ConfigContainerType.ALL_HOSTS);

    ParamSpec<String> ps = StringParamSpec.builder()
        .displayNameKey("name")
        .descriptionKey("desc")
        .templateName("key")
        .build();

    ValidationContext c1 = of(service).detail(ps, (com.wellerix.cmf.model.DbConfig) null);
    ValidationContext c2 = of(service, group).detail(ps, (com.wellerix.cmf.model.DbConfig) null);
    ValidationContext c3 = of(role).detail(ps, (com.wellerix.cmf.model.DbConfig) null);
    ValidationContext c4 = of(host).detail(ps, (com.wellerix.cmf.model.DbConfig) null);
    ValidationContext c5 = of(hostsConfigContainer).detail(ps, (com.wellerix.cmf.model.DbConfig) null);
    Validation v1 = check(c1);
    Validation v2 = check(c2);
    Validation v3 = check(c3);
    Validation v4 = check(c4);
    Validation v5 = check(c5);
    ValidationCollection vc = new ValidationCollection();
    vc.add(ImmutableList.of(v1, v2, v3, v4, v5));
    // All five are checks, but each context is distinct, so none replaces another and five winners
    // remain.
    assertEquals(5, vc.getParamValidations().size());
    assertEquals(v1, vc.getSingleParamValidation(ps, c1));
    assertEquals(v2, vc.getSingleParamValidation(ps, c2));
    assertEquals(v3, vc.getSingleParamValidation(ps, c3));
    assertEquals(v4, vc.getSingleParamValidation(ps, c4));
    assertEquals(v5, vc.getSingleParamValidation(ps, c5));
    // A bare service context, built without the detail call, still finds v1 when ps is given as
    // the first argument.
    assertEquals(v1, vc.getSingleParamValidation(ps, of(service)));
  }
}
