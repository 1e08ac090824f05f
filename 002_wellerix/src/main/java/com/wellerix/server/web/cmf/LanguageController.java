/*
 * Handles the language settings page for administrators; both handlers require ROLE_ADMIN. GET
 * reads the stored locale inside a read-only transaction and renders the Language template with
 * flags taken from the query string. POST validates the submitted locale and writes it to
 * configuration only when it differs from the stored value. It then redirects back to the page
 * with success=true, or with error=true when the locale is not recognised.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.collect.ImmutableMap;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * This controller manages the language selection.
 */
@Controller
public class LanguageController extends WebController {
  /**
   * error and success come from the query string after a redirect. Boolean.parseBoolean gives true
   * only for "true" in any letter case, so a missing or other value turns the message off.
   */
  @RequestMapping(value = "language", method = RequestMethod.GET)
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  public ModelAndView showLanguageSelection(
      @RequestParam(required = false) String error,
      @RequestParam(required = false) String success) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Opens a transaction that only reads and is rolled back, so viewing the page never writes
      // configuration.
      cmfEM.beginForRollbackAndReadonly();
      String selectedLocale =
          ScmHandler.getScmConfigValue(ScmParams.LOCALE,
              cmfEM.getScmConfigProvider());
      return JamonModelAndView.of(new Language().makeRenderer(selectedLocale,
          Boolean.parseBoolean(error), Boolean.parseBoolean(success)));

    } finally {
      // Runs whether or not reading the locale or building the renderer throws.
      cmfEM.close();
    }
  }

  @RequestMapping(value = "language", method = RequestMethod.POST)
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  public ModelAndView updateSelectedLanguage(
      @RequestParam(required = true) String locale) {
    // validate input
    SupportedLocale supportedLocale = SupportedLocale.fromString(locale);
    // A null from fromString means the locale is unsupported. The redirect happens before any
    // entity manager is created, so no transaction is opened.
    if (supportedLocale == null) {
      // not existing locale in the SupportedLocale
      return redirectTo(CmfPath.buildGetUrl(CmfPath.getLanguageLink(),
          ImmutableMap.of("error", "true")));
    }

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbConfigContainerConfigProvider dbScmConfigProvider =
          cmfEM.getScmConfigProvider();
      String currentLocale =
          ScmHandler.getScmConfigValue(ScmParams.LOCALE, dbScmConfigProvider);

      // The submitted string itself is compared and stored, not the parsed SupportedLocale.
      // Resubmitting the current locale skips the config write but still commits and redirects
      // with success=true.
      if (!locale.equals(currentLocale)) {
        // Config work must be started on this entity manager before setConfig records the change
        // under it.
        opsManager.beginConfigWork(cmfEM, "Updated locale");
        opsManager.setConfig(cmfEM, ScmParams.LOCALE, locale, null, null, null,
            dbScmConfigProvider.getConfigContainer(), null);
      }
      cmfEM.commit();
    } catch (RuntimeException ex) {
      // Undoes the partial change before rethrowing, so a failed update leaves the stored locale
      // untouched. The finally block still closes the manager.
      cmfEM.rollback();
      throw ex;
    } finally {
      cmfEM.close();
    }

    return redirectTo(CmfPath.buildGetUrl(CmfPath.getLanguageLink(),
        ImmutableMap.of("success", "true")));
  }
}
