/*
 * Checks StringListParamSpec, which stores a list of strings as one separated config string.
 * parse() splits that string into a list and toConfigFileString() joins a list back. Validation
 * checks the element count against minLen/maxLen, warns on unicode punctuation and enforces an
 * element regex. Validation results are checked through the ParamSpecTestUtils helpers against a
 * shared ServiceHandlerRegistry. testDefaultValue and checkDefault make sure every way of getting
 * the default returns a list the caller can change without touching the spec's own default.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.service.config.ParamSpecTestUtils.assertInvalid;
import static com.wellerix.cmf.service.config.ParamSpecTestUtils.assertValid;
import static com.wellerix.cmf.service.config.ParamSpecTestUtils.assertWarning;
import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class StringListParamSpecTest {

  private static final ServiceHandlerRegistry SHR =
      new ServiceHandlerRegistry();

  @Test
  public void shouldParse() throws ParamParseException {
    StringListParamSpec spec =
        StringListParamSpec.builder()
            .displayNameKey("foo")
            .descriptionKey("bar")
            .templateName("car")
            .required(true)
            .minLen(1)
            .maxLen(5)
            .build();

    // With no separator set, commas split the input: "a,b,c" gives three elements and "a,b,c,d,e"
    // gives five.
    List<String> result = spec.parse("a");
    assertEquals(1, result.size());

    result = spec.parse("a,b,c");
    assertEquals(3, result.size());

    result = spec.parse("a,b,c,d,e");
    assertEquals(5, result.size());

    // parse() does not apply minLen. An empty string gives zero elements even though minLen is 1.
    result = spec.parse("");
    assertEquals(0, result.size());

    List<String> original = Collections.emptyList();
    // Round trip: an empty list is written out and parsed back as an empty list.
    assertEquals(original, spec.parse(spec.toConfigFileString(original)));
  }

  @Test
  public void shouldParseWithMultiCharSeparator() throws ParamParseException {
    // The separator "abc.*" is matched literally. Read as a regex, the greedy ".*" would swallow
    // the rest after "the" and leave one piece, but three come back.
    StringListParamSpec spec =
        StringListParamSpec.builder()
            .displayNameKey("foo")
            .descriptionKey("bar")
            .templateName("car")
            .separator("abc.*")
            .required(true)
            .minLen(1)
            .maxLen(5)
            .build();
    String original = "theabc.*greenabc.*box";
    List<String> result = spec.parse(original);
    assertEquals(3, result.size());
    // Joining with the same separator rebuilds the exact input string.
    assertEquals(original, spec.toConfigFileString(result));
  }

  @Test
  public void shouldValidate() throws ParamParseException {
    StringListParamSpec spec =
        StringListParamSpec.builder()
            .displayNameKey("foo")
            .descriptionKey("bar")
            .templateName("car")
            .required(true)
            .minLen(1)
            .maxLen(5)
            .build();

    assertValid(SHR, spec, ImmutableList.of("a"));
    assertValid(SHR, spec, ImmutableList.of("a", "b", "c"));
    assertValid(SHR, spec, ImmutableList.of("a", "b", "c", "d", "e"));

    // Six elements are over maxLen 5, and the empty list is under minLen 1.
    assertInvalid(SHR, spec, ImmutableList.of("a", "b", "c", "d", "e", "f"), 1);
    assertInvalid(SHR, spec, ImmutableList.of(), 1);

    spec =
        StringListParamSpec.builder()
            .displayNameKey("foo")
            .descriptionKey("bar")
            .templateName("car")
            .required(false)
            .minLen(0)
            .maxLen(3)
            .build();
    // With required false and minLen 0, both an empty list and null are accepted.
    assertValid(SHR, spec, ImmutableList.of());
    assertValid(SHR, spec, null);
    // This passes under maxLen 3. So parse does not keep both trailing empty pieces of
    // "/abc,/def,,", because keeping them would make four elements.
    assertValid(SHR, spec, spec.parse("/abc,/def,,"));

    spec =
        StringListParamSpec.builder()
            .displayNameKey("foo")
            .descriptionKey("bar")
            .templateName("car")
            .required(true)
            .minLen(4)
            .maxLen(4)
            .build();
    // Setting minLen equal to maxLen fixes the count at exactly four, so three and five both fail.
    assertValid(SHR, spec, ImmutableList.of("a", "b", "c", "d"));
    assertInvalid(SHR, spec, ImmutableList.of("a", "b", "c"), 1);
    assertInvalid(SHR, spec, ImmutableList.of("a", "b", "c", "d", "e"), 1);
  }

  @Test
  public void shouldNotValidate_Undersized() {
    StringListParamSpec spec =
        StringListParamSpec.builder()
            .displayNameKey("foo")
            .descriptionKey("bar")
            .templateName("car")
            .required(true)
            .minLen(4)
            .maxLen(5)
            .build();

    assertInvalid(SHR, spec, ImmutableList.of("a"), 1);
  }

  @Test
  public void shouldNotValidate_Oversized() {
    StringListParamSpec spec =
        StringListParamSpec.builder()
            .displayNameKey("foo")
            .descriptionKey("bar")
            .templateName("car")
            .required(true)
            .minLen(0)
            .maxLen(2)
            .build();

    assertInvalid(SHR, spec, ImmutableList.of("a", "b", "c"), 1);
  }

  @Test
  public void shouldValidateWithoutMaxLen() {
    // A spec that sets no maximum has no upper limit.
    StringListParamSpec spec =
        StringListParamSpec.builder()
            .displayNameKey("foo")
            .descriptionKey("bar")
            .templateName("car")
            .build();

    assertValid(SHR, spec, ImmutableList.of("a", "b"));
  }

  @Test
  public void testUnicodePunctuation() {
    StringListParamSpec spec =
        StringListParamSpec.builder()
            .displayNameKey("foo")
            .descriptionKey("bar")
            .templateName("car")
            .minLen(0)
            .maxLen(2)
            .build();

    // A non-breaking space (U+00A0) inside an element gives a warning, not an error. The expected
    // message arguments are that character, "1" and "5".
    assertWarning(SHR, spec, ImmutableList.of("hello\u00A0world"),
        MessageWithArgs.of(
            "message.paramSpecValidator.unicodePunctuationInList",
            new String[] { "\u00A0", "1", "5"}));
  }

  @Test
  public void defaultShouldNotBeMutable() throws ParamParseException {
    // Checked with both a mutable ArrayList default and an empty immutable default.
    testDefaultValue(Lists.newArrayList("a", "b", "c"));
    testDefaultValue(ImmutableList.<String>of());
  }

  private void testDefaultValue(List<String> defaultValue)
      throws ParamParseException {
    StringListParamSpec spec =
        StringListParamSpec.builder()
            .displayNameKey("foo")
            .descriptionKey("bar")
            .templateName("car")
            .required(true)
            .minLen(0)
            .maxLen(Integer.MAX_VALUE)
            .defaultValue(defaultValue)
            .build();
    // borrow the potentially mutable default and then make sure nothing changes
    List<String> def = ImmutableList.copyOf(spec.getDefaultValueNoVersion());
    // The four accessors are tested with and without a release, and two of them read from an empty
    // string map. Each must hand back a list that can be changed while the stored default stays
    // equal to the snapshot.
    checkDefault(spec.getDefaultValueNoVersion(), spec, def);
    checkDefault(spec.getDefaultValue(CdhReleases.of(1)), spec, def);
    checkDefault(spec.extractFromStringMapNoVersion(Maps.<String, String>newHashMap()), spec, def);
    checkDefault(spec.extractFromStringMap(Maps.<String, String>newHashMap(), CdhReleases.of(2)), spec, def);
  }

  private void checkDefault(List<String> defaultValue, StringListParamSpec spec, List<String> def) {
    // add() must succeed, so every accessor has to return a modifiable list even when the default
    // was an ImmutableList. The spec's stored default must then still equal the snapshot.
    defaultValue.add("blah");
    assertEquals(def, spec.getDefaultValueNoVersion());
  }

  @Test
  public void testRegex() {
    String regex = "a*b";
    String displayName = "foo";
    StringListParamSpec spec =
        StringListParamSpec.builder()
            .displayNameKey(displayName)
            .descriptionKey("bar")
            .templateName("car")
            .minLen(0)
            .maxLen(Integer.MAX_VALUE)
            .conformElementRegex(regex)
            .build();
    // The list mixes elements that fully match "a*b" ("ab", "aaaaaaab", "b") with ones that do not
    // ("abbbb", "ba", "bbbbbab"). Validation fails with the nonConformingRegex message, whose
    // arguments are the display name and the regex.
    assertInvalid(SHR, spec,
        ImmutableList.of("ab", "abbbb", "ba", "aaaaaaab", "bbbbbab", "b"),
        MessageWithArgs.of("message.stringParamSpecValidator.nonConformingRegex", new String[] {displayName, regex}));
  }
}
