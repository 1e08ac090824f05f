/*
 * Runs the shared user-resource base tests against V11 by supplying the V11 proxy. Before each
 * test it seeds the built-in auth roles. testGetUserSessions creates two repository sessions for
 * two users and stubs the session registry to return one session per user. It then expects
 * getSessions to list only the first user's session, with remote address and last request time
 * mapped.
 */
package com.wellerix.api.v11.impl;

import com.wellerix.api.UsersResourceBaseTest;
import com.wellerix.api.model.ApiUserSession;
import com.wellerix.api.model.ApiUserSessionList;
import com.wellerix.api.v11.UsersResourceV11;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.ImmutableList;

import java.util.Date;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.session.Session;

/**
 * Tests User V11 functionality.
 */
public class UsersResourceV11Test extends UsersResourceBaseTest {

  @Override
  protected UsersResourceV11 getProxy() {
    return getRootProxy().getRootV11().getUsersResource();
  }

  @Override
  @Before
  public void init() {
    // Any failure rolls back and is swallowed, so the test still runs if seeding fails; close
    // always runs.
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (final Exception e) {
      em.rollback();
    } finally {
      em.close();
    }
  }

  @Test
  public void testGetUserSessions() {
    // The session id links the SessionInformation to this repository session, where the remote
    // address attribute is stored.
    final Session s1 = sessionRepository.createSession();
    final String s1Id = s1.getId();
    final String s1User = "bob";
    final String s1RemoteAddress = "10.10.10.1";
    final Date s1Time = new Date();
    final SessionInformation s1Info = new SessionInformation(s1User, s1Id, s1Time);

    final ApiUserSession s1Expected = new ApiUserSession();
    s1Expected.setName("bob");
    s1Expected.setRemoteAddr("10.10.10.1");
    s1Expected.setLastRequest(s1Time);

    final Session s2 = sessionRepository.createSession();
    final String s2Id = s2.getId();
    // The expected result lists only the first user, so this second, prefixed user must be left
    // out of getSessions.
    final String s2User = "__cloudera_internal_user__fred";
    final String s2RemoteAddress = "10.10.10.2";
    final Date s2Time = new Date();
    final SessionInformation s2Info = new SessionInformation(s2User, s2Id, s2Time);

    createUser(s1User);
    createUser(s2User);

    try {
      // Add the remote addr to the session so ApiUserSessionList can map it.
      s1.setAttribute("com.wellerix.server.cmf.components.HTTP_CLIENT", s1RemoteAddress);
      s2.setAttribute("com.wellerix.server.cmf.components.HTTP_CLIENT", s2RemoteAddress);

      // configure SR
      Mockito.when(sr.getAllSessions(Mockito.eq(s1User), Mockito.anyBoolean())).thenReturn(
          ImmutableList.of(s1Info));
      Mockito.when(sr.getAllSessions(Mockito.eq(s2User), Mockito.anyBoolean())).thenReturn(
          ImmutableList.of(s2Info));

      ApiUserSessionList ret = getProxy().getSessions();
      // The comparison relies on ApiUserSession equality over name, remote address and last
      // request time.
      Assert.assertEquals(ImmutableList.of(s1Expected), ret.getUserSessions());
    } finally {
      // Resetting in finally keeps these stubs from leaking into later tests, even when an
      // assertion fails.
      Mockito.reset(sr);
    }
  }

}
