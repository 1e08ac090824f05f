/*
 * Exercises DiffConfigInfo, which takes a multimap from revision details to config changes and
 * produces three results: Validations grouped by ConfigContext, and maps from each Validation to
 * its new and its old config value. It also renders diff text per Validation through
 * getDiffOutput. Each test builds DbConfig rows at one scope (service, role config group, role,
 * container or host) and wraps them in ADD, DEL and MOD Change entries under one mocked
 * RevisionDetail. It stubs ServiceHandlerRegistry.getParamSpec for each DbConfig, then compares
 * the outputs against Validations it builds itself, so every lookup relies on Validation and
 * ConfigContext equality. Two @Before methods prepare separate state: the application context held
 * by util, and the shared scope fields.
 */
package com.wellerix.server.web.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.DbRevisionDao;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.EnvironmentParamSpec;
import com.wellerix.cmf.service.config.ParagraphParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.XmlParagraphParamSpec;
import com.wellerix.server.cmf.FeatureManager;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test builds its own registry mock and DiffConfigInfo, and only the spec and scope fields
 * are shared. JUnit 4 creates a new instance of this class per test, so those fields never carry
 * state from one test into the next.
 */
public class DiffConfigInfoTest {
  /**
   * Owns the application-context setup for the test; its before and after calls must bracket every
   * test, which the two lifecycle methods below do.
   */
  private AppContextTestUtil util = new AppContextTestUtil();

  /**
   * JUnit 4 sets no order between this method and initialize(). They touch disjoint fields (util
   * versus the scope fields), so either order gives the same state.
   */
  @Before
  public void before() {
    util.before();
    // Registers ParamSpec-related beans in the context. testChangeMultiline later reaches
    // FeatureManager through AppContext.getBeanByClass, so it depends on the context prepared in
    // this method.
    util.addParamSpecBeans();
  }

  @After
  public void after() {
    // Undoes before() so the next test starts from a fresh context; JUnit runs @After methods even
    // when the test body throws.
    util.after();
  }

  // Dummy ParamSpecs to represent a configuration that changes between
  // revisions.
  private final ParamSpec<String> ps1 =
    StringParamSpec.builder().displayNameKey("name1").descriptionKey("desc1")
      .templateName("ps1").required(false).build();
  /**
   * ps1 to ps3 are optional plain string specs that differ only in keys and template name. Each
   * DbConfig that resolves to one of them is therefore expected to get a Validation of its own.
   */
  private final ParamSpec<String> ps2 =
    StringParamSpec.builder().displayNameKey("name2").descriptionKey("desc2")
      .templateName("ps2").required(false).build();
  private final ParamSpec<String> ps3 =
    StringParamSpec.builder().displayNameKey("name3").descriptionKey("desc3")
      .templateName("ps3").required(false).build();

  /**
   * ps4 to ps8 are used only by testChangeMultiline, and each is tied to the PEERS feature that
   * test turns off. This one is an XML paragraph marked as a safety valve in HADOOP_XML format;
   * the test stores a password property in it that the diff must mask.
   */
  private final ParamSpec<String> ps4 =
    XmlParagraphParamSpec.builder().displayNameKey("name4").descriptionKey("desc4")
      .templateName("ps4").safetyValve(true).feature(ProductState.Feature.PEERS)
      .valueFormat(ParamSpec.ValueFormat.HADOOP_XML).required(false).build();
  /**
   * A JSON paragraph with no safety-valve or sensitive flag, so its diff text is expected to keep
   * the value visible.
   */
  private final ParamSpec<String> ps5 =
    ParagraphParamSpec.builder().displayNameKey("name5").descriptionKey("desc5")
      .templateName("ps5").feature(ProductState.Feature.PEERS)
      .valueFormat(ParamSpec.ValueFormat.JSON).required(false).build();
  /**
   * Typed as a map of strings but stored as PROPERTIES text and marked as a safety valve. The test
   * puts a password line in it that must not appear in clear in the diff.
   */
  private final ParamSpec<Map<String, String>> ps6 =
    EnvironmentParamSpec.builder().displayNameKey("name6").descriptionKey("desc5")
      .templateName("ps6").safetyValve(true).feature(ProductState.Feature.PEERS)
      .valueFormat(ParamSpec.ValueFormat.PROPERTIES).required(false).build();
  /**
   * A password-type spec; the test expects getDiffOutput to return an empty string when such a
   * single-line value changes.
   */
  private final ParamSpec<String> ps7 =
    PasswordParamSpec.builder().displayNameKey("name7").descriptionKey("desc7")
      .templateName("ps7").feature(ProductState.Feature.PEERS).required(false).build();
  /**
   * A plain string spec that is flagged sensitive rather than declared as a password type.
   * Deleting its value is expected to produce masked output.
   */
  private final ParamSpec<String> ps8 =
    StringParamSpec.builder().displayNameKey("name8").descriptionKey("desc8")
      .templateName("ps8").sensitive(true).feature(ProductState.Feature.PEERS)
      .required(false).build();

  // Dummy scopes.
  private DbService s;
  /**
   * A role config group for the DATANODE role type; configs at group scope are built with both the
   * service and this group.
   */
  private DbRoleConfigGroup g;
  /**
   * The one role in the tree, attached to both the service and the group in initialize().
   */
  private DbRole r;
  /**
   * A container of type ALL_HOSTS; initialize() adds h to it as a child scope.
   */
  private DbConfigContainer c;
  /**
   * A host scope used on its own and as a child of c.
   */
  private DbHost h;

  /**
   * Initializes the dummy state for the service and service-level parameters.
   */
  @Before
  public void initialize() {
    // The service and service-level parameters.
    s = new DbService("myservice", "HDFS");
    // Ids are set by hand because these entities never pass through a DAO in this test; the
    // service and the container both get id 1 even though they are different scope types.
    s.setId(1L);

    // A datanode role-level group.
    g = new DbRoleConfigGroup("DATANODE", "dn_group1");
    g.setId(2L);

    // The datanode role.
    r = new DbRole("dn", "DATANODE");
    r.setId(3L);

    // A scope.
    s.addRoleConfigGroup(g);
    // Linking the role to the service and to the group makes one tree: service, then group, then
    // role.
    s.addRole(r);
    g.addRole(r);

    // A container-level scope.
    c = new DbConfigContainer(Enums.ConfigContainerType.ALL_HOSTS);
    // Container and host form a second, host-side tree, used by the container and host tests.
    c.setId(1L);

    // A host-level scope.
    h = new DbHost("foo.bar.example", "myHost", "127.0.0.1", "/myRack");
    h.setId(2L);
    // Adding h under c lets testChangeDifferentContainerConfigsSameParamSpec check a parent and
    // its child in one tree.
    c.addScope(h);
  }

  /**
   * The empty-input case: all three result collections must exist and be empty rather than null,
   * since calling isEmpty on null would throw.
   */
  @Test
  public void testNoChange() {
    // The mock needs no stubbing here because an empty multimap has no change that could trigger a
    // ParamSpec lookup.
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    DiffConfigInfo info = new DiffConfigInfo(shr, ImmutableMultimap.<DbRevisionDao.RevisionDetail, DbRevisionDao.Change<DbConfig>>of());
    assertTrue(info.getConfigContextsToValidations().isEmpty());
    assertTrue(info.getValidationsToNewConfigValues().isEmpty());
    assertTrue(info.getValidationsToOldConfigValues().isEmpty());
  }

  /**
   * DiffConfigInfo accepts changes from only one revision; two distinct RevisionDetail keys must
   * make the constructor throw IllegalArgumentException.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testMultipleRevisionsBad() {
    Multimap<DbRevisionDao.RevisionDetail, DbRevisionDao.Change<DbConfig>> changes = HashMultimap.create();
    // Two separate mocks count as two keys in the HashMultimap, because Mockito mocks keep Object
    // identity equality by default.
    DbRevisionDao.RevisionDetail first = mock(DbRevisionDao.RevisionDetail.class);
    DbConfig c1 = new DbConfig(r, ps1.getTemplateName(), "foo");
    changes.put(first, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.ADD, c1, null));

    DbRevisionDao.RevisionDetail second = mock(DbRevisionDao.RevisionDetail.class);
    DbConfig c2 = new DbConfig(r, ps2.getTemplateName(), "foo");
    changes.put(second, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.ADD, c2, null));

    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    // If this returned normally, JUnit would fail the test because the declared exception never
    // occurred.
    new DiffConfigInfo(shr, changes);

    // Will throw.
  }

  /**
   * A config whose ParamSpec lookup fails must be skipped, not fatal: the registry throws for
   * every DbConfig, and the test passes only if the constructor absorbs that.
   */
  @Test
  public void testMissingParamSpec() {
    Multimap<DbRevisionDao.RevisionDetail, DbRevisionDao.Change<DbConfig>> changes = HashMultimap.create();
    DbRevisionDao.RevisionDetail first = mock(DbRevisionDao.RevisionDetail.class);
    DbConfig c1 = new DbConfig(r, ps1.getTemplateName(), "foo");
    changes.put(first, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.ADD, c1, null));

    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    // Matching any(DbConfig.class) makes every lookup throw, so the single ADD change has no spec
    // at all.
    when(shr.getParamSpec(any(DbConfig.class))).thenThrow(IllegalArgumentException.class);

    // No assertions follow; the test succeeds simply by reaching this point without an exception
    // escaping.
    new DiffConfigInfo(shr, changes);

    // Should skip the diff but not throw
  }

  /**
   * One change of each type at role scope. Each expected Validation is built from the added config
   * or, for MOD and DEL, from the old config (c2 and c3, never c2_new), and always with a null
   * message.
   */
  @Test
  public void testChangeRoleConfigs() {
    // Create initial configs for the revisions.
    DbConfig c1 = new DbConfig(r, ps1.getTemplateName(), "foo");
    // The asserts look up results with these locally built Validations, so the test depends on
    // Validation equality matching the objects DiffConfigInfo creates internally.
    ValidationContext vc1 = ValidationContext.of(r).detail(ps1, c1);
    Validation v1 = Validation.check(vc1, null);

    DbConfig c2 = new DbConfig(r, ps2.getTemplateName(), "foo");
    ValidationContext vc2 = ValidationContext.of(r).detail(ps2, c2);
    Validation v2 = Validation.check(vc2, null);

    DbConfig c3 = new DbConfig(r, ps3.getTemplateName(), "foo");
    ValidationContext vc3 = ValidationContext.of(r).detail(ps3, c3);
    Validation v3 = Validation.check(vc3, null);

    // Build the changes - 1 + (-1) + 1 = 1
    Multimap<DbRevisionDao.RevisionDetail, DbRevisionDao.Change<DbConfig>> changes = HashMultimap.create();
    // Change arguments are (type, new, old): ADD carries only a new config, DEL only an old one,
    // and MOD carries both.
    DbRevisionDao.RevisionDetail rev = mock(DbRevisionDao.RevisionDetail.class);
    // Same role and template as c2 but with value bar, so it is the new side of the MOD.
    DbConfig c2_new = new DbConfig(r, ps2.getTemplateName(), "bar");

    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.ADD, c1, null)); // 1
    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.DEL, null, c3)); // -1
    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.MOD, c2_new, c2));

    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    // Each config, including both sides of the MOD, has its spec stubbed by argument; the mock
    // would return null for any DbConfig not listed here.
    doReturn(ps1).when(shr).getParamSpec(c1);
    doReturn(ps2).when(shr).getParamSpec(c2);
    doReturn(ps2).when(shr).getParamSpec(c2_new);
    doReturn(ps3).when(shr).getParamSpec(c3);

    DiffConfigInfo info = new DiffConfigInfo(shr, changes);

    // Verify
    Multimap<ConfigContext, Validation> ccToV = info.getConfigContextsToValidations();
    // A freshly built ConfigContext for r must equal the key the class used. All three Validations
    // land under that one context, and the isEmpty check after removeAll proves no other context
    // was produced.
    ConfigContext cc = new ConfigContext(r);
    assertEquals(Sets.newHashSet(v1, v2, v3), ccToV.removeAll(cc));
    assertTrue(ccToV.isEmpty());

    // Tracing the new values: v1 gets foo from added c1, v2 gets bar from c2_new, and v3 gives
    // null because a DEL has no new side. Emptiness after the removals rules out any extra
    // entries.
    Map<Validation, String> newMap = info.getValidationsToNewConfigValues();
    assertEquals("foo", newMap.remove(v1)); // name1
    assertEquals("bar", newMap.remove(v2)); // name2
    assertNull(newMap.remove(v3)); // name3
    assertTrue(newMap.isEmpty());

    // Old values mirror this: v1 gives null because it was just added, while v2 and v3 give foo
    // from c2 and c3.
    Map<Validation, String> oldMap = info.getValidationsToOldConfigValues();
    assertNull(oldMap.remove(v1)); // newly added
    assertEquals("foo", oldMap.remove(v2));
    assertEquals("foo", oldMap.remove(v3)); // deleted
    assertTrue(oldMap.isEmpty());
  }

  /**
   * Same three-change pattern as the role test, but each config is created with both the service
   * and the group.
   */
  @Test
  public void testChangeGroupConfigs() {
    // Create initial configs for the revisions.
    DbConfig c1 = new DbConfig(s, g, ps1.getTemplateName(), "foo");
    ValidationContext vc1 = ValidationContext.of(s, g).detail(ps1, c1);
    Validation v1 = Validation.check(vc1, null);

    DbConfig c2 = new DbConfig(s, g, ps2.getTemplateName(), "foo");
    ValidationContext vc2 = ValidationContext.of(s, g).detail(ps2, c2);
    Validation v2 = Validation.check(vc2, null);

    DbConfig c3 = new DbConfig(s, g, ps3.getTemplateName(), "foo");
    ValidationContext vc3 = ValidationContext.of(s, g).detail(ps3, c3);
    Validation v3 = Validation.check(vc3, null);

    // Build the changes - 1 + (-1) + 1 = 1
    Multimap<DbRevisionDao.RevisionDetail, DbRevisionDao.Change<DbConfig>> changes = HashMultimap.create();
    DbRevisionDao.RevisionDetail rev = mock(DbRevisionDao.RevisionDetail.class);
    DbConfig c2_new = new DbConfig(s, g, ps2.getTemplateName(), "bar");

    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.ADD, c1, null)); // 1
    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.DEL, null, c3)); // -1
    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.MOD, c2_new, c2));

    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    doReturn(ps1).when(shr).getParamSpec(c1);
    doReturn(ps2).when(shr).getParamSpec(c2);
    doReturn(ps2).when(shr).getParamSpec(c2_new);
    doReturn(ps3).when(shr).getParamSpec(c3);

    DiffConfigInfo info = new DiffConfigInfo(shr, changes);

    // Verify
    Multimap<ConfigContext, Validation> ccToV = info.getConfigContextsToValidations();
    // The expected context holds only the group, even though every DbConfig here also names the
    // service.
    ConfigContext cc = new ConfigContext(g);
    assertEquals(Sets.newHashSet(v1, v2, v3), ccToV.removeAll(cc));
    assertTrue(ccToV.isEmpty());

    Map<Validation, String> vToC = info.getValidationsToNewConfigValues();
    assertEquals("foo", vToC.remove(v1)); // name1
    assertEquals("bar", vToC.remove(v2)); // name2
    assertNull(vToC.remove(v3)); // name3
    assertTrue(vToC.isEmpty());

    Map<Validation, String> oldMap = info.getValidationsToOldConfigValues();
    assertNull(oldMap.remove(v1)); // newly added
    assertEquals("foo", oldMap.remove(v2));
    assertEquals("foo", oldMap.remove(v3)); // deleted
    assertTrue(oldMap.isEmpty());
  }

  /**
   * Same pattern again at service scope, with configs created from the service alone.
   */
  @Test
  public void testChangeServiceConfigs() {
    // Create initial configs for the revisions.
    DbConfig c1 = new DbConfig(s, ps1.getTemplateName(), "foo");
    ValidationContext vc1 = ValidationContext.of(s).detail(ps1, c1);
    Validation v1 = Validation.check(vc1, null);

    DbConfig c2 = new DbConfig(s, ps2.getTemplateName(), "foo");
    ValidationContext vc2 = ValidationContext.of(s).detail(ps2, c2);
    Validation v2 = Validation.check(vc2, null);

    DbConfig c3 = new DbConfig(s, ps3.getTemplateName(), "foo");
    ValidationContext vc3 = ValidationContext.of(s).detail(ps3, c3);
    Validation v3 = Validation.check(vc3, null);

    // Build the changes - 1 + (-1) + 1 = 1
    Multimap<DbRevisionDao.RevisionDetail, DbRevisionDao.Change<DbConfig>> changes = HashMultimap.create();
    DbRevisionDao.RevisionDetail rev = mock(DbRevisionDao.RevisionDetail.class);
    DbConfig c2_new = new DbConfig(s, ps2.getTemplateName(), "bar");

    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.ADD, c1, null)); // 1
    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.DEL, null, c3)); // -1
    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.MOD, c2_new, c2));

    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    doReturn(ps1).when(shr).getParamSpec(c1);
    doReturn(ps2).when(shr).getParamSpec(c2);
    doReturn(ps2).when(shr).getParamSpec(c2_new);
    doReturn(ps3).when(shr).getParamSpec(c3);

    DiffConfigInfo info = new DiffConfigInfo(shr, changes);

    // Verify
    Multimap<ConfigContext, Validation> ccToV = info.getConfigContextsToValidations();
    // All three Validations are expected under the single service context.
    ConfigContext cc = new ConfigContext(s);
    assertEquals(Sets.newHashSet(v1, v2, v3), ccToV.removeAll(cc));
    assertTrue(ccToV.isEmpty());

    Map<Validation, String> vToC = info.getValidationsToNewConfigValues();
    assertEquals("foo", vToC.remove(v1)); // name1
    assertEquals("bar", vToC.remove(v2)); // name2
    assertNull(vToC.remove(v3)); // name3
    assertTrue(vToC.isEmpty());

    Map<Validation, String> oldMap = info.getValidationsToOldConfigValues();
    assertNull(oldMap.remove(v1)); // newly added
    assertEquals("foo", oldMap.remove(v2));
    assertEquals("foo", oldMap.remove(v3)); // deleted
    assertTrue(oldMap.isEmpty());
  }

  /**
   * One spec, ps1, used at three scopes (service, group and role). Each scope must yield its own
   * ConfigContext holding exactly one Validation, so the same spec at different scopes is never
   * merged.
   */
  @Test
  public void testChangeDifferentConfigsSameParamSpec() {
    // Create initial configs for the revisions.
    DbConfig c1 = new DbConfig(s, ps1.getTemplateName(), "foo");
    ValidationContext vc1 = ValidationContext.of(s).detail(ps1, c1);
    Validation v1 = Validation.check(vc1, null);

    DbConfig c2 = new DbConfig(s, g, ps1.getTemplateName(), "foo");
    ValidationContext vc2 = ValidationContext.of(s, g).detail(ps1, c2);
    Validation v2 = Validation.check(vc2, null);

    DbConfig c3 = new DbConfig(r, ps1.getTemplateName(), "foo");
    ValidationContext vc3 = ValidationContext.of(r).detail(ps1, c3);
    Validation v3 = Validation.check(vc3, null);

    // Build the changes - 1 + (-1) + 1 = 1
    Multimap<DbRevisionDao.RevisionDetail, DbRevisionDao.Change<DbConfig>> changes = HashMultimap.create();
    DbRevisionDao.RevisionDetail rev = mock(DbRevisionDao.RevisionDetail.class);
    // c2_new carries ps2's template name, yet the registry is stubbed to return ps1 for it. The
    // test expects the MOD to stay paired with c2 under v2 regardless of that name.
    DbConfig c2_new = new DbConfig(s, g, ps2.getTemplateName(), "bar");

    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.ADD, c1, null)); // 1
    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.DEL, null, c3)); // -1
    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.MOD, c2_new, c2));

    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    // Every config here, c2_new included, resolves to ps1.
    doReturn(ps1).when(shr).getParamSpec(c1);
    doReturn(ps1).when(shr).getParamSpec(c2);
    doReturn(ps1).when(shr).getParamSpec(c2_new);
    doReturn(ps1).when(shr).getParamSpec(c3);

    DiffConfigInfo info = new DiffConfigInfo(shr, changes);

    // Verify
    Multimap<ConfigContext, Validation> ccToV = info.getConfigContextsToValidations();
    ConfigContext scc = new ConfigContext(s);
    ConfigContext gcc = new ConfigContext(g);
    ConfigContext rcc = new ConfigContext(r);
    // Tracing the contexts: scc holds v1 from the service ADD, gcc holds v2 from the group MOD,
    // and rcc holds v3 from the role DEL.
    assertEquals(Sets.newHashSet(v1), ccToV.removeAll(scc));
    assertEquals(Sets.newHashSet(v2), ccToV.removeAll(gcc));
    assertEquals(Sets.newHashSet(v3), ccToV.removeAll(rcc));
    assertTrue(ccToV.isEmpty());

    Map<Validation, String> vToC = info.getValidationsToNewConfigValues();
    assertEquals("foo", vToC.remove(v1)); // different scope
    assertEquals("bar", vToC.remove(v2)); // ps1 overridden
    assertNull(vToC.remove(v3)); // different scope
    assertTrue(vToC.isEmpty());

    Map<Validation, String> oldMap = info.getValidationsToOldConfigValues();
    assertNull(oldMap.remove(v1));
    assertEquals("foo", oldMap.remove(v2));
    assertEquals("foo", oldMap.remove(v3));
    assertTrue(oldMap.isEmpty());
  }

  /**
   * The three-change pattern at container scope; c is the ALL_HOSTS container built in
   * initialize().
   */
  @Test
  public void testChangeContainerConfigs() {
    // Create initial configs for the revisions.
    DbConfig c1 = new DbConfig(c, ps1.getTemplateName(), "foo");
    ValidationContext vc1 = ValidationContext.of(c).detail(ps1, c1);
    Validation v1 = Validation.check(vc1, null);

    DbConfig c2 = new DbConfig(c, ps2.getTemplateName(), "foo");
    ValidationContext vc2 = ValidationContext.of(c).detail(ps2, c2);
    Validation v2 = Validation.check(vc2, null);

    DbConfig c3 = new DbConfig(c, ps3.getTemplateName(), "foo");
    ValidationContext vc3 = ValidationContext.of(c).detail(ps3, c3);
    Validation v3 = Validation.check(vc3, null);

    // Build the changes - 1 + (-1) + 1 = 1
    Multimap<DbRevisionDao.RevisionDetail, DbRevisionDao.Change<DbConfig>> changes = HashMultimap.create();
    DbRevisionDao.RevisionDetail rev = mock(DbRevisionDao.RevisionDetail.class);
    DbConfig c2_new = new DbConfig(c, ps2.getTemplateName(), "bar");

    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.ADD, c1, null)); // 1
    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.DEL, null, c3)); // -1
    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.MOD, c2_new, c2));

    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    doReturn(ps1).when(shr).getParamSpec(c1);
    doReturn(ps2).when(shr).getParamSpec(c2);
    doReturn(ps2).when(shr).getParamSpec(c2_new);
    doReturn(ps3).when(shr).getParamSpec(c3);

    DiffConfigInfo info = new DiffConfigInfo(shr, changes);

    // Verify
    Multimap<ConfigContext, Validation> ccToV = info.getConfigContextsToValidations();
    // A ConfigContext built from the container itself is the only expected key.
    ConfigContext cc = new ConfigContext(c);
    assertEquals(Sets.newHashSet(v1, v2, v3), ccToV.removeAll(cc));
    assertTrue(ccToV.isEmpty());

    Map<Validation, String> vToC = info.getValidationsToNewConfigValues();
    assertEquals("foo", vToC.remove(v1)); // name1
    assertEquals("bar", vToC.remove(v2)); // name2
    assertNull(vToC.remove(v3)); // name3
    assertTrue(vToC.isEmpty());

    Map<Validation, String> oldMap = info.getValidationsToOldConfigValues();
    assertNull(oldMap.remove(v1)); // newly added
    assertEquals("foo", oldMap.remove(v2));
    assertEquals("foo", oldMap.remove(v3)); // deleted
    assertTrue(oldMap.isEmpty());
  }

  /**
   * The same pattern at host scope, using h, which also sits inside c.
   */
  @Test
  public void testChangeHostConfigs() {
    // Create initial configs for the revisions.
    DbConfig c1 = new DbConfig(h, ps1.getTemplateName(), "foo");
    ValidationContext vc1 = ValidationContext.of(h).detail(ps1, c1);
    Validation v1 = Validation.check(vc1, null);

    DbConfig c2 = new DbConfig(h, ps2.getTemplateName(), "foo");
    ValidationContext vc2 = ValidationContext.of(h).detail(ps2, c2);
    Validation v2 = Validation.check(vc2, null);

    DbConfig c3 = new DbConfig(h, ps3.getTemplateName(), "foo");
    ValidationContext vc3 = ValidationContext.of(h).detail(ps3, c3);
    Validation v3 = Validation.check(vc3, null);

    // Build the changes - 1 + (-1) + 1 = 1
    Multimap<DbRevisionDao.RevisionDetail, DbRevisionDao.Change<DbConfig>> changes = HashMultimap.create();
    DbRevisionDao.RevisionDetail rev = mock(DbRevisionDao.RevisionDetail.class);
    DbConfig c2_new = new DbConfig(h, ps2.getTemplateName(), "bar");

    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.ADD, c1, null)); // 1
    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.DEL, null, c3)); // -1
    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.MOD, c2_new, c2));

    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    doReturn(ps1).when(shr).getParamSpec(c1);
    doReturn(ps2).when(shr).getParamSpec(c2);
    doReturn(ps2).when(shr).getParamSpec(c2_new);
    doReturn(ps3).when(shr).getParamSpec(c3);

    DiffConfigInfo info = new DiffConfigInfo(shr, changes);

    // Verify
    Multimap<ConfigContext, Validation> ccToV = info.getConfigContextsToValidations();
    // Results are keyed by the host's own context, not by the container that holds it.
    ConfigContext cc = new ConfigContext(h);
    assertEquals(Sets.newHashSet(v1, v2, v3), ccToV.removeAll(cc));
    assertTrue(ccToV.isEmpty());

    Map<Validation, String> vToC = info.getValidationsToNewConfigValues();
    assertEquals("foo", vToC.remove(v1)); // name1
    assertEquals("bar", vToC.remove(v2)); // name2
    assertNull(vToC.remove(v3)); // name3
    assertTrue(vToC.isEmpty());

    Map<Validation, String> oldMap = info.getValidationsToOldConfigValues();
    assertNull(oldMap.remove(v1)); // newly added
    assertEquals("foo", oldMap.remove(v2));
    assertEquals("foo", oldMap.remove(v3)); // deleted
    assertTrue(oldMap.isEmpty());
  }

  /**
   * The same spec at container c and at its child host h. Even though h is a scope inside c, the
   * ADD at c and the MOD at h must stay in separate contexts with one Validation each.
   */
  @Test
  public void testChangeDifferentContainerConfigsSameParamSpec() {
    // Create initial configs for the revisions.
    DbConfig c1 = new DbConfig(c, ps1.getTemplateName(), "foo");
    ValidationContext vc1 = ValidationContext.of(c).detail(ps1, c1);
    Validation v1 = Validation.check(vc1, null);

    DbConfig c2 = new DbConfig(h, ps1.getTemplateName(), "foo");
    ValidationContext vc2 = ValidationContext.of(h).detail(ps1, c2);
    Validation v2 = Validation.check(vc2, null);

    // Build the changes
    Multimap<DbRevisionDao.RevisionDetail, DbRevisionDao.Change<DbConfig>> changes = HashMultimap.create();
    DbRevisionDao.RevisionDetail rev = mock(DbRevisionDao.RevisionDetail.class);
    // As in the service test above, the new side carries ps2's template name but is stubbed to
    // resolve to ps1, and it still pairs with c2 under v2.
    DbConfig c2_new = new DbConfig(h, ps2.getTemplateName(), "bar");

    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.ADD, c1, null)); // 1
    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.MOD, c2_new, c2));

    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    doReturn(ps1).when(shr).getParamSpec(c1);
    doReturn(ps1).when(shr).getParamSpec(c2);
    doReturn(ps1).when(shr).getParamSpec(c2_new);

    DiffConfigInfo info = new DiffConfigInfo(shr, changes);

    // Verify
    Multimap<ConfigContext, Validation> ccToV = info.getConfigContextsToValidations();
    ConfigContext ccc = new ConfigContext(c);
    ConfigContext hcc = new ConfigContext(h);
    // ccc holds only v1 from the container ADD, and hcc holds only v2 from the host MOD.
    assertEquals(Sets.newHashSet(v1), ccToV.removeAll(ccc));
    assertEquals(Sets.newHashSet(v2), ccToV.removeAll(hcc));
    assertTrue(ccToV.isEmpty());

    Map<Validation, String> vToC = info.getValidationsToNewConfigValues();
    assertEquals("foo", vToC.remove(v1)); // different scope
    assertEquals("bar", vToC.remove(v2)); // ps1 overridden
    assertTrue(vToC.isEmpty());

    Map<Validation, String> oldMap = info.getValidationsToOldConfigValues();
    assertNull(oldMap.remove(v1));
    assertEquals("foo", oldMap.remove(v2));
    assertTrue(oldMap.isEmpty());
  }

  /**
   * Checks the text from getDiffOutput for each value format. Secrets must show as the
   * six-asterisk mask and never in raw form, while non-secret content must remain readable.
   */
  @Test
  public void testChangeMultiline() {
    // Create a XML paragraph.
    DbConfig c4 = new DbConfig(c, ps4.getTemplateName(),
        "<property><name>password</name><value>secret</value></property>");
    ValidationContext vc4 = ValidationContext.of(c).detail(ps4, c4);
    Validation v4 = Validation.check(vc4, null);

    // Create a JSON paragraph.
    DbConfig c5 = new DbConfig(c, ps5.getTemplateName(), "{ \"name\": \"name\", \"value\": \"old\" }");
    ValidationContext vc5 = ValidationContext.of(c).detail(ps5, c5);
    Validation v5 = Validation.check(vc5, null);

    // Create a Java properties file.
    DbConfig c6 = new DbConfig(c, ps6.getTemplateName(), "name=foo\npassword=secret");
    ValidationContext vc6 = ValidationContext.of(c).detail(ps6, c6);
    Validation v6 = Validation.check(vc6, null);

    // Create a single-line password.
    DbConfig c7 = new DbConfig(c, ps7.getTemplateName(), "secret");
    ValidationContext vc7 = ValidationContext.of(c).detail(ps7, c7);
    Validation v7 = Validation.check(vc7, null);

    // Create another single-line password.
    DbConfig c8 = new DbConfig(c, ps8.getTemplateName(), "secret");
    ValidationContext vc8 = ValidationContext.of(c).detail(ps8, c8);
    Validation v8 = Validation.check(vc8, null);

    // Build the changes.
    Multimap<DbRevisionDao.RevisionDetail, DbRevisionDao.Change<DbConfig>> changes = HashMultimap.create();
    DbRevisionDao.RevisionDetail rev = mock(DbRevisionDao.RevisionDetail.class);
    // The JSON value is cleared in the new revision. v5's output is still expected to contain the
    // word value, which appears only in the old text c5.
    DbConfig c5_new = new DbConfig(c, ps5.getTemplateName(), "");
    // Only the name line changes; the unchanged password line must still be masked in v6's output.
    DbConfig c6_new = new DbConfig(c, ps6.getTemplateName(), "name=bar\npassword=secret");
    // One password replaced by another; for a single-line password the expected output is an empty
    // string rather than a masked diff.
    DbConfig c7_new = new DbConfig(c, ps7.getTemplateName(), "secret_as_well");

    // The XML paragraph is newly added, so its diff has only a new side, and the password value
    // inside it must be masked.
    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.ADD, c4, null));
    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.MOD, c5_new, c5));
    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.MOD, c6_new, c6));
    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.MOD, c7_new, c7));
    // No value in the new config, so should be shown redacted.
    changes.put(rev, new DbRevisionDao.Change<DbConfig>(DbRevisionDao.ChangeType.DEL, null, c8));

    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    doReturn(ps4).when(shr).getParamSpec(c4);
    doReturn(ps5).when(shr).getParamSpec(c5);
    doReturn(ps5).when(shr).getParamSpec(c5_new);
    doReturn(ps6).when(shr).getParamSpec(c6);
    doReturn(ps6).when(shr).getParamSpec(c6_new);
    doReturn(ps7).when(shr).getParamSpec(c7);
    doReturn(ps7).when(shr).getParamSpec(c7_new);
    doReturn(ps8).when(shr).getParamSpec(c8);

    // Specs ps4 to ps8 are all tied to PEERS, and this turns that feature off before
    // DiffConfigInfo is built. Stubbing with when() works only if the FeatureManager bean returned
    // by AppContext is a Mockito mock.
    when(AppContext.getBeanByClass(FeatureManager.class).hasFeature(ProductState.Feature.PEERS)).thenReturn(false);

    DiffConfigInfo info = new DiffConfigInfo(shr, changes);

    // Check the generated output - it shouldn't have any sensitive data in it.
    String diffOutput4 = info.getDiffOutput(v4);
    String diffOutput5 = info.getDiffOutput(v5);
    String diffOutput6 = info.getDiffOutput(v6);
    String diffOutput7 = info.getDiffOutput(v7);
    String diffOutput8 = info.getDiffOutput(v8);

    // v5 is not checked for redaction because its JSON holds no secret; the final assertion checks
    // that its content stays visible instead.
    ensureRedaction(diffOutput4);
    ensureRedaction(diffOutput6);
    // No diff is generated for a single-line password.
    assertEquals("", diffOutput7);
    ensureRedaction(diffOutput8);

    // And this should still contain the diff content.
    assertTrue(diffOutput5, diffOutput5.contains("value"));
  }

  /**
   * Passes only when the text contains the six-asterisk mask and does not contain the substring
   * secret. The diff itself is the assertion message, so a failing run prints the offending
   * output. Because it is a substring search, the raw value fails the check wherever it appears,
   * whether inside XML tags or after an equals sign.
   */
  private void ensureRedaction(String diff) {
    assertTrue(diff, diff.contains("******"));
    assertFalse(diff, diff.contains("secret"));
  }
}
