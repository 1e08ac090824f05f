/*
 * Exercises PathParamSpec in two ways: its static checks, and specs made with its builder and then
 * validated against sample values. The path, directory and file checks return null when a value is
 * acceptable and a message object when it is not. Built specs go through the shared assertValid,
 * assertWarning and assertInvalid helpers, using the `shr` fixture from MockBaseTest. Those specs
 * show how volatile-location levels, relaxed paths, allowed schemes, matching variables and
 * substitution strings change which values pass.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.service.config.ParamSpecTestUtils.assertInvalid;
import static com.wellerix.cmf.service.config.ParamSpecTestUtils.assertValid;
import static com.wellerix.cmf.service.config.ParamSpecTestUtils.assertWarning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.PathParamSpec.Builder;
import com.wellerix.cmf.service.config.PathParamSpec.PathType;
import com.wellerix.cmf.service.config.PathParamSpec.ValidationLevel;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

/**
 * Each test builds its own specs or temp files, so the tests do not depend on one another's order.
 */
public class PathParamSpecTest extends MockBaseTest {
  @Test
  public void testLegalPaths() {
    // Every accepted path starts with one slash. A segment such as "..x" passes because it is not
    // exactly "..". Trailing slashes are accepted, even when doubled.
    verifyCheckValidAbsoluteConservativePath("/x", true);
    verifyCheckValidAbsoluteConservativePath("/a/b", true);
    verifyCheckValidAbsoluteConservativePath("/+", true);
    verifyCheckValidAbsoluteConservativePath("/x12", true);
    verifyCheckValidAbsoluteConservativePath("/12+/__/3412xy", true);
    verifyCheckValidAbsoluteConservativePath("/..x", true);
    verifyCheckValidAbsoluteConservativePath("/ab", true);
    verifyCheckValidAbsoluteConservativePath("/trailingslash/", true);
    verifyCheckValidAbsoluteConservativePath("/trailingslashes//", true);
  }

  @Test
  public void testIllegalPaths() {
    // Rejected values include a lone slash, empty or newline input, relative paths, "$"
    // characters, a doubled slash at the start, a ".." segment in any position, and a scheme URI.
    verifyCheckValidAbsoluteConservativePath("/", false);
    verifyCheckValidAbsoluteConservativePath("\n", false);
    verifyCheckValidAbsoluteConservativePath("", false);
    verifyCheckValidAbsoluteConservativePath("nobeginningslash", false);
    verifyCheckValidAbsoluteConservativePath("nobeginningslash/", false);
    verifyCheckValidAbsoluteConservativePath("nobeginningslash/part2", false);
    verifyCheckValidAbsoluteConservativePath("/$$$$", false);
    verifyCheckValidAbsoluteConservativePath("//twoslashesinarow", false);
    verifyCheckValidAbsoluteConservativePath("/../xy", false);
    verifyCheckValidAbsoluteConservativePath("/xy/..", false);
    verifyCheckValidAbsoluteConservativePath("abfs://user@path", false);
  }

  /**
   * Both overloads are checked, one with a parameter name and one without, so they must agree. A
   * null result means valid, so comparing "== null" with isValid covers both outcomes.
   */
  private void verifyCheckValidAbsoluteConservativePath(String path, boolean isValid) {
    Assert.assertEquals(isValid,
            PathParamSpec.checkValidAbsoluteConservativePath("doesNotMatter", path) == null);
    Assert.assertEquals(isValid,
        PathParamSpec.checkValidAbsoluteConservativePath(path) == null);
  }

  @Test
  public void testDirPathValidity() throws IOException {
    // The variable is declared outside the try block so that the finally block can reach it for
    // cleanup.
    File archivesDir = null;
    try {
      archivesDir = Files.createTempDir();
      // A freshly created temp directory exists and can be read and written, so no message is
      // expected.
      assertNull(PathParamSpec.checkDirValidity("doesNotMatter",
          archivesDir.getAbsolutePath()));

      // A missing path fails, and so does a plain file.
      File badPath = new File(archivesDir, "foo");
      assertNotNull(PathParamSpec.checkDirValidity("doesNotMatter",
          badPath.getAbsolutePath()));
      // createNewFile returns true only if the file did not already exist, which proves the next
      // check runs against a real plain file.
      assertTrue(badPath.createNewFile());
      assertNotNull(PathParamSpec.checkDirValidity("doesNotMatter",
          badPath.getAbsolutePath()));

      // Now make the directory not readable and check it fails.
      archivesDir.setReadable(false);
      assertNotNull(PathParamSpec.checkDirValidity("doesNotMatter",
          archivesDir.getAbsolutePath()));
      // Readability is restored so that the following check can fail only because the directory is
      // not writable.
      archivesDir.setReadable(true);

      // Now make the directory not writable and check that it fails.
      archivesDir.setWritable(false);
      assertNotNull(PathParamSpec.checkDirValidity("doesNotMatter",
          archivesDir.getAbsolutePath()));

    } finally {
      // The directory is deleted in the finally block whatever the test's outcome, even while it
      // is still not writable.
      TestUtils.deleteDirectory(archivesDir);
    }
  }

  @Test
  public void testFilePathValidity() throws IOException {
    File goodFile = null;
    try {
      // The file is created in the default temp directory, so it starts out existing and readable,
      // and the first check returns null.
      goodFile = File.createTempFile("abc", "xyz");
      assertNull(PathParamSpec.checkFileValidity("doesNotMatter",
          goodFile.getAbsolutePath()));

      // Check existence
      File badPath = new File("/file/does/not/exist");
      // The test compares the messageId of the returned message, so the failure must carry this
      // exact key and not just any error.
      assertEquals(PathParamSpec.I18nKeys.FILE_DOES_NOT_EXIST.getKey(),
          PathParamSpec.checkFileValidity("doesNotMatter",
              badPath.getAbsolutePath()).messageId);

      // Check readability
      goodFile.setReadable(false);
      // The file exists at this point, so the only failure left is readability, and it must report
      // its own key.
      assertEquals(PathParamSpec.I18nKeys.FILE_IS_NOT_READABLE.getKey(),
          PathParamSpec.checkFileValidity("doesNotMatter",
              goodFile.getAbsolutePath()).messageId);
    } finally {
      if (goodFile != null) {
        // The guard skips cleanup when createTempFile threw before it assigned goodFile.
        TestUtils.deleteFile(goodFile.getParentFile(), goodFile.getName());
      }
    }
  }

  @Test
  public void testPathTypeRequired() {
    // Every required-looking field is set except pathType.
    Builder<?> builder = PathParamSpec.builder()
        .displayNameKey("foo")
        .descriptionKey("foo")
        .templateName("foo");

    // Only a NullPointerException sets the flag. Any other exception would escape and fail the
    // test on its own.
    boolean fail = false;
    try {
      builder.build();
    } catch (NullPointerException e) {
      fail = true;
    }
    assertTrue(fail);

    // Adding pathType by itself is enough for build to succeed.
    builder = builder.pathType(PathType.LOG_DIR);
    builder.build(); // no NPE
  }

  @Test
  public void testI8nKeys() {
    // Every constant of the key enum is passed to the helper, so new keys are covered
    // automatically.
    for (PathParamSpec.I18nKeys key : PathParamSpec.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  @Test
  public void testVolatileLocationShouldIgnore() {
    Builder<?> builder = PathParamSpec.builder()
        .pathType(PathType.LOCAL_DATA_DIR)
        .displayNameKey("foo")
        .descriptionKey("foo")
        .whenVolatileLocation(ValidationLevel.IGNORE)
        .templateName("foo");
    PathParamSpec ps = builder.build();

    // With IGNORE, paths under /opt and under /var/run both pass without warnings.
    assertValid(shr, ps, "/opt/somewhere");
    assertValid(shr, ps, "/var/run/somewhere");
  }

  @Test
  public void testVolatileLocationShouldWarn() {
    Builder<?> builder = PathParamSpec.builder()
        .pathType(PathType.LOCAL_DATA_DIR)
        .displayNameKey("foo")
        .descriptionKey("foo")
        .whenVolatileLocation(ValidationLevel.WARN)
        .templateName("foo");
    PathParamSpec ps = builder.build();

    // With WARN, a path under /tmp still passes but yields a VOLATILE_LOCATION warning with
    // argument "foo".
    assertWarning(shr, ps, "/tmp/somewhere",
        MessageWithArgs.of(PathParamSpec.I18nKeys.VOLATILE_LOCATION, "foo"));
  }

  @Test
  public void testVolatileLocationShouldError() {
    Builder<?> builder = PathParamSpec.builder()
        .pathType(PathType.LOCAL_DATA_DIR)
        .displayNameKey("foo")
        .descriptionKey("foo")
        .whenVolatileLocation(ValidationLevel.ERROR)
        .templateName("foo");
    PathParamSpec ps = builder.build();

    // With ERROR, the same /tmp path and the same message become a validation error.
    assertInvalid(shr, ps, "/tmp/somewhere",
        MessageWithArgs.of(PathParamSpec.I18nKeys.VOLATILE_LOCATION, "foo"));
  }

  @Test
  public void testRelaxedPathLegal() {
    Builder<?> builder = PathParamSpec.builder()
        .pathType(PathType.LOCAL_DATA_DIR)
        .displayNameKey("foo")
        .descriptionKey("foo")
        .relaxedPath(true)
        .templateName("foo");
    PathParamSpec ps = builder.allowedSchemes(ImmutableSet.of(
        Enums.Scheme.AZURE_BLOB_FS_SCHEME.toString())).build();

    assertValid(shr, ps, "/my_bucket");
    assertValid(shr, ps, "abfs://user@my_bucket");
    assertInvalid(shr, ps, "adl://my_bucket");
  }

  @Test
  public void testAllowedSchemes() {
    Builder<?> builder = PathParamSpec.builder()
        .pathType(PathType.LOCAL_DATA_DIR)
        .displayNameKey("foo")
        .descriptionKey("foo")
        .templateName("foo");
    PathParamSpec ps1 = builder.build();
    // With no allowedSchemes set, an s3a URI is rejected.
    assertInvalid(shr, ps1, "s3a://my_bucket");

    // The builder is reused here. ps2 allows the AWS scheme: absolute paths and s3a URIs pass,
    // while adl does not.
    PathParamSpec ps2 = builder.allowedSchemes(ImmutableSet.of(
        Enums.Scheme.AWS_SCHEME.toString())).build();
    assertValid(shr, ps2, "/my_bucket");
    assertValid(shr, ps2, "s3a://my_bucket");
    assertInvalid(shr, ps2, "adl://my_bucket");

    PathParamSpec ps3 = builder.allowedSchemes(ImmutableSet.of(
        Enums.Scheme.HDFS_SCHEME.toString())).build();
    // A spec with the HDFS scheme set accepts an hdfs URI.
    assertValid(shr, ps3, "hdfs://my_bucket");
  }

  @Test
  public void testMatchingVariable() {
    Builder<?> builder = PathParamSpec.builder()
        .pathType(PathType.LOCAL_DATA_DIR)
        .displayNameKey("foo")
        .descriptionKey("foo")
        .templateName("foo");
    PathParamSpec ps1 = builder.build();
    // Without matchingVariable, a braced variable is not a legal path.
    assertInvalid(shr, ps1, "{BLAH}");

    // The value may be only the named variable, with surrounding whitespace trimmed. A different
    // variable, extra braces, or the variable inside a path all fail.
    PathParamSpec ps2 = builder.matchingVariable("{BAZ}").build();
    assertValid(shr, ps2, "{BAZ}");
    assertValid(shr, ps2, " {BAZ}  ");
    assertInvalid(shr, ps2, "{BLAH}");
    assertInvalid(shr, ps2, "{{BAZ}}");
    assertInvalid(shr, ps2, "/tmp/{BAZ}");
  }

  @Test
  public void testJavaStrings() {
    Builder<?> builder = PathParamSpec.builder()
        .pathType(PathType.SERVICE_SPECIFIC)
        .displayNameKey("foo")
        .descriptionKey("foo")
        .templateName("foo");
    // ps has no substitution strings, so "${...}" text is not allowed in its values.
    PathParamSpec ps = builder.build();

    builder = PathParamSpec.builder()
        .pathType(PathType.SERVICE_SPECIFIC)
        .displayNameKey("foo")
        .descriptionKey("foo")
        .substitutionStrings(CommonParamSpecs.COMMON_JAVA_STRING_SUBSTITUTIONS)
        .templateName("foo");
    PathParamSpec ps2 = builder.build();

    // "${user.name}" fails without the Java substitutions and passes with them, even when it
    // appears twice in one path.
    assertInvalid(shr, ps, "/user/${user.name}/broken");
    assertValid(shr, ps2, "/user/${user.name}/good");
    assertValid(shr, ps2, "/user/${user.name}/double/${user.name}");
  }
}
