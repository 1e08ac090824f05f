/*
 * Tests the single-key conditional work, where the mocked bag maps "key" to "value". The dummy
 * work must run only when the expected value equals the bag value; otherwise the result is a
 * success that is not waiting. A missing bag value must give a failure. The skip message key given
 * at construction must be readable afterward, and outputs are optionally round-tripped through
 * JSON.
 */
package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.DummyCmdWork;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.enterprise.JsonUtil2;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class ConditionalCmdWorkTest {

  private static final String KEY = "key";
  private static final String VALUE = "value";

  private final CmdWorkCtx ctx = MockUtil.mockCmdWorkCtx();
  private final DummyCmdWork work1 = new DummyCmdWork();

  @Before
  public void before() {
    // This runs before every test so that each starts with the stub; testNoValue replaces it with
    // null.
    Mockito.when(ctx.getFromBag(KEY)).thenReturn(VALUE);
  }

  private void test(String value, boolean serialize) {
    // Passes a null message key to the four-argument factory.
    test(value, serialize, null);
  }

  private void test(String value, boolean serialize, String msgKey) {
    // SUT
    CmdWork work = ConditionalCmdWork.onBag(work1, KEY, value, msgKey);
    WorkOutput actualOut = work.doWork(ctx);

    // The test
    if (VALUE.equals(value)) {
      Assert.assertTrue(work1.isDone());
    } else {
      Assert.assertFalse(work1.isDone());
      Assert.assertFalse(actualOut.inWait());
      Assert.assertEquals(WorkOutputType.SUCCESS, actualOut.getType());
    }

    if (serialize) {
      String json = JsonUtil2.valueAsString(actualOut);
      WorkOutput desOut = JsonUtil2.valueFromString(WorkOutput.class, json);
      Assert.assertEquals(actualOut, desOut);
    }
  }

  @Test
  public void testMatch() {
    test(VALUE, false);
    test(VALUE, true);
  }

  @Test
  public void testNoMatch() {
    test("foo", false);
    test("foo", true);
  }

  @Test
  public void testMsgKey() {
    test(VALUE, false, "msgKey");
    test(VALUE, true, "msgKey");
  }

  @Test
  public void testNoValue() {
    Mockito.when(ctx.getFromBag(KEY)).thenReturn(null);
    CmdWork work = ConditionalCmdWork.onBag(work1, KEY, VALUE);
    WorkOutput out = work.doWork(ctx);
    // A missing value gives FAILURE, unlike a mismatching value, which gives a skip with SUCCESS.
    Assert.assertEquals(WorkOutputType.FAILURE, out.getType());
  }

  @Test
  public void testCustomKey() {
    String msgKey = "msgKey";
    // "valuesome" differs from "value", so the work is skipped and the test can check the skip
    // message key kept by the work.
    Mockito.when(ctx.getFromBag(KEY)).thenReturn(VALUE + "some");
    ConditionalCmdWork work = (ConditionalCmdWork) ConditionalCmdWork.onBag(work1, KEY, VALUE, msgKey);
    WorkOutput out = work.doWork(ctx);
    Assert.assertEquals(WorkOutputType.SUCCESS, out.getType());
    Assert.assertEquals(msgKey, work.getSkipMsgKey());
  }
}
