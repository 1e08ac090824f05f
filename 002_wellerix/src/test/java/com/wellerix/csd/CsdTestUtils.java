/*
 * Builds CSD bundles and dynamic service handlers for tests, taking them from fixture directories
 * under src/test/resources, from jars copied off the classpath into temp files, or from a Mockito
 * mock. Every real bundle goes through createBundle, which picks jar or directory bundle data by
 * file name, initializes it, parses it with the SdlTestUtils parsers and validators, and fails the
 * running test if the bundle is invalid. Handlers come from a DynamicServiceHandlerFactory that
 * pairs shared static factories with pieces built from the given ServiceDataProvider. Each bundle
 * must yield exactly one handler, and that handler must cover the requested release before it is
 * added to the provider's registry. The static factories and interpolator are single instances
 * shared by every test in the JVM.
 */
package com.wellerix.csd;

import static com.wellerix.csd.validation.SdlTestUtils.FAKE_MDL_VALIDATOR;
import static com.wellerix.csd.validation.SdlTestUtils.FAKE_SDL_VALIDATOR;
import static com.wellerix.csd.validation.SdlTestUtils.MDL_PARSER;
import static com.wellerix.csd.validation.SdlTestUtils.SDL_PARSER;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.csd.components.AuxConfigGeneratorFactory;
import com.wellerix.cmf.service.csd.components.CompatibilityFactory;
import com.wellerix.cmf.service.csd.components.ConfigGeneratorFactory;
import com.wellerix.cmf.service.csd.components.ConfigWriterFactory;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandler;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandlerFactory;
import com.wellerix.cmf.service.csd.components.KerberosPrincProvider;
import com.wellerix.cmf.service.csd.components.PeerConfigGeneratorFactory;
import com.wellerix.cmf.service.csd.components.ProvidesFactory;
import com.wellerix.cmf.service.csd.components.RunnerDescriptorProcessFactory;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.components.CsdLocalRepository;
import com.wellerix.csd.components.CsdTranslationManager;
import com.wellerix.csd.components.DirBundleData;
import com.wellerix.csd.components.JarBundleData;
import com.wellerix.csd.descriptors.components.ParameterFactory;
import com.wellerix.csd.descriptors.parameters.Parameter;
import com.wellerix.csd.validation.SdlTestUtils;
import com.wellerix.spring.components.PrototypeFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Utility functions for tests involving CSDs.
 */
public class CsdTestUtils {

    /**
     * Relative path, so it and every File derived from it resolve against the JVM working
     * directory; tests must run from the module root for these fixtures to exist.
     */
    public static final File CSD_ROOT = new File("src/test/resources/com/wellerix/csd/");
    public static final File CSD_FILES_PATH = new File(CSD_ROOT, "csdfiles");
    public static final File INTERNAL_CSD_FILES_PATH = new File(CSD_ROOT, "internalCsdFiles");
    /**
     * Shared by buildParamSpec, createProvidesFactory and createServiceHandlerFactory, so every
     * handler built here uses the same parameter factory instance.
     */
    public static final ParameterFactory PARAMETER_FACTORY = new ParameterFactory();
    public static final StringInterpolator STRING_INTERPOLATOR = new StringInterpolator();
    /**
     * Static initializers run in textual order, so STRING_INTERPOLATOR must stay declared above
     * this line or the generator factory would receive null.
     */
    public static final ConfigGeneratorFactory GENERATOR_FACTORY =
            new ConfigGeneratorFactory(STRING_INTERPOLATOR);
    public static final PeerConfigGeneratorFactory PEER_GENERATOR_FACTORY =
            new PeerConfigGeneratorFactory();
    public static final AuxConfigGeneratorFactory AUX_CONFIG_GENERATOR_FACTORY =
            new AuxConfigGeneratorFactory();
    /**
     * Depends on the three generator factories above, so it has to remain below them for the same
     * initialization-order reason.
     */
    public static final ConfigWriterFactory WRITER_FACTORY =
            new ConfigWriterFactory(GENERATOR_FACTORY, PEER_GENERATOR_FACTORY, AUX_CONFIG_GENERATOR_FACTORY);
    public static final CompatibilityFactory COMPATIBILTY_FACTORY =
            new CompatibilityFactory();

    public static final CsdTranslationManager TRANSLATION_MANAGER = new CsdTranslationManager();

    /**
     * Blank finals assigned once in the static block below; that block runs after CSD_FILES_PATH
     * and CSD_ROOT are set because it appears later in the class.
     */
    public static final File ECHO_JAR;
    public static final File ECHO3_JAR;
    public static final File ECHO_DIR;
    public static final File ECHO2_DIR;
    public static final File ECHO2_15_DIR;
    public static final File DB1_DIR;
    public static final File BADCSD_DIR;
    public static final File BADCSD_FILE;
    public static final File MGMT_DIR;
    public static final File CDSW_ECHO_DIR;
    public static final File CDSW_CDH5_DELTA_DIR;
    public static final File CDSW_CDH6_DELTA_DIR;
    public static final File SPARK2_ECHO_DIR;
    public static final File SPARK2_DIR;
    public static final File SPARK_ON_YARN5_10_DIR;
    public static final File SPARK_ON_YARN5_11_DIR;
    public static final File SPARK_DIR;
    public static final File KUDU_DIR;
    public static final File RANGER_DIR;
    public static final File RANGER_C70_DIR;
    public static final File RANGER_C710_DIR;
    public static final File RANGER_C711_DIR;
    public static final File RANGER_C714_DIR;
    public static final File RANGER_C715_DIR;
    public static final File RANGER_C720_DIR;
    public static final File RANGER_C722_DIR;
    public static final File RANGER_RAZ_DIR;
    public static final File RANGER_RMS_DIR;
    public static final File RANGER_RMS_C714_DIR;
    public static final File ATLAS_DIR;
    public static final File ATLAS_C70_DIR;
    public static final File ATLAS_C71_DIR;
    public static final File ATLAS_C722_DIR;
    public static final File KAFKA_DIR;
    public static final File KAFKA_C714_DIR;
    public static final File KAFKA_C715_DIR;
    public static final File KAFKA_C710_DIR;
    public static final File KAFKA_C70_DIR;
    public static final File KAFKA_C5_DIR;
    public static final File OZONE_DIR;
    public static final File KNOX_DIR;
    public static final File KNOX_C70_DIR;
    public static final File TEZ_DIR;
    public static final File QUEUEMANAGER_DIR;
    public static final File QUEUEMANAGER_C70_DIR;
    public static final File RANGER_KMS_DIR;
    public static final File RANGER_KMS_KTS_DIR;
    public static final File RANGER_KMS_KTS_C714_DIR;
    public static final File KEYTRUSTEE_DIR;
    public static final File KEYTRUSTEE_C6_DIR;
    public static final File CDSW_UPGRADE_TEST_ROOT;
    public static final File CDSW_UPGRADE_TEST_1_3_0;
    public static final File CDSW_UPGRADE_TEST_CDH5;
    public static final File CDSW_UPGRADE_TEST_CDH6;
    public static final File ECHO_METRICS_EXTEND_DIR;

    public static final File GWEXTVARS_DIR;
    /**
     * Bytes returned by the mocked bundle data of getServiceFullBundle for any data file name
     * requested.
     */
    private static final String MOCK_AUX_FILE_CONTENT = "Aux file content";

    static {
        // Fixture locations under CSD_FILES_PATH; a name ending in ".jar" later makes createBundle
        // read it as a jar, and any other name is read as a directory.
        ECHO_JAR = new File(CSD_FILES_PATH, "ECHO-1.jar");
        ECHO3_JAR = new File(CSD_FILES_PATH, "ECHO3-1.jar");
        ECHO_DIR = new File(CSD_FILES_PATH, "ECHO-1");
        ECHO2_DIR = new File(CSD_FILES_PATH, "ECHO2-1");
        ECHO2_15_DIR = new File(CSD_FILES_PATH, "ECHO2-1.5");
        DB1_DIR = new File(CSD_FILES_PATH, "DB1");
        BADCSD_DIR = new File(CSD_FILES_PATH, "badCSD");
        BADCSD_FILE = new File(CSD_FILES_PATH, "foobarfile.txt");
        MGMT_DIR = new File(CSD_FILES_PATH, "MGMT");
        CDSW_ECHO_DIR = new File(CSD_FILES_PATH, "cdsw-ECHO");
        CDSW_CDH5_DELTA_DIR = new File(CSD_FILES_PATH, "cdsw-cdh5-DELTA");
        CDSW_CDH6_DELTA_DIR = new File(CSD_FILES_PATH, "cdsw-cdh6-DELTA");
        SPARK2_ECHO_DIR = new File(CSD_FILES_PATH, "spark2_on_yarn-ECHO");
        SPARK2_DIR = new File(CSD_FILES_PATH, "spark2_on_yarn");
        SPARK_ON_YARN5_10_DIR = new File(CSD_FILES_PATH, "SPARK_ON_YARN5_10");
        SPARK_ON_YARN5_11_DIR = new File(CSD_FILES_PATH, "SPARK_ON_YARN5_11");
        SPARK_DIR = new File(CSD_FILES_PATH, "SPARK_ON_YARN6_0");
        KUDU_DIR = new File(CSD_FILES_PATH, "kudu");
        RANGER_DIR = new File(CSD_FILES_PATH, "RANGER");
        RANGER_C70_DIR = new File(CSD_FILES_PATH, "RANGER_C70");
        RANGER_C710_DIR = new File(CSD_FILES_PATH, "RANGER_C710");
        RANGER_C711_DIR = new File(CSD_FILES_PATH, "RANGER_C711");
        RANGER_C714_DIR = new File(CSD_FILES_PATH, "RANGER_C714");
        RANGER_C715_DIR = new File(CSD_FILES_PATH, "RANGER_C715");
        RANGER_C720_DIR = new File(CSD_FILES_PATH, "RANGER_C720");
        RANGER_C722_DIR = new File(CSD_FILES_PATH, "RANGER_C722");
        RANGER_RAZ_DIR = new File(CSD_FILES_PATH, "RANGER_RAZ");
        RANGER_RMS_DIR = new File(CSD_FILES_PATH, "RANGER_RMS");
        RANGER_RMS_C714_DIR = new File(CSD_FILES_PATH, "RANGER_RMS_C714");
        ATLAS_DIR = new File(CSD_FILES_PATH, "ATLAS");
        ATLAS_C70_DIR = new File(CSD_FILES_PATH, "ATLAS_C70");
        ATLAS_C71_DIR = new File(CSD_FILES_PATH, "ATLAS_C71");
        ATLAS_C722_DIR = new File(CSD_FILES_PATH, "ATLAS_C722");
        KAFKA_DIR = new File(CSD_FILES_PATH, "KAFKA");
        KAFKA_C714_DIR = new File(CSD_FILES_PATH, "KAFKA_C714");
        KAFKA_C715_DIR = new File(CSD_FILES_PATH, "KAFKA_C715");
        KAFKA_C710_DIR = new File(CSD_FILES_PATH, "KAFKA_C710");
        KAFKA_C70_DIR = new File(CSD_FILES_PATH, "KAFKA_C70");
        KAFKA_C5_DIR = new File(CSD_FILES_PATH, "KAFKA_C5");
        OZONE_DIR = new File(CSD_FILES_PATH, "OZONE");
        KNOX_DIR = new File(CSD_FILES_PATH, "KNOX");
        KNOX_C70_DIR = new File(CSD_FILES_PATH, "KNOX_C70");
        TEZ_DIR = new File(CSD_FILES_PATH, "TEZ");
        QUEUEMANAGER_DIR = new File(CSD_FILES_PATH, "QUEUEMANAGER");
        QUEUEMANAGER_C70_DIR = new File(CSD_FILES_PATH, "QUEUEMANAGER_C70");
        RANGER_KMS_DIR = new File(CSD_FILES_PATH, "RANGER_KMS");
        RANGER_KMS_KTS_DIR = new File(CSD_FILES_PATH, "RANGER_KMS_KTS");
        RANGER_KMS_KTS_C714_DIR = new File(CSD_FILES_PATH, "RANGER_KMS_KTS_C714");
        KEYTRUSTEE_DIR = new File(CSD_FILES_PATH, "KEYTRUSTEE");
        KEYTRUSTEE_C6_DIR = new File(CSD_FILES_PATH, "KEYTRUSTEE_C6");

        // The upgrade-test fixtures sit under CSD_ROOT itself rather than under the csdfiles
        // directory.
        CDSW_UPGRADE_TEST_ROOT = new File(CSD_ROOT, "cdsw-upgrade-test");
        CDSW_UPGRADE_TEST_1_3_0 = new File(CDSW_UPGRADE_TEST_ROOT, "cdsw-1.3.0");
        CDSW_UPGRADE_TEST_CDH5 = new File(CDSW_UPGRADE_TEST_ROOT, "cdsw-cdh5-1.4.0");
        CDSW_UPGRADE_TEST_CDH6 = new File(CDSW_UPGRADE_TEST_ROOT, "cdsw-cdh6-1.4.0");

        ECHO_METRICS_EXTEND_DIR = new File(CSD_FILES_PATH, "ECHO-METRICS-EXTEND");

        GWEXTVARS_DIR = new File(CSD_FILES_PATH, "GW_EXT_VARS");
    }

    public static final String CDSW_ECHO_ST = "CDSW_ECHO";
    public static final String CDSW_DELTA_ST = "CDSW_DELTA";
    public static final String SPARK2_ECHO_ST = "SPARK2_ON_YARN_ECHO";

    public static final String CDSW_APPLICATION_ECHO_RT = "CDSW_APPLICATION_ECHO";
    public static final String CDSW_MASTER_ECHO_RT = "CDSW_MASTER_ECHO";
    public static final String CDSW_WORKER_ECHO_RT = "CDSW_WORKER_ECHO";
    public static final String CDSW_DOCKER_ECHO_RT = "CDSW_DOCKER_ECHO";
    public static final String SPARK2_SYHS_ECHO_RT = "SPARK2_YARN_HISTORY_SERVER_ECHO";

    /**
     * Passes null as the second argument to the factory; the type A is fixed by the caller's
     * assignment target, so a mismatched target only fails when the result is used.
     */
    public static <T, A extends ParamSpec<T>> A buildParamSpec(Parameter<T> param) {
        return PARAMETER_FACTORY.buildParamSpec(param, null);
    }

    /**
     * Each getter below builds a new bundle on every call, so tests do not share bundle instances,
     * and an invalid fixture fails the calling test through createBundle.
     */
    public static CsdBundle getEchoServiceBundle() {
        return createBundle(ECHO_DIR);
    }

    public static CsdBundle getMgmtMdlBundle() {
        return createBundle(MGMT_DIR);
    }

    public static CsdBundle getCdswEchoBundle() {
        return createBundle(CDSW_ECHO_DIR);
    }

    public static CsdBundle getSpark2Bundle() {
        return createBundle(SPARK2_DIR);
    }
    public static CsdBundle getSparkOnYarn510Bundle() {
        return createBundle(SPARK_ON_YARN5_10_DIR);
    }

    public static CsdBundle getSparkOnYarn511Bundle() {
        return createBundle(SPARK_ON_YARN5_11_DIR);
    }

    public static CsdBundle getSparkBundle() {return createBundle(SPARK_DIR);}

    public static CsdBundle getSpark2EchoBundle() {
        return createBundle(SPARK2_ECHO_DIR);
    }

    public static CsdBundle getKuduBundle() {
        return createBundle(KUDU_DIR);
    }

    public static CsdBundle getRangerBundle() {
        return createBundle(RANGER_DIR);
    }

    public static CsdBundle getRangerC70Bundle() {
        return createBundle(RANGER_C70_DIR);
    }

    public static CsdBundle getRangerC710Bundle() {
        return createBundle(RANGER_C710_DIR);
    }

    public static CsdBundle getRangerC711Bundle() {
        return createBundle(RANGER_C711_DIR);
    }

    public static CsdBundle getRangerC714Bundle() {
        return createBundle(RANGER_C714_DIR);
    }

    public static CsdBundle getRangerC715Bundle() {
        return createBundle(RANGER_C715_DIR);
    }

    public static CsdBundle getRangerC720Bundle() {
        return createBundle(RANGER_C720_DIR);
    }

    public static CsdBundle getRangerC721Bundle() {
        return createBundle(RANGER_C722_DIR);
    }

    public static CsdBundle getRangerRazBundle() {
        return createBundle(RANGER_RAZ_DIR);
    }

    public static CsdBundle getRangerRmsBundle() {
        return createBundle(RANGER_RMS_DIR);
    }
    public static CsdBundle getRangerRms714Bundle() { return createBundle(RANGER_RMS_C714_DIR); }

    public static CsdBundle getAtlasBundle() {
        return createBundle(ATLAS_DIR);
    }

    public static CsdBundle getAtlasC70Bundle() {
        return createBundle(ATLAS_C70_DIR);
    }

    public static CsdBundle getAtlasC71Bundle() { return createBundle(ATLAS_C71_DIR); }

    public static CsdBundle getAtlasC722Bundle() { return createBundle(ATLAS_C722_DIR); }

    public static CsdBundle getKafkaBundle() {
        return createBundle(KAFKA_DIR);
    }

    public static CsdBundle getKafkaC715Bundle() {
        return createBundle(KAFKA_C715_DIR);
    }

    public static CsdBundle getKafkaC714Bundle() {
        return createBundle(KAFKA_C714_DIR);
    }

    public static CsdBundle getKafkaC710Bundle() {
        return createBundle(KAFKA_C710_DIR);
    }

    public static CsdBundle getKafkaC70Bundle() {
        return createBundle(KAFKA_C70_DIR);
    }

    public static CsdBundle getKafkaC5Bundle() {
        return createBundle(KAFKA_C5_DIR);
    }

    public static CsdBundle getOzoneBundle() {
        return createBundle(OZONE_DIR);
    }

    public static CsdBundle getKnoxBundle() {
        return createBundle(KNOX_DIR);
    }

    public static CsdBundle getKnoxC70Bundle() { return createBundle(KNOX_C70_DIR); }

    public static CsdBundle getEchoMetricsExtendBundle() { return createBundle(ECHO_METRICS_EXTEND_DIR); }

    public static CsdBundle getTezBundle() {
        return createBundle(TEZ_DIR);
    }

    public static CsdBundle getQueueManagerBundle() {
        return createBundle(QUEUEMANAGER_DIR);
    }

    public static CsdBundle getQueueManagerC70Bundle() {
        return createBundle(QUEUEMANAGER_C70_DIR);
    }

    public static CsdBundle getRangerKmsBundle() {
        return createBundle(RANGER_KMS_DIR);
    }

    public static CsdBundle getRangerKmsKtsBundle() {
        return createBundle(RANGER_KMS_KTS_DIR);
    }
    public static CsdBundle getRangerKmsKtsC714Bundle() {
        return createBundle(RANGER_KMS_KTS_C714_DIR);
    }

    public static CsdBundle getKeytrusteeKmsBundle() {
        return createBundle(KEYTRUSTEE_DIR);
    }

    /**
     * Copies the classpath jar to a temp file whose name keeps the ".jar" suffix so createBundle
     * reads it as a jar; a failure to write the copy surfaces as IOException to the caller.
     */
    public static CsdBundle getHDFSBundle() throws IOException {
        return createBundle(extractResource("csds/HDFS.jar"));
    }
    public static CsdBundle getHiveBundle() throws IOException {
        return createBundle(extractResource("csds/HIVE.jar"));
    }
    public static CsdBundle getHiveOnTezBundle() throws IOException {
        return createBundle(extractResource("csds/HIVE_ON_TEZ.jar"));
    }

    public static CsdBundle getHueBundle() throws IOException {
        return createBundle(extractResource("csds/HUE.jar"));
    }
    public static CsdBundle getImpalaBundle() throws IOException {
        return createBundle(extractResource("csds/IMPALA.jar"));
    }
    public static CsdBundle getLivyBundle() throws IOException {
        return createBundle(extractResource("csds/LIVY.jar"));
    }
    public static CsdBundle getZeppelinBundle() throws IOException {
        return createBundle(extractResource("csds/ZEPPELIN.jar"));
    }
    public static CsdBundle getKafkaCsdBundle() throws IOException {
        return createBundle(extractResource("csds/KAFKA.jar"));
    }
    public static CsdBundle getKafkaC62Bundle() throws IOException {
        return createBundle(extractResource("csds/KAFKA_C62.jar"));
    }
    public static CsdBundle getTezC70Bundle() throws IOException {
        return createBundle(extractResource("csds/TEZ_C70.jar"));
    }

    /**
     * Returns a Mockito mock rather than a parsed bundle, so only the stubbed methods give real
     * values and any other call returns Mockito defaults.
     */
    public static CsdBundle getServiceFullBundle() {
        CsdBundle bundle = mock(CsdBundle.class);
        when(bundle.getServiceDescriptor()).thenReturn(SdlTestUtils.FULL_DESCRIPTOR);
        BundleData bundleData = mock(BundleData.class);
        try {
            // getDataFile declares FileNotFoundException, and calling it inside when(...) forces
            // the checked exception to be handled even though the mock never throws it.
            when(bundleData.getDataFile(anyString())).thenReturn(MOCK_AUX_FILE_CONTENT.getBytes());
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        when(bundle.getData()).thenReturn(bundleData);
        // The service type is taken from the descriptor's own name so the type and descriptor
        // reported by the mock agree.
        when(bundle.getGeneration()).thenReturn(2L);
        when(bundle.getServiceType()).thenReturn(SdlTestUtils.FULL_DESCRIPTOR.getName());
        return bundle;
    }

    /**
     * Turns a fixture path into a validated bundle or fails the current test; IOException from
     * initialization becomes an unchecked RuntimeException so callers need no throws clause.
     */
    public static CsdBundle createBundle(File path) {
        BundleData data = null;
        // Decides by file name only: "ECHO-1.jar" goes to JarBundleData, while "ECHO-1" and also a
        // plain file such as "foobarfile.txt" go to DirBundleData.
        if (path.getName().endsWith(".jar")) {
            data = new JarBundleData(path);
        } else {
            data = new DirBundleData(path);
        }

        // Bundle data must be initialized before the CsdBundle constructor receives it.
        try {
            data.initialize();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        // Uses the parser and validator instances from SdlTestUtils, the same ones
        // getInternalBundles passes to the local repository.
        CsdBundle bundle = new CsdBundle(SdlTestUtils.SDL_PARSER, SdlTestUtils.FAKE_SDL_VALIDATOR,
                SdlTestUtils.MDL_PARSER, SdlTestUtils.FAKE_MDL_VALIDATOR, data);
        // JUnit fail throws AssertionError carrying the validation errors, so an invalid bundle
        // stops the test here and is never returned.
        if (!bundle.isValidBundle()) {
            fail(bundle.getValidationErrors().toString());
        }

        return bundle;
    }

    /**
     * Uses a Mockito spy of a real local repository so that only isRepoEnabled is overridden while
     * the loading logic itself runs for real.
     */
    public static List<CsdBundle> getInternalBundles() {
        PrototypeFactory<CmfEntityManager> cmfFactory =
                mock(PrototypeFactory.class);
        CsdLocalRepository repo =
                spy(new CsdLocalRepository(SDL_PARSER, FAKE_SDL_VALIDATOR, MDL_PARSER,
                        FAKE_MDL_VALIDATOR, cmfFactory));
        // doReturn(...).when(spy) stubs without invoking the real method, and the stub must be in
        // place before refresh runs.
        doReturn(false).when(repo).isRepoEnabled();
        // Reads from whatever getInternalRootPath returns on the spy; here that is the real
        // method's value, and the first argument passed is null.
        repo.refresh(null, repo.getInternalRootPath());
        return repo.getAvailableBundles();
    }

    /**
     * Same as the no-argument form, but the internal root is redirected to the given path before
     * refresh reads it.
     */
    public static List<CsdBundle> getInternalBundles(String path) {
        PrototypeFactory<CmfEntityManager> cmfFactory =
                mock(PrototypeFactory.class);
        CsdLocalRepository repo =
                spy(new CsdLocalRepository(SDL_PARSER, FAKE_SDL_VALIDATOR, MDL_PARSER,
                        FAKE_MDL_VALIDATOR, cmfFactory));
        doReturn(new File(path))
                .when(repo).getInternalRootPath();
        doReturn(false).when(repo).isRepoEnabled();
        repo.refresh(null, repo.getInternalRootPath());
        return repo.getAvailableBundles();
    }

    /**
     * Loads the ECHO-1 directory fixture and returns its single handler after checking it supports
     * the given version and registering it with sdp.
     */
    public static DynamicServiceHandler createEchoServiceHandler(ServiceHandlerRegistry shr,
            ServiceDataProvider sdp,
            long version) {
        CsdBundle echoService = getEchoServiceBundle();
        return createServiceHandlerFromBundle(echoService, sdp, version);
    }

    /**
     * Builds the handler from the mocked full-descriptor bundle, so the handler sees
     * FULL_DESCRIPTOR and the fixed aux file content.
     */
    public static DynamicServiceHandler createServiceFullServiceHandler(ServiceHandlerRegistry shr,
                                                                    ServiceDataProvider sdp,
                                                                    long version) {
        CsdBundle serviceFullBundle = getServiceFullBundle();
        return createServiceHandlerFromBundle(serviceFullBundle, sdp, version);
    }

    /**
     * Release-based overload; the release range check uses the release's major, minor and patch
     * parts instead of a single version number.
     */
    public static DynamicServiceHandler createServiceFullServiceHandler(ServiceHandlerRegistry shr,
                                                                    ServiceDataProvider sdp,
                                                                    Release version) {
        CsdBundle serviceFullBundle = getServiceFullBundle();
        return createServiceHandlerFromBundle(serviceFullBundle, sdp, version);
    }

    public static DynamicServiceHandler createCdswEchoServiceHandler(ServiceDataProvider sdp, long version) {
        CsdBundle cdswEchoService = getCdswEchoBundle();
        return createServiceHandlerFromBundle(cdswEchoService, sdp, version);
    }

    public static DynamicServiceHandler createSpark2ServiceHandler(ServiceDataProvider sdp, long version) {
        CsdBundle spark2EchoService = getSpark2EchoBundle();
        return createServiceHandlerFromBundle(spark2EchoService, sdp, version);
    }

    /**
     * Builds the bundle from any fixture path, jar or directory, then proceeds exactly as
     * createServiceHandlerFromBundle does.
     */
    public static DynamicServiceHandler createCsdServiceHandler(File bundleLoc,
                                                 ServiceHandlerRegistry shr,
                                                 ServiceDataProvider sdp,
                                                 long version) {
        CsdBundle csdBundle = createBundle(bundleLoc);
        return createServiceHandlerFromBundle(csdBundle, sdp, version);
    }

    /**
     * May return several handlers; callers needing one go through getServiceHandlerForVersion or
     * getServiceHandlerForRelease, which reject any other count.
     */
    public static Set<DynamicServiceHandler> createServiceHandlers(CsdBundle bundle,
            ServiceDataProvider sdp) {
        // A new factory is built for each call, so the runner-descriptor, provides and Kerberos
        // pieces are tied to this sdp while the other dependencies are the shared statics.
        DynamicServiceHandlerFactory builder = createServiceHandlerFactory(sdp);
        return builder.createServiceHandlers(bundle);
    }

    /**
     * Order is create, select, check, register, so the registry only ever receives a handler that
     * passed the count and release range checks.
     */
    public static DynamicServiceHandler createServiceHandlerFromBundle(CsdBundle bundle,
            ServiceDataProvider sdp, long version) {
        Set<DynamicServiceHandler> handlers = createServiceHandlers(bundle, sdp);
        DynamicServiceHandler handler = getServiceHandlerForVersion(handlers, version);
        // Rejects a null handler with NullPointerException before it can reach the registry.
        Preconditions.checkNotNull(handler);
        // Registers into the registry owned by sdp, so later lookups through the same provider
        // find this handler.
        sdp.getServiceHandlerRegistry().add(handler);
        return handler;
    }

    /**
     * Same steps as the long overload, with the release check done through
     * getServiceHandlerForRelease.
     */
    public static DynamicServiceHandler createServiceHandlerFromBundle(CsdBundle bundle,
                                                                   ServiceDataProvider sdp, Release version) {
        Set<DynamicServiceHandler> handlers = createServiceHandlers(bundle, sdp);
        DynamicServiceHandler handler = getServiceHandlerForRelease(handlers, version);
        Preconditions.checkNotNull(handler);
        sdp.getServiceHandlerRegistry().add(handler);
        return handler;
    }

    /**
     * Keys handlers by service version; Guava's ImmutableMap builder throws
     * IllegalArgumentException at build if two handlers share a version, for example two handlers
     * both reporting version 5.
     */
    public static <T extends ServiceHandler> Map<Long, T> makeServiceHandlerMap(Set<T> handlers) {
        ImmutableMap.Builder<Long, T> builder = ImmutableMap.builder();
        for (T handler : handlers) {
            // Insertion order of the set becomes the iteration order of the resulting map.
            builder.put(handler.getServiceVersion(), handler);
        }
        return builder.build();
    }

    /**
     * Requires exactly one handler: an empty set or a set of two throws IllegalArgumentException
     * before any release check is made.
     */
    public static <T extends ServiceHandler> T getServiceHandlerForVersion(Set<T> handlers, long version) {
        Preconditions.checkArgument(handlers.size() == 1);
        T handler = Iterables.getOnlyElement(handlers);
        // Converts the single long version to a release through CdhReleases.of and throws
        // IllegalStateException when the handler's supported range does not contain it.
        Preconditions.checkState(handler.getSupportedReleaseRange().contains(CdhReleases.of(version)));
        return handler;
    }

    /**
     * Mirrors getServiceHandlerForVersion, but builds the release to check from three version
     * parts instead of one number.
     */
    public static <T extends ServiceHandler> T getServiceHandlerForRelease(Set<T> handlers, Release version) {
        Preconditions.checkArgument(handlers.size() == 1);
        T handler = Iterables.getOnlyElement(handlers);
        // Only major, minor and patch are carried into the checked release, so any other detail of
        // the given Release plays no part in the range test.
        Preconditions.checkState(handler.getSupportedReleaseRange()
               .contains(CdhReleases.of(version.major(),
                                        version.minor(),
                                        version.patch())));
        return handler;
    }

    /**
     * Shares the static interpolator, so placeholders are expanded the same way as in
     * GENERATOR_FACTORY.
     */
    public static RunnerDescriptorProcessFactory createRunnerDescriptorProcessFactory(
            ServiceDataProvider sdp) {
        return new RunnerDescriptorProcessFactory(sdp, STRING_INTERPOLATOR);
    }

    public static ProvidesFactory createProvidesFactory(
            ServiceDataProvider sdp) {
        return new ProvidesFactory(sdp, STRING_INTERPOLATOR, PARAMETER_FACTORY,
                                   GENERATOR_FACTORY);
    }
    /**
     * Takes the parameter tracker store from sdp, so the provider reads whatever store that
     * provider holds when it is called.
     */
    public static KerberosPrincProvider createKerberosPrincProvider(ServiceDataProvider sdp) {
        return new KerberosPrincProvider(sdp.getScmParamTrackerStore(), STRING_INTERPOLATOR);

    }

    /**
     * Combines shared static factories with three objects built from sdp; the helper calls run in
     * argument order before the constructor.
     */
    public static DynamicServiceHandlerFactory createServiceHandlerFactory(
            ServiceDataProvider sdp) {
        return new DynamicServiceHandlerFactory(sdp, PARAMETER_FACTORY,
                                                WRITER_FACTORY,
                                                createRunnerDescriptorProcessFactory(sdp),
                                                COMPATIBILTY_FACTORY, STRING_INTERPOLATOR,
                                                createProvidesFactory(sdp),
                                                createKerberosPrincProvider(sdp));
    }

    /**
     * Unlike the getters above, an IOException while copying the resource is swallowed and null is
     * returned, so callers must check for null; an invalid bundle still fails the test.
     */
    public static CsdBundle getCsd(String csdJarName) {
        try {
            File csdFile = extractResource(csdJarName);
            return createBundle(csdFile);
        } catch (IOException e) {
            // ignore
        }
        return null;
    }

    /**
     * Copies a classpath resource into a temp file and returns it; the resource name is looked up
     * through this class's class loader.
     */
    public static File extractResource(String resourceName) throws IOException {
        InputStream in = CsdTestUtils.class.getClassLoader().getResourceAsStream(resourceName);
        OutputStream out = null;
        try {
            // Base name and extension are kept, e.g. "csds/KAFKA_C62.jar" gives prefix "KAFKA_C62"
            // and suffix ".jar"; File.createTempFile rejects a prefix shorter than three
            // characters with IllegalArgumentException.
            File ret = File.createTempFile(FilenameUtils.getBaseName(resourceName), "." + FilenameUtils.getExtension(resourceName));
            // The copy is removed only when the JVM exits normally, so temp files build up over a
            // test run.
            ret.deleteOnExit();
            out = FileUtils.openOutputStream(ret);
            IOUtils.copy(in, out);
            return ret;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }
}
