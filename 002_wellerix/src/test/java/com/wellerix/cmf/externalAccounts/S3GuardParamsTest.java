/*
 * Checks that the S3Guard table-name parameter accepts a name mixing letters, digits, dots,
 * underscores and hyphens. It must reject three values: one with a space, the two-letter "no", and
 * one made of symbols.
 */
package com.wellerix.cmf.externalAccounts;

import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpecImpl;
import com.wellerix.cmf.service.config.ParamSpecTestUtils;
import com.wellerix.server.cmf.MockBaseTest;

import org.junit.Test;

public class S3GuardParamsTest extends MockBaseTest {

  @Test
  public void testTableName() throws ParamParseException {

    ParamSpecTestUtils.assertValid(shr, (ParamSpecImpl) S3GuardParams.DB_TABLE_NAME, "Valid.Table_Name-01");
    ParamSpecTestUtils.assertInvalid(shr, (ParamSpecImpl) S3GuardParams.DB_TABLE_NAME, "not valid");
    ParamSpecTestUtils.assertInvalid(shr, (ParamSpecImpl) S3GuardParams.DB_TABLE_NAME, "no");
    ParamSpecTestUtils.assertInvalid(shr, (ParamSpecImpl) S3GuardParams.DB_TABLE_NAME, "aa%#^@(&");
  }
}
