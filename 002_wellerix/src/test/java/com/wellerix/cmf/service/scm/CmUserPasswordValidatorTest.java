package com.wellerix.cmf.service.scm;

import com.wellerix.api.dao.UserManagerDao;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.server.cmf.MockBaseTest;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Checks that the password policy validator rejects a per-category minimum that exceeds
 * PASSWORD_MIN_LENGTH, and accepts zeros.
 */
public class CmUserPasswordValidatorTest extends MockBaseTest {
  /**
   * This field is never assigned or read in this test.
   */
  private static UserManagerDao userManagerDao;

  @Test
  public void testCmUserValidator() {
    ValidationContext vc = Mockito.mock(ValidationContext.class);
    Mockito.when(vc.getLevel()).thenReturn(Enums.ConfigScope.CONFIG_CONTAINER);
    DbConfigContainer container =
        em.getScmConfigProvider().getConfigContainer();
    Mockito.when(container.getConfigTypeEnum()).thenReturn(Enums.ConfigContainerType.SCM);
    Mockito.when(vc.getConfigContainer()).thenReturn(container);

    Validator validator = new CmUserPasswordValidator();

    // All validations pass by default.
    Assert.assertEquals(0, validator.validate(shr, vc).size());

    // Add PASSWORD_MIN_LENGTH, PASSWORD_MIN_NO_OF_LETTERS, PASSWORD_MIN_NO_OF_DIGITS & PASSWORD_MIN_NO_OF_SPECIAL_CHARS. Validation should pass.
    createScmConfig(ScmParams.PASSWORD_MIN_LENGTH, 3L);
    createScmConfig(ScmParams.PASSWORD_MIN_NO_OF_LETTERS, 1L);
    createScmConfig(ScmParams.PASSWORD_MIN_NO_OF_DIGITS, 1L);
    createScmConfig(ScmParams.PASSWORD_MIN_NO_OF_SPECIAL_CHARS, 1L);
    Assert.assertEquals(0, validator.validate(shr, vc).size());

    // Update Configs. Cumulative validaions should pass even if individual counts of letters,
    // digits and special characters are 0.
    createScmConfig(ScmParams.PASSWORD_MIN_LENGTH, 6L);
    // A length of 6 with every category at 0 must pass, so a category count of 0 is never an error
    // on its own.
    createScmConfig(ScmParams.PASSWORD_MIN_NO_OF_LETTERS, 0L);
    createScmConfig(ScmParams.PASSWORD_MIN_NO_OF_DIGITS, 0L);
    createScmConfig(ScmParams.PASSWORD_MIN_NO_OF_SPECIAL_CHARS, 0L);
    Assert.assertEquals(0, validator.validate(shr, vc).size());

    // Validation should fail if letters are more than PASSWORD_MIN_LENGTH
    createScmConfig(ScmParams.PASSWORD_MIN_LENGTH, 1L);
    // Letters at 2 against a length of 1 gives exactly one error; digits and special characters
    // stay at 0, so they cannot add more.
    createScmConfig(ScmParams.PASSWORD_MIN_NO_OF_LETTERS, 2L);
    createScmConfig(ScmParams.PASSWORD_MIN_NO_OF_DIGITS, 0L);
    createScmConfig(ScmParams.PASSWORD_MIN_NO_OF_SPECIAL_CHARS, 0L);
    Assert.assertEquals(1, validator.validate(shr, vc).size());

    // Validation should fail if digits are more than PASSWORD_MIN_LENGTH
    createScmConfig(ScmParams.PASSWORD_MIN_LENGTH, 1L);
    // Same check for digits: 2 is greater than 1, so one error is expected.
    createScmConfig(ScmParams.PASSWORD_MIN_NO_OF_LETTERS, 0L);
    createScmConfig(ScmParams.PASSWORD_MIN_NO_OF_DIGITS, 2L);
    createScmConfig(ScmParams.PASSWORD_MIN_NO_OF_SPECIAL_CHARS, 0L);
    Assert.assertEquals(1, validator.validate(shr, vc).size());

    // Validation should fail if special characters are more than PASSWORD_MIN_LENGTH
    createScmConfig(ScmParams.PASSWORD_MIN_LENGTH, 1L);
    // Same check for special characters: 2 is greater than 1, so one error is expected.
    createScmConfig(ScmParams.PASSWORD_MIN_NO_OF_LETTERS, 0L);
    createScmConfig(ScmParams.PASSWORD_MIN_NO_OF_DIGITS, 0L);
    createScmConfig(ScmParams.PASSWORD_MIN_NO_OF_SPECIAL_CHARS, 2L);
    Assert.assertEquals(1, validator.validate(shr, vc).size());

    // Validation should not fail if any of the 4 params are set to 0
    createScmConfig(ScmParams.PASSWORD_MIN_LENGTH, 0L);
    // With all four values at 0 no category exceeds the length, so nothing is reported.
    createScmConfig(ScmParams.PASSWORD_MIN_NO_OF_LETTERS, 0L);
    createScmConfig(ScmParams.PASSWORD_MIN_NO_OF_DIGITS, 0L);
    createScmConfig(ScmParams.PASSWORD_MIN_NO_OF_SPECIAL_CHARS, 0L);
    Assert.assertEquals(0, validator.validate(shr, vc).size());
  }
}
