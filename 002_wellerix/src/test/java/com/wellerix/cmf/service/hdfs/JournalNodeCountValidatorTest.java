/*
 * Checks JournalNodeCountValidator at service level through testCastingValidations, which compares
 * the validator's output for hdfs1 with the expected error, warning and check lists. With three
 * JournalNodes, only an informational check message is expected. With two, both the
 * minimum-of-three and odd-number errors are expected.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validator;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class JournalNodeCountValidatorTest extends AbstractServiceTest {
  private final Validator v = new JournalNodeCountValidator();

  /**
   * All start empty. They are instance fields, and JUnit 4 builds a new instance per test, so each
   * test sets only the list it expects to be non-empty.
   */
  private List<MessageWithArgs> errorValidations = ImmutableList.of();
  private List<MessageWithArgs> warningValidations = ImmutableList.of();
  private List<MessageWithArgs> checkValidations = ImmutableList.of();

  @After
  public void cleanup() {
    // Clears the database after each test, so the next script can reuse the same host, cluster and
    // role names.
    cleanDatabase();
  }

  @Test
  public void testSimpleValid() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost host1 host1 127.0.0.1 /default",
        "createhost host2 host2 127.0.0.2 /default",
        "createhost host3 host3 127.0.0.3 /default",
        "createcluster cdh4 5",
        "createservice hdfs1 HDFS cdh4",
        "createrole jn1 hdfs1 host1 JOURNALNODE",
        "createrole jn2 hdfs1 host2 JOURNALNODE",
        "createrole jn3 hdfs1 host3 JOURNALNODE"
    ));

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Three JournalNodes satisfy both rules, so the only expected output is the check message;
        // errors and warnings stay empty.
        checkValidations = ImmutableList.of(
            MessageWithArgs.of("message.jnCountValidator.check"));
        testCastingValidations(cmfEM, "hdfs1", v, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }

  @Test
  public void testInvalid() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost host1 host1 127.0.0.1 /default",
        "createhost host2 host2 127.0.0.2 /default",
        "createhost host3 host3 127.0.0.3 /default",
        "createcluster cdh4 5",
        "createservice hdfs1 HDFS cdh4",
        "createrole jn1 hdfs1 host1 JOURNALNODE",
        "createrole jn2 hdfs1 host2 JOURNALNODE"
    ));

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Two JournalNodes break both rules, since 2 is below 3 and even, so two errors are
        // expected, in this order, and no check message.
        errorValidations = ImmutableList.of(
            MessageWithArgs.of("message.jnCountValidator.minThree"),
            MessageWithArgs.of("message.jnCountValidator.oddNumber"));
        testCastingValidations(cmfEM, "hdfs1", v, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }
}
