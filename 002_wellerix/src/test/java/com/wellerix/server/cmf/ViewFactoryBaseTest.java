/*
 * Extracts six CSD jars from test resources once per test class, turns each into a bundle, and
 * passes all of them to the shared base setup in one call. If any extraction or bundle creation
 * fails, the whole class setup aborts before the base setup runs.
 */
package com.wellerix.server.cmf;

import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.google.common.collect.ImmutableList;

import java.io.File;

import org.junit.BeforeClass;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for any tests that need the hive, llap, hive on tez, hdfs, hue and impala csds loaded
 */
public class ViewFactoryBaseTest extends AbstractBaseTest {
  private static final Logger LOG = LoggerFactory.getLogger(ViewFactoryBaseTest.class);

  @BeforeClass
  public static void setup() throws Exception {
    // Logging the classpath helps diagnose a resource jar that cannot be found.
    LOG.info("Classpath is: " + System.getProperty("java.class.path"));

    // Use the hive csd.
    File csdFile = extractResource("csds/HIVE.jar");
    LOG.info("Using hive csd file: " + csdFile.getAbsolutePath());
    CsdBundle hiveCsdBundle =
        CsdTestUtils.createBundle(csdFile);

    csdFile = extractResource("csds/HIVE_LLAP.jar");
    LOG.info("Using llap csd file: " + csdFile.getAbsolutePath());
    CsdBundle llapCsdBundle =
        CsdTestUtils.createBundle(csdFile);

    csdFile = extractResource("csds/HIVE_ON_TEZ.jar");
    LOG.info("Using hive on tez csd file: " + csdFile.getAbsolutePath());
    CsdBundle hiveOnTezCsdBundle =
        CsdTestUtils.createBundle(csdFile);

    csdFile = extractResource("csds/HDFS.jar");
    LOG.info("Using hdfs csd file: " + csdFile.getAbsolutePath());
    CsdBundle hdfsCsdBundle =
        CsdTestUtils.createBundle(csdFile);

    csdFile = extractResource("csds/HUE.jar");
    LOG.info("Using hue csd file: " + csdFile.getAbsolutePath());
    CsdBundle hueCsdBundle =
        CsdTestUtils.createBundle(csdFile);

    csdFile = extractResource("csds/IMPALA.jar");
    LOG.info("Using impala csd file: " + csdFile.getAbsolutePath());
    CsdBundle impalaCsdBundle =
        CsdTestUtils.createBundle(csdFile);

    // The four boolean flags pass through unchanged, and the bundles are listed in extraction
    // order.
    AbstractBaseTest.setup(true, true, true, false,
        ImmutableList.<CsdBundle>of(hiveCsdBundle, llapCsdBundle, hiveOnTezCsdBundle, hdfsCsdBundle, hueCsdBundle,
            impalaCsdBundle));
  }
}
