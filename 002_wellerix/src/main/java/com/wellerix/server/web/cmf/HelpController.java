package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.web.common.About;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("help/*")
public class HelpController extends WebController {
  /**
   * Only isOn() is read, to tell the About renderer whether the trial is active.
   */
  @Autowired
  private TrialManager trialMgr;

  /**
   * Supplies the current user's role sets, keyed by authorization scope.
   */
  @Autowired
  private CurrentUserManager currentUserMgr;

  @RequestMapping("about")
  public ModelAndView getAbout() {
    return JamonModelAndView.of(new About().makeRenderer(trialMgr.isOn()));
  }

  /**
   * Returns an immutable four-key model: username, lastLoginMessage, lastLoginWarning and
   * userRoles. Global-scope roles appear as their bare translated label, and any other scope's
   * roles are formatted with "label.userRole.roleOnScope" using the cluster display name.
   */
  private Map<String, Object> getUserProfileData() {
    List<String> roleLabels = Lists.newLinkedList();

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The transaction is only read from and rolled back, and the finally block closes the
      // manager even if a lookup throws.
      cmfEM.beginForRollbackAndReadonly();

      // lookup Cluster display names so we can print them
      Map<String, String> clusterDisplayNameByName = Maps.newHashMap();
      // Keyed by cluster name because a non-global AuthScope is matched to its cluster through
      // scope.name.
      for (DbCluster cluster : cmfEM.findAllClusters()) {
        clusterDisplayNameByName.put(cluster.getName(), cluster.getDisplayName());
      }

      ImmutableMap<AuthScope, ImmutableSet<UserRole>> userRolesByScope = currentUserMgr.getUserPrivileges();
      for (AuthScope scope : userRolesByScope.keySet()) {
        ImmutableSet<UserRole> roles = userRolesByScope.get(scope);
        String name = scope.name;
        for (UserRole role : roles) {
          String label = I18n.t(role.getLabel());
          // A user with roles in several scopes gets one label per role per scope, in map then set
          // iteration order.
          if (scope.equals(AuthScope.global())) {
            roleLabels.add(label);
          } else {
            // If no cluster has this scope's name, HashMap.get yields null, and that null is
            // passed to the formatter as the display name.
            String displayName = clusterDisplayNameByName.get(name);
            label = I18n.t("label.userRole.roleOnScope", label, displayName);
            roleLabels.add(label);
          }
        }
      }
    } finally {
      cmfEM.close();
    }

    String username = CurrentUser.getUsername();
    Instant lastLogin = CurrentUser.getLastLoginTime();
    String lastLoginMessage;
    String lastLoginWarning;

    // A null last-login time is shown as the "never" label with an empty warning; otherwise the
    // time is humanized and the warning text is added.
    if (lastLogin != null) {
      lastLoginMessage = Humanize.humanizeDateTimeMediumAndTZ(lastLogin);
      lastLoginWarning = I18n.t("message.myProfile.lastSuccessfulLoginTime.warning");
    } else {
      lastLoginMessage = I18n.t("label.never");
      lastLoginWarning = "";
    }

    return ImmutableMap.<String, Object> of("username", username,
        "lastLoginMessage", lastLoginMessage, "lastLoginWarning", lastLoginWarning,
        "userRoles", roleLabels);
  }

  @RequestMapping("userProfile")
  public ModelAndView getUserProfile() {
    String jsPath = "cloudera/cmf/user/UserProfileModal";
    SimpleKOComponent p = JSPageController.getSimpleKOComponent(jsPath);
    // The keys built in getUserProfileData must match what the user profile modal script reads.
    p.setParameters(getUserProfileData());
    return JamonModelAndView.of(p.makeRenderer("userProfileModal"));
  }

  // ==========================================
  // online help for documentation
  //========================================
  @RequestMapping("scm-help-guide")
  public ModelAndView getUserGuideURL() {
    // isUsingOnlineHelp always returns true, so the external redirect with the true argument is
    // taken and the internal redirect below is not reached.
    if (isUsingOnlineHelp()) {
      return redirectToExternal(CmfPath.Help.getUserGuideURL(true));
    }
    return redirectTo(CmfPath.Help.getUserGuideURL(false));
  }

  @RequestMapping("scm-install-guide")
  public ModelAndView getInstallGuideURL() {
    if (isUsingOnlineHelp()) {
      return redirectToExternal(CmfPath.Help.getInstallGuideURL(true));
    }
    return redirectTo(CmfPath.Help.getInstallGuideURL(false));
  }

  @RequestMapping("cm-upgrade-guide")
  public ModelAndView getUpgradeGuideURL() {
    if (isUsingOnlineHelp()) {
      return redirectToExternal(CmfPath.Help.getUpgradeGuideURL(true));
    }
    return redirectTo(CmfPath.Help.getUpgradeGuideURL(false));
  }

  /**
   * Constant true, shared by all three guide mappings.
   */
  private boolean isUsingOnlineHelp() {
    return true;
  }

}
