/*
 * Checks how StringParamSpec validation sorts string values into valid, warning and invalid
 * results, using the assertValid, assertWarning and assertInvalid helpers against one shared
 * ServiceHandlerRegistry. Each test builds a spec with the builder and then feeds it values whose
 * outcome depends on one setting: a grey list, leading or trailing whitespace, a hard or soft
 * conforming regex, or certain non-ASCII punctuation. An application context with param spec beans
 * is set up before every test and torn down after it, so each spec is validated against a fresh
 * context.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.service.config.ParamSpecTestUtils.assertInvalid;
import static com.wellerix.cmf.service.config.ParamSpecTestUtils.assertValid;
import static com.wellerix.cmf.service.config.ParamSpecTestUtils.assertWarning;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.google.common.collect.ImmutableSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Test for string param spec.
 */
public class StringParamSpecTest {

    /**
     * Static, so one registry instance serves every assertion in every test of the class.
     */
    private static final ServiceHandlerRegistry SHR = new ServiceHandlerRegistry();

    private AppContextTestUtil util = new AppContextTestUtil();

    /**
     * Runs before every test: it starts the test context and then adds the param spec beans, and
     * after() tears them down so nothing carries into the next test.
     */
    @Before
    public void before() {
        util.before();
        util.addParamSpecBeans();
    }

    @After
    public void after() {
        util.after();
    }

    /**
     * Test string param value validation.
     */
    @Test
    public void testParamValues() throws ParamParseException {
        StringParamSpec spec = StringParamSpec.builder()
                .templateName("string_param_test")
                .displayNameKey("foo")
                .descriptionKey("bar")
                .defaultValue("baz")
                .displayGroupKey("StringParamDisplayGroup")
                .clientConfig(true)
                .changesIncreaseConfigGeneration(false)
                .greyList(ImmutableSet.of("invalid_value"))
                .required(true)
                .build();

        // Test a valid string.
        assertValid(SHR, spec, "test");

        // The grey list setting above should generate a warning result for this value.
        assertWarning(SHR, spec, "invalid_value");
    }

    /**
     * Test leading whitespace validation.
     */
    @Test
    public void testLeadingWhitespace() throws ParamParseException {
        // Only the template name and the two keys are set, so every other setting keeps its
        // default. Under those defaults, leading whitespace of any kind (space, tab, CR, LF or a
        // mix) gives a warning rather than an invalid result.
        StringParamSpec spec = StringParamSpec.builder()
                .templateName("string_param_test")
                .displayNameKey("foo")
                .descriptionKey("bar")
                .build();

        assertWarning(SHR, spec, " test");
        assertWarning(SHR, spec, "   test");
        assertWarning(SHR, spec, "	test");
        assertWarning(SHR, spec, "\rtest");
        assertWarning(SHR, spec, "\ntest");
        assertWarning(SHR, spec, "\n\r\t   test");
        assertWarning(SHR, spec, "    	\r\ntest");
    }

    /**
     * Test trailing whitespace validation.
     */
    @Test
    public void testTrailingWhitespace() throws ParamParseException {
        StringParamSpec spec = StringParamSpec.builder()
                .templateName("string_param_test")
                .displayNameKey("foo")
                .descriptionKey("bar")
                .build();

        // Trailing whitespace is handled the same way: spaces, a tab, CR, LF and mixed runs after
        // the text each give a warning.
        assertWarning(SHR, spec, "test ");
        assertWarning(SHR, spec, "test   ");
        assertWarning(SHR, spec, "test	");
        assertWarning(SHR, spec, "test\r");
        assertWarning(SHR, spec, "test\n");
        assertWarning(SHR, spec, "test   	\r\n");
        assertWarning(SHR, spec, "test\n\r\t   ");
    }

    /**
     * Test leading/trailing whitespace validation.
     */
    @Test
    public void testUntrimmedWhitespace() throws ParamParseException {
        StringParamSpec spec = StringParamSpec.builder()
                .templateName("string_param_test")
                .displayNameKey("foo")
                .descriptionKey("bar")
                .build();

        // Whitespace at both ends also gives a warning, not a stronger result.
        assertWarning(SHR, spec, " test ");
        assertWarning(SHR, spec, "   test   ");
        assertWarning(SHR, spec, "	test	");
        assertWarning(SHR, spec, "\rtest\r");
        assertWarning(SHR, spec, "\ntest\n");
        assertWarning(SHR, spec, "   	\r\ntest   	\r\n");
        assertWarning(SHR, spec, "n\r\t   test\n\r\t   ");
    }

    /**
     * Test valid whitespace validation.
     */
    @Test
    public void testValidWhitespace() throws ParamParseException {
        StringParamSpec spec = StringParamSpec.builder()
                .templateName("string_param_test")
                .displayNameKey("foo")
                .descriptionKey("bar")
                .build();

        // Whitespace inside the value, even a tab followed by CR LF between letters, is accepted.
        // In these tests only whitespace at the start or end draws a warning.
        assertValid(SHR, spec, "t es   t");
        assertValid(SHR, spec, "t es	\r\nt");
        assertValid(SHR, spec, "test");
    }

    /**
     * Test allowed leading/trailing whitespace validation.
     */
    @Test
    public void testAllowedUntrimmedWhitespace() throws ParamParseException {
        StringParamSpec spec = StringParamSpec.builder()
                .templateName("string_param_test")
                .displayNameKey("foo")
                .descriptionKey("bar")
                .untrimmedWhitespaceAllowed(true)
                .build();

        assertValid(SHR, spec, " test");
        assertValid(SHR, spec, "   test");
        assertValid(SHR, spec, "test  ");
        assertValid(SHR, spec, "test ");
        assertValid(SHR, spec, "\n\r\t test");
        assertValid(SHR, spec, "   test \n\r\t");
        assertValid(SHR, spec, "te \n\r\t st");
        assertValid(SHR, spec, " \n te st 	 ");
    }

    @Test
    public void testConformRegex() throws ParamParseException {
        // The hard regex has to match the whole value. "test" contains only letters, so it passes.
        // "test," has a comma outside [a-zA-Z0-9_], so it is invalid, not just warned about, even
        // though its first four characters would match.
        StringParamSpec spec = StringParamSpec.builder()
                .templateName("string_param_test")
                .displayNameKey("foo")
                .descriptionKey("bar")
                .defaultValue("baz")
                .required(true)
                .conformRegex("[a-zA-Z0-9_]+")
                .build();

        assertValid(SHR, spec, "test");

        assertInvalid(SHR, spec, "test,");
    }

    @Test
    public void testSoftConformRegex() throws ParamParseException {
        StringParamSpec spec = StringParamSpec.builder()
                .templateName("soft_conform_test")
                .displayNameKey("foo")
                .descriptionKey("bar")
                .defaultValue("hello")
                .required(true)
                .softConformRegex("[a-z]+", "msg.soft.i18n")
                .build();

        // A value that fails the soft regex gives a warning, not an error, and the warning carries
        // the message key passed to softConformRegex. "HELLO" has no lowercase letters, so it
        // fails [a-z]+, and the assertion checks for that exact message.
        MessageWithArgs warnMsg = MessageWithArgs.of("msg.soft.i18n");
        assertValid(SHR, spec, "hello");
        assertWarning(SHR, spec, "HELLO", warnMsg);
    }

    /**
     * Tests if the we catch any non-ASCII characters of a unicode punctuation
     */
    @Test
    public void testUnicodePunctuations() {
        StringParamSpec spec = StringParamSpec.builder()
                .templateName("unicode_param_test")
                .displayNameKey("foo")
                .descriptionKey("bar")
                .build();

        //CHECKSTYLE:OFF
        String badCharacters = "\u201a\u201e\u2026\u2039\u203a\u2018\u2019\u201c\u201d\u2013\u2014\u00a0\u2044";
        //CHECKSTYLE:ON
        for (int i = 0; i < badCharacters.length(); i++) {
            // Each listed character is tried in three places: inside a word, at the start, and
            // alone. The spec has no other settings, so each of the three placements must warn
            // because of the character itself.
            char chr = badCharacters.charAt(i);
            assertWarning(SHR, spec, "hello" + chr + "world");
            assertWarning(SHR, spec, chr + "world");
            assertWarning(SHR, spec, String.valueOf(chr));
        }
    }
}
