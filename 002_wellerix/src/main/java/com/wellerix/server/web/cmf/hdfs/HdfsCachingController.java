/*
 * Serves the HDFS caching overview page and its JSON chart view. cachingPage builds a
 * time-controlled page, validates the service inside a read-only transaction, and renders the page
 * pointed at the caching JSON URL. cachingJson then returns the predefined caching view for the
 * given filter.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmon.components.ViewFactory;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.SimpleServiceViewPage;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewBinder;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.TimeControlParameters;

import java.io.IOException;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/*")
public class HdfsCachingController extends BaseCmonController {

  @Autowired
  private ViewFactory viewFactory;

  /**
   * Route prefix whose {serviceId} binds to each handler's serviceId path variable.
   */
  private static final String BASE_PATH = "services/{serviceId}/hdfs/";

  /**
   * Time control and page labels are set before the transaction because they need no service data.
   */
  @RequestMapping(BASE_PATH + "caching")
  public ModelAndView cachingPage(HttpSession session, TimeControlParameters tcParams,
      @PathVariable Long serviceId) throws IOException {

    SimpleServiceViewPage page = new SimpleServiceViewPage();
    page.setSelectedPathType(CmfPath.Type.CACHING);

    // Time control model
    TimeControlModel timeControlModel = new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE,
        tcParams);
    timeControlModel.setShowRange(true);
    page.setTimeControlModel(timeControlModel);
    page.setPageDescription(I18n.t("label.hdfsCachingOverviewDescription"));
    page.setEnableTriggers(true);

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The read-only rollback transaction is used only for service validation and handler lookup;
      // the finally block closes it even if validation throws.
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      ServiceHandler sh = getServiceHandler(service);
      // Points the page at the JSON view that cachingJson serves.
      String getViewUrl = CmfPath.HDFS.getCachingJsonUrl(service);
      page.setContext(new ViewBinder().getContext(service, null));

      return JamonModelAndView.of(page.makeRenderer(service, sh,
          I18n.t("label.hdfsCachingOverview"), getViewUrl));

    } finally {
      cmfEM.close();
    }
  }

  /**
   * The optional filter is passed straight to the predefined caching view, which may receive null
   * when no filter is given; the result is wrapped with status "OK".
   */
  @RequestMapping(value = BASE_PATH + "caching.json", method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse<View> cachingJson(HttpSession session, TimeControlParameters tcParams,
      @PathVariable Long serviceId,
      @RequestParam(value = "filter", required = false) String filter) {

    View view = viewFactory.getPredefinedViews().getHdfsCachingView(filter);
    return new JsonResponse<View>("OK", view);

  }

}
