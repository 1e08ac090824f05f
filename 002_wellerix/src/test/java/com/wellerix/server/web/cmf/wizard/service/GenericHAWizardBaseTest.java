/*
 * Shared fixture for the HA wizard tests. JUnit builds one GenericAddRoleWizardController per test
 * class, set up with the base test's emf, sdp and cp, and each test gets its own mock session. The
 * database is wiped after every test. getMockRequest turns a parameter map into a Mockito
 * WebRequest, so tests can post wizard form data without a servlet container.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.BeforeClass;
import org.mockito.Mockito;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.context.request.WebRequest;

/**
 * Base class for testing HA wizards.
 */
public class GenericHAWizardBaseTest extends BaseTest {

  /**
   * Built from an empty map, so no parameter is stubbed and every getParameter call falls back to
   * Mockito's default null.
   */
  protected final static WebRequest EMPTY_REQUEST =
      getMockRequest(ImmutableMap.of());

  /**
   * Static and shared by every test in a class, so per-test wizard state has to live in the
   * session, not the controller.
   */
  protected static GenericAddRoleWizardController controller;

  /**
   * JUnit 4 makes a new instance for each test method, so each test starts with an empty session.
   */
  protected HttpSession session = new MockHttpSession();

  @BeforeClass
  public static void setupController() {
    controller = new GenericAddRoleWizardController();
    controller.initialize(emf, sdp, cp);
  }

  @After
  public void deleteEntities() {
    cleanDatabase();
  }

  protected static WebRequest getMockRequest(Map<String, String[]> paramsMap) {
    WebRequest mockRequest = Mockito.mock(WebRequest.class);
    Mockito.stub(mockRequest.getParameterMap()).toReturn(paramsMap);
    for (String key : paramsMap.keySet()) {
      Mockito.stub(mockRequest.getParameterValues(key)).toReturn(paramsMap.get(key));
      // getParameter returns only the first value, so each array in the map needs at least one
      // element or the [0] index throws.
      Mockito.stub(mockRequest.getParameter(key)).toReturn(paramsMap.get(key)[0]);
    }
    return mockRequest;
  }

}
