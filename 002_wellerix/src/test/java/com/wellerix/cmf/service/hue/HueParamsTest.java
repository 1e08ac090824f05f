/*
 * Checks HueParams specs for defaults and for the valid values allowed at given releases: the
 * blacklist default, database types, and the combined LDAP and PAM auth backends.
 */
package com.wellerix.cmf.service.hue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.service.config.DatabaseParamSpecs.DBType;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;

public class HueParamsTest {

  @Test
  public void testBlacklistDefault() {
    // The default with no version given is the literal two-character string "()".
    assertEquals("()", HueParams.BLACKLIST.getDefaultValueNoVersion());
  }

  @Test
  public void testDatabaseTypeValues() {
    // Set equality ignores order; 5.8.0 allows ORACLE and POSTGRESQL as well, while 5.7.0 allows
    // only MYSQL and SQLITE3.
    assertEquals(HueParams.DATABASE_TYPE.getValidValues(CdhReleases.CDH5_8_0),
        ImmutableSet.of(DBType.MYSQL, DBType.ORACLE, DBType.POSTGRESQL, DBType.SQLITE3));
    assertEquals(HueParams.DATABASE_TYPE.getValidValues(CdhReleases.CDH5_7_0),
        ImmutableSet.of(DBType.MYSQL, DBType.SQLITE3));
  }

  @Test
  public void testDatabaseTypeDefault() {
    // The default stays SQLITE3 on both releases, even though 5.8.0 allows more types.
    assertEquals(HueParams.DATABASE_TYPE.getDefaultValue(CdhReleases.CDH5_8_0), DBType.SQLITE3);
    assertEquals(HueParams.DATABASE_TYPE.getDefaultValue(CdhReleases.CDH5_7_0), DBType.SQLITE3);
  }

  @Test
  public void testAuthBackendValues(){
    // The LDAP and PAM backends, each combined with AllowFirstUserDjangoBackend, are accepted from
    // 6.0.1 on; the lines below check that both are absent in 6.0.0 and 5.14.2.
    assertTrue(HueParams.AUTH_BACKEND.getValidValues(CdhReleases.CDH6_0_1).contains(
        "desktop.auth.backend.LdapBackend,desktop.auth.backend.AllowFirstUserDjangoBackend"));
    assertTrue(HueParams.AUTH_BACKEND.getValidValues(CdhReleases.CDH6_0_1).contains(
        "desktop.auth.backend.PamBackend,desktop.auth.backend.AllowFirstUserDjangoBackend"));
    assertFalse(HueParams.AUTH_BACKEND.getValidValues(CdhReleases.CDH6_0_0).contains(
        "desktop.auth.backend.LdapBackend,desktop.auth.backend.AllowFirstUserDjangoBackend"));
    assertFalse(HueParams.AUTH_BACKEND.getValidValues(CdhReleases.CDH6_0_0).contains(
        "desktop.auth.backend.PamBackend,desktop.auth.backend.AllowFirstUserDjangoBackend"));
    assertFalse(HueParams.AUTH_BACKEND.getValidValues(CdhReleases.CDH5_14_2).contains(
        "desktop.auth.backend.LdapBackend,desktop.auth.backend.AllowFirstUserDjangoBackend"));
    assertFalse(HueParams.AUTH_BACKEND.getValidValues(CdhReleases.CDH5_14_2).contains(
        "desktop.auth.backend.PamBackend,desktop.auth.backend.AllowFirstUserDjangoBackend"));
  }
}
