/*
 * Checks which strings the MapReduce job view and modify ACL parameters accept, running the same
 * eight inputs against each. From the cases, a value is valid when it is "*" or exactly two
 * whitespace-separated parts whose characters include letters, digits, dots, hyphens and commas. A
 * value is rejected when it is a single list, "*" followed by more characters, parts holding
 * characters such as "!" or "@", or three parts.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpecImpl;
import com.wellerix.cmf.service.config.ParamSpecTestUtils;
import com.wellerix.server.cmf.MockBaseTest;

import org.junit.Test;

/**
 * Test {@link MR2Params}
 */
public class MR2ParamsTest extends MockBaseTest {

  /**
   * Test the mapreduce job acl parameters.
   */
  @Test
  public void testJobAcl() throws ParamParseException {
    // MAPREDUCE_JOB_VIEW_ACL
    ParamSpecTestUtils.assertValid(shr, (ParamSpecImpl) MR2Params.MAPREDUCE_JOB_VIEW_ACL, "*");
    // Two identical parts are accepted, so the parts are not required to differ.
    ParamSpecTestUtils.assertValid(shr, (ParamSpecImpl) MR2Params.MAPREDUCE_JOB_VIEW_ACL, "Dr.my-name123 Dr.my-name123");
    ParamSpecTestUtils.assertValid(shr, (ParamSpecImpl) MR2Params.MAPREDUCE_JOB_VIEW_ACL, "1,2,3 4,5,6");
    // A run of several spaces between the two parts still counts as a single separator.
    ParamSpecTestUtils.assertValid(shr, (ParamSpecImpl) MR2Params.MAPREDUCE_JOB_VIEW_ACL, "abc   def");
    // A lone list with no second part is rejected.
    ParamSpecTestUtils.assertInvalid(shr, (ParamSpecImpl) MR2Params.MAPREDUCE_JOB_VIEW_ACL, "just-user-list");
    // "*" is accepted only on its own, not as a prefix.
    ParamSpecTestUtils.assertInvalid(shr, (ParamSpecImpl) MR2Params.MAPREDUCE_JOB_VIEW_ACL, "*a");
    ParamSpecTestUtils.assertInvalid(shr, (ParamSpecImpl) MR2Params.MAPREDUCE_JOB_VIEW_ACL, "aa! bb@");
    // More than two parts is rejected even when every part holds only letters.
    ParamSpecTestUtils.assertInvalid(shr, (ParamSpecImpl) MR2Params.MAPREDUCE_JOB_VIEW_ACL, "users groups thirdSomething");

    // MAPREDUCE_JOB_MODIFY_ACL
    ParamSpecTestUtils.assertValid(shr, (ParamSpecImpl) MR2Params.MAPREDUCE_JOB_MODIFY_ACL, "*");
    ParamSpecTestUtils.assertValid(shr, (ParamSpecImpl) MR2Params.MAPREDUCE_JOB_MODIFY_ACL, "Dr.my-name123 Dr.my-name123");
    ParamSpecTestUtils.assertValid(shr, (ParamSpecImpl) MR2Params.MAPREDUCE_JOB_MODIFY_ACL, "1,2,3 4,5,6");
    ParamSpecTestUtils.assertValid(shr, (ParamSpecImpl) MR2Params.MAPREDUCE_JOB_MODIFY_ACL, "abc   def");
    ParamSpecTestUtils.assertInvalid(shr, (ParamSpecImpl) MR2Params.MAPREDUCE_JOB_MODIFY_ACL, "just-user-list");
    ParamSpecTestUtils.assertInvalid(shr, (ParamSpecImpl) MR2Params.MAPREDUCE_JOB_MODIFY_ACL, "*a");
    ParamSpecTestUtils.assertInvalid(shr, (ParamSpecImpl) MR2Params.MAPREDUCE_JOB_MODIFY_ACL, "aa! bb@");
    ParamSpecTestUtils.assertInvalid(shr, (ParamSpecImpl) MR2Params.MAPREDUCE_JOB_MODIFY_ACL, "users groups thirdSomething");
  }
}
