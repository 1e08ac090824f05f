/*
 * Tests SetConfigCmdWork's factories for a service, a role config group and a role, where the role
 * is found by id, by a context bag key or through the unsafe variant. setup() builds a mocked
 * graph shared by all tests: service 1, group 2 and role 3 resolve through the context's entity
 * manager. The handler registry returns handlers whose config spec maps TEMPLATE to the mocked
 * ParamSpec. Each test runs doWork and verifies, on the operations manager mock, a beginConfigWork
 * call with the expected message. It then verifies setConfigUnsafe or deleteConfigIfFound with the
 * target in its own argument slot, and a SUCCESS output. No-clobber variants rerun the work after
 * stubbing an existing config and expect no update calls.
 */
package com.wellerix.cmf.command.flow.work;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class SetConfigCmdWorkTest {

    private ParamSpec ps;
    private ConfigSpec cs;

    private DbService svc;
    private DbRoleConfigGroup rcg;
    private DbRole role;

    private CmdWorkCtx ctx;
    private CmfEntityManager em;
    private OperationsManager om;

    /**
     * The typed value; ps turns it into CFGSTR, which is the form setConfigUnsafe is expected to
     * receive.
     */
    private static final String VALUE = "fooValue";

    private static final String TEMPLATE = "fooTemplate";
    private static final String CFGSTR = "fooValueCfgString";

    private static final String MSG_KEY = "fooMessageKey";
    private static final MessageWithArgs MSG_KEY_ARGS = MessageWithArgs.of(
            MSG_KEY);

    /**
     * Message prefix expected when no message key is given; each check appends the kind and name
     * of the target.
     */
    private static final String AUTO_MSG = String.format("Set %s to %s for ",
            TEMPLATE, CFGSTR);
    /**
     * String.format renders the null value as the text null, so a delete with no message key
     * expects Set fooTemplate to null for role fooRole.
     */
    private static final String AUTO_MSG_NULL = String.format("Set %s to %s " +
            "for ", TEMPLATE, null);


    private static final String ROLE_KEY = "__ROLE_KEY__";

    @Before
    public void setup() {
        ps = Mockito.mock(ParamSpec.class);
        Mockito.when(ps.getTemplateName()).thenReturn(TEMPLATE);
        // Only VALUE is stubbed, so toConfigFileString on any other argument returns null from the
        // mock.
        Mockito.when(ps.toConfigFileString(VALUE)).thenReturn(CFGSTR);

        cs = Mockito.mock(ConfigSpec.class);
        Mockito.when(cs.getParam(TEMPLATE)).thenReturn(ps);

        // em and om are taken from the mocked context so the verifications target the instances
        // reachable from ctx.
        ctx = MockUtil.mockCmdWorkCtx();
        em = ctx.getCmfEM();
        om = ctx.getServiceDataProvider().getOperationsManager();

        ServiceHandlerRegistry shr = ctx.getServiceDataProvider()
                .getServiceHandlerRegistry();

        ServiceHandler sh = Mockito.mock(ServiceHandler.class);
        Mockito.when(sh.getConfigSpec()).thenReturn(cs);

        RoleHandler rh = Mockito.mock(RoleHandler.class);
        Mockito.when(rh.getConfigSpec()).thenReturn(cs);

        svc = Mockito.mock(DbService.class);
        Mockito.when(svc.getId()).thenReturn(1L);
        Mockito.when(svc.getServiceVersion()).thenReturn(CdhReleases.of(4L));
        Mockito.when(em.findService(1L)).thenReturn(svc);
        Mockito.when(shr.get(svc)).thenReturn(sh);

        rcg = Mockito.mock(DbRoleConfigGroup.class);
        Mockito.when(rcg.getService()).thenReturn(svc);
        Mockito.when(rcg.getId()).thenReturn(2L);
        Mockito.when(rcg.getName()).thenReturn("fooRCG");
        Mockito.when(em.findRoleConfigGroup(2L)).thenReturn(rcg);
        Mockito.when(shr.getRoleHandler(rcg)).thenReturn(rh);

        role = Mockito.mock(DbRole.class);
        Mockito.when(role.getId()).thenReturn(3L);
        Mockito.when(role.getService()).thenReturn(svc);
        Mockito.when(role.getRoleConfigGroup()).thenReturn(rcg);
        Mockito.when(role.getDisplayName()).thenReturn("fooRole");
        Mockito.when(em.findRole(3L)).thenReturn(role);
        Mockito.when(shr.getRoleHandler(role)).thenReturn(rh);

        // Bag values are strings, and the by-key role works are expected to turn this 3 into role
        // 3 through em.findRole(3L).
        Mockito.when(ctx.getFromBag(ROLE_KEY)).thenReturn("3");
    }

    @Test
    public void testForService() {
        checkForService(SetConfigCmdWork.forService(svc, ps, VALUE,
                MSG_KEY_ARGS));
    }

    @Test
    public void testForServiceNoClobber() {
        // forEntity takes the service, group and role ids in that order, with only the service id
        // set here; the final true selects the no-clobber behaviour this test is named for.
        SetConfigCmdWork work = SetConfigCmdWork.forEntity(1L, null, null, ps,
                VALUE, MSG_KEY_ARGS, true);

        // First check that the config is set
        checkForService(work);

        // Now set a value for the service config, so that running the work
        // doesn't bother to update
        Mockito.when(svc.getServiceConfig(TEMPLATE)).
          thenReturn(Mockito.mock(DbConfig.class));
        // The reset drops the calls from the first run; without it the never() checks in
        // verifyNoConfigUpdate would fail on them.
        Mockito.reset(om);

        verifyNoConfigUpdate(work);
    }

    /* Verifies setting config for the service. This is shared between the
     * by-ID and self getter variations.
     *
     * @param work the work to run
     */
    private void checkForService(SetConfigCmdWork work) {
        WorkOutput output = work.doWork(ctx);
        // With a message key supplied, beginConfigWork gets the bare key rather than generated
        // text.
        Mockito.verify(om).beginConfigWork(em, MSG_KEY, false);
        // The arguments after the config string are service, role, group, container and host, so a
        // service-level set fills only the service slot.
        Mockito.verify(om).setConfigUnsafe(em, ps, CFGSTR, svc, null, null, null,
                null);
        assertEquals(WorkOutputType.SUCCESS, output.getType());
    }

    @Test
    public void testDeleteForService() {
        SetConfigCmdWork work = SetConfigCmdWork.forService(svc, ps, null,
                MSG_KEY_ARGS);
        WorkOutput output = work.doWork(ctx);
        Mockito.verify(om).beginConfigWork(em, MSG_KEY, false);
        // A null value turns the work into a delete of the service-level config, using the same
        // slot order as setConfigUnsafe without the string.
        Mockito.verify(om).deleteConfigIfFound(em, ps, svc, null, null, null,
                null);
        assertEquals(WorkOutputType.SUCCESS, output.getType());
    }

    @Test
    public void testForRCG() {
        // Null message args make the work build its own message, which checkForRCG checks.
        checkForRCG(SetConfigCmdWork.forRCG(rcg, ps, VALUE, null));
    }

    @Test
    public void testForRCGNoClobber() {
        SetConfigCmdWork work = SetConfigCmdWork.forEntity(null, 2L, null, ps,
                VALUE, null, true);

        // Check that the config is set
        checkForRCG(work);

        // Now set the config for the rcg, so that running the work doesn't
        // bother to update
        Mockito.when(svc.getServiceConfig(rcg, TEMPLATE)).
            thenReturn(Mockito.mock(DbConfig.class));
        Mockito.reset(om);

        verifyNoConfigUpdate(work);
    }

    private void checkForRCG(SetConfigCmdWork work) {
        WorkOutput output = work.doWork(ctx);
        // The expected text is AUTO_MSG plus RCG and the group name, for example Set fooTemplate
        // to fooValueCfgString for RCG fooRCG.
        Mockito.verify(om).beginConfigWork(em, AUTO_MSG + "RCG fooRCG", false);
        Mockito.verify(om).setConfigUnsafe(em, ps, CFGSTR, svc, null, rcg, null,
                null);
        assertEquals(WorkOutputType.SUCCESS, output.getType());
    }

    @Test
    public void testDeleteForRCG() {
        SetConfigCmdWork work = SetConfigCmdWork.forRCG(rcg, ps, null,
                MSG_KEY_ARGS);
        WorkOutput output = work.doWork(ctx);
        Mockito.verify(om).beginConfigWork(em, MSG_KEY, false);
        Mockito.verify(om).deleteConfigIfFound(em, ps, svc, null, rcg, null,
                null);
        assertEquals(WorkOutputType.SUCCESS, output.getType());
    }

    @Test
    public void testForRole() throws ParamParseException {
        SetConfigCmdWork work = SetConfigCmdWork.forRole(role, ps, VALUE,
                MSG_KEY_ARGS);
        CmdWorkRoleGetterById roleGetter = (CmdWorkRoleGetterById)work.getRoleGetter();
        // forRole on an entity captures its id, 3 from role.getId(), in a by-id getter.
        assertEquals(3L, roleGetter.getRoleId());
        checkForRole(work);
    }

    @Test
    public void testDeleteForRole() throws ParamParseException {
        SetConfigCmdWork work = SetConfigCmdWork.forRole(role, ps, null, null);
        CmdWorkRoleGetterById roleGetter = (CmdWorkRoleGetterById)work.getRoleGetter();
        assertEquals(3L, roleGetter.getRoleId());
        WorkOutput output = work.doWork(ctx);
        Mockito.verify(om).beginConfigWork(em, AUTO_MSG_NULL + "role fooRole",
                false);
        Mockito.verify(om).deleteConfigIfFound(em, ps, svc, role, null, null,
                null);
        assertEquals(WorkOutputType.SUCCESS, output.getType());
    }

    @Test
    public void testForRoleByKey() throws ParamParseException {
        SetConfigCmdWork work = SetConfigCmdWork.forRole(ROLE_KEY, ps, VALUE,
                MSG_KEY_ARGS);
        // Given a string, forRole builds a getter that keeps the bag key instead of an id.
        CmdWorkRoleGetterByKey roleGetter = (CmdWorkRoleGetterByKey)work.getRoleGetter();
        assertEquals(ROLE_KEY, roleGetter.getRoleIdKey());

        checkForRole(work);
    }

    @Test
    public void testDeleteForRoleByKey() throws ParamParseException {
        checkDeleteForRoleByKey(SetConfigCmdWork.forRole(ROLE_KEY,
                ps, null, MSG_KEY_ARGS));
    }

    @Test
    public void testForRoleUnsafe() throws ParamParseException {
        // The unsafe variant is given CFGSTR directly rather than VALUE, yet checkForRole still
        // expects CFGSTR in setConfigUnsafe.
        SetConfigCmdWork work = SetConfigCmdWork.forRoleUnsafe(ROLE_KEY, ps, CFGSTR,
                MSG_KEY_ARGS, false);

        CmdWorkRoleGetterByKey roleGetter = (CmdWorkRoleGetterByKey)work.getRoleGetter();
        assertEquals(ROLE_KEY, roleGetter.getRoleIdKey());

        checkForRole(work);
    }

    @Test
    public void testDeleteForRoleUnsafe() throws ParamParseException {
        checkDeleteForRoleByKey(SetConfigCmdWork.forRoleUnsafe(ROLE_KEY, ps,
                null, MSG_KEY_ARGS, false));
    }

    @Test
    public void testForRoleNoClobber() throws ParamParseException {
        SetConfigCmdWork work = SetConfigCmdWork.forRoleUnsafe(ROLE_KEY, ps, CFGSTR,
                MSG_KEY_ARGS, true);

        CmdWorkRoleGetterByKey roleGetter = (CmdWorkRoleGetterByKey)work.getRoleGetter();
        assertEquals(ROLE_KEY, roleGetter.getRoleIdKey());

        // Check that the role config is set
        checkForRole(work);

        // Now set the config for the role, so that running the work doesn't
        // bother to update
        Mockito.when(svc.getServiceConfig(role, TEMPLATE)).
                thenReturn(Mockito.mock(DbConfig.class));
        // As in the other no-clobber tests, the reset keeps the earlier calls out of the never()
        // checks.
        Mockito.reset(om);

        verifyNoConfigUpdate(work);
    }

    /**
     * Verifies setting config for role work. This is shared between the by-id
     * and by-key variations.
     * @param work the work to run
     * @throws com.wellerix.cmf.service.config.ParamParseException
     */
    private void checkForRole(SetConfigCmdWork work) throws ParamParseException {
        // An empty map is enough for the group's configs, because the compared group value comes
        // from ps.extract(rcg) below.
        Map<String, String> rcgConfigs = Maps.newHashMap();
        Mockito.when(rcg.getConfigsMap()).thenReturn(rcgConfigs);

        Mockito.when(ps.extract(rcg)).thenReturn("rcgFooValue");
        // parse maps the config string back to VALUE for comparison with the extracted group
        // value: differing values lead to a set and equal ones to a delete, as the two runs check.
        Mockito.when(ps.parse(CFGSTR)).thenReturn(VALUE);

        // First check that the role config is set if different from the rcg
        WorkOutput output = work.doWork(ctx);
        Mockito.verify(om).beginConfigWork(em, MSG_KEY, false);
        Mockito.verify(om).setConfigUnsafe(em, ps, CFGSTR, svc, role, null, null, null);
        assertEquals(WorkOutputType.SUCCESS, output.getType());

        // Now try where the role config is the same as the rcg. The config
        // should be deleted
        Mockito.when(ps.extract(rcg)).thenReturn(VALUE);

        // verify defaults to exactly one call, so without this reset the second beginConfigWork
        // would be counted twice and fail.
        Mockito.reset(om);
        WorkOutput output2 = work.doWork(ctx);
        Mockito.verify(om).beginConfigWork(em, MSG_KEY, false);
        // Note that this verifies that delete is called
        Mockito.verify(om).deleteConfigIfFound(em, ps, svc, role, null, null, null);
        assertEquals(WorkOutputType.SUCCESS, output2.getType());
    }

    private void checkDeleteForRoleByKey(SetConfigCmdWork work) throws
            ParamParseException {

        CmdWorkRoleGetterByKey roleGetter = (CmdWorkRoleGetterByKey) work
                .getRoleGetter();
        assertEquals(ROLE_KEY, roleGetter.getRoleIdKey());

        WorkOutput output = work.doWork(ctx);
        Mockito.verify(om).beginConfigWork(em, MSG_KEY, false);
        Mockito.verify(om).deleteConfigIfFound(em, ps, svc, role, null, null,
                null);
        assertEquals(WorkOutputType.SUCCESS, output.getType());
    }

    /**
     * Verify that doing work has no effect on configs
     */
    private void verifyNoConfigUpdate(SetConfigCmdWork work){
        // The work must still report SUCCESS when it skips the update.
        WorkOutput output = work.doWork(ctx);
        // any() matchers cover every argument, so a call with any message or target fails the
        // check.
        Mockito.verify(om, Mockito.never()).beginConfigWork(
                Mockito.any(CmfEntityManager.class),
                Mockito.anyString(), Mockito.anyBoolean());
        Mockito.verify(om, Mockito.never()).setConfigUnsafe(
                Mockito.any(CmfEntityManager.class),
                Mockito.any(ParamSpec.class),
                Mockito.anyString(),
                Mockito.any(DbService.class),
                Mockito.any(DbRole.class),
                Mockito.any(DbRoleConfigGroup.class),
                Mockito.any(DbConfigContainer.class),
                Mockito.any(DbHost.class));
        assertEquals(WorkOutputType.SUCCESS, output.getType());
    }
}
