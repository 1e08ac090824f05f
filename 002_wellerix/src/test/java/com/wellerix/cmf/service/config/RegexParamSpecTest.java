/*
 * Checks RegexParamSpec validation: a compilable pattern passes, a pattern that does not compile
 * is rejected with "Regex does not compile.", and null is rejected. The app context and param spec
 * beans are set up before each test and torn down after it.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AppContextTestUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RegexParamSpecTest {

  private static final ServiceHandlerRegistry SHR = new ServiceHandlerRegistry();

  private AppContextTestUtil util = new AppContextTestUtil();

  @Before
  public void before() {
    util.before();
    util.addParamSpecBeans();
  }

  @After
  public void after() {
    util.after();
  }

  private RegexParamSpec ps = RegexParamSpec.builder()
      .displayNameKey("Test Template")
      .descriptionKey("A wonderful test template")
      .templateName("test_template")
      .required(true).build();

  @Test
  public void testValid() {
    ParamSpecTestUtils.assertValid(SHR, ps, "^\\s*lol\\s*$");
  }

  @Test
  public void testInvalidRegex() {
    // As a Java literal this is the pattern ^^ followed by a lone trailing backslash, which
    // java.util.regex cannot compile.
    ParamSpecTestUtils.assertInvalid(SHR, ps, "^^\\",
        MessageWithArgs.of("Regex does not compile."));
  }

  @Test
  public void testNull() {
    ParamSpecTestUtils.assertInvalid(SHR, ps, null, 1);
  }
}
