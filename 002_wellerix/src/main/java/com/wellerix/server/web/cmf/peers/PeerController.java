/*
 * Serves GET requests on the peers path, only to users with the admin role, and builds a simple
 * page around the client-side PeersPage script. It selects the backup tab and passes the script a
 * fixed parameter map: the replication peer type, automatic connectivity testing, the caller's
 * global admin flag and two translated empty-state texts. It then wraps the page's renderer in a
 * model-and-view.
 */
package com.wellerix.server.web.cmf.peers;

import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.server.web.cmf.SimplePage;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.collect.ImmutableMap;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller that renders the JS based Peers page for /peers requests.
 */
@Controller
@PreAuthorize("hasRole('ROLE_ADMIN')")
public class PeerController extends WebController {
  @RequestMapping(value="peers", method = RequestMethod.GET)
  public ModelAndView get() {
    SimplePage page = JSPageController.getSimplePage("cloudera/cmf/peers/PeersPage");
    page.setSelectedAppTab("backup");
    // ImmutableMap.Builder rejects null values and duplicate keys when build() runs, so each entry
    // needs a non-null value and a distinct key.
    page.setParameters(ImmutableMap.<String, Object>builder()
        .put("peerType", CmPeerType.REPLICATION)
        .put("autoTestConnectivity", Boolean.TRUE)
        .put("isAdmin", CurrentUser.hasGlobalAuthority("ROLE_ADMIN"))
        .put("noPeersHeader", I18n.t("label.peering.init.heading"))
        .put("noPeersText", I18n.t("message.peering.init.content"))
        .build());
    return JamonModelAndView.of(page.makeRenderer());
  }
}
