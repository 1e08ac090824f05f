/*
 * Renders the four administration pages for users, external user mappings, roles and user
 * sessions. Each GET handler passes a label key to renderPage(String), which opens a read-only
 * entity manager. While the manager is open it builds the common page parameters, then maps the
 * key to a script path and renders a SimplePage under the administration tab. The external mapping
 * type, derived from server configuration, decides whether the external-mappings tab appears and
 * which label it and the selected tab carry.
 */
package com.wellerix.server.web.cmf.authorization;

import com.beust.jcommander.internal.Lists;
import com.wellerix.api.model.ApiExternalUserMappingType;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.SimplePage;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.menu.LinkMenuItem;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class AuthorizationPageController extends WebController {

    /**
     * Used only to decide whether the current user may change their own account, from the full
     * user list.
     */
    @Autowired
    private CurrentUserManager um;

    /**
     * Feature checks gate the external mappings tab and the fine-grained roles flag passed to the
     * page.
     */
    @Autowired
    private FeatureManager fm;

    /**
     * These message keys serve both as page identifiers in the maps below and as translation keys
     * for tab labels.
     */
    private static final String LABEL_ROLES = "label.roles";
    private static final String LABEL_EXTERNAL_USER_MAPPINGS = "label.externalUserMappings";
    private static final String LABEL_USERS = "label.users";
    private static final String LABEL_USER_SESSIONS = "label.userSessions";

    /**
     * Null parameters leave the page's own defaults in place; the script path is set on the page
     * after the lookup by the same path.
     */
    private ModelAndView renderPage(String jsPath, Map<String, Object> parameters) {
        SimplePage page = JSPageController.getSimplePage(jsPath);
        page.setSelectedAppTab("administration");
        if (parameters != null) {
            page.setParameters(parameters);
        }
        page.setJsPath(jsPath);
        return JamonModelAndView.of(page.makeRenderer());
    }

    /**
     * Maps each page key to the script module rendered for it; an unknown key yields a null path.
     */
    private static Map<String, String> PAGE_KEY_TO_JSPATH = ImmutableMap.of(LABEL_ROLES,
            "cloudera/cmf/authorization/RolesPage",
            LABEL_EXTERNAL_USER_MAPPINGS,
            "cloudera/cmf/authorization/ExternalUserMappingsPage",
            LABEL_USERS,
            "cloudera/cmf/authorization/UsersPage",
            LABEL_USER_SESSIONS,
            "cloudera/cmf/authorization/UserSessionsPage");

    // Also doubles as the ordered list of tabs.
    private static Map<String, String> PAGE_KEY_TO_URL = ImmutableMap.of(LABEL_USERS,
            "/cmf/users1", LABEL_EXTERNAL_USER_MAPPINGS, "/cmf/externalRoleAssignments",
            LABEL_ROLES, "/cmf/roles", LABEL_USER_SESSIONS, "/cmf/userSessions1");

    /**
     * @return the external user mapping type, or null if only local users are
     * allowed.
     */
    private ApiExternalUserMappingType getExternalUserMappingType(CmfEntityManager cmfEM) {
        // The provider is fetched once and reused for every configuration lookup in this method.
        DbConfigContainerConfigProvider provider = cmfEM.getScmConfigProvider();

        ScmParams.AuthBackendOrder backendOrder = ScmHandler.getScmConfigValue(
                ScmParams.AUTH_BACKEND_ORDER, provider);
        // DB_ONLY means no external authentication, so null tells callers to hide the external
        // mappings tab.
        if (backendOrder == ScmParams.AuthBackendOrder.DB_ONLY) {
            return null;
        }

        ScmParams.ExternalAuthType externalAuthType = ScmHandler.getScmConfigValue(
                ScmParams.EXTERNAL_AUTH_TYPE, provider);
        // LDAP is the fallback for any external type not matched below, including a null setting.
        ApiExternalUserMappingType type = ApiExternalUserMappingType.LDAP;
        // LDAP and Active Directory both map to the LDAP mapping type.
        if (ScmParams.ExternalAuthType.LDAP.equals(externalAuthType)) {
            type = ApiExternalUserMappingType.LDAP;
        } else if (ScmParams.ExternalAuthType.ACTIVE_DIRECTORY.equals(externalAuthType)) {
            type = ApiExternalUserMappingType.LDAP;
        } else if (ScmParams.ExternalAuthType.SCRIPT.equals(externalAuthType)) {
            type = ApiExternalUserMappingType.EXTERNAL_PROGRAM;
        } else if (ScmParams.ExternalAuthType.SAML.equals(externalAuthType)) {
            // For SAML the mapping type depends on the role mapper: ATTRIBUTE gives
            // SAML_ATTRIBUTE, any other value gives SAML_SCRIPT.
            ScmParams.SAMLRoleMapper samlRoleMapper = ScmHandler.getScmConfigValue(
                    ScmParams.SAML_ROLE_MAPPER, provider);
            if (ScmParams.SAMLRoleMapper.ATTRIBUTE.equals(samlRoleMapper)) {
                type = ApiExternalUserMappingType.SAML_ATTRIBUTE;
            } else {
                type = ApiExternalUserMappingType.SAML_SCRIPT;
            }
        }
        return type;
    }

    /**
     * @return the tabs to render.
     */
    private List<MenuItem> getTabs(CmfEntityManager cmfEM) {
        // Configuration is read again here even though getPageParameters also reads it, so each
        // render consults it twice.
        ApiExternalUserMappingType type = getExternalUserMappingType(cmfEM);
        List<MenuItem> items = Lists.newLinkedList();
        for (Map.Entry<String, String> entry : PAGE_KEY_TO_URL.entrySet()) {
            String pageKey = entry.getKey();
            boolean isExternalUserMappingsPage = LABEL_EXTERNAL_USER_MAPPINGS.equals(pageKey);
            // Only add the external user mappings page if there is an external authentication
            // type and the product has the LDAP feature.
            boolean addThisPage = !isExternalUserMappingsPage
                    || ((type != null) && fm.hasFeature(ProductState.Feature.LDAP));
            if (addThisPage) {
                if (isExternalUserMappingsPage) {
                    // type is non-null here because addThisPage required it; e.g. EXTERNAL_PROGRAM
                    // becomes the key label.authorization.type.external_programs.
                    pageKey = "label.authorization.type." + type.toString().toLowerCase() + 's';
                }
                // Each tab pairs the translated label with its URL from the ordered map.
                items.add(new LinkMenuItem(I18n.t(pageKey), entry.getValue()));
            }
        }
        return items;
    }

    /**
     * @param pageKey - The page we are rendering.
     * @return The parameters that are common to all authorization pages.
     */
    private Map<String, Object> getPageParameters(CmfEntityManager cmfEM, String pageKey) {
        List<DbUser> users = cmfEM.findAllUsers();
        // All users are loaded because the decision needs the whole user list, not just the
        // current user.
        boolean canManipulateSelf = um.isDeletableLastFullAdmin(users);
        ApiExternalUserMappingType type = getExternalUserMappingType(cmfEM);
        boolean isExternalUserMappingsPage = LABEL_EXTERNAL_USER_MAPPINGS.equals(pageKey);
        String selectedTabText = I18n.t(pageKey);
        // Rebuilds the same renamed label getTabs uses, so the selected tab text matches the tab
        // shown for external mappings.
        if ((type != null) && isExternalUserMappingsPage) {
            selectedTabText = I18n.t("label.authorization.type." + type.toString().toLowerCase()
                    + 's');
        }
        // The Guava immutable builder rejects null values, which is why a missing mapping type is
        // passed as an empty string.
        return ImmutableMap.<String, Object> builder()
            .put("tabs", getTabs(cmfEM))
            .put("selectedTabText", selectedTabText) // the text of the selected tab
            .put("hasGPERMFeature", fm.hasFeature(ProductState.Feature.FINE_GRAINED_USER_ROLES))
            .put("currentUsername", CurrentUser.getUsername())
            .put("canManipulateSelf", canManipulateSelf)
            .put("canModify", CurrentUser.hasGlobalAuthority("AUTH_USERS_CONFIG"))
            .put("externalUserMappingType", type == null ? "" : type.toString())
            .build();
    }

    /**
     * Key-based overload; it owns the entity manager for the whole parameter build and closes it
     * in finally.
     */
    private ModelAndView renderPage(String pageKey) {
        CmfEntityManager cmfEM = createCmfEntityManager();
        try {
            cmfEM.beginForRollbackAndReadonly();
            // The script path comes from the key, so the JS module and the selected tab always
            // refer to the same page.
            return renderPage(PAGE_KEY_TO_JSPATH.get(pageKey), getPageParameters(cmfEM, pageKey));
        } finally {
            cmfEM.close();
        }
    }

    /**
     * Each page handler needs AUTH_USERS_CONFIG and differs only in the label key it passes.
     */
    @RequestMapping(value = "roles", method = RequestMethod.GET)
    @PreAuthorize("hasRole('AUTH_USERS_CONFIG')")
    public ModelAndView renderRolesPage() {
        return renderPage(LABEL_ROLES);
    }

    @RequestMapping(value = "externalRoleAssignments", method = RequestMethod.GET)
    @PreAuthorize("hasRole('AUTH_USERS_CONFIG')")
    public ModelAndView renderExternalUserMappingsPage() {
        return renderPage(LABEL_EXTERNAL_USER_MAPPINGS);
    }

    @RequestMapping(value = "users1", method = RequestMethod.GET)
    @PreAuthorize("hasRole('AUTH_USERS_CONFIG')")
    public ModelAndView renderUsersPage() {
        return renderPage(LABEL_USERS);
    }

    @RequestMapping(value = "userSessions1", method = RequestMethod.GET)
    @PreAuthorize("hasRole('AUTH_USERS_CONFIG')")
    public ModelAndView renderUserSessionsTable() {
        return renderPage(LABEL_USER_SESSIONS);
    }

}
