package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import java.io.IOException;

import org.junit.Before;

/**
 * Base class for {@link CmdWork} construction tests. Child classes should
 * instantiate a {@link CmdWork} for testing and use {@link #testCmdWorkConstruction}.
 */
public abstract class CmdWorkConstructionBaseTest extends MockBaseTest {

  protected CmdWorkConstructionTester tester;

  @Before
  public void setupCmdWorkConstructionBaseTest() {
    // IDs are reset before each test so that generated objects get the same ids every run and
    // match the stored fixtures.
    MockTestCluster.resetIds();
    // The test class is passed so that fixtures are looked up per subclass.
    tester = new CmdWorkConstructionTester(em,
       getClass());
  }

  /**
   * Construction testing which compares against a fixture. To control
   * generation of the fixture, use {@link #testCmdWorkConstruction(CmdWork, String,
   * boolean)}.
   *
   * @param work The work for which to run the test.
   * @param fixtureName Fixture name.
   */
  protected void testCmdWorkConstruction(CmdWork work, String fixtureName)
      throws IOException {
    tester.test(work, fixtureName);
  }

  /**
   * Construction testing which optionally generates the fixture. If you
   * don't want to force generation, use the
   * {@link #testCmdWorkConstruction(CmdWork, String)} version.
   *
   * @param work The work for which to run the test.
   * @param fixtureName Fixture name.
   * @param generate Whether to generate the fixture.
   */
  protected void testCmdWorkConstruction(CmdWork work, String fixtureName,
      boolean generate) throws IOException {
    // When generate is true the fixture is written out; this should not be left on in committed
    // tests.
    tester.test(work, fixtureName, generate);
  }
}
