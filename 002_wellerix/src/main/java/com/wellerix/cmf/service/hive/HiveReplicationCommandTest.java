package com.wellerix.cmf.service.hive;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.cmf.persist.CMEventCoalescer;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Tests for the Hive replication command. The class-level setup swaps the DAO
// factory singleton for a spy and restores it afterwards.
public class HiveReplicationCommandTest extends AbstractServiceTest {

  private static final String S3A_MY_BUCKET_PATH = "s3a://my-bucket/path";
  private static final String FOO = "/foo";
  private static final String SENTRY_JSON_FILE_NAME = "sentry-export.json";

  private static final Logger LOG = LoggerFactory.getLogger(HiveReplicationCommandTest.class);

  /**
   * A private sentinel distinct from every real value, so a null singleton still counts as saved
   * and gets restored.
   */
  private static final Object NOT_SET = new Object();
  private static Object savedScmDaoFactory = NOT_SET;

  @BeforeClass
  public static void setup() throws Exception {
    ParcelHelpers.setCaching(false);
    AbstractBaseTest.setup(true, false, false, false,
        ImmutableList.of(
            CsdTestUtils.getRangerC70Bundle(),
            CsdTestUtils.getRangerC710Bundle()));
    // Stop the event coalescer while the tests run.
    CMEventCoalescer.getInstance().stop();
    // Spy on the SCM DAO factory and install the spy as the singleton.
    savedScmDaoFactory = ScmDAOFactory.getSingleton();
    // Mockito.spy copies the live factory; the copy is initialized on its own before it replaces
    // the singleton.
    ScmDAOFactory scmDaoFactorySpy = Mockito.spy((ScmDAOFactory) savedScmDaoFactory);
    scmDaoFactorySpy.initialize(sdp);
    ScmDAOFactory.setSingletonForTesting(scmDaoFactorySpy);
  }

  @AfterClass
  public static void tearDownHiveReplicationCommandTest() {
    // Restore the original SCM DAO factory singleton.
    if (savedScmDaoFactory != NOT_SET) {
      ScmDAOFactory.setSingletonForTesting((ScmDAOFactory) savedScmDaoFactory);
      // Resetting to the sentinel makes a second teardown call a no-op.
      savedScmDaoFactory = NOT_SET;
    }
  }

}
