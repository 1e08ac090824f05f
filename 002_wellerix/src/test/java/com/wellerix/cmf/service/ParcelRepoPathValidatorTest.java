/*
 * Exercises ParcelRepoPathValidator against the SCM config container. Each test stores a candidate
 * path under ScmParams.PARCEL_REPO_PATH with createScmConfig, then validates in container scope
 * and expects exactly one Validation. An empty string, a string of symbols and a bare relative
 * name each give ERROR. The absolute path of an existing temporary directory gives CHECK.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.Iterables;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class ParcelRepoPathValidatorTest extends MockBaseTest {

  private final Validator v = new ParcelRepoPathValidator();
  /**
   * A bare mock with no stubbing; here the validator only receives it as an argument.
   */
  private final ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);

  /**
   * Stubs only the scope and the container, pointing the validator at the container that holds the
   * stored path; any other call on this mock returns Mockito's defaults, such as null.
   */
  private ValidationContext constructValidationContext() {
    ValidationContext vc = mock(ValidationContext.class);
    when(vc.getLevel()).thenReturn(Enums.ConfigScope.CONFIG_CONTAINER);
    DbConfigContainer container = em.getScmConfigProvider().getConfigContainer();
    when(vc.getConfigContainer()).thenReturn(container);
    return vc;
  }

  @Test
  public void validateEmptyParcelRepoPath() {
    String emptyPath = "";
    ValidationContext vc = constructValidationContext();
    createScmConfig(ScmParams.PARCEL_REPO_PATH, emptyPath);

    assertEquals(ValidationState.ERROR,
        Iterables.getOnlyElement(v.validate(shr, vc)).getState());
  }

  @Test
  public void validateInvalidParcelReopPath() {
    String invalidPath = "@%%~&^";
    ValidationContext vc = constructValidationContext();
    createScmConfig(ScmParams.PARCEL_REPO_PATH, invalidPath);

    assertEquals(ValidationState.ERROR,
        Iterables.getOnlyElement(v.validate(shr, vc)).getState());
  }

  @Test
  public void validateNonDirectoryParcelRepoPath() throws IOException {
    String nonDirPath = "foobar";
    ValidationContext vc = constructValidationContext();
    // The temp file gets prefix "foobar" in the system temp directory, while the config holds only
    // the bare name "foobar".
    File tmpFile = File.createTempFile(nonDirPath, " ");
    createScmConfig(ScmParams.PARCEL_REPO_PATH, nonDirPath);
    assertEquals(ValidationState.ERROR,
        Iterables.getOnlyElement(v.validate(shr, vc)).getState());
    // Cleanup runs only when the assertion passes.
    tmpFile.delete();
  }

  @Test
  public void validateValidParcelRepoPath() throws IOException {
    ValidationContext vc = constructValidationContext();
    // Guava's createTempDir returns a directory that exists, and its absolute path is the value
    // expected to pass.
    File tmpDir = Files.createTempDir();
    createScmConfig(ScmParams.PARCEL_REPO_PATH, tmpDir.getAbsolutePath());
    assertEquals(ValidationState.CHECK,
        Iterables.getOnlyElement(v.validate(shr, vc)).getState());
    tmpDir.delete();
  }
}
