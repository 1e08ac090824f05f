/*
 * Tests the charts controller against a host, an HDFS service and a NameNode role that are created
 * once for the whole class, with an admin user set as the current user. The two page tests look up
 * an entity in a transaction, ask the controller for its charts page and check that the view holds
 * the localized charts label. The entity test stubs the time-series query service to return three
 * disk metadata entries and expects exactly two disk descriptions back, keyed by the disk entity
 * type.
 */
package com.wellerix.server.web.cmf.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.anyInt;
import static org.mockito.Mockito.anyLong;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.components.ViewFactory.ChartsLibrary;
import com.wellerix.cmon.components.ViewFactory.EntityDescription;
import com.wellerix.server.cmf.ViewFactoryBaseTest;
import com.wellerix.server.cmf.components.UserSettingTransactionManagerImpl;
import com.wellerix.server.cmf.tsquery.TimeSeriesQueryService;
import com.wellerix.server.web.cmf.view.ViewBinder;
import com.wellerix.server.web.cmf.view.ViewsController;
import com.wellerix.server.web.cmf.view.components.ViewsDao;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlParameters;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse.Metadata;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.servlet.ModelAndView;

public class ChartsControllerTest extends ViewFactoryBaseTest {
  private static ChartsController cc;
  private static ViewsController vc;
  private HttpSession session;
  private TimeControlParameters tcParams;
  /**
   * Set from inside the anonymous transaction callbacks, which cannot assign to a local variable
   * of the test method, so a field carries the looked-up entity out.
   */
  private DbService service;
  private DbRole role;

  @BeforeClass
  public static void setupTest() throws Exception {
    cc = new ChartsController();
    vc = new ViewsController();

    // Initialization must come before the setters below, which configure the same controller
    // instance.
    cc.initialize(emf, sdp, cp);
    cc.setViewFactory(viewFactory);

    // Replaces the shared operations manager with one that has a persisted user; this must happen
    // before the views DAO and the controller are given om on the following lines.
    om = getOperationsManagerWithPersistedUser(om);

    currentUserMgr.setUsername("admin");
    currentUserMgr.setUserRole(UserRole.ROLE_ADMIN);

    // The DAO is put straight into the field and reads the current user set just above.
    vc.viewsDao = new ViewsDao(currentUserMgr, new UserSettingTransactionManagerImpl(emf, om));

    vc.setViewFactory(viewFactory);
    cc.setOperationsManager(om);
    cc.setCurrentUserManager(currentUserMgr);

    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createhost air air 1.1.1.1 /default",
            "createservice hdfs1 HDFS",
            "createrole hdfs1-nn1 hdfs1 air NAMENODE"
        ));
  }

  @AfterClass
  public static void cleanup() {
    cc.destroy();
    // Resets the user name and role set in setup so later test classes do not inherit the admin
    // user.
    currentUserMgr.reset();
  }

  @Before
  public void before() {
    // A fresh session and time-control parameters for each test, so no test sees another's values.
    session = new MockHttpSession();
    tcParams = new TimeControlParameters();
    tcParams.setStartTime(1L);
    tcParams.setMarkerTime(2L);
    tcParams.setStartTime(3L);
  }

  @Test
  public void testServiceCharts() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        service = cmfEM.findServiceByName("hdfs1");
      }
    });

    ModelAndView mv = cc.getServiceChartsPage(session, service.getId(),
        tcParams, null);
    assertViewContains(mv, I18n.t("label.charts"));
  }

  @Test
  public void testRoleCharts() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        role = cmfEM.findRoleByName("hdfs1-nn1");
      }
    });

    // The role page takes both the owning service id and the role id.
    ModelAndView mv = cc.getRoleChartsPage(session, role.getService().getId(),
        role.getId(), tcParams);
    assertViewContains(mv, I18n.t("label.charts"));
  }

  @Test
  public void testFetchEntitiesForChartsLibrary() throws Exception {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbHost host = cmfEM.findHostByHostId("air");
        ChartsLibrary chartsLibrary = viewFactory.getChartsLibrary(host);
        Map<String, String> viewContext = new ViewBinder().getContext(host);
        TimeSeriesQueryService queryService = mock(TimeSeriesQueryService.class);

        List<Metadata> metadata = Lists.newArrayList();
        // One entry with neither a name nor a device attribute, one with both, and one with only a
        // name; the assertions below expect two descriptions from these three.
        metadata.add(createDiskMetadata(null, null));
        metadata.add(createDiskMetadata("name-1", "device-1"));
        metadata.add(createDiskMetadata("name-2", null));

        // The any-matchers make the stub return the same three entries whatever query, times,
        // count, string and flag the controller passes.
        when(queryService.getEntityMetadataListFromQuery(
            anyString(),
            anyLong(),
            anyLong(),
            anyInt(),
            anyString(),
            anyBoolean())).thenReturn(metadata);

        Map<String, List<EntityDescription>> entities =
            cc.fetchEntitiesForChartsLibrary(MonitoringTypes.HOST_SUBJECT_TYPE,
                chartsLibrary,
                viewContext,
                queryService,
                1000L,
                2000L);

        // Descriptions come back grouped by entity type name; only the disk group is checked here.
        List<EntityDescription> disks = entities.get(MonitoringTypes.DISK_ENTITY_TYPE.toString());
        assertNotNull(disks);
        assertEquals(2, disks.size());

        // There's no specific order in the list, find the two disks.
        EntityDescription disk1 = null;
        EntityDescription disk2 = null;
        for (EntityDescription disk : disks) {
          // The entry holding both name-1 and device-1 is expected under the name device-1, so the
          // device attribute is what the test looks for there.
          if (disk.getName().equals("device-1")) {
            disk1 = disk;
            continue;
          }

          // The entry with only a name is expected under that name, name-2.
          if (disk.getName().equals("name-2")) {
            disk2 = disk;
          }
        }
        assertNotNull(disk1);
        assertNotNull(disk2);
      }
    });
  }

  /**
   * Puts an attribute only when its value is not null, so a null argument leaves that key out of
   * the map rather than mapping it to null.
   */
  private Metadata createDiskMetadata(String name, String device) {
    Metadata metadata = new Metadata();
    if (name != null) {
      metadata.getAttributes().put(MonitoringTypes.ENTITY_NAME_ATTRIBUTE.toString(), name);
    }

    if (device != null) {
      metadata.getAttributes().put(MonitoringTypes.DEVICE_ATTRIBUTE.toString(), device);
    }

    return metadata;
  }
}
