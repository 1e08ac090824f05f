/*
 * Serves pages and components whose content is a client-side script module named by the jsPath
 * request parameter, plus a debug page for choosing minified or non-minified scripts. Each handler
 * builds and configures a page or component object and hands its renderer to JamonModelAndView,
 * which renders it into a buffer at once. The minified flag is stored in the HTTP session by
 * jsConfigUpdate and read back on each request through the thread-local that
 * JavaScriptConfigInterceptor fills.
 */
package com.wellerix.server.web.common;

import com.wellerix.server.web.cmf.SimpleKOComponent;
import com.wellerix.server.web.cmf.SimplePage;
import com.wellerix.server.web.cmf.SimpleReactPage;
import com.wellerix.server.web.cmf.WebController;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/*")
public class JSPageController extends WebController {

  /**
   * Allows only ASCII letters, digits, underscore, slash and hyphen, so a path such as "a/../b",
   * or any path with a dot, fails the match.
   */
  private final static String JS_PATH_REGEX = "[a-zA-Z0-9_/-]*";
  private final static Pattern JS_PATH_PATTERN = Pattern.compile(JS_PATH_REGEX);

  @RequestMapping("page")
  public ModelAndView renderPage(@RequestParam("jsPath") String jsPath) {
    // This test runs before the wizard test, so "x/WizardPage/index" goes to the React page, while
    // "x/FooWizardPage" gets the wizard layout and "x/Foo" the simple one.
    if (jsPath.endsWith("index")) {
      return JamonModelAndView.of(getSimpleReactPage(jsPath).makeRenderer());
    }
    SimplePage page;
    if (jsPath.indexOf("WizardPage") != -1) {
      page = getWizardPage(jsPath);
    } else {
      page = getSimplePage(jsPath);
    }
    return JamonModelAndView.of(page.makeRenderer());
  }

  @RequestMapping("component")
  public ModelAndView renderComponent(@RequestParam("jsPath") String jsPath,
      @RequestParam(value="id", required=false) String id,
      WebRequest request) {
    SimpleKOComponent component = getSimpleKOComponent(jsPath);
    // A missing id gets a fresh random UUID, so each render without an id gets a different page
    // id.
    String pageId = id != null ? id.toString() : UUID.randomUUID().toString();
    component.setParameters(extractParameters(request));
    return JamonModelAndView.of(component.makeRenderer(pageId));
  }

  private Map<String,Object> extractParameters(WebRequest request) {
    Map<String,Object> parameters = Maps.newHashMap();
    // getParameter returns only the first value of a repeated key, and only jsPath is dropped:
    // "?jsPath=a&id=7&f=1&f=2" gives {id=7, f=1}.
    for (String key : request.getParameterMap().keySet()) {
      String value = request.getParameter(key);
      if (!"jsPath".equals(key)) {
        parameters.put(key, value);
      }
    }
    return parameters;
  }

  public static SimpleKOComponent getSimpleKOComponent(String jsPath) {
    SimpleKOComponent component = new SimpleKOComponent();
    // On a mismatch the component is returned without a jsPath instead of failing, and the other
    // factories below do the same.
    if (JS_PATH_PATTERN.matcher(jsPath).matches()) {
      component.setJsPath(jsPath);
    }
    return component;
  }

  public static SimplePage getSimplePage(String jsPath) {
    SimplePage page = new SimplePage();
    if (JS_PATH_PATTERN.matcher(jsPath).matches()) {
      page.setJsPath(jsPath);
      page.setShowTitleBar(false);
      page.setPageClass("");
    }
    return page;
  }

  public static SimpleReactPage getSimpleReactPage(String jsPath) {
    SimpleReactPage reactPage = new SimpleReactPage();
    if (JS_PATH_PATTERN.matcher(jsPath).matches()) {
      reactPage.setJsPath(jsPath);
    }
    return reactPage;
  }

  /**
   * Same as the "simple" page, but with the wizard page and body classes.
   */
  public static SimplePage getWizardPage(String jsPath) {
    SimplePage page = new SimplePage();
    if (JS_PATH_PATTERN.matcher(jsPath).matches()) {
      page.setJsPath(jsPath);
      page.setSelectedAppTab(null);
      page.setShowTitleBar(false);
      page.setBodyClass("Fill cui-flex-viewport cui-flex-page-content-scrollable");
      page.setPageClass("cui-wizard-page");
    }
    return page;
  }

  @RequestMapping("jsConfig")
  public ModelAndView jsConfig() {
    boolean isNonMinified =
            JavaScriptConfigInterceptor.isServeNonMinified();

    // The flag comes from the thread-local that JavaScriptConfigInterceptor set for this request,
    // and falls back to dev mode when the session holds no choice.
    SimplePage page = getSimplePage("cloudera/cmf/debug/JsConfigPage");
    page.setParameters(
            ImmutableMap.<String, Object>of("isNonMinified", isNonMinified));
    return JamonModelAndView.of(page.makeRenderer());
  }

  @RequestMapping("jsConfig/modal")
  public ModelAndView jsConfigModal() {
    boolean isNonMinified =
            JavaScriptConfigInterceptor.isServeNonMinified();

    SimpleKOComponent component = getSimpleKOComponent("cloudera/cmf/debug/JsConfigModal");
    component.setParameters(
            ImmutableMap.<String, Object>of("isNonMinified", isNonMinified));
    return JamonModelAndView.of(component.makeRenderer("jsConfigModal"));
  }

  @RequestMapping(value="jsConfig/update", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<Boolean> jsConfigUpdate(HttpSession session,
                                          @RequestParam("value") Boolean value) {
    // Only the session attribute changes here; this request's thread-local keeps its old value
    // until the interceptor reads the session on the next request.
    JavaScriptConfigInterceptor.setServeNonMinified(session, value);
    return new JsonResponse<Boolean>(value);
  }
}
