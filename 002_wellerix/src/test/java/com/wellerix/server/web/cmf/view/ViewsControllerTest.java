/*
 * Drives ViewsController against the persistence setup of ViewFactoryBaseTest: each test gets a
 * fresh controller and session, and every user-defined view is removed afterwards so fixed names
 * like View1 can be reused. Tests cover adding, duplicates, updating, deleting, renaming, cloning,
 * listing, adding and removing plots, rendering pages, importing from an uploaded file and
 * exporting. Names containing markup, and null or empty import names, are expected to return the
 * invalidNameMessage text rather than throw. A view imported from a newer version is expected to
 * be stored at the current version, with a notice returned.
 */
package com.wellerix.server.web.cmf.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.ViewFactoryBaseTest;
import com.wellerix.server.cmf.components.UserSettingTransactionManagerImpl;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.view.components.ViewsDao;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JsonResponse;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

public class ViewsControllerTest extends ViewFactoryBaseTest {
  /**
   * Built once for the class from the base class's om, then passed to the
   * UserSettingTransactionManagerImpl behind each test's ViewsDao.
   */
  private static OperationsManager spy;

  private ViewsController vc;
  private HttpSession session;

  @BeforeClass
  public static void setupTest() {
    spy = getOperationsManagerWithPersistedUser(om);
  }

  @Before
  public void setupController() {
    session = new MockHttpSession();
    vc = new ViewsController();
    // The viewsDao assignment comes after initialize and setViewFactory, so the controller ends up
    // using the DAO built from currentUserMgr and spy.
    vc.initialize(emf, sdp, cp);
    vc.setViewFactory(viewFactory);
    // The controller already created its own version of a view dao.
    // We need to edit it, because our execution context would be bound
    // to the wrong user.
    vc.viewsDao =
        new ViewsDao(currentUserMgr, new UserSettingTransactionManagerImpl(emf, spy));
  }


  @After
  public void after() {
    // Cleanup lists user-defined views through the controller and removes each by name, so the
    // next test starts without them.
    List<String> views = vc.getUserDefinedViewNames();
    for (String viewName : views) {
      vc.removeView(viewName);
    }
  }

  @Test
  public void testAdd() {
    String viewName = "View1";
    // NO_DURATION_OVERRIDE fills the second argument that other calls here pass as 60000L.
    vc.addView(viewName, ViewsController.NO_DURATION_OVERRIDE);

    View v = vc.getView(viewName);
    assertEquals(v.getName(), viewName);

    // And a failure as well
    JsonResponse<View> response1 = vc.addView("<script>prompt()</script>", 60000L);
    assertEquals(response1.getMessage(), I18n.t("label.invalidNameMessage"));
  }

  @Test
  public void testAddDuplicate() {
    String viewName = "View1";
    vc.addView(viewName, ViewsController.NO_DURATION_OVERRIDE);

    // Adding an existing name returns message.viewAlreadyExists with the name as its one argument.
    JsonResponse<?> response1 = vc.addView(viewName, ViewsController.NO_DURATION_OVERRIDE);
    assertEquals(
        response1.getMessage(),
        I18n.t("message.viewAlreadyExists", new String[]{"View1"}));
  }

  @Test
  public void testUpdate() {
    String viewName = "View2";
    View view = View.create();

    Plot plot = new Plot();
    plot.setTsquery("SELECT SOMETHING");

        view.setName(viewName);
        view.getViewPlots().add(ViewPlot.create(plot));

        // The whole view goes in as JSON; View2 was never added, so updateView is expected to
        // create it.
        vc.updateView(JsonUtil.valueAsString(view));

        View v = vc.getView(viewName);
        assertEquals(view.getViewPlots().size(), v.getViewPlots().size());
        assertEquals(
          view.getViewPlots().get(0).getPlot().getTsquery(),
          v.getViewPlots().get(0).getPlot().getTsquery());
      }


  @Test
  public void testDelete() {
    String viewName = "View3";
    View view = View.create();

    view.setName(viewName);

    vc.updateView(JsonUtil.valueAsString(view));
    assertNotNull(vc.getView(viewName));

    vc.removeView(viewName);
    // After removal getView returns null, the same as for a name never added.
    assertNull(vc.getView(viewName));
  }

  @Test
  public void testRenderViewPage() {
    String viewName = "View4";

    vc.addView(viewName, ViewsController.NO_DURATION_OVERRIDE);

    // assertViewContains is inherited from the base test and checks that the view name appears in
    // the rendered model.
    ModelAndView mv = vc.renderViewPage(new MockHttpSession(), viewName, null);
    assertViewContains(mv, viewName);
  }

  @Test
  public void testGetViewList() {
    for (int i = 0; i < 10; i++) {
      String viewName = "View " + i;
      vc.addView(viewName, ViewsController.NO_DURATION_OVERRIDE);
    }

    // The names View 0 to View 9 are distinct, and the cleanup after each test leaves no other
    // user-defined views, so exactly ten are expected.
    assertEquals(10, vc.getUserDefinedViewNames().size());
  }

  @Test
  public void testEdit() {
    String oldName = "OldView";
    String newName = "NewView";
    vc.addView(oldName, ViewsController.NO_DURATION_OVERRIDE);
    assertNotNull(vc.getView(oldName));
    assertNull(vc.getView(newName));

    // Renaming moves the view, so afterwards only the new name resolves. The bad-name edit below
    // targets the old name, which no longer exists, and is still expected to return
    // invalidNameMessage.
    vc.editView(oldName, newName, 60000L);
    assertNull(vc.getView(oldName));
    assertNotNull(vc.getView(newName));

    // And an edit with bad name
    JsonResponse<View> response2 = vc.editView(oldName, "<script>prompt()</script>", 60000L);
    assertEquals(response2.getMessage(), I18n.t("label.invalidNameMessage"));
  }

  @Test
  public void testClone() {
    String clonedName = "OldView";
    String newName = "NewView";
    vc.addView(clonedName, ViewsController.NO_DURATION_OVERRIDE);
    assertNotNull(vc.getView(clonedName));
    assertNull(vc.getView(newName));

    // Unlike editView, cloneView keeps the source view, so both names resolve afterwards.
    vc.cloneView(clonedName, newName, 60000L);
    assertNotNull(vc.getView(clonedName));
    assertNotNull(vc.getView(newName));

    // And a clone with bad name
    JsonResponse<View> response2 = vc.cloneView(clonedName, "<script>prompt()</script>", 60000L);
    assertEquals(response2.getMessage(), I18n.t("label.invalidNameMessage"));
  }

  @Test
  public void testAddPlot() {
    // View5 is never added; the first addPlot is expected to create it, and each round appends, so
    // round i's plot is read back at index i.
    String viewName = "View5";
    for (int i = 0; i < 2; i++) {
      Plot plot = new Plot();
      plot.setTsquery("SELECT SOMETHING");
      String plotJson = JsonUtil.valueAsString(plot);
      vc.addPlot(viewName, plotJson);

      View view = vc.getView(viewName);
      assertEquals(plot.getTsquery(), view.getViewPlots().get(i).getPlot().getTsquery());
    }
  }

  @Test
  public void testRemovePlot() {
    String viewName = "View6";
    vc.addView(viewName, ViewsController.NO_DURATION_OVERRIDE);

    for (int i = 0; i < 3; i++) {
      Plot plot = new Plot();
      plot.setTsquery("SELECT SOMETHING " + i);
      String plotJson = JsonUtil.valueAsString(plot);
      vc.addPlot(viewName, plotJson);
    }

    // Remove the plot "SELECT SOMETHING 1" and make sure that the other plots remain.
    Plot plot = new Plot();
    plot.setTsquery("SELECT SOMETHING 1");
    String plotJson = JsonUtil.valueAsString(plot);
    // The plot to remove is sent as JSON of a new Plot with only its tsquery set, equal to the
    // second plot added; two of the three plots are expected to remain.
    vc.removePlot(viewName, plotJson);

    View view = vc.getView(viewName);
    assertEquals(2, view.getViewPlots().size());
  }

  @Test
  public void testSearchPage() {
    String viewName = "myView";
    String subject = "mySubject";
    String metric = "myMetric";
    String expression = "myExpression";
    String type = "LINE";
    String scale = "LINEAR";
    String tableLayout = "METRIC_ENTITY";
    String facetting = "";
    String title = "Foo";
    String titleResourceId = "message.foo";
    List<String> titleResourceArgs = null;
    String description = "Foo2";
    String descriptionResourceId = "message.foo2";
    boolean showDescription = false;
    Integer width = 120;
    Integer height = 80;
    Double ymin = 80.0;
    Double ymax = 100.0;
    boolean expandRange = false;
    Double powerScaleExponent = 4.0;
    boolean hideIfNoSeries = true;
    List<Double> histogramCutPoints = null;
    Integer densityPlotNumSlices = null;
    String metricDetailsJSON = null;
    String mode = "";
    String returnUrl = "";
    String context = null;
    String unitOverride = null;
    String desiredRollupName = "DAILY";
    boolean mustUseDesiredRollup = false;
    String interpolation = "step";
    String errorStyle = "dashed";
    // Of the many arguments, only subject, metric, expression and hideIfNoSeries are checked in
    // the rendered model, the last as the JSON text "hideIfNoSeries":true.
    ModelAndView mv = vc.getSearchPage(
        session,
        viewName,
        subject,
        metric,
        expression,
        type,
        scale,
        tableLayout,
        facetting,
        title,
        titleResourceId,
        titleResourceArgs,
        description,
        descriptionResourceId,
        showDescription,
        width,
        height,
        ymin,
        ymax,
        expandRange,
        powerScaleExponent,
        hideIfNoSeries,
        histogramCutPoints,
        densityPlotNumSlices,
        metricDetailsJSON,
        unitOverride,
        desiredRollupName,
        mustUseDesiredRollup,
        interpolation,
        errorStyle,
        mode,
        context,
        returnUrl,
        null);
    assertViewContains(mv, subject);
    assertViewContains(mv, metric);
    assertViewContains(mv, expression);
    assertViewContains(mv, "\"hideIfNoSeries\":true");
  }

  @Test
  public void testImportView() throws IOException {
    // Import the view.
    View view = View.create();

    Plot plot = new Plot();
    plot.setTsquery("SELECT SOMETHING");

    view.setName("viewName");
    view.getViewPlots().add(ViewPlot.create(plot));
    String viewJson = JsonUtil.valueAsString(view);

    // Make the mock MultipartFile.
    MultipartFile file = mock(MultipartFile.class);
    // The mocked upload returns the serialized view; it is stored under the name passed to
    // importView, View 1, not the name inside the JSON.
    when(file.getBytes()).thenReturn(viewJson.getBytes());
    vc.importView("View 1", file);

    View view1 = vc.getView("View 1");
    assertEquals(view1.getViewPlots().get(0).getPlot().getTsquery(), "SELECT SOMETHING");
  }

  @Test
  public void testImportViewFromNewerVersion() throws IOException {
    // Import a view that has a version number newer than what the server supports.
    View view = View.create();

    Plot plot = new Plot();
    plot.setTsquery("SELECT SOMETHING");

    view.setName("viewName");
    // One above PLOT_AND_VIEW_VERSION_CURRENT makes the file newer than the server supports;
    // importViewFile is expected to return a notice rather than refuse, and to store the view at
    // the current version.
    view.setVersion(View.PLOT_AND_VIEW_VERSION_CURRENT + 1);
    view.getViewPlots().add(ViewPlot.create(plot));
    String viewJson = JsonUtil.valueAsString(view);

    // Make the mock MultipartFile.
    MultipartFile file = mock(MultipartFile.class);
    when(file.getBytes()).thenReturn(viewJson.getBytes());
    assertEquals(
        I18n.t("label.importedViewWithNewerVersion"),
        vc.importViewFile("View 1", file));

    View view1 = vc.getView("View 1");
    // The imported view should now have been made to support the current version.
    assertEquals(view1.getVersion(), View.PLOT_AND_VIEW_VERSION_CURRENT);
    assertEquals(view1.getViewPlots().get(0).getPlot().getTsquery(), "SELECT SOMETHING");
  }

  @Test
  public void testImportViewWithBadArguments() throws IOException {
    // Make the mock MultipartFile.
    MultipartFile file = mock(MultipartFile.class);

    // The view name can't be null.
    assertEquals(
        I18n.t("label.invalidNameMessage"),
        vc.importViewFile(null, file));

    // The view name can't be empty
    assertEquals(
        I18n.t("label.invalidNameMessage"),
        vc.importViewFile("", file));

    // The view can't contain html
    assertEquals(
        I18n.t("label.invalidNameMessage"),
        vc.importViewFile("<script>prompt()</script>", file));

    // The view needs to be provided.
    assertEquals(
        I18n.t("label.importViewRequiresViewFile"),
        vc.importViewFile("View 1", null));

    // The view needs to be provided and can't be empty.
    when(file.isEmpty()).thenReturn(true);
    // isEmpty is stubbed true only here; in the earlier calls the mock's isEmpty returns Mockito's
    // default false, so those calls fail on the name alone. None of the rejected calls may leave a
    // view named View 1.
    assertEquals(
        I18n.t("label.importViewRequiresViewFile"),
        vc.importViewFile("View 1", file));

    // Make sure nothing was imported.
    assertNull(vc.getView("View 1"));
  }

  @Test
  public void testExportView() throws IOException {
    String viewName = "View1";
    vc.addView(viewName, ViewsController.NO_DURATION_OVERRIDE);

    View v = vc.getView(viewName);
    assertEquals(v.getName(), viewName);

    HttpServletResponse response1 = mock(HttpServletResponse.class);

    ServletOutputStream os = mock(ServletOutputStream.class);
    when(response1.getOutputStream()).thenReturn(os);
    vc.exportView(response1, viewName);
    // The response and stream are mocks, so only the content type and status set on the response
    // are checked, not the bytes written.
    verify(response1).setContentType(MediaType.APPLICATION_JSON.toString());
    verify(response1).setStatus(HttpServletResponse.SC_OK);
  }
}
