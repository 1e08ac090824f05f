/*
 * Tests that the SAML user details service turns a SAML credential into a user name and a set of
 * granted authorities under several SAML settings. Each test builds a mocked credential whose
 * NameID and attributes answer every lookup style the service might use. Most tests then write
 * SAML settings through om inside a transaction, call loadUserBySAML, and check the username and
 * authorities. Roles are resolved against a mocked entity manager that returns external mappings
 * built from every user role. The script mapper's command is stubbed on a spy for the expected
 * arguments.
 */
package com.wellerix.server.web.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.CommandRunner;
import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbExternalMapping;
import com.wellerix.cmf.model.ExternalMappingType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.mockito.Mockito;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.NameID;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.saml.SAMLCredential;

public class CMFSAMLUserDetailsServiceTest extends BaseTest {

  @After
  public void cleanUp() {
    // Clears what the tests wrote, including SAML settings, so a test that writes no config sees
    // defaults no matter which test ran before it.
    cleanDatabase();
  }

  /**
   * No config is written, so defaults apply: the name is read from the default user attribute
   * ("testUser"), not the NameID ("transientID"), and with no role attribute the authority set is
   * empty.
   */
  @Test public void testLoadUserWithDefaultUserAttributeAndNoRoleAttribute() {
    SAMLCredential cred = mock(SAMLCredential.class);
    NameID nameID = mock(NameID.class);
    when(nameID.getValue()).thenReturn("transientID");
    when(cred.getNameID()).thenReturn(nameID);
    Attribute uidAttr = mock(Attribute.class);
    // The attribute's name, the by-name lookups and getAttributes are all stubbed consistently, so
    // the test holds whichever accessor the service uses.
    when(uidAttr.getName()).thenReturn(ScmParams.SAML_OID_USER.getDefaultValueNoVersion());
    when(cred.getAttribute(eq(ScmParams.SAML_OID_USER.getDefaultValueNoVersion())))
    .thenReturn(uidAttr);
    when(cred.getAttributeAsString(eq(ScmParams.SAML_OID_USER.getDefaultValueNoVersion())))
    .thenReturn("testUser");
    when(cred.getAttributeAsStringArray(eq(ScmParams.SAML_OID_USER.getDefaultValueNoVersion())))
    .thenReturn(new String[]{"testUser"});
    when(cred.getAttributes()).thenReturn(ImmutableList.of(uidAttr));

    // The plain constructor is enough here because no roles are expected, so no external mappings
    // are stubbed.
    CMFSAMLUserDetailsService uds =
        new CMFSAMLUserDetailsService(emf, om, scmParamTrackerStore);

    UserDetails ud = (UserDetails) uds.loadUserBySAML(cred);
    assertEquals("testUser", ud.getUsername());
    assertEquals(Collections.emptySet(), ud.getAuthorities());
  }

  @Test public void testLoadUserWithDefaultUserAttributeAndAdminRole() {
    // Uses the first entry of the default role map as the role value; the asserts expect it to
    // grant both ROLE_ADMIN and ROLE_USER.
    UserDetails ud = testLoadUserWithDefaultUserAttributeAndRole(
        ScmParams.SAML_ROLE_MAP.getDefaultValueNoVersion().get(0));
    assertTrue(ud.getAuthorities().contains(new SimpleGrantedAuthority("ROLE_ADMIN")));
    assertTrue(ud.getAuthorities().contains(new SimpleGrantedAuthority("ROLE_USER")));
  }

  @Test public void testLoadUserWithDefaultUserAttributeAndUserRole() {
    // The second default role map entry is expected to grant ROLE_USER but not ROLE_ADMIN.
    UserDetails ud = testLoadUserWithDefaultUserAttributeAndRole(
        ScmParams.SAML_ROLE_MAP.getDefaultValueNoVersion().get(1));
    assertFalse(ud.getAuthorities().contains(new SimpleGrantedAuthority("ROLE_ADMIN")));
    assertTrue(ud.getAuthorities().contains(new SimpleGrantedAuthority("ROLE_USER")));
  }

  @Test public void testLoadUserWithDefaultUserAttributeAndNoRole() {
    // A value matching no role, such as "foo", is expected to yield no authorities at all, not
    // even ROLE_USER.
    UserDetails ud = testLoadUserWithDefaultUserAttributeAndRole(
        "foo");
    assertEquals(Collections.emptySet(), ud.getAuthorities());
  }

  /**
   * Writes config selecting SAML with the user taken from an attribute and roles mapped from the
   * attribute "urn:oid:1234567", then loads a credential carrying that role value and returns the
   * details for the caller's authority checks.
   */
  private UserDetails testLoadUserWithDefaultUserAttributeAndRole(final String role) {
    runInTransaction(true, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Every setup block here calls beginConfigWork before its setConfig calls.
        om.beginConfigWork(cmfEM, "Setup SAML Auth");
        om.setConfig(cmfEM, ScmParams.EXTERNAL_AUTH_TYPE, ScmParams.ExternalAuthType.SAML, null,
            null, null, cmfEM
                .getScmConfigProvider().getConfigContainer(), null);
        om.setConfig(cmfEM, ScmParams.SAML_USER_SOURCE, ScmParams.SAMLUserSource.ATTRIBUTE, null,
            null, null, cmfEM.getScmConfigProvider().getConfigContainer(), null);
        om.setConfig(cmfEM, ScmParams.SAML_ROLE_MAPPER, ScmParams.SAMLRoleMapper.ATTRIBUTE, null,
            null, null, cmfEM.getScmConfigProvider().getConfigContainer(), null);
        // This role OID must equal the name the role attribute mock answers to below, or the role
        // value is never found.
        om.setConfig(cmfEM, ScmParams.SAML_OID_ROLE, "urn:oid:1234567", null, null, null, cmfEM
            .getScmConfigProvider().getConfigContainer(), null);
      }
    });

    SAMLCredential cred = mock(SAMLCredential.class);
    NameID nameID = mock(NameID.class);
    when(nameID.getValue()).thenReturn("transientID");
    when(cred.getNameID()).thenReturn(nameID);
    Attribute uidAttr = mock(Attribute.class);
    when(uidAttr.getName()).thenReturn(ScmParams.SAML_OID_USER.getDefaultValueNoVersion());
    when(cred.getAttribute(eq(ScmParams.SAML_OID_USER.getDefaultValueNoVersion())))
        .thenReturn(uidAttr);
    when(cred.getAttributeAsString(eq(ScmParams.SAML_OID_USER.getDefaultValueNoVersion())))
        .thenReturn("testUser");
    when(cred.getAttributeAsStringArray(eq(ScmParams.SAML_OID_USER.getDefaultValueNoVersion())))
        .thenReturn(new String[] { "testUser" });
    Attribute roleAttr = mock(Attribute.class);
    when(roleAttr.getName()).thenReturn("urn:oid:1234567");
    when(cred.getAttribute(eq("urn:oid:1234567")))
        .thenReturn(roleAttr);
    // The caller's role value is returned both as a single string and as a one-element array.
    when(cred.getAttributeAsString(eq("urn:oid:1234567"))).thenReturn(role);
    when(cred.getAttributeAsStringArray(eq("urn:oid:1234567")))
        .thenReturn(new String[] { role });
    when(cred.getAttributes())
        .thenReturn(ImmutableList.of(uidAttr, roleAttr));

    // Role resolution here needs the stubbed external mappings, so the factory with the mocked
    // entity manager is used.
    CMFSAMLUserDetailsService uds = createCmfSamlUserDetailsService();

    UserDetails ud = (UserDetails) uds.loadUserBySAML(cred);
    assertEquals("testUser", ud.getUsername());
    return ud;
  }


  /**
   * With the script mapper, a return code is expected to select the role whose code it equals; 0
   * grants admin and user.
   */
  @Test public void testLoadUserWithScriptAndAdminRole() {
    UserDetails ud = testLoadUserWithScript(0);
    assertTrue(ud.getAuthorities().contains(new SimpleGrantedAuthority("ROLE_ADMIN")));
    assertTrue(ud.getAuthorities().contains(new SimpleGrantedAuthority("ROLE_USER")));
  }

  /**
   * Return code 1 is expected to grant ROLE_USER only.
   */
  @Test public void testLoadUserWithScriptAndUserRole() {
    UserDetails ud = testLoadUserWithScript(1);
    assertFalse(ud.getAuthorities().contains(new SimpleGrantedAuthority("ROLE_ADMIN")));
    assertTrue(ud.getAuthorities().contains(new SimpleGrantedAuthority("ROLE_USER")));
  }

  /**
   * Script mappings are keyed "0", "1", and so on, because the loop starts at 0; "-1" has no
   * mapping, so the asserts expect an empty set.
   */
  @Test public void testLoadUserWithScriptAndNoRole() {
    UserDetails ud = testLoadUserWithScript(-1);
    assertEquals(Collections.emptySet(), ud.getAuthorities());
  }

  /**
   * Configures the script role mapper with script path "some/path", then loads a credential whose
   * roles must come from the stubbed script result.
   */
  private UserDetails testLoadUserWithScript(final int code) {
    runInTransaction(true, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Setup SAML Auth");
        om.setConfig(cmfEM, ScmParams.EXTERNAL_AUTH_TYPE, ScmParams.ExternalAuthType.SAML, null,
            null, null, cmfEM.getScmConfigProvider().getConfigContainer(), null);
        om.setConfig(cmfEM, ScmParams.SAML_USER_SOURCE, ScmParams.SAMLUserSource.ATTRIBUTE, null,
            null, null, cmfEM.getScmConfigProvider().getConfigContainer(), null);
        om.setConfig(cmfEM, ScmParams.SAML_ROLE_MAPPER, ScmParams.SAMLRoleMapper.SCRIPT, null,
            null, null, cmfEM.getScmConfigProvider().getConfigContainer(), null);
        om.setConfig(cmfEM, (ParamSpec) ScmParams.SAML_ROLE_SCRIPT, "some/path", null,
            null, null, cmfEM.getScmConfigProvider().getConfigContainer(), null);
      }
    });

    SAMLCredential cred = mock(SAMLCredential.class);
    NameID nameID = mock(NameID.class);
    when(nameID.getValue()).thenReturn("transientID");
    when(cred.getNameID()).thenReturn(nameID);
    Attribute uidAttr = mock(Attribute.class);
    when(uidAttr.getName()).thenReturn(ScmParams.SAML_OID_USER.getDefaultValueNoVersion());
    when(cred.getAttribute(eq(ScmParams.SAML_OID_USER.getDefaultValueNoVersion())))
        .thenReturn(uidAttr);
    when(cred.getAttributeAsString(eq(ScmParams.SAML_OID_USER.getDefaultValueNoVersion())))
        .thenReturn("testUser");
    when(cred.getAttributeAsStringArray(eq(ScmParams.SAML_OID_USER.getDefaultValueNoVersion())))
        .thenReturn(new String[] { "testUser" });
    // Only the user attribute is present; no role attribute is supplied, since roles come from the
    // script.
    when(cred.getAttributes())
        .thenReturn(ImmutableList.of(uidAttr));

    CMFSAMLUserDetailsService uds = createCmfSamlUserDetailsService();
    // The spy keeps the real service logic and replaces only runCommand.
    CMFSAMLUserDetailsService udss = Mockito.spy(uds);
    CommandRunner.CommandResult result = mock(CommandRunner.CommandResult.class);
    // retcode is a plain field, so it is assigned directly on the mock rather than stubbed.
    result.retcode = code;
    // Script path first, then the username; the stub matches only this exact list.
    List<String> expectedArgs = ImmutableList.of("some/path", "testUser");
    // doReturn is used because when(udss.runCommand(...)) would call the real method on the spy
    // while stubbing.
    doReturn(result).when(udss).runCommand(eq(expectedArgs));

    UserDetails ud = (UserDetails) udss.loadUserBySAML(cred);
    assertEquals("testUser", ud.getUsername());
    return ud;
  }

  /**
   * Nothing besides the NameID is stubbed, so getAttributes yields Mockito's empty list and
   * lookups yield null; the name is expected to fall back to the NameID value.
   */
  @Test public void testLoadUserWithoutAttributes() {
    SAMLCredential cred = mock(SAMLCredential.class);
    NameID nameID = mock(NameID.class);
    when(nameID.getValue()).thenReturn("testUser");
    when(cred.getNameID()).thenReturn(nameID);

    CMFSAMLUserDetailsService uds =
        new CMFSAMLUserDetailsService(emf, om, scmParamTrackerStore);

    UserDetails ud = (UserDetails) uds.loadUserBySAML(cred);
    assertEquals("testUser", ud.getUsername());
    assertEquals(Collections.emptySet(), ud.getAuthorities());
  }

  /**
   * NameID user source: the name comes from the NameID even though a role attribute is present.
   */
  @Test public void testLoadUserFromNameID() {
    runInTransaction(true, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Setup SAML Auth");
        om.setConfig(cmfEM, ScmParams.EXTERNAL_AUTH_TYPE, ScmParams.ExternalAuthType.SAML, null,
            null, null, cmfEM.getScmConfigProvider().getConfigContainer(), null);
        om.setConfig(cmfEM, ScmParams.SAML_USER_SOURCE, ScmParams.SAMLUserSource.NAMEID, null,
            null, null, cmfEM.getScmConfigProvider().getConfigContainer(), null);
        om.setConfig(cmfEM, ScmParams.SAML_ROLE_MAPPER, ScmParams.SAMLRoleMapper.ATTRIBUTE, null,
            null, null, cmfEM.getScmConfigProvider().getConfigContainer(), null);
        om.setConfig(cmfEM, ScmParams.SAML_OID_ROLE, "urn:oid:1234567", null, null, null, cmfEM
            .getScmConfigProvider().getConfigContainer(), null);
      }
    });

    SAMLCredential cred = mock(SAMLCredential.class);
    NameID nameID = mock(NameID.class);
    when(nameID.getValue()).thenReturn("nameIDUser");
    when(cred.getNameID()).thenReturn(nameID);
    Attribute roleAttr = mock(Attribute.class);
    when(roleAttr.getName()).thenReturn("urn:oid:1234567");
    when(cred.getAttribute(eq("urn:oid:1234567")))
        .thenReturn(roleAttr);
    // The asserts expect "admin" to resolve to the admin role through the attribute mappings keyed
    // by role group names.
    when(cred.getAttributeAsString(eq("urn:oid:1234567"))).thenReturn("admin");
    when(cred.getAttributeAsStringArray(eq("urn:oid:1234567")))
        .thenReturn(new String[] { "admin" });
    // No user attribute is supplied, so "nameIDUser" can only come from the NameID.
    when(cred.getAttributes()).thenReturn(ImmutableList.of(roleAttr));

    CMFSAMLUserDetailsService uds = createCmfSamlUserDetailsService();

    UserDetails ud = (UserDetails) uds.loadUserBySAML(cred);
    assertEquals("nameIDUser", ud.getUsername());
    assertTrue(ud.getAuthorities().contains(new SimpleGrantedAuthority("ROLE_ADMIN")));
    assertTrue(ud.getAuthorities().contains(new SimpleGrantedAuthority("ROLE_USER")));
  }

  /**
   * Builds a service whose package-private getCmfEntityManager is overridden to return a mock that
   * serves the role mappings, while all other behaviour stays real.
   */
  private CMFSAMLUserDetailsService createCmfSamlUserDetailsService() {
    final CmfEntityManager mockCmf = mock(CmfEntityManager.class);
    List<DbExternalMapping> mappings = getAllExternalMappings();
    when(mockCmf.findAllExternalMappings()).thenReturn(mappings);
    CMFSAMLUserDetailsService uds =
        new CMFSAMLUserDetailsService(emf, om, scmParamTrackerStore) {
          @Override
          CmfEntityManager getCmfEntityManager() {
            return mockCmf;
          }
        };
    return uds;
  }

  /**
   * Creates a list of external mappings for all the defined user roles.
   */
  private List<DbExternalMapping> getAllExternalMappings() {
    List<DbExternalMapping> result = Lists.newArrayList();
    // Walks codes 0 to size-1 and skips any code for which getByCode returns null, so gaps in the
    // codes are tolerated.
    for (int i = 0; i < UserRole.values().size(); i++) {
      UserRole r = UserRole.getByCode(i);
      if (r != null) {
        // Map the role's code (script) and group name (attribute) to the matching auth role.
        DbExternalMapping script = spy(new DbExternalMapping(Integer.toString(i),
            ExternalMappingType.SAML_SCRIPT));
        // Stubbing on a spy makes the mapping report exactly one auth role built from r, while the
        // rest of the real object stays intact.
        doReturn(ImmutableSet.of(new DbAuthRole(r))).when(script).getImmutableAuthRole();
        result.add(script);
        DbExternalMapping attr = spy(new DbExternalMapping(r.group(),
            ExternalMappingType.SAML_ATTRIBUTE));
        doReturn(ImmutableSet.of(new DbAuthRole(r))).when(attr).getImmutableAuthRole();
        result.add(attr);
      }
    }
    // Holds two mappings per role, for example "0" (script) and the role's group name (attribute)
    // for code 0.
    return result;
  }
}
