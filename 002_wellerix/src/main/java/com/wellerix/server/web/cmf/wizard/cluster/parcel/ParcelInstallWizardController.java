/*
 * Serves the GET page that starts the parcel install wizard for one cluster. It checks the cluster
 * and the AUTH_CREATE_CLUSTER authority inside a read-only entity manager, then builds the wizard
 * options and returns a view that renders the wizard later.
 */
package com.wellerix.server.web.cmf.wizard.cluster.parcel;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.JamonModelAndView;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ParcelInstallWizardController extends WebController {


  private static final String URL_PREFIX = "clusters/{clusterId}/";

  private static final String DEFAULT_RETURN_URL = "/cmf/home";

  /**
   * Keeps a return URL only if it is a local path: it must start with one "/" and not with "//" or
   * "/\", and it must contain no control characters. Anything else becomes /cmf/home. For example
   * "/cmf/clusters/3" is kept, while "//host/x" and null both give /cmf/home.
   */
  private static String localReturnUrl(String returnUrl) {
    if (returnUrl == null || !returnUrl.startsWith("/")
        || returnUrl.startsWith("//") || returnUrl.startsWith("/\\")) {
      return DEFAULT_RETURN_URL;
    }
    for (int i = 0; i < returnUrl.length(); i++) {
      if (Character.isISOControl(returnUrl.charAt(i))) {
        return DEFAULT_RETURN_URL;
      }
    }
    return returnUrl;
  }

  @RequestMapping(value = URL_PREFIX + "parcelInstallWizard", method = RequestMethod.GET)
  public ModelAndView renderParcelInstallWizard(@PathVariable long clusterId,
                                                @RequestParam(value="returnUrl", required=false, defaultValue="/cmf/home") String returnUrl,
                                                @RequestParam(value="products", required=true) String products,
                                                @RequestParam(value="versions", required=false, defaultValue="") String versions ) {

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The finally block closes the entity manager even when the cluster check throws.
      cmfEM.beginForRollbackAndReadonly();
      final DbCluster cdhCluster =
          validateAndHasAuth(clusterId, cmfEM, "AUTH_CREATE_CLUSTER");
      String[] productArray = products.split(",");
      // Splitting "a,b" gives two entries, and the default "" gives a single empty entry; the
      // options constructor gives "" to any product that has no version.
      String[] versionArray = versions.split(",");
      ParcelInstallWizardOptions options = new ParcelInstallWizardOptions(cdhCluster, productArray, versionArray, localReturnUrl(returnUrl));
      ParcelInstallWizard wizard = new ParcelInstallWizard();
      // The renderer runs only after this method has returned and cmfEM is closed, so everything
      // it needs is already held in options.
      return JamonModelAndView.of(wizard.makeRenderer(options));
    } finally {
      cmfEM.close();
    }

  }
}
