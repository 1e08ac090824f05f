/*
 * Serves the pages and JSON endpoints of the express setup wizard, which runs welcome,
 * registration, host scan, SSH credentials, install progress and services. Registration posts the
 * signup form on a shared single-thread executor and waits at most two seconds, then saves the
 * usage-data choice in its own transaction. Host scans and installs are long-running jobs kept in
 * the NodeScannerService and NodeConfiguratorService singletons under integer request ids. The
 * browser gets those ids from wizardScanHosts and wizardInstall and sends them back to the
 * polling, retry, abort and detail endpoints. An id the service no longer knows, for example after
 * a server restart, produces an error page, a redirect or an error map rather than an exception.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbMasterSettings;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.node.NodeConfigurator;
import com.wellerix.server.cmf.node.NodeConfiguratorProgress;
import com.wellerix.server.cmf.node.NodeConfiguratorService;
import com.wellerix.server.cmf.node.NodeParser;
import com.wellerix.server.cmf.node.NodeScanner;
import com.wellerix.server.cmf.node.NodeScannerService;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for the node configuration portion of the SCM UI, including the
 * host installation wizard. Delegates most functionality to other
 * classes, such as NodeScannerService.
 */
@Controller
@RequestMapping("/*")
public class NodeConfigurationController extends WebController {

  /**
   * Form fields copied from the incoming request into the registration post. Only the ones present
   * in the request are sent, so a field missing from the form is left out rather than sent as an
   * empty value.
   */
  private static final List<String> SIGNUP_PARAMS = ImmutableList.of("email",
      "first_name", "last_name", "company", "city", "state", "title", "phone",
      "newsletter", "allowUsageData");

  private static String SIGNUP_URL =
      "https://api.vendor.example/scm/registration";

  /**
   * One daemon worker thread is shared by all requests, so registration posts run one at a time in
   * submission order and never keep the JVM alive at shutdown. A slow post delays any others
   * queued behind it.
   */
  private static ExecutorService registrationExecutor =
      Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
          .setDaemon(true).setNameFormat("Registration-%s").build());

  @RequestMapping("express-wizard/welcome")
  public ModelAndView wizardWelcome() {
    return JamonModelAndView.of(new ExpressWizardWelcome().makeRenderer());
  }

  @RequestMapping("express-wizard/registration")
  public ModelAndView registrationStart() {
    return JamonModelAndView.of(new ExpressWizardRegistration().makeRenderer());
  }

  /**
   * If the registration form was submitted, sends the user information to the
   * registration service and stores the usage data option; otherwise, just
   * redirects to the next page.
   *
   * @param request
   * @param allowUsageData true if the user allows sending anonymous data
   * @return redirect
   */
  @RequestMapping(value = "express-wizard/registration", method = RequestMethod.POST)
  public ModelAndView registrationSubmit(WebRequest request,
      @RequestParam(value = "allowUsageData", required = false, defaultValue = "false")
      boolean allowUsageData) {
    // Each submission builds a new HTTP client. The helper takes the client as a parameter so a
    // different one can be passed in.
    return registrationSubmitHelper(request, allowUsageData,
                                    new DefaultHttpClient());
  }

  @VisibleForTesting
  ModelAndView registrationSubmitHelper(WebRequest request,
                                        boolean allowUsageData,
                                        HttpClient client) {
    // Any other submit value, including a missing one, skips both the registration post and the
    // usage-data update and goes straight to the hosts step.
    if (!"Submit Registration".equals(request.getParameter("submit"))) {
      return redirectTo("/cmf/express-wizard/hosts");
    }
    // For example, a request carrying only email and phone yields those two pairs, followed by the
    // three fixed app_* pairs added below.
    List<NameValuePair> formParams = Lists.newArrayList();
    for (String param : SIGNUP_PARAMS) {
      String val = request.getParameter(param);
      if (null != val) {
        formParams.add(new BasicNameValuePair(param, val));
      }
    }
    formParams.add(new BasicNameValuePair("app_key", "APP_KEY_PLACEHOLDER"));
    formParams.add(new BasicNameValuePair("app_name", "scmlite"));
    formParams.add(new BasicNameValuePair("app_password", "APP_PASSWORD_PLACEHOLDER"));

    // The below shouldn't be possible since UTF-8 is required to be
    // implemented.
    UrlEncodedFormEntity entity;
    try {
      entity = new UrlEncodedFormEntity(formParams, Charsets.UTF_8.name());
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    // The form is sent as a UTF-8 url-encoded POST body to SIGNUP_URL.
    final HttpPost httpPost = new HttpPost(SIGNUP_URL);
    httpPost.setEntity(entity);

    // Send the registration data on a separate thread, so that it is possible
    // to proceed without waiting for the result. However, wait for up to a
    // fixed number of seconds before proceeding to log the outcome.
    Future<HttpResponse> response = registrationExecutor.submit(new Callable<HttpResponse>() {
          @Override
          public HttpResponse call() throws Exception {
            HttpResponse result = null;
            // Protocol and I/O failures are logged here and turned into a null result. The waiting
            // code below therefore sees null, not an ExecutionException, for those cases.
            try {
              LOG.info("Sending {}", new Object[] {httpPost.getURI()});
              result = client.execute(httpPost);
            } catch (ClientProtocolException e) {
              LOG.warn("Registration failed.", e);
            } catch (IOException e) {
              LOG.warn("Registration failed.", e);
            }
            return result;
          }
        }
        );
    try {
      // Blocks this request thread for at most two seconds. On timeout the post keeps running on
      // the worker thread and its outcome is never logged. Every outcome falls through to the code
      // below, so a failed or slow registration never stops the wizard.
      HttpResponse httpResponse = response.get(2, TimeUnit.SECONDS);
      if (httpResponse == null) {
        LOG.info("Registration failed.");
      } else if (httpResponse.getStatusLine().getStatusCode() == 200) {
        LOG.info("Registration succeeded.");
      } else {
        LOG.info("Registration returned unexpected status code. "
                 + httpResponse.getStatusLine());
      }
    } catch (InterruptedException e) {
      LOG.warn("Unexpected exception.", e);
    } catch (ExecutionException e) {
      LOG.warn("Unexpected exception.", e);
    } catch (TimeoutException e) {
      LOG.warn("Timeout expection during registration.  (Expected)");
    }

    // The usage-data choice is saved whatever the registration outcome. A runtime failure between
    // begin and commit is rolled back and rethrown, and the entity manager is closed on every
    // path.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbMasterSettings settings = cmfEM.getSettingsDao().getSettings();
      settings.setAllowUsageData(allowUsageData);
      cmfEM.commit();
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }

    return redirectTo("/cmf/express-wizard/hosts");
  }

  @RequestMapping("express-wizard/hosts")
  public ModelAndView wizardHosts() {
    return JamonModelAndView.of(new ExpressWizardHosts().makeRenderer());
  }

  /**
   * Gives the wizard's asynchronous calls an HTML error fragment instead of an exception, so the
   * page can show the message in place.
   */
  private ModelAndView ajaxError(String message) {
    // Log the error here just so the caller doesn't need to also log it.
    LOG.warn(message);

    return JamonModelAndView.of(new AjaxError().makeRenderer(message));
  }

  /**
   * Called from wizard JavaScript. Starts scanning the nodes.
   */
  @RequestMapping("express-wizard/scanhosts.json")
  @ResponseBody
  public Map<String, Object> wizardScanHosts(HttpServletResponse response,
          @RequestParam(value = "hostnames", required = true) String hostnames) {
    // The header is set by hand on the servlet response before the map is written as the response
    // body.
    response.addHeader("Content-Type", "application/json");
    NodeScannerService nss = NodeScannerService.getSingleton();
    NodeScannerService.Request req;
    try {
        // The whole hostnames string goes to the scanner service, which parses it. A parse error
        // returns a map with error true and the parser's message, not an HTTP error status.
        req = nss.submit(hostnames);
    } catch (NodeParser.NodeParserException e) {
        return ImmutableMap.<String, Object>of("error", true,
                                               "errorMessage", e.getMessage());
    }
    // The page passes scanRequestId back to hostscanresults and aborthostscan. totalCount tells it
    // how many results to expect.
    return ImmutableMap.<String, Object>of(
      "scanRequestId", req.getId(),
      "totalCount", req.getNumTotalScans());
  }

  /**
   * Called from wizard JavaScript when navigating away from host detection step
   * before all scans have completed. Aborts all the scans for a particular
   * scan request.
   */
  @RequestMapping("express-wizard/aborthostscan.json")
  @ResponseBody
  public String wizardAbortHostScan(HttpServletResponse response,
          @RequestParam(value = "id", required = true) int requestId) {
    response.addHeader("Content-Type", "application/json");
    NodeScannerService nss = NodeScannerService.getSingleton();
    // An unknown id is ignored and still answered with an empty JSON object, so repeating an abort
    // or aborting after a restart does no harm.
    NodeScannerService.Request scanRequest = nss.getRequest(requestId);
    if (scanRequest != null) {
      scanRequest.abort();
    }
    return "{}";
  }

  /**
   * Polled while waiting for host scans to complete.
   */
  @RequestMapping("express-wizard/hostscanresults")
  public ModelAndView wizardHostScanResults(
          @RequestParam(value = "id", required = true) int requestId) {
    // Renders the scans finished so far, sorted.
    NodeScannerService nss = NodeScannerService.getSingleton();
    NodeScannerService.Request scanRequest = nss.getRequest(requestId);
    if (scanRequest == null) {
      return ajaxError("Scan request " + requestId
                       + " not found. Perhaps the server was restarted?");
    }

    // Results are copied before sorting so the list the scan request returned is not reordered.
    // Sorting with NodeComparator keeps each poll in a stable order as more results arrive.
    List<NodeScanner> scans = scanRequest.getFinishedScans();
    List<NodeScanner> sortedScans = Lists.newArrayList(scans);
    Collections.sort(sortedScans, new NodeScanner.NodeComparator());
    return JamonModelAndView.of(new ExpressWizardHostsScanned().makeRenderer(
        sortedScans));
  }

  /**
   * Maintain knowledge of the selected hostnames as we move from hosts to ssh
   * to install.
   */
  @RequestMapping("express-wizard/ssh")
  public ModelAndView wizardSSH(
      @RequestParam(value = "hostnames", required = true) List<String> hostList) {

    // Test to see if the host count exceeds our deployment limit
    if (hostList.size() > ProductState.getMaxInstanceCount()) {
      // For example, with a maximum of 5 instances, 6 selected hosts send the user back to host
      // selection without any message.
      return redirectTo("/cmf/express-wizard/hosts");
    }

    // A null message renders the SSH form with no error shown.
    return JamonModelAndView.of(new ExpressWizardSSH().makeRenderer(hostList,
                                                                    null));
  }

  @RequestMapping(value = "express-wizard/install", method = RequestMethod.POST)
  public ModelAndView wizardInstall(
      @RequestParam(value = "host", required = true) List<String> hosts,
      @RequestParam(value = "isRoot", required = true) boolean isRoot,
      @RequestParam(value = "usePassword", required = true) boolean usePassword,
      @RequestParam(value = "username", required = false) String username,
      @RequestParam(value = "password", required = false) String password,
      @RequestParam(value = "passwordConfirm", required = false) String passwordConfirm,
      @RequestParam(value = "privateKey", required = false) MultipartFile privateFile,
      @RequestParam(value = "publicKey", required = false) MultipartFile publicFile,
      @RequestParam(value = "passphrase", required = false) String passphrase,
      @RequestParam(value = "passphraseConfirm", required = false) String passphraseConfirm)
      throws UnsupportedEncodingException, IOException {

    // Choosing root overrides any username typed into the form.
    if (isRoot) {
      username = "root";
    }
    // Each validation failure re-renders the SSH form with the same host list and one message, so
    // the user can fix credentials without selecting the hosts again.
    if ((null == username) || username.isEmpty()) {
      return JamonModelAndView.of(new ExpressWizardSSH().makeRenderer(hosts,
                                                         "Please provide a username."));
    }

    String privateKey = null;
    String publicKey = null;
    // Missing password fields become empty strings, so an empty password with an empty
    // confirmation passes the match check.
    if (usePassword) {
      if (null == password) {
        password = "";
      }
      if (null == passwordConfirm) {
        passwordConfirm = "";
      }
      if (!password.equals(passwordConfirm)) {
        return JamonModelAndView.of(new ExpressWizardSSH().makeRenderer(
            hosts, "The passwords you entered did not match. Please try again."));
      }
    } else {
      // Key authentication needs both files present and non-empty. The checks run private key
      // first, then public key, and only the first failure is reported.
      if (null == privateFile) {
        return JamonModelAndView.of(new ExpressWizardSSH().makeRenderer(
            hosts, "The private key was not readable."));
      }
      if (0 == privateFile.getSize()) {
        return JamonModelAndView.of(new ExpressWizardSSH().makeRenderer(
            hosts, "The private key was not provided."));
      }
      if (null == publicFile) {
        return JamonModelAndView.of(new ExpressWizardSSH().makeRenderer(
            hosts, "The public key was not readable."));
      }
      if (0 == publicFile.getSize()) {
        return JamonModelAndView.of(new ExpressWizardSSH().makeRenderer(
            hosts, "The public key was not provided."));
      }
      if (null == passphrase) {
        passphrase = "";
      }
      if (null == passphraseConfirm) {
        passphraseConfirm = "";
      }
      if (!passphrase.equals(passphraseConfirm)) {
        return JamonModelAndView.of(new ExpressWizardSSH().makeRenderer(
            hosts, "The passphrases you entered did not match. Please try again."));
      }
      // Convert the raw uploaded key files into strings.
      privateKey = new String(privateFile.getBytes(), "UTF-8");
      publicKey = new String(publicFile.getBytes(), "UTF-8");
    }

    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();
    // One configurator request covers every host, each with the same username and either the
    // password or the key pair and passphrase. The redirect carries the request id so the progress
    // page can look it up.
    NodeConfiguratorService.Request req = ncs.createRequest();
    for (String host : hosts) {
      if (usePassword) {
        req.add(host, username, password);
      } else {
        req.add(host, username, privateKey, publicKey, passphrase);
      }
    }
    return redirectTo(CmfPath.ExpressWizard.installProgress(req.getId()));
  }

  @RequestMapping("express-wizard/installprogress")
  public ModelAndView wizardInstallProgress(
          @RequestParam(value = "id", required = true) int requestId) {
    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();
    // Requests live only in the service; an unknown id logs a warning and returns the user to host
    // selection.
    NodeConfiguratorService.Request req = ncs.getRequest(requestId);
    if (req == null) {
      LOG.warn(configuratorRequestNotFoundLogMessage(requestId));
      return redirectTo("/cmf/express-wizard/hosts");
    }

    return JamonModelAndView.of(new ExpressWizardInstall().makeRenderer(req));
  }

  @RequestMapping("express-wizard/installretry.json")
  @ResponseBody
  public Map<String, Object> wizardInstallRetry(HttpServletResponse response,
      @RequestParam(value = "requestId", required = true) int requestId,
      @RequestParam(value = "configuratorIds", required = true) String configuratorIds) {
    response.addHeader("Content-Type", "application/json");
    ImmutableMap.Builder<String, Object> result = ImmutableMap.builder();

    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();
    NodeConfiguratorService.Request req = ncs.getRequest(requestId);
    if (req == null) {
      return configuratorRequestNotFoundJsonMap(requestId);
    } else {
      ImmutableMap.Builder<Integer, Integer> configuratorMap = ImmutableMap.builder();
      // configuratorIds is comma separated, for example "3,7". Each id is retried, and the map
      // pairs the old id with the id returned by retry, such as {3=12, 7=13}. A non-numeric token
      // makes Integer.valueOf throw. A repeated id is retried twice, and then the builder rejects
      // the duplicate key.
      for (String token : configuratorIds.split(",")) {
        Integer oldConfiguratorId = Integer.valueOf(token);
        configuratorMap.put(oldConfiguratorId, req.retry(oldConfiguratorId));
      }
      result.put("configurators", configuratorMap.build());
    }

    return result.build();
  }

  @RequestMapping("express-wizard/installabort.json")
  @ResponseBody
  public Map<String, Object> wizardInstallAbort(HttpServletResponse response,
      @RequestParam(value = "requestId", required = true) int requestId) {
    response.addHeader("Content-Type", "application/json");
    ImmutableMap.Builder<String, Object> result = ImmutableMap.builder();

    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();
    NodeConfiguratorService.Request req = ncs.getRequest(requestId);
    if (req == null) {
      return configuratorRequestNotFoundJsonMap(requestId);
    } else {
      // Every configurator in the request is told to abort. On success the response is an empty
      // JSON map.
      for (NodeConfigurator configurator : req.getConfigurators().values()) {
        configurator.abort();
      }
    }

    return result.build();
  }

  @RequestMapping("express-wizard/installdetails/{requestId}/{configuratorId}")
  public ModelAndView wizardInstallDetails(@PathVariable int requestId,
      @PathVariable int configuratorId) {
    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();
    NodeConfiguratorService.Request req = ncs.getRequest(requestId);
    if (req == null) {
      return ajaxError(configuratorRequestNotFoundLogMessage(requestId));
    }

    // The configurator id is looked up within the given request, so both path ids must match.
    NodeConfigurator configurator = req.getConfigurator(configuratorId);
    if (configurator == null) {
      return ajaxError("Configurator not found.");
    }

    NodeConfiguratorProgress progress = configurator.getProgress();
    // The renderer gets the current progress plus every output line accumulated so far.
    List<String> logLines = configurator.getAccumulatedOutput();
    return JamonModelAndView.of(new ExpressWizardInstallDetails().makeRenderer(
        progress, logLines));
  }

  /**
   * One message text serves both the log and the JSON error responses.
   */
  private String configuratorRequestNotFoundLogMessage(int requestId) {
    return "Configurator request " + requestId + " not found."
            + " Perhaps the server was restarted?";
  }

  /**
   * Logs the message and returns it in the error shape the JSON endpoints use: error true plus
   * errorMessage.
   */
  private ImmutableMap<String, Object> configuratorRequestNotFoundJsonMap(
      int requestId) {
    String message = configuratorRequestNotFoundLogMessage(requestId);
    LOG.warn(message);
    return ImmutableMap.<String, Object>of("error", true,
                                           "errorMessage", message);
  }

  @RequestMapping("express-wizard/installprogressdata.json")
  @ResponseBody
  public ImmutableMap<String, Object> wizardInstallProgressData(HttpServletResponse response,
          @RequestParam(value = "id", required = true) int requestId) {
    response.addHeader("Content-Type", "application/json");

    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();
    NodeConfiguratorService.Request req = ncs.getRequest(requestId);
    if (req == null) {
      return configuratorRequestNotFoundJsonMap(requestId);
    } else {
      // Map keys are configurator ids and the values are the objects returned by getProgress, so
      // the page can update each host's row by id.
      ImmutableMap.Builder<Integer, Object> nodes = ImmutableMap.builder();
      for (Map.Entry<Integer, NodeConfigurator> entry : req.getConfigurators().entrySet()) {
        nodes.put(entry.getKey(), entry.getValue().getProgress());
      }

      return ImmutableMap.<String, Object>of("configurators", nodes.build());
    }
  }

  @RequestMapping("express-wizard/services")
  public ModelAndView wizardServices() {
    return JamonModelAndView.of(new ExpressWizardServices().makeRenderer());
  }
}
