/*
 * Tests the multi-key conditional work, which wraps a dummy work and runs it only when every
 * listed bag key holds its expected value. Each run fills the mock bag with generated keys mapped
 * to actual values and builds the wrapper over those keys and the expected values. It then checks
 * whether the dummy ran. On a mismatch the wrapper must return a success that is not waiting,
 * without running the dummy. The output can also be round-tripped through JSON.
 */
package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.DummyCmdWork;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.enterprise.JsonUtil2;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;
import org.python.google.common.collect.Lists;

public class ConditionalAllCmdWorkTest {


  /**
   * JUnit creates a new instance for each test method, so only the two runTest calls inside one
   * method share this context and dummy work. That does no harm because a method either always or
   * never expects the work to run.
   */
  private final CmdWorkCtx ctx = MockUtil.mockCmdWorkCtx();
  private final DummyCmdWork work1 = new DummyCmdWork();

  private void runTest(List<String> actuals,
                       List<String> checks,
                       boolean serialize,
                       boolean expectedWork) {
    // Supplies a fixed message key for the callers that don't care about it.
    runTest(actuals, checks, serialize, "msgkey", expectedWork);
  }

  private void runTest(List<String> actuals,
                       List<String> checks,
                       boolean serialize,
                       String msgKey,
                       boolean expectedWork) {

    // Actual and expected values are paired by position, so both lists must be the same length.
    Assert.assertEquals("Number of bag keys to check should match",
        actuals.size(),
        checks.size());

    List<String> keys = setupMockBag(actuals);

    // SUT
    CmdWork work = ConditionalAllCmdWork.onBag(work1, keys, checks, msgKey);
    WorkOutput actualOut = work.doWork(ctx);

    // The test
    if (expectedWork) {
      Assert.assertTrue("work should be completed", work1.isDone());
    } else {
      Assert.assertFalse("work should be not be completed", work1.isDone());
      Assert.assertFalse("work should not still be waiting", actualOut.inWait());
      Assert.assertEquals("work should be successful",
          WorkOutputType.SUCCESS,
          actualOut.getType());
    }

    if (serialize) {
      String json = JsonUtil2.valueAsString(actualOut);
      WorkOutput desOut = JsonUtil2.valueFromString(WorkOutput.class, json);
      Assert.assertEquals(actualOut, desOut);
    }
  }

  private List<String> setupMockBag(List<String> actuals) {
    List<String> keys = Lists.newArrayList();
    for (int i = 0; i < actuals.size(); i++) {
      String s = actuals.get(i);
      // Keys are generated by index; the third value, for example, is stored under "key2".
      keys.add("key" + String.valueOf(i));
      Mockito.when(ctx.getFromBag(keys.get(i))).thenReturn(s);
    }
    return keys;
  }

  @Test
  public void testMatch() {
    List<String> actuals = Lists.newArrayList("aa", "bb", "cc");
    List<String> expected = Lists.newArrayList("aa", "bb", "cc");

    runTest(actuals, expected, false, true);
    runTest(actuals, expected, true, true);
  }

  @Test
  public void testMatchNull() {
    // A null bag value counts as a match when the expected value at that position is also null.
    List<String> actuals = Lists.newArrayList("aa", "bb", null, "dd");
    List<String> expected = Lists.newArrayList("aa", "bb", null, "dd");

    runTest(actuals, expected, false, true);
    runTest(actuals, expected, true, true);
  }

  @Test
  public void testNotMatch() {
    List<String> actuals = Lists.newArrayList("aa", "bb", "cc");
    List<String> expected = Lists.newArrayList("aa", "bb", "ccc");

    runTest(actuals, expected, false, false);
    runTest(actuals, expected, true, false);
  }

  @Test
  public void testNotNullMatch() {
    // Here the third bag value is null but "cc" is expected, so the work must be skipped.
    List<String> actuals = Lists.newArrayList("aa", "bb", null, "dd");
    List<String> expected = Lists.newArrayList("aa", "bb", "cc", "dd");

    runTest(actuals, expected, false, false);
    runTest(actuals, expected, true, false);
  }
}
