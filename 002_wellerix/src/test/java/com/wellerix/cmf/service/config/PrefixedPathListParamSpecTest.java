/*
 * Tests for PrefixedPathListParamSpec, a path-list spec in which each entry may start with a
 * bracketed tag that must match a prefix regex. Most tests build a spec through
 * createPathListWithRegex, which allows four uppercase tags. The two static maps are the shared
 * fixtures: each key is a raw entry and each value is the PrefixAndPath that parse should split it
 * into. The same entries drive the syntax validation, version validation, parse and round-trip
 * tests, while the remaining tests cover the builder, path extraction, string splitting and
 * PrefixAndPath equality.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.service.config.PathParamSpec.PathType.LOCAL_DATA_DIR;
import static com.wellerix.cmf.service.config.PathParamSpec.PathType.LOG_DIR;
import static com.wellerix.cmf.version.CdhReleases.CDH5_6_0;
import static com.wellerix.cmf.version.CdhReleases.CDH5_7_0;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.PathParamSpec.FileSystemType;
import com.wellerix.cmf.service.config.PathParamSpec.PathType;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec.PrefixAndPath;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class PrefixedPathListParamSpecTest extends MockBaseTest {

    /**
     * Whitespace before the entry and between the tag and the path is dropped, and an entry with
     * no tag parses to an empty prefix. ImmutableMap keeps insertion order, which verifyParse
     * depends on when it matches parsed entries by index.
     */
    private static final Map<String, PrefixAndPath> VALID_PREFIXED_PATHS = ImmutableMap.<String, PrefixedPathListParamSpec.PrefixAndPath>builder()
            .put("[DISK]/a/b/c", new PrefixedPathListParamSpec.PrefixAndPath("[DISK]", "/a/b/c"))
            .put("[SSD]/a/b/c", new PrefixedPathListParamSpec.PrefixAndPath("[SSD]", "/a/b/c"))
            .put("[RAM_DISK]/a/b/c", new PrefixedPathListParamSpec.PrefixAndPath("[RAM_DISK]", "/a/b/c"))
            .put("[ARCHIVE]/a/b/c", new PrefixedPathListParamSpec.PrefixAndPath("[ARCHIVE]", "/a/b/c"))
            .put("[DISK] \t/a/b/c", new PrefixedPathListParamSpec.PrefixAndPath("[DISK]", "/a/b/c"))
            .put(" \t[DISK] \t/a/b/c", new PrefixedPathListParamSpec.PrefixAndPath("[DISK]", "/a/b/c"))
            .put("/a/b/c", new PrefixedPathListParamSpec.PrefixAndPath("", "/a/b/c"))
            .put(" \t/a/b/c", new PrefixedPathListParamSpec.PrefixAndPath("", "/a/b/c"))
            .build();

    /**
     * parse still splits these entries, but a tag the regex rejects stays inside the path with an
     * empty prefix: lowercase or mixed case, braces or parentheses, or an unlisted name such as
     * TAPE. "[DISK]" alone yields an empty path, and with "[DISK][SSD]" only the first tag is
     * taken. testSyntaxValidation expects each resulting pair to fail validation.
     */
    private static final Map<String, PrefixedPathListParamSpec.PrefixAndPath> INVALID_PREFIXED_PATHS = ImmutableMap.<String, PrefixedPathListParamSpec.PrefixAndPath>builder()
            .put("[disk]/a/b/c", new PrefixedPathListParamSpec.PrefixAndPath("", "[disk]/a/b/c"))
            .put("{DISK}/a/b/c", new PrefixedPathListParamSpec.PrefixAndPath("", "{DISK}/a/b/c"))
            .put("(SSD)/a/b/c", new PrefixedPathListParamSpec.PrefixAndPath("", "(SSD)/a/b/c"))
            .put("[TAPE]/a/b/c", new PrefixedPathListParamSpec.PrefixAndPath("", "[TAPE]/a/b/c"))
            .put("[RAM]/a/b/c", new PrefixedPathListParamSpec.PrefixAndPath("", "[RAM]/a/b/c"))
            .put("[Ssd]/a/b/c", new PrefixedPathListParamSpec.PrefixAndPath("", "[Ssd]/a/b/c"))
            .put("[DISK]", new PrefixedPathListParamSpec.PrefixAndPath("[DISK]", ""))
            .put("[DISK][SSD]/a/b/c", new PrefixedPathListParamSpec.PrefixAndPath("[DISK]", "[SSD]/a/b/c"))
            .put("[DISK]/ a?!", new PrefixedPathListParamSpec.PrefixAndPath("[DISK]", "/ a?!"))
            .build();

    @Test
    public void testConstruction() {
        // Every builder setting must come back unchanged from its getter; 0777 is an octal
        // literal, 511 in decimal.
        PrefixedPathListParamSpec ps =
                PrefixedPathListParamSpec.builder()
                        .i18nKeyPrefix("foo")
                        .templateName("foo")
                        .separator("||")
                        .minLen(23)
                        .maxLen(29)
                        .pathType(PathType.HEAP_DUMP_DIR)
                        .mode(0777)
                        .fileSystemType(FileSystemType.HDFS)
                        .isMonitoredDirectory(false)
                        .build();
        assertEquals("||", ps.getSeparator());
        assertEquals(23, ps.getMinLen());
        assertEquals(29, ps.getMaxLen());
        assertEquals(PathType.HEAP_DUMP_DIR, ps.getPathType());
        assertEquals(0777, ps.getMode());
        assertEquals(FileSystemType.HDFS, ps.getFileSystemType());
        assertFalse(ps.isMonitoredDirectory());
    }

    @Test
    public void testPathTypeRequired() {
        // The builder is given no path type, so build is expected to throw NullPointerException.
        PrefixedPathListParamSpec.Builder<?> builder =
                PrefixedPathListParamSpec.builder()
                        .displayNameKey("foo")
                        .descriptionKey("foo")
                        .maxLen(100)
                        .templateName("foo");

        // The flag records that the exception was thrown, since the test expects build to fail
        // here.
        boolean fail = false;
        try {
            builder.build();
        } catch (NullPointerException e) {
            fail = true;
        }
        Assert.assertTrue(fail);

        // now set the path type and verify it succeeds
        builder = builder.pathType(LOG_DIR);
        // With the path type now set, build must succeed; any exception fails the test.
        builder.build();
    }

    @Test
    public void testSyntaxValidation() {
        checkSyntaxValidation(ImmutableList.copyOf(VALID_PREFIXED_PATHS.values()), false);
        checkSyntaxValidation(ImmutableList.copyOf(INVALID_PREFIXED_PATHS.values()), true);
    }

    /**
     * Each validation returned must be ERROR exactly when errors are expected, and an error must
     * carry the prefix-or-path syntax key.
     */
    private void checkSyntaxValidation(List<PrefixedPathListParamSpec.PrefixAndPath> value, boolean syntaxErrorsExpected) {
        DbService service = mock(DbService.class);
        PrefixedPathListParamSpec ps = createPathListWithRegex();
        ValidationContext vc = ValidationContext.of(service).detail(ps);
        // shr comes from MockBaseTest and is passed through unchanged.
        Collection<Validation> validations = ps.validate(shr, vc, value);
        for (Validation validation : validations) {
            assertEquals(syntaxErrorsExpected, Validation.ValidationState.ERROR == validation.getState());
            if (syntaxErrorsExpected) {
                assertEquals(PrefixedPathListParamSpec.I18nKeys.PREFIX_OR_PATH_SYNTAX_ERROR.getKey(),
                        validation.getMessageWithArgs().messageId);
            }
        }

        // Checks that at least one validation came back, so the loop above did not pass by running
        // zero times.
        assertFalse(validations.isEmpty());
    }

    @Test
    public void testVersionValidation() {
        // Prefixes are allowed from CDH 5.7.0 onward. The same valid entries must pass on 5.7.0
        // and must report only version errors on 5.6.0.
        checkVersionValidation(ImmutableList.copyOf(VALID_PREFIXED_PATHS.values()),
                Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0, CDH5_7_0, false);
        checkVersionValidation(ImmutableList.copyOf(VALID_PREFIXED_PATHS.values()),
                Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0, CDH5_6_0, true);
    }

    /**
     * The mocked service reports the given version, and the spec's prefix regex is limited to
     * prefixSupportedVersions. Each returned validation must then be an ERROR carrying the version
     * key exactly when errors are expected.
     */
    private void checkVersionValidation(List<PrefixedPathListParamSpec.PrefixAndPath> value,
            Range<Release> prefixSupportedVersions, Release version, boolean versionErrorsExpected) {
        DbService service = mock(DbService.class);
        when(service.getServiceVersion()).thenReturn(version);
        // A null separator keeps the builder's default separator.
        PrefixedPathListParamSpec ps = createPathListWithRegex(null, prefixSupportedVersions);
        ValidationContext vc = ValidationContext.of(service).detail(ps);
        Collection<Validation> validations = ps.validate(shr, vc, value);
        for (Validation validation : validations) {
            assertEquals(versionErrorsExpected, Validation.ValidationState.ERROR == validation.getState());
            if (versionErrorsExpected) {
                assertEquals(PrefixedPathListParamSpec.I18nKeys.PREFIX_NOT_SUPPORTED_IN_VERSION.getKey(),
                        validation.getMessageWithArgs().messageId);
            }
        }

        assertFalse(validations.isEmpty());
    }

    @Test
    public void testParse() throws Exception {
        PrefixedPathListParamSpec ps = createPathListWithRegex();
        verifyParse(ps, VALID_PREFIXED_PATHS);
        verifyParse(ps, INVALID_PREFIXED_PATHS);
    }

    @Test
    public void testParseNonDefaultSeparator() throws Exception {
        // A pipe, which has a special meaning in regular expressions, is used as the separator, so
        // the entries only come back as expected if parsing splits on it literally.
        PrefixedPathListParamSpec ps = createPathListWithRegex("|", Constants.SERVICE_ALL_VERSIONS_RANGE);
        verifyParse(ps, VALID_PREFIXED_PATHS);
        verifyParse(ps, INVALID_PREFIXED_PATHS);
    }

    /**
     * All raw entries are joined with the spec's own separator into one stored string and then
     * parsed back.
     */
    private void verifyParse(PrefixedPathListParamSpec ps, Map<String, PrefixAndPath> prefixedPathMap) throws Exception {
        List<String> prefixedPaths = ImmutableList.copyOf(prefixedPathMap.keySet());
        String dbString = Joiner.on(ps.getSeparator()).join(prefixedPaths);
        List<PrefixedPathListParamSpec.PrefixAndPath> pnps = ps.parse(dbString);
        // Parsed entry i is compared with the expected value for key i, which relies on the
        // fixture map keeping insertion order.
        for (int i = 0; i < prefixedPaths.size(); i++) {
            assertEquals(prefixedPathMap.get(prefixedPaths.get(i)), pnps.get(i));
        }
        // The size check catches extra parsed entries that the index loop would not reach.
        assertEquals(prefixedPathMap.size(), pnps.size());
    }

    @Test
    public void testToConfigFileString() throws Exception {
        PrefixedPathListParamSpec ps = createPathListWithRegex();
        verifyToConfigFileString(ps, VALID_PREFIXED_PATHS);
        verifyToConfigFileString(ps, INVALID_PREFIXED_PATHS);
    }

    @Test
    public void testToConfigFileStringNonDefaultSeparator() throws Exception {
        PrefixedPathListParamSpec ps = createPathListWithRegex("@", Constants.SERVICE_ALL_VERSIONS_RANGE);
        verifyToConfigFileString(ps, VALID_PREFIXED_PATHS);
        verifyToConfigFileString(ps, INVALID_PREFIXED_PATHS);
    }

    /**
     * Serializing the expected pairs and parsing the result must give the same list. For example,
     * ("", "[disk]/a/b/c") is written as "[disk]/a/b/c" and parses back to the same pair, so even
     * invalid entries survive the round trip.
     */
    private void verifyToConfigFileString(PrefixedPathListParamSpec ps, Map<String, PrefixAndPath> prefixedPathMap) throws Exception {
        List<PrefixedPathListParamSpec.PrefixAndPath> expected = ImmutableList.copyOf(prefixedPathMap.values());
        List<PrefixedPathListParamSpec.PrefixAndPath> actual = ps.parse(ps.toConfigFileString(expected));
        assertEquals(expected, actual);
    }

    @Test
    public void testToConfigFileStringJoinsPrefixAndPath() {
        PrefixedPathListParamSpec ps = createPathListWithRegex();
        // The prefix and path are concatenated with nothing between them, and entries are joined
        // with a comma by the default separator.
        assertEquals("[SSD]/a/b,/c", ps.toConfigFileString(ImmutableList.of(
                new PrefixedPathListParamSpec.PrefixAndPath("[SSD]", "/a/b"),
                new PrefixedPathListParamSpec.PrefixAndPath("", "/c"))));
    }

    @Test
    public void testExtractPaths() {
        PrefixedPathListParamSpec ps = createPathListWithRegex();
        // With no value under the template name, extractPaths returns null rather than an empty
        // list.
        assertNull(ps.extractPaths(ImmutableMap.<String, Object>of()));
        Map<String, Object> configs = ImmutableMap.of(
                ps.getTemplateName(),
                ImmutableList.of(new PrefixedPathListParamSpec.PrefixAndPath("prefix", "path")));
        // When the template name maps to a list of pairs, only the path parts are returned and the
        // prefixes are dropped.
        assertEquals(ImmutableList.of("path"), ps.extractPaths(configs));
    }

    @Test
    public void testGetPaths() {
        ImmutableList<PrefixAndPath> pnps = ImmutableList.of(
                new PrefixedPathListParamSpec.PrefixAndPath("prefix", "path"),
                new PrefixedPathListParamSpec.PrefixAndPath("", "path"),
                new PrefixedPathListParamSpec.PrefixAndPath("prefix", ""),
                new PrefixedPathListParamSpec.PrefixAndPath("", ""));
        // The result has one element per pair, in order, and keeps empty paths, so the four pairs
        // give four strings.
        List<String> paths = PrefixedPathListParamSpec.getPaths(pnps);
        assertEquals(ImmutableList.of("path", "path", "", ""), paths);
    }

    @Test
    public void testParseToStringList() throws Exception {
        // "$" is another regex metacharacter used as the separator, so the split must be literal.
        PrefixedPathListParamSpec ps = createPathListWithRegex("$", Constants.SERVICE_ALL_VERSIONS_RANGE);
        // parseToStringList only splits on the separator. It keeps tags and inner spaces as
        // written and does not check tags, so "[FOO]/foo" passes through whole.
        List<String> actual = ps.parseToStringList("/a/b/c$[SSD] /x/y$[FOO]/foo");
        assertEquals(ImmutableList.of("/a/b/c", "[SSD] /x/y", "[FOO]/foo"), actual);
    }

    @Test
    public void testPrefixAndPathEquals() {
        // Equality compares the prefix and the path exactly, so a single trailing space makes two
        // pairs unequal.
        assertEquals(
                new PrefixedPathListParamSpec.PrefixAndPath("a", "b"),
                new PrefixedPathListParamSpec.PrefixAndPath("a", "b"));
        assertNotEquals(
                new PrefixedPathListParamSpec.PrefixAndPath("a", "b"),
                new PrefixedPathListParamSpec.PrefixAndPath("a", "b "));
    }

    @Test
    public void testI8nKeys() {
        // Each I18nKeys constant goes through I18nKeyTestHelper.t, so a newly added key is checked
        // as well.
        for (I18nKey key : PrefixedPathListParamSpec.I18nKeys.values()) {
            I18nKeyTestHelper.t(key);
        }
    }

    private PrefixedPathListParamSpec createPathListWithRegex() {
        return createPathListWithRegex(null, Constants.SERVICE_ALL_VERSIONS_RANGE);
    }

    /**
     * The prefix regex matches DISK, SSD, RAM_DISK or ARCHIVE in square brackets,
     * case-sensitively, and prefixes are only supported within the given version range. A null
     * separator leaves the default in place.
     */
    private PrefixedPathListParamSpec createPathListWithRegex(String separator, Range<Release> supportedVersions) {
        PrefixedPathListParamSpec.Builder<?> builder =
                PrefixedPathListParamSpec.builder()
                        .i18nKeyPrefix("hsm")
                        .templateName("hsm")
                        .pathType(LOCAL_DATA_DIR)
                        .prefixRegex("\\[(DISK|SSD|RAM_DISK|ARCHIVE)\\]", supportedVersions);
        if (separator != null) {
            builder.separator(separator);
        }
        return builder.build();
    }
}
