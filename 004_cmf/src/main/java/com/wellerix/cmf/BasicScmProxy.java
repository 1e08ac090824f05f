/*
 * Fetches descriptor data from an SCM server over HTTP, using a form-login session cookie, and
 * turns the JSON responses into config descriptors, metric schemas, health CSD info, auth
 * credential maps and fragment/hash pairs. Each public getter wraps its request in a Fetcher and
 * hands it to fetch, which reuses the session when authenticated and logs in and retries once when
 * a request clears the session. fetchFromUrl and fetchResponse do the raw GET, replay the stored
 * cookies and clear the session on 401, 403 or a login-form body. The session flag and cookies are
 * per instance, while the metrics and the two age stopwatches are static and shared by every
 * instance.
 */
package com.wellerix.cmf;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment.FragmentAndHash;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment.FragmentName;
import com.wellerix.cmf.descriptors.DescriptorMessages;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmon.MetricsAndHash;
import com.wellerix.cmon.csd.HealthCsdInfo;
import com.wellerix.enterprise.JsonUtil.JsonRuntimeException;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.crypto.EncryptUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to access SCM-served descriptor data.
 *
 * Calls that need an SCM session authenticate first when not yet authenticated. Each call
 * type has an error count metric, and the call to the SCM server is documented
 * (e.g. "getFoo (GET <SCM_URL::/path/to/foo>)")
 */
public class BasicScmProxy {
  /**
   * *************************************************************
   * Metrics related to getting config.json from SCM.
   * *************************************************************
   */
  private static Logger LOG = LoggerFactory.getLogger(BasicScmProxy.class);
  /**
   * Wraps LOG with a 30-minute Duration and is used for messages that can repeat on every poll,
   * such as parse errors and unexpected HTTP statuses.
   */
  private final static ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Static and registered under this class, so every proxy instance updates the same histograms;
   * the fetch duration runs from before the GET until the body string is read and leaves out JSON
   * parsing.
   */
  private final static Histogram fetchNewConfigDescriptorDurationMsHistogram =
      Metrics.newHistogram(BasicScmProxy.class, "fetchNewConfigDescriptorDurationMs", true);
  private final static Histogram deserializingConfigDescriptorDurationMsHistogram =
      Metrics.newHistogram(BasicScmProxy.class, "deserializingConfigDescriptorDurationMs", true);
  private final static Histogram configDescriptorSizeBytesHistogram =
      Metrics.newHistogram(BasicScmProxy.class, "configDescriptorSizeBytes", true);
  /**
   * Incremented by fetch only when the config fetcher throws; a plain null result (bad status,
   * failed login) does not count as an error.
   */
  private final static Counter fetchConfigDescriptorErrorsCounter =
      Metrics.newCounter(BasicScmProxy.class, "fetchConfigDescriptorErrorsCounter");

  /**
   * *************************************************************
   * Metrics related to getting metrics.json from SCM.
   * *************************************************************
   */
  private final static Histogram fetchNewMetricSchemaDurationMsHistogram =
      Metrics.newHistogram(BasicScmProxy.class, "fetchNewMetricSchemaDurationMs", true);
  private final static Histogram deserializingMetricSchemaDurationMsHistogram =
      Metrics.newHistogram(BasicScmProxy.class, "deserializingMetricSchemaDurationMs", true);
  private final static Histogram metricSchemaSizeBytesHistogram =
      Metrics.newHistogram(BasicScmProxy.class, "metricSchemaSizeBytes", true);
  private final static Counter fetchMetricSchemaErrorsCounter =
      Metrics.newCounter(BasicScmProxy.class, "fetchMetricSchemaErrorsCounter");

  /**
   * *************************************************************
   * Metrics related to getting healthCsdInfo.
   * *************************************************************
   */
  private final static Counter fetchHealthCsdErrorsCounter =
      Metrics.newCounter(BasicScmProxy.class, "fetchHealthCsdErrorsCounter");

  /**
   * *************************************************************
   * Metrics related to getting ZK and Impala Auth Information.
   * *************************************************************
   */
  private final static Counter fetchZkAuthInfoErrorCounter =
      Metrics.newCounter(BasicScmProxy.class, "fetchZookeeperAuthInfoErrorCounter");
  private final static Counter fetchImpalaAuthInfoErrorCounter =
      Metrics.newCounter(BasicScmProxy.class, "fetchImpalaAuthInfoErrorCounter");

  /**
   * Pairs a Callable with a label for log messages and the counter that fetch increments when call
   * throws.
   */
  private interface Fetcher<T> extends Callable<T> {
    String getName();
    Counter getErrorCounter();
  }

  /**
   * Holds four metrics whose names come from one prefix, e.g. "fetchCurrentFragmentHashes" gives
   * "fetchCurrentFragmentHashesErrorsCounter", "...DurationMs", "...DeserializationDurationMs" and
   * "...BytesFetched".
   */
  private static class CallMetrics {
    public final Counter callErrrors;
    public final Histogram callDurationMs;
    public final Histogram deserializationDurationMs;
    public final Histogram byteFetched;
    
    public CallMetrics(String name) {
      checkNotNull(name);
      callErrrors = Metrics.newCounter(BasicScmProxy.class, String.format("%sErrorsCounter", name));
      callDurationMs = Metrics.newHistogram(BasicScmProxy.class, String.format("%sDurationMs", name), true);
      deserializationDurationMs =
          Metrics.newHistogram(BasicScmProxy.class, String.format("%sDeserializationDurationMs", name), true);
      byteFetched =
          Metrics.newHistogram(BasicScmProxy.class, String.format("%sBytesFetched", name), true);
    }
  }
  
  /**
   * Keyed by call name, so each name creates its CallMetrics once; fragment calls add one entry
   * per fragment name.
   */
  private final Cache<String, CallMetrics> callMetricsCache;
  
  /**
   * Age counters for the config.json and metrics.json
   */
  protected static Stopwatch descriptorAge = Stopwatch.createUnstarted();
  /**
   * Both stopwatches are static and shared; in this class they are only reset and started in
   * fetchFragmentAndHash when SCM reports matching hashes, so they read zero until the first
   * match.
   */
  protected static Stopwatch metricSchemaAge = Stopwatch.createUnstarted();

  // SCM URLs. These are end points exposed in SCM
  private final String SCM_API_LOGIN;
  /**
   * Full endpoint URLs, built once in the constructor by appending fixed paths to the SCM base
   * URL; the *_FORMAT ones are String.format templates.
   */
  private final String SCM_GET_METRIC_SCHEMA;
  private final String SCM_GET_METRIC_SCHEMA_WITH_HASH_FORMAT;
  private final String SCM_GET_HEALTH_CSD;
  /**
   * Filled with the requested instant in epoch milliseconds by getConfigDescriptor.
   */
  private final String SCM_GET_CONFIG_FORMAT;
  private final String SCM_GET_ZK_JMX_AUTH;
  private final String SCM_GET_IMPALA_AUTH;
  private final String SCM_GET_NON_BUILT_IN_MONITORING_TYPES;
  private final String SCM_GET_CURRENT_FRAGMENTS_HASHES;
  private final String SCM_GET_FRAGMENT_FORMAT;
  private final String SCM_GET_FRAGMENT_WITH_HASH_FORMAT;
  /**
   * Used as both the connect and the read timeout of every connection.
   */
  private final Duration timeout;

  private final HttpConnectionConfigurator connectionConfigurator;
  /**
   * Set true only by a successful authenticate and cleared by fetchFromUrl when SCM asks for a
   * login; fetch and getNonBuiltInMonitoringTypes use it to decide whether to log in and retry.
   */
  @VisibleForTesting
  protected boolean authenticated = false;
  /**
   * Set-Cookie values saved at login, replayed on each request, and set back to null when the
   * session is dropped.
   */
  private List<String> cookies = null;
  private String user = null;
  /**
   * Kept as given; getLoginParams decrypts them only at login time when the credential environment
   * variable is set.
   */
  private String password = null;
  private String url;

  /**
   * scmUrl, user, password and timeout must be non-null; connectionConfigurator may be null and is
   * then skipped.
   */
  public BasicScmProxy(String scmUrl, String user, String password, Duration timeout,
      HttpConnectionConfigurator connectionConfigurator) {
    checkNotNull(scmUrl);
    checkNotNull(user);
    checkNotNull(password);
    checkNotNull(timeout);

    this.user = user;
    this.password = password;

    this.url = scmUrl;
    // Form-login endpoint that receives the j_username/j_password POST from authenticate.
    this.SCM_API_LOGIN = scmUrl + "/j_spring_security_check";
    this.SCM_GET_METRIC_SCHEMA = scmUrl + "/cmf/descriptor/metricSchema.json";
    this.SCM_GET_METRIC_SCHEMA_WITH_HASH_FORMAT = SCM_GET_METRIC_SCHEMA + "?metricsHash=%s";
    this.SCM_GET_HEALTH_CSD = scmUrl + "/cmf/descriptor/healthCsdInfo.json";
    this.SCM_GET_CONFIG_FORMAT = scmUrl + "/cmf/descriptor/config.json?timestamp=%d";
    this.SCM_GET_ZK_JMX_AUTH = scmUrl + "/cmf/descriptor/zkjmxauth.json";
    this.SCM_GET_IMPALA_AUTH = scmUrl + "/cmf/descriptor/impalaauth.json";
    this.SCM_GET_NON_BUILT_IN_MONITORING_TYPES =
        scmUrl + "/cmf/descriptor/nonBuiltInMonitoringTypes.json";
    this.SCM_GET_CURRENT_FRAGMENTS_HASHES = scmUrl + "/cmf/descriptor/fragments.json";
    this.SCM_GET_FRAGMENT_FORMAT = scmUrl + "/cmf/descriptor/fragment.json?fragmentName=%s";
    // Adds the hash as a second query parameter, e.g. name "x" and hash "h" give
    // ".../fragment.json?fragmentName=x&fragmentHash=h".
    this.SCM_GET_FRAGMENT_WITH_HASH_FORMAT = SCM_GET_FRAGMENT_FORMAT + "&fragmentHash=%s";
    this.timeout = timeout;

    this.connectionConfigurator = connectionConfigurator;
    // Built with no size or expiry limits, so entries stay for the life of the proxy.
    this.callMetricsCache = CacheBuilder.newBuilder().build();
  }

  public String getDescriptorUrl() {
    return url;
  }
  
  /**
   * Returns the cached CallMetrics for a name, building it through the loader on first use.
   */
  private CallMetrics getCallMetrics(final String callName) {
    try {
      return callMetricsCache.get(callName, new Callable<CallMetrics>() {
        public CallMetrics call() throws Exception {
          return new CallMetrics(callName);
        }          
      });
    } catch (ExecutionException e) {
      THROTTLED_LOG.warn("Could not get call metrics for " + callName, e);
      // Rethrows the ExecutionException wrapped as unchecked; callers invoke this before fetch, so
      // such a failure reaches them directly instead of becoming a null result.
      throw Throwables.propagate(e);
    }
  }

  /**
   * Creates an HTTP connection
   *
   * @param url url of the endpoint
   * @return the configured server connection object
   * @throws IOException
   */
  @VisibleForTesting
  HttpURLConnection createConnection(String url) throws IOException {
    checkNotNull(url);

    // openConnection does not contact the server yet; redirects are then turned off so a 302 comes
    // back to fetchFromUrl as a status code rather than being followed.
    HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
    // Do not follow redirects.
    connection.setInstanceFollowRedirects(false);

    // The timeout must fit in int milliseconds for the casts to keep its value.
    connection.setConnectTimeout((int) timeout.getMillis());
    connection.setReadTimeout((int) timeout.getMillis());

    // Runs after the timeouts are set, so a configurator can change them and any other connection
    // setting.
    if (connectionConfigurator != null) {
      connectionConfigurator.configure(connection);
    }

    // Set to UTF8
    connection.setRequestProperty("Accept-Charset", "UTF8");

    return connection;
  }

  /**
   * Builds the URL-encoded login form body as UTF-8 bytes from the stored credentials.
   */
  private byte[] getLoginParams() throws GeneralSecurityException, UnsupportedEncodingException {
    // When this variable is set, the stored user and password are encrypted with it.
    final String decryptingPassword = System.getenv("MGMT_DAEMON_CREDENTIAL_PASSWORD");
    String decryptedUser = user;
    String decryptedPass = password;

    // When MGMT_DAEMON_CREDENTIAL_PASSWORD is set, the stored user and password are decrypted with
    // it, and the char arrays are passed to EncryptUtil.cleanse once the Strings are built.
    if (decryptingPassword != null) {
      char[] decryptingPasswordChars = decryptingPassword.toCharArray();
      char[] userChars = EncryptUtil.decrypt(decryptingPasswordChars, user);
      char[] passwordChars = EncryptUtil.decrypt(decryptingPasswordChars, password);
      decryptedUser = new String(userChars);
      decryptedPass = new String(passwordChars);

      EncryptUtil.cleanse(decryptingPasswordChars);
      EncryptUtil.cleanse(userChars);
      EncryptUtil.cleanse(passwordChars);

      LOG.info("Using encrypted credentials for SCM");
    }

    // URLEncoder escapes reserved characters so they cannot break the form, e.g. user "a b&c" is
    // sent as "a+b%26c".
    String loginParams = String.format("j_username=%s&j_password=%s",
        URLEncoder.encode(decryptedUser, "UTF8"),
        URLEncoder.encode(decryptedPass, "UTF8"));

    return loginParams.getBytes("UTF-8");
  }

  /**
   * Authenticates this session to SCM
   *
   * @return true on success
   * @throws IOException
   */
  @VisibleForTesting
  protected boolean authenticate() throws IOException {
    // Does nothing when a session already exists and just returns true.
    if (!this.authenticated) {
      HttpURLConnection connection = createConnection(SCM_API_LOGIN);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type",
          "application/x-www-form-urlencoded;charset=UTF8");

      // Opening the output stream starts the POST; any failure while building or writing the body
      // is reported as a credential decryption problem.
      OutputStream output = connection.getOutputStream();
      try {
        output.write(getLoginParams());
      } catch (Exception e) {
        throw new IOException("Problem decrypting credentials", e);
      } finally {
        IOUtils.closeQuietly(output);
      }

      // For an error status, getInputStream throws IOException, which leaves authenticated false
      // and reaches fetch, where it counts as an error.
      InputStream input = connection.getInputStream();
      try {
        String response = IOUtils.toString(input);
        // A response that starts with the login-form marker means the credentials were rejected,
        // so the session stays unauthenticated and false is returned.
        if (!response.startsWith("<!-- __CLOUDERA__PRE__LOGIN__FORM__ -->")) {
          // Keeps the raw Set-Cookie headers; fetchResponse later strips their attributes.
          this.cookies = connection.getHeaderFields().get("Set-Cookie");
          this.authenticated = true;
          LOG.info("Authenticated to SCM.");
        }
      } finally {
        IOUtils.closeQuietly(input);
      }
    }
    return this.authenticated;
  }

  /**
   * Get a new ConfigDescriptor object.
   *
   * @return A configuration descriptor
   * @throws IOException
   */
  private ReadOnlyConfigDescriptor fetchConfigDescriptor(String url) throws IOException {
    // Returns null when fetchFromUrl gives null, which lets fetch tell a login need apart from
    // other failures through the authenticated flag.
    Instant now = Instant.now();

    String descriptorString = fetchFromUrl(url);
    if (descriptorString == null) {
      return null;
    } else {
      // A Joda Duration with a null end instant ends at the current time, so this is the elapsed
      // milliseconds since now.
      Duration elapsed = new Duration(now, null);
      fetchNewConfigDescriptorDurationMsHistogram.update(elapsed.getMillis());
      ReadOnlyConfigDescriptor ret;
      try {
        // Records the character length of the body string as its size.
        configDescriptorSizeBytesHistogram.update(descriptorString.length());
        now = Instant.now();
        ret = JsonUtil.valueFromStringUnsafe(ScmDescriptor.class, descriptorString);
        elapsed = new Duration(now, null);
        deserializingConfigDescriptorDurationMsHistogram.update(elapsed.getMillis());
      } catch (JsonParseException jsonEx) {
        THROTTLED_LOG.error("Error parsing config json: {}" + descriptorString);
        throw jsonEx;
      }
      return ret;
    }
  }

  /**
   * Do a HTTP get from a HTTP URL
   * @param url the Url to retrieve
   * @return the string result, or null if failed
   * @throws IOException in case server connection failed.
   */
  @VisibleForTesting
  protected String fetchFromUrl(String url) throws IOException {
    // Maps the status and body to a result: 200 returns the body, a login need clears the session
    // and returns null, and any other status is logged and returns null.
    checkNotNull(url);
    InputStream inputStream = null;
    try {
      Tuples.BiTuple<InputStream, Integer> tuple = fetchResponse(url);
      inputStream = tuple.first;
      // The stream is null when fetchResponse caught an IOException, so only the status code is
      // there to check.
      String response = (inputStream != null) ? IOUtils.toString(inputStream) : null;
      int responseCode = tuple.second;

      // Clearing authenticated and cookies here is what makes fetch log in again and retry once.
      if (responseCode == 401 || responseCode == 403 ||
          ((response != null) &&
              response.startsWith("<!-- __CLOUDERA__PRE__LOGIN__FORM__ -->"))) {
        LOG.info("Authentication to SCM required.");
        this.authenticated = false;
        this.cookies = null;
        return null;
      } else if (responseCode == 200) {
        return response;
      } else { // Unexpected
        // A 302 is only logged at info, since redirects are not followed; other statuses are
        // logged as errors.
        if (responseCode == 302) {
          THROTTLED_LOG.info("Failed request to SCM: " + responseCode);
        } else {
          THROTTLED_LOG.error("Failed request to SCM: " + responseCode);
        }
        return null;
      }
    } finally {
      IOUtils.closeQuietly(inputStream);
    }
  }

  /**
   * Opens the connection, sends the stored cookies, and returns the body stream together with the
   * status code.
   */
  @VisibleForTesting
  protected Tuples.BiTuple<InputStream, Integer> fetchResponse(String url)
      throws IOException, SocketTimeoutException {
    final HttpURLConnection connection = createConnection(url);

    if (this.cookies != null) {
      for (String cookie : this.cookies) {
        // Sends only the name=value part of each cookie, e.g. "SID=abc; Path=/; HttpOnly" becomes
        // "SID=abc".
        connection.addRequestProperty("Cookie", cookie.split(";", 2)[0]);
      }
    }
    try {
      // getInputStream sends the request before getResponseCode is read; for error statuses it
      // throws IOException.
      return Tuples.BiTuple.of(connection.getInputStream(), connection.getResponseCode());
    } catch (SocketTimeoutException e) {
      LOG.warn("Hit SocketTimeoutException readTimeOut:" + connection.getReadTimeout() +
          " Connection connectTimeout:" + connection.getConnectTimeout() +
          " Connection:" + connection.toString());
      // Timeouts are rethrown to the caller.
      throw e;
    } catch (IOException e) {
      // Other I/O errors are not thrown; only the response code is returned, without a stream.
      int responseCode = connection.getResponseCode();
      // For error statuses the code is returned with a null stream; if getResponseCode itself
      // fails here, its IOException propagates.
      LOG.warn("Hit IOException responseCode: {}", responseCode, e);
      return Tuples.BiTuple.of(null, responseCode);
    }
  }

  /**
   * Get the latest configuration descriptor.
   * Returns null on failure.
   *
   * Metrics:
   *   - fetchNewConfigDescriptorDurationMs
   *   - fetchConfigDescriptorErrorsCounter
   *
   * HTTP call:
   *   - GET <SCM_URL::/cmf/descriptor/config.json?timestamp=%d>
   */
  synchronized public ReadOnlyConfigDescriptor getConfigDescriptor(final Instant instant) {
    checkNotNull(instant);

    // E.g. an instant of 1000 ms asks for ".../config.json?timestamp=1000".
    final String url = String.format(SCM_GET_CONFIG_FORMAT, instant.getMillis());
    // fetch turns any exception into null and increments fetchConfigDescriptorErrorsCounter.
    return this.<ReadOnlyConfigDescriptor>fetch(new Fetcher<ReadOnlyConfigDescriptor>() {
      @Override
      public String getName() {
        return "fetchConfigDescriptor";
      }

      @Override
      public Counter getErrorCounter() {
        return fetchConfigDescriptorErrorsCounter;
      }

      @Override
      public ReadOnlyConfigDescriptor call() throws Exception {
        return fetchConfigDescriptor(url);
      }});
  }

  /**
   * Get Zookeeper JMX Authentication information
   */
  synchronized public Map<String, Map<String, String>> getZkJmxAuthCredentials() {
    // Returns null when the fetch, the login or the JSON parse fails.
    return this.<Map<String, Map<String, String>>>fetch(new Fetcher<Map<String, Map<String, String>>>() {
      @Override
      public String getName() {
        return "fetchZookeeperAuthInfo";
      }

      @Override
      public Counter getErrorCounter() {
        return fetchZkAuthInfoErrorCounter;
      }

      @Override
      public Map<String, Map<String, String>> call() throws Exception {
        return fetchAuthenticationInfo(SCM_GET_ZK_JMX_AUTH);
      }});
  }

  /**
   * Helper method to fetch the Authentication information for a role type
   * @param url where to fetch the information from
   * @return the map
   * @throws IOException
   */
  private Map<String, Map<String, String>> fetchAuthenticationInfo(String url)
      throws IOException {
    // Parses the JSON into nested HashMaps, with role or host keys left as SCM sends them; a null
    // body gives null.
    String userPasswdMapString = fetchFromUrl(url);
    if (userPasswdMapString == null) {
      return null;
    } else {
      try {
        ObjectMapper mapper = new ObjectMapper();
        // The raw cast exposes the HashMap result as Map<String, Map<String, String>>; other
        // IOExceptions from readValue are not caught here and reach fetch.
        return (Map) mapper.readValue(userPasswdMapString,
            new TypeReference<HashMap<String, HashMap<String, String>>>() {
            });
      } catch (JsonParseException e) {
        THROTTLED_LOG.error("Error parsing authentication information from " + url, e);
        throw e;
      }
    }
  }

  /**
   * Get Impala Authentication information
   */
  synchronized public Map<String, Map<String, String>> getImpalaAuthCredentials() {
    // Same flow as getZkJmxAuthCredentials, with the Impala endpoint and its own error counter.
    return this.<Map<String, Map<String, String>>>fetch(new Fetcher<Map<String, Map<String, String>>>() {
      @Override
      public String getName() {
        return "fetchImpalaAuthInfo";
      }

      @Override
      public Counter getErrorCounter() {
        return fetchImpalaAuthInfoErrorCounter;
      }

      @Override
      public Map<String, Map<String, String>> call() throws Exception {
        return fetchAuthenticationInfo(SCM_GET_IMPALA_AUTH);
      }});
  }

  /**
   * Get new {@link MetricsAndHash} object that describes the metrics definitions.
   * @param metricsHash If not null, then the hash is sent to SCM. Null is returned if SCM
   *                    reports that the hash matches its state.
   *
   * Metrics:
   *   - fetchNewMetricSchemaDurationMs
   *   - metricSchemaSizeBytes
   *   - deserializingMetricSchemaDurationMs
   *   - fetchMetricSchemaErrorsCounter
   *
   * HTTP call:
   *   - GET <SCM_URL::/cmf/descriptor/metricSchema.json>
   *   - GET <SCM_URL::/cmf/descriptor/metricSchema.json?metricsHash=%s>
   */
  synchronized public MetricsAndHash getMetricsSchema(@Nullable final String metricsHash) {
    // E.g. hash "abc" asks for ".../metricSchema.json?metricsHash=abc"; a null hash asks for the
    // full schema.
    final String url = metricsHash == null ? SCM_GET_METRIC_SCHEMA : 
      String.format(SCM_GET_METRIC_SCHEMA_WITH_HASH_FORMAT, metricsHash);

    return this.<MetricsAndHash>fetch(new Fetcher<MetricsAndHash>() {
      @Override
      public String getName() {
        return "fetchMetricSchema";
      }

      @Override
      public Counter getErrorCounter() {
        return fetchMetricSchemaErrorsCounter;
      }

      @Override
      public MetricsAndHash call() throws Exception {
        return fetchMetricsSchema(url);
      }});
  }

  /**
   * Checks for the hashes-matched message before timing, so an unchanged schema records no metrics
   * and returns null while the session stays up, which fetch does not retry.
   */
  private MetricsAndHash fetchMetricsSchema(String url) throws IOException {
    Instant now = Instant.now();

    String metricsSchemaString = fetchFromUrl(url);
    if (metricsSchemaString == null) {
      return null;
    } else {
      try {
        // SCM reports that the known hash is current
        if (DescriptorMessages.DESCRIPTOR_HASHES_MATCHED.getMsg().equals(metricsSchemaString)) {
          return null;
        }

        Duration elapsed = new Duration(now, null);
        fetchNewMetricSchemaDurationMsHistogram.update(elapsed.getMillis());
        metricSchemaSizeBytesHistogram.update(metricsSchemaString.length());
        now = Instant.now();
        // JsonUtil2 reports parse failures as the unchecked JsonRuntimeException, which is logged
        // and rethrown to fetch.
        MetricsAndHash ret = JsonUtil2.valueFromString(MetricsAndHash.class, metricsSchemaString);
        elapsed = new Duration(now, null);
        deserializingMetricSchemaDurationMsHistogram.update(elapsed.getMillis());
        return ret;
      } catch (JsonRuntimeException jsonEx) {
        THROTTLED_LOG.error("Error parsing json: {}" + metricsSchemaString);
        throw jsonEx;
      }
    }
  }

  /**
   * Null from fetchFromUrl is passed on, so a login need can trigger the retry in fetch.
   */
  synchronized public HealthCsdInfo getHealthCsdInfo() {
    final String url = SCM_GET_HEALTH_CSD;
    return this.<HealthCsdInfo>fetch(new Fetcher<HealthCsdInfo>() {
      @Override
      public String getName() {
        return "fetchHealthCsdInfo";
      }

      @Override
      public Counter getErrorCounter() {
        return fetchHealthCsdErrorsCounter;
      }

      @Override
      public HealthCsdInfo call() throws Exception {
        String json = fetchFromUrl(url);
        if (json == null) {
          return null;
        } else {
          return HealthCsdInfo.fromJson(json);
        }
      }});
  }

  /**
   * Get the Non built-in monitoring software type and their versions as JSON.
   */
  synchronized public String getNonBuiltInMonitoringTypes() {
    // Follows the same login-and-retry-once flow as fetch, but returns the raw JSON string,
    // catches only IOException and increments no counter.
    try {
      String nonBuiltInTypesJson = null;
      if (this.authenticated) {
        nonBuiltInTypesJson = fetchFromUrl(SCM_GET_NON_BUILT_IN_MONITORING_TYPES);
      }
      // No retry when a null came back while still authenticated, e.g. after a 500 or a 302.
      if (null == nonBuiltInTypesJson && !this.authenticated) {
        if (!authenticate()) {
          return null;
        } else {
          return fetchFromUrl(SCM_GET_NON_BUILT_IN_MONITORING_TYPES);
        }
      } else {
        return nonBuiltInTypesJson;
      }
    } catch (IOException e) {
      // An IOException from authenticate or the fetch is logged and gives null.
      THROTTLED_LOG.info("IOException while getting non-built-in monitoring types", e);
      return null;
    }
  }
  
  /**
   * Runs the fetcher, logging in and retrying once when needed. When authenticated and the call
   * clears the session (e.g. a 401), ret is null and authenticated is false, so authenticate runs
   * and the call is repeated once. When the call returns null while still authenticated, null is
   * returned without a retry.
   */
  private <T> T fetch(Fetcher<T> fetcher) {
    try {
      T ret = null;
      if (this.authenticated) {
        ret = fetcher.call();
      }

      // Also the first-use path: with no session the first call is skipped and authenticate runs
      // directly.
      if (null == ret && !this.authenticated) { // Probably, we were not authenticated, try again
        if (authenticate()) {
          ret = fetcher.call();
          return ret;
        } else {
          return null;
        }
      } else {
        return ret;
      }
    } catch (Exception e) {
      // Every exception, from the fetcher or from authenticate, is logged, counted on the
      // fetcher's counter and turned into null.
      LOG.warn("Exception while getting " + fetcher.getName(), e);
      fetcher.getErrorCounter().inc();
      return null;
    }
  }

  /**
   * Return map of fragment names and their hashes
   */
  public Map<String, String> fetchFragmentHashes() {
    // Not synchronized, unlike most public getters here.
    final CallMetrics callMetrics = getCallMetrics("fetchCurrentFragmentHashes");
    return fetch(new Fetcher<Map<String, String>>() {
      @Override
      public String getName() {
        return "current fragments hashes";
      }

      @Override
      public Counter getErrorCounter() {
        return callMetrics.callErrrors;
      }

      @Override
      public Map<String, String> call() throws Exception {
        return fetchCurrentFragmentHashes(callMetrics);
      }});
  }

  /**
   * Retrieve a map of string pairs where
   * key is fragment name, and value is the fragment's hash.
   */
  private Map<String, String> fetchCurrentFragmentHashes(CallMetrics callMetrics)
      throws IOException {
    // Returns null when the GET gives no body; otherwise records the request and parse times and
    // returns the name-to-hash map.
    checkNotNull(callMetrics);
    Instant now = Instant.now();
    String currentFragmentHashes = fetchFromUrl(SCM_GET_CURRENT_FRAGMENTS_HASHES);
    if (currentFragmentHashes == null) {
      return null;
    }
    try {
      // The duration is recorded only after a body was received, so failed requests do not appear
      // in it.
      callMetrics.callDurationMs.update((new Duration(now, null)).getMillis());
      now = Instant.now();
      Map<String, String> ret = JsonUtil.valueFromString(
              new TypeReference<Map<String, String>>() {
              },
            currentFragmentHashes);
      callMetrics.deserializationDurationMs.update((new Duration(now, null)).getMillis());
      return ret;
    } catch (JsonRuntimeException jsonEx) {
      THROTTLED_LOG.error("Error parsing json: {}" + currentFragmentHashes);
      throw jsonEx;
    }
  }

  /**
   * Fetch a fragment. If knownHash is not null, it is sent to SCM.
   *
   * Null is returned when:
   *   - SCM reports that the supplied hash is up to date; the descriptor age is then
   *     restarted, and for the SCM descriptor the metric schema age as well
   *   - SCM timed out fetching the descriptor or could not generate it
   *   - the fetch failed
   */
  public FragmentAndHash getFragmentAndHash(final FragmentName name, @Nullable final String knownHash) {
    // Builds the fragment URL, with the known hash when given, and runs fetchFragmentAndHash
    // through fetch using metrics keyed by the fragment name.
    checkNotNull(name);

    // E.g. fragment name "foo" gives metrics prefixed "fooFragmentAndHashFetch".
    final CallMetrics callMetrics = getCallMetrics(String.format("%sFragmentAndHashFetch", name.fragmentName));
    final String url;
    if (null == knownHash) {
      url = String.format(SCM_GET_FRAGMENT_FORMAT, name.fragmentName);
    } else {
      url = String.format(SCM_GET_FRAGMENT_WITH_HASH_FORMAT, name.fragmentName, knownHash);
    }

    return this.<FragmentAndHash>fetch(new Fetcher<FragmentAndHash>() {
      @Override
      public String getName() {
        // Used only in the warning logged by fetch, e.g. "fetch foo hash: none".
        String hash = (null == knownHash) ? "none" : knownHash;
        return "fetch " + name.fragmentName + " hash: " + hash;
      }

      @Override
      public Counter getErrorCounter() {
        return callMetrics.callErrrors;
      }

      @Override
      public FragmentAndHash call() throws Exception {
        return fetchFragmentAndHash(name, url, callMetrics);
      }});
  }

  /**
   * The body is either an SCM status message, checked first, or the FragmentAndHash JSON.
   */
  private FragmentAndHash fetchFragmentAndHash(FragmentName name, String url, CallMetrics callMetrics)
      throws IOException {
    Instant now = Instant.now();

    String fragmentAndHashString  = fetchFromUrl(url);
    if (null == fragmentAndHashString) {
      return null;
    }
    // check for status messages from SCM
    DescriptorMessages descriptorMsg = DescriptorMessages.fromMsg(fragmentAndHashString);
    // A status message returns null without clearing the session, so fetch does not retry it.
    if (null != descriptorMsg) {
      switch (descriptorMsg) {
        case DESCRIPTOR_FETCH_TIMED_OUT:
          THROTTLED_LOG.warn("Timed out while fetching the SCM descriptor. This can happen on " +
              "large clusters. Timeout can be increased by configuring Descriptor Fetch Timeout " +
              "under Administration > Settings.");
          return null;
        case DESCRIPTOR_GENERATION_ERROR:
          THROTTLED_LOG.warn("Cloudera Manager server could not generate a descriptor. Check " +
              "its logs for errors.");
          return null;
        case DESCRIPTOR_HASHES_MATCHED:
          // reset and start descriptor age
          // for the SCM descriptor the metric schema age is restarted too
          descriptorAge.reset();
          // The stopwatch is reset before start because Guava's Stopwatch.start throws if it is
          // already running.
          descriptorAge.start();
          // Only the SCM descriptor fragment also restarts the metric schema age.
          if (FragmentName.SCM_DESCRIPTOR.equals(name)) {
            metricSchemaAge.reset();
            metricSchemaAge.start();
          }
          return null;
        // A message with no case here throws; fetch catches it, counts it and returns null.
        default:
          throw new IllegalArgumentException(
              "Unhandled descriptor message " + descriptorMsg.name());
      }
    } else {
      try {
        // Time and size are recorded only for real fragment bodies, not for status messages.
        Duration elapsed = new Duration(now, null);
        callMetrics.callDurationMs.update(elapsed.getMillis());
        callMetrics.byteFetched.update(fragmentAndHashString.length());
        now = Instant.now();
        FragmentAndHash ret = JsonUtil.valueFromString(FragmentAndHash.class, fragmentAndHashString);
        elapsed = new Duration(now, null);
        callMetrics.deserializationDurationMs.update(elapsed.getMillis());
        return ret;
      } catch (JsonRuntimeException jsonEx) {
        THROTTLED_LOG.error("Error parsing json: {}" + fragmentAndHashString);
        throw jsonEx;
      }
    }
  }
}
