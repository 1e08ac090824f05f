/*
 * Serves a change-password modal and handles its form submission. The GET handler stores a random
 * token in the HTTP session, or reuses one already there, and passes it to the modal. The POST
 * handler first requires the submitted token to match the session's. It then validates the inputs,
 * checks the old password and sets the new one inside a single entity manager transaction. Each
 * outcome is returned as a JsonResponse: "OK" with a success message, or the error text.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller to handle requests for changing the current user's password.
 */
@Controller
public class MultiUserController extends WebController {

  private static final String CSRF_TOKEN_SESSION_KEY = "com.wellerix.server.web.cmf.users.csrf";

  /*
   * Guards against CSRF attacks.
   */
  private String getCSRFTokenForUsersPage(HttpSession session, boolean create) {
    // Stays null when no token is stored and create is false.
    String csrfToken = null;

    Object currentCsrfToken = session.getAttribute(CSRF_TOKEN_SESSION_KEY);

    if (currentCsrfToken == null) {
      if (create) {
        // A new random UUID string becomes the session's token and is reused for the rest of the
        // session.
        csrfToken = UUID.randomUUID().toString();
        session.setAttribute(CSRF_TOKEN_SESSION_KEY, csrfToken);
      }
    } else {
      csrfToken = currentCsrfToken.toString();
    }

    return csrfToken;
  }

  private void checkCSRFToken(HttpSession session, String csrfToken) {
    String currentCsrfToken = getCSRFTokenForUsersPage(session, false);
    // A session with no stored token always fails, even when the submitted token is also null.
    if (currentCsrfToken != null && currentCsrfToken.equals(csrfToken)) {
      return;
    }

    // The check runs before the try block in updateCurrentPassword, so this exception is not
    // turned into a JsonResponse there.
    throw new RuntimeException("CSRF Token does not match");
  }

  /**
   * Handle GET requests for modal to change password.
   */
  @RequestMapping(value = "password", method = RequestMethod.GET)
  public ModelAndView password(HttpSession session) throws IOException {
    // With create set to true, repeated GETs in one session reuse the same token rather than
    // replacing it.
    String csrfToken = getCSRFTokenForUsersPage(session, true);

    SimpleKOComponent p =
        JSPageController.getSimpleKOComponent("cloudera/cmf/user/ChangePasswordModal");

    p.setParameters(ImmutableMap.of("csrfToken", csrfToken));

    return JamonModelAndView.of(p.makeRenderer("changePasswordModal"));
  }

  /**
   * Handle password update requests.
   */
  @RequestMapping(value = "password", method = RequestMethod.POST)
  public
  @ResponseBody
  JsonResponse<String> updateCurrentPassword(
      @RequestParam(value = "oldPassword", required = true) String oldPassword,
      @RequestParam(value = "newPassword", required = true) String newPassword,
      @RequestParam(value = "newPasswordAgain", required = true) String newPasswordAgain,
      @RequestParam(value = "csrfToken", required = true) String csrfToken,
      HttpSession session) {
    // Runs before any entity manager exists, so a token mismatch never opens a transaction.
    checkCSRFToken(session, csrfToken);
    CmfEntityManager cmfEM = createCmfEntityManager();

    String requireCurrentPassword = I18n.t("message.requireCurrentPassword");
    String requireNewPassword = I18n.t("message.requireNewPassword");
    String requireNewPasswordAgain = I18n.t("message.requireNewPasswordAgain");
    String requireSameNewPassword = I18n.t("message.requireSameNewPassword");
    String requireValidCurrentPassword = I18n.t("message.requireValidCurrentPassword");
    String error = null;
    try {
      cmfEM.begin();

      DbUser user = opsManager.getLoggedInUser(cmfEM);
      if (user == null) {
        throw new UsernameNotFoundException("User not logged-in.");
      }
      // Check if all the inputs are all right (and tell them what's wrong)
      if (StringUtils.isEmpty(oldPassword) || StringUtils.isEmpty(newPassword)
          || StringUtils.isEmpty(newPasswordAgain)) {
        // These checks are separate ifs, so the last empty field wins: if oldPassword and
        // newPasswordAgain are both empty, the error is requireNewPasswordAgain.
        if (StringUtils.isEmpty(oldPassword)) {
          error = requireCurrentPassword;
        }
        if (StringUtils.isEmpty(newPassword)) {
          error = requireNewPassword;
        }
        if (StringUtils.isEmpty(newPasswordAgain)) {
          error = requireNewPasswordAgain;
        }
      } else if (!opsManager.isPasswordValid(cmfEM, user, oldPassword)) {
        // The old password is verified only when all three fields are non-empty, and the two new
        // values are compared only after it passes.
        error = requireValidCurrentPassword;
      } else if (!newPassword.equals(newPasswordAgain)) {
        error = requireSameNewPassword;
      }

      // Error message would be set already if check fails above.
      if (error == null) {
        // The new password is written and then committed only when no validation error was set.
        opsManager.setUserPassword(cmfEM, user, newPassword);

        // TODO if current password equals the new password, we should
        // return a success message that indicates no actual change was made.
        cmfEM.commit();
        return new JsonResponse<String>("OK", I18n.t("message.passwordHasBeenChanged"));
      }

      // A validation failure rolls back the transaction begun above and returns the error text
      // with a null second argument.
      cmfEM.rollback();
      return new JsonResponse<String>(error, null);
    } catch (UsernameNotFoundException e) {
      // Answers with the exception itself; the finally block still closes the entity manager.
      return new JsonResponse<String>(e);
    } catch (RuntimeException e) {
      cmfEM.rollback();
      return new JsonResponse<String>(e);
    } finally {
      // Runs on every return path, including after commit or rollback.
      cmfEM.close();
    }
  }
}
