/*
 * Exercises EnumParamSpec on two enums: SillyName, whose constants carry no annotations, and
 * FancyEnum, whose annotated config values differ from the constant names. The tests cover which
 * values count as valid (all constants, an explicit subset, or sets that vary by release range),
 * falling back to a default on null, parsing by name or by config value, raw enum values,
 * descriptions and config file strings. Each test runs between util.before() and util.after(),
 * with the param spec beans added after setup.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.service.config.ParamSpecTestUtils.assertInvalid;
import static com.wellerix.cmf.service.config.ParamSpecTestUtils.assertValid;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class EnumParamSpecTest {

  /**
   * Shared across all tests and passed to every assertValid and assertInvalid call.
   */
  private static final ServiceHandlerRegistry SHR = new ServiceHandlerRegistry();

  /**
   * Has no annotations, so parsing is checked against the constant names themselves, as testParse
   * does with name.toString().
   */
  enum SillyName { FOO, BAR, BAZ };

  /**
   * Enum used for testing {@link EnumParamSpec}.
   * Enum names and config values were chosen to cover a number of edge cases. */
  @EnumParamSpec.EnumParamClass(descriptionKeyPrefix = "message.fake.")
  enum FancyEnum {
      /** Name and config value match except case. */
      @EnumParamSpec.EnumParamLiteral(configValue="case_change", descriptionKey = "case_change")
      CASE_CHANGE("case_change"),

      /** Name and config values are unrelated. */
      @EnumParamSpec.EnumParamLiteral(configValue="does_not_match", descriptionKey = "does_not_match")
      MISMATCH("does_not_match"),

      /** Name starts with a number. */
      @EnumParamSpec.EnumParamLiteral(configValue="3start_with_3", descriptionKey = "3start_with_3")
      START_WITH_NUMER("3start_with_3");

      /**
       * Holds the same string as the constant's configValue annotation; the tests build their
       * expected results from it, so the constructor argument and the annotation must stay equal.
       * For MISMATCH it is "does_not_match", which gives "message.fake.does_not_match".
       */
      private final String name;

      private FancyEnum(String name) {
        this.name = name;
      }

      /**
       * The prefix matches descriptionKeyPrefix on the class annotation, so the result equals that
       * prefix plus the literal's descriptionKey.
       */
      public String getDescriptionMessage() {
        return "message.fake." + name;
      }

      public String getConfigValue() {
        return name;
      }
    }

  /** A {@link EnumParamSpec} for {@link FancyEnum}.  For tests where storing an enum rather
   * than a string or meta information is important. */
  private static final EnumParamSpec<FancyEnum> FANCY_PS =
      EnumParamSpec.builder(FancyEnum.class)
                   .displayNameKey("x")
                   .descriptionKey("x")
                   .templateName("x")
                   .build();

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

  @Test
  public void testDefaultValids() {
    EnumParamSpec<SillyName> p =
      EnumParamSpec.builder(SillyName.class).displayNameKey("x")
      .descriptionKey("x").templateName("x").build();
    // No addValidValue calls were made, so every constant is accepted.
    assertValid(SHR, p, SillyName.FOO);
    assertValid(SHR, p, SillyName.BAR);
    assertValid(SHR, p, SillyName.BAZ);
  }

  @Test
  public void testSpecificValids() {
    EnumParamSpec<SillyName> p =
      EnumParamSpec.builder(SillyName.class).displayNameKey("x")
      .descriptionKey("x").templateName("x")
      .addValidValue(SillyName.FOO).addValidValue(SillyName.BAR).build();
    assertValid(SHR, p, SillyName.FOO);
    assertValid(SHR, p, SillyName.BAR);
    // BAZ was never added with addValidValue, so once a subset is given, any constant outside it
    // is rejected.
    assertInvalid(SHR, p, SillyName.BAZ, null);
  }

  @Test
  public void testDefault() throws ParamParseException {
    EnumParamSpec<SillyName> p =
      EnumParamSpec.builder(SillyName.class).displayNameKey("x")
      .descriptionKey("x").templateName("x").defaultValue(SillyName.BAR)
      .build();
    assertValid(SHR, p, SillyName.FOO);
    // With a default set, null is valid, and extracting a null string returns that default, BAR.
    assertValid(SHR, p, null);
    Assert.assertEquals(SillyName.BAR, p.extract((String) null));
  }

  /**
   * Passes only if the exception is thrown, so the loop must first parse each constant name
   * successfully before "EHH", which matches none of them, is rejected.
   */
  @Test(expected = ParamParseException.class)
  public void testParse() throws ParamParseException {
    EnumParamSpec<SillyName> p =
      EnumParamSpec.builder(SillyName.class).displayNameKey("x")
      .descriptionKey("x").templateName("x").build();

    // Happy case.
    for (SillyName name : SillyName.values()) {
      Assert.assertEquals(name, p.parse(name.toString()));
    }

    // Value should be rejected.
    p.parse("EHH");
  }

  @Test
  public void testRawValues() {
    EnumParamSpec<SillyName> p =
      EnumParamSpec.builder(SillyName.class).displayNameKey("x")
      .descriptionKey("x").templateName("x").build();
    // Equal sizes, each raw value being among the typed values, and each name being removed
    // exactly once together show that the two collections hold the same constants.
    Assert.assertEquals(p.getEnumValues().size(), p.getRawEnumValues().size());
    Set<String> names = Sets.newHashSet();
    for (SillyName name : p.getEnumValues()) {
      names.add(name.name());
    }
    for (Enum<?> raw : p.getRawEnumValues()) {
      Assert.assertTrue(p.getEnumValues().contains(raw));
      Assert.assertTrue(names.remove(raw.name()));
    }
    Assert.assertTrue(names.isEmpty());
  }

  @Test
  public void testGetEnumDescription() {
    for (FancyEnum e : FancyEnum.values()) {
      // The expected text is the translated prefixed key, compared against the description the
      // spec builds from the annotations.
      Assert.assertEquals("incorrect message", I18n.t(e.getDescriptionMessage()),
                          EnumParamSpec.getEnumDescription(e));
    }
  }

  @Test
  public void testToConfigFileString() {
    for (FancyEnum e : FancyEnum.values()) {
      // The config value from the annotation is written, not the constant name: CASE_CHANGE
      // becomes "case_change".
      Assert.assertEquals("config string mismatch", e.getConfigValue(),
                          FANCY_PS.toConfigFileString(e));
    }
  }

  @Test
  public void testParseByConfigValue() {
    for (FancyEnum e : FancyEnum.values()) {
      try {
        // Parsing accepts the config value even when it starts with a digit, as "3start_with_3"
        // does; the checked exception is rethrown unchecked so the failing constant is named.
        Assert.assertEquals("lookup by config value failed", e,
                            FANCY_PS.parse(e.getConfigValue()));
      } catch (ParamParseException parseException) {
        throw new RuntimeException("Unexpected parse exception for enum" + e.name(), parseException);
      }
    }
  }

  @Test
  public void testFancyEnumValidity() {
    EnumParamSpec<FancyEnum> p = EnumParamSpec.builder(FancyEnum.class)
                                              .displayNameKey("x")
                                              .descriptionKey("x")
                                              .templateName("x")
                                              .build();

    for (FancyEnum e : FancyEnum.values()) {
      assertValid(SHR, p, e);
    }
  }

  /**
   * Tests ability to specify version dependent valid enum values
   */
  @Test
  public void testVersionedFancyEnumValidity() {
    // The range map splits at release 2.0.0: below it MISMATCH and CASE_CHANGE are valid, from it
    // onward START_WITH_NUMER is valid, so each constant falls in exactly one range while the loop
    // asserts all three valid.
    EnumParamSpec<FancyEnum> ps = EnumParamSpec.builder(FancyEnum.class)
        .displayNameKey("x")
        .descriptionKey("x")
        .templateName("x")
        .validValues(
            ImmutableRangeMap.<Release, Set<FancyEnum>> builder()
                .put(Range.lessThan(CdhReleases.of(2L,0L,0L)), EnumSet.of(FancyEnum.MISMATCH, FancyEnum.CASE_CHANGE))
                .put(Range.atLeast(CdhReleases.of(2L,0L,0L)), EnumSet.of(FancyEnum.START_WITH_NUMER))
                .build()).build();

    for(FancyEnum e : FancyEnum.values()) {
      assertValid(SHR, ps, e);
    }
  }
}
