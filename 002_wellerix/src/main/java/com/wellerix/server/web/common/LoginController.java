package com.wellerix.server.web.common;

import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.components.CmServerState;
import com.wellerix.server.web.cmf.PreLogin;
import com.wellerix.server.web.cmf.WebController;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.jamon.Renderer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.WebAttributes;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

/**
 * The login pages. A request that needs a login is forwarded to the pre-login page, which sends
 * the browser to the login form with the page it asked for; the form posts to the login
 * filter, which puts the reason of a failed login into the session for the form to show.
 */
@Controller
@RequestMapping("/*")
public class LoginController extends WebController {
  private static final String SAML_LOGIN_PATH = "/saml/login";

  @Autowired
  CmServerState serverState;

  @Autowired
  ScmParamTrackerStore scmParamTrackerStore;

  @RequestMapping("preLogin")
  public ModelAndView preLogin() {
    return JamonModelAndView.of(new PreLogin().makeRenderer());
  }

  /**
   * The login form, or, when the users log in through SAML, the identity provider's login page.
   */
  @RequestMapping("login")
  public ModelAndView loginForm(HttpSession session,
      @RequestParam(value = "returnUrl", required = false) String returnUrl) {
    if (scmParamTrackerStore.get(ScmParams.EXTERNAL_AUTH_TYPE)
        == ScmParams.ExternalAuthType.SAML) {
      String samlLoginUrl = scmParamTrackerStore.get(ScmParams.SAML_LOGIN_URL);
      return new ModelAndView(new RedirectView(
          StringUtils.isEmpty(samlLoginUrl) ? SAML_LOGIN_PATH : samlLoginUrl));
    }
    return JamonModelAndView.of(getRendererForLogin(session, returnUrl));
  }

  Renderer getRendererForLogin(HttpSession session, String returnUrl) {
    Object lastException = session.getAttribute(WebAttributes.AUTHENTICATION_EXCEPTION);
    String message = null;
    if (lastException instanceof AuthenticationException) {
      message = I18n.t("message.login.badCredentials");
    } else if (lastException != null) {
      message = I18n.t("message.login.unknownError");
    }
    return new Login().makeRenderer(message, returnUrl, serverState.isAuthConfigurationFailed());
  }
}
