/*
 * Checks that MissingHandlerActionable reports an ERROR actionable both for a service with no
 * registered handler and for a role type its handler does not support. The setup stubs two
 * services: service1 is unsupported by the registry, and service2 is supported but has one handled
 * role type and one unhandled one. The test then checks the order, text, link and level of the two
 * results.
 */
package com.wellerix.server.cmf.actionables;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class MissingHandlerActionableTest {
  /**
   * Role-type keys for service2's role map; the handler for service2 supports RT1 only.
   */
  private static final String RT1 = "rt1";
  private static final String RT2 = "rt2";
  @Mock ServiceHandlerRegistry shr;
  @Mock CmfEntityManager cmfEM;
  @Mock DbService service1;
  @Mock DbService service2;
  @Mock DbRole role1;
  @Mock DbRole role2;
  @Mock ServiceHandler serviceHandler2;

  private MissingHandlerActionable missingHandlerActionable;

  /**
   * MockitoJUnitRunner makes a new test instance per test method, so each test gets a fresh
   * actionable.
   */
  public MissingHandlerActionableTest() {
    this.missingHandlerActionable = new MissingHandlerActionable();
  }

  @Before
  public void setup() {
    // service1 comes first in the list, and it is the first actionable the test expects, at index
    // 0.
    when(cmfEM.findAllServices()).thenReturn(ImmutableList.of(service1, service2));
    when(shr.isSupported(service1)).thenReturn(false);
    when(shr.isSupported(service2)).thenReturn(true);
    // Only service2 gets a handler stub, because only service2 is reported as supported.
    when(shr.get(service2)).thenReturn(serviceHandler2);

    // Two role types mapped to one role each, so the handler check yields exactly one unsupported
    // type, RT2.
    Map<String, Set<DbRole>> rolesByType = ImmutableMap.of(RT1, ImmutableSet.of(role1),
        RT2, ImmutableSet.of(role2));
    when(service2.getRolesByType()).thenReturn(rolesByType);
    when(serviceHandler2.isSupported(RT1)).thenReturn(true);
    when(serviceHandler2.isSupported(RT2)).thenReturn(false);
  }

  @Test
  public void testActionable() {
    List<Actionable> actionables = missingHandlerActionable.getActionables(cmfEM, shr);

    // One actionable comes from unsupported service1 and one from unsupported role type RT2, so
    // the total is 2.
    assertEquals(2, actionables.size());

    Actionable a = actionables.get(0);
    assertEquals(I18n.t(MessageType.MISSING_HANDLERS.getI18nKey()),
        a.getMetadata().getMessageType());
    assertEquals(I18n.t("message.actionables.missingServiceHandler"),
        a.getLink().getText());
    assertEquals(CmfPath.to(CmfPath.Type.STATUS, service1), a.getLink().getUrl());
    assertEquals(MessageLevel.ERROR, a.getLevel());

    a = actionables.get(1);
    assertEquals(I18n.t(MessageType.MISSING_HANDLERS.getI18nKey()),
        a.getMetadata().getMessageType());
    // The role-type message takes the unsupported type name as its argument, here "rt2".
    assertEquals(I18n.t("message.actionables.missingRoleHandler", RT2), a.getLink().getText());
    assertEquals(CmfPath.to(CmfPath.Type.STATUS, service1), a.getLink().getUrl());
    assertEquals(MessageLevel.ERROR, a.getLevel());
  }
}
