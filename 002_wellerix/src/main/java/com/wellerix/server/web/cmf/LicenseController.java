/*
 * Spring controller for the license page and its actions, all mapped under a shared URL prefix.
 * GET handlers return the agreement text from a classpath resource and render the license page,
 * with parameters built from license state, trial state and the version. POST handlers require the
 * admin role. They install an uploaded license (taking one entry from a zip upload), remove the
 * license and end the session, start or end a trial, and step the trial countdown down. Trial
 * begin and end both lock the trial manager, so their check-and-change steps do not interleave.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.cmf.LicenseManager;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.cmf.components.CmServerState;
import com.wellerix.server.cmf.components.TrialManagerImpl;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.include.UploadFormResult;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller class for the license install and edit page.
 **/
@Controller
@RequestMapping({"/*"})
public class LicenseController extends WebController
{

  // Also serves as the monitor for the trial begin and end handlers.
  @Autowired
  private TrialManager trialMgr;

  @Autowired
  private CmServerState serverState;

  @Autowired
  private ServiceHandlerRegistry serviceHandlerRegistry;

  @Autowired
  private LicenseManager licenseMgr;

  // Prefix for every mapping in this class; for example "license/" + "install" maps the upload
  // handler to "license/install".
  private static final String LICENSE_URL = "license/";

  /**
   * Returns the Cloudera End-User License Agreement
   */
  @RequestMapping(value = LICENSE_URL + "clouderaEula", method = RequestMethod.GET)
  @ResponseBody
  public String getClouderaEula(HttpServletResponse response)
      throws IOException
  {
    String eulaFileName = "wizard/license/cloudera-eula.txt";
    // Class.getResourceAsStream resolves a name without a leading slash relative to this class's
    // package, so the text file must sit in the matching resource folder.
    return IOUtils.toString(this.getClass().getResourceAsStream(eulaFileName), Charsets.UTF_8);
  }

  /**
   * Renders the license page.
   */
  @RequestMapping(value = LICENSE_URL + "settings", method = RequestMethod.GET)
  public ModelAndView renderLicensePage(@RequestParam(value = "returnUrl", required = false) String returnUrl)
  {
    String jsPath = "cloudera/cmf/license/LicenseInstallPage";
    SimplePage p = JSPageController.getSimplePage(jsPath);
    // While the license needs updating, no application tab is highlighted; otherwise the
    // administration tab is.
    if (LicenseData.needToUpdateLicense()) {
      p.setSelectedAppTab(null);
    } else {
      p.setSelectedAppTab("administration");
    }
    p.setAllowNoLicense(true);
    p.setParameters(getParameters(returnUrl));
    return JamonModelAndView.of(p.makeRenderer());
  }

  // Guava's ImmutableMap.Builder throws NullPointerException on a null value, so every entry must
  // be non-null; that is why a missing returnUrl falls back to "/cmf/home".
  private Map<String, Object> getParameters(String returnUrl)
  {

    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    builder.put("hasAdminAuthority", CurrentUser.hasGlobalAuthority("ROLE_ADMIN"))
        .put("licenseState", LicenseData.getState())
        .put("hasTriedTrial", trialMgr.hasTried())
        .put("trialDaysLeft", trialMgr.getDaysLeft())
        .put("version", VersionData.getVersion())
        .put("returnUrl", returnUrl == null ? "/cmf/home" : returnUrl);

    return builder.build();
  }

  /**
   * Installs a license.
   */
  @RequestMapping(value = LICENSE_URL + "install", method = RequestMethod.POST)
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  public ModelAndView licenseInstall(HttpServletRequest request,
                                     @RequestParam(value = "file", required = true) MultipartFile importFile)
  {
    // Any Throwable raised while reading the upload or installing is turned into an error result
    // that shows its message and the uploaded file name, so the client always gets the result
    // page.
    try {
      // Handle .zip files specially: pick the entry containing the license file
      // and ignore the rest.
      byte[] licenseBytes = getUnzippedBytes(importFile);
      LicenseManager.InstallResult result = licenseMgr.installLicense(licenseBytes, true);

      if (!result.error) {
      }

      // Display the result with Html GUI.
      return JamonModelAndView.of(new UploadFormResult()
          .makeRenderer(result.error, result.msg, importFile.getOriginalFilename()));
    } catch (Throwable t) {
      // Inform the user about the error.
      return JamonModelAndView.of(new UploadFormResult()
          .makeRenderer(true, t.getMessage(), importFile.getOriginalFilename()));
    }
  }

  private byte[] getUnzippedBytes(MultipartFile importFile)
      throws IOException
  {
    // The suffix test is case-sensitive, so a name ending in ".ZIP" is passed to the installer as
    // raw bytes without unzipping.
    if (importFile.getOriginalFilename().endsWith(".zip")) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ZipInputStream zis = new ZipInputStream(importFile.getInputStream());
      ZipEntry ze = zis.getNextEntry();
      byte[] buffer = new byte[1024];

      while (ze != null) {
        String fileName = ze.getName();
        // The match uses contains, so an entry nested in a folder also qualifies; only the first
        // matching entry is copied, and if none matches the method returns an empty array.
        if (!ze.isDirectory() && fileName != null && fileName.contains("cloudera_license.txt")) {
          int len;
          // read returns -1 at the end of the current entry, so this loop copies only that entry,
          // in chunks of up to 1024 bytes.
          while ((len = zis.read(buffer)) > 0) {
            baos.write(buffer, 0, len);
          }
          zis.closeEntry();
          break;
        }
        ze = zis.getNextEntry();
      }
      return baos.toByteArray();
    } else {
      return importFile.getBytes();
    }
  }

  /**
   * Removes a license.
   */
  @RequestMapping(value = LICENSE_URL + "remove", method = RequestMethod.POST)
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  public ModelAndView licenseRemove(HttpServletRequest request)
  {
    // A null message means success; a non-null message both marks the result as an error and
    // supplies its text.
    String message = null;
    try {
      licenseMgr.removeLicense();
      // The session ends only after removal succeeds, because a MessageException from
      // removeLicense skips this line.
      request.getSession().invalidate();
    } catch (MessageException ex) {
      message = ex.getMessage();
    }

    return JamonModelAndView.of(new UploadFormResult().makeRenderer(message != null, message, ""));
  }

  /**
   * Begins a trial.
   */
  @RequestMapping(value = LICENSE_URL + "trialBegin", method = RequestMethod.POST)
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  @ResponseBody
  public JsonResponse<String> licenseTrialBegin()
  {
    synchronized (trialMgr) {
      // The check and the begin run under the same lock, so two concurrent requests start at most
      // one trial; a call made while a trial is on does nothing and still answers OK.
      if (!trialMgr.isOn()) {
        trialMgr.begin();
      }
    }

    return new JsonResponse<String>("OK", null);
  }

  /**
   * Ends a trial.
   */
  @RequestMapping(value = LICENSE_URL + "trialEnd", method = RequestMethod.POST)
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  @ResponseBody
  public JsonResponse<String> licenseTrialEnd()
  {
    synchronized (trialMgr) {
      if (trialMgr.isOn()) {
        trialMgr.end();
        // The server countdown is cleared only when a trial was actually running and has just
        // ended.
        serverState.clearTrialCountDown();
      }
    }

    return new JsonResponse<String>("OK", null);
  }

  /**
   * Decrements the number of days left in the trial.
   */
  @RequestMapping(value = LICENSE_URL + "trialDecrement", method = RequestMethod.POST)
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  @VisibleForTesting
  public ModelAndView licenseTrialDecrement(
      @RequestParam(value = "days", required = false, defaultValue = "1") int days)
  {
    // Runs the decrement days times, default 1; zero or a negative value changes nothing, and the
    // cast throws ClassCastException if the injected manager is not TrialManagerImpl.
    for (int i = 0; i < days; i++) {
      ((TrialManagerImpl) trialMgr).decrement();
    }
    return redirectTo("/cmf/home");
  }

}
