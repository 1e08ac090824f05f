/*
 * Does the file and network work for download-and-execute commands: creating and deleting a
 * per-run temp directory, writing generated files, fetching a URL over HTTP into that directory,
 * and reading the downloaded manifest.json to find the tarball path, version and build number.
 * Downloads build a fresh HTTP client per call, configured with the proxy, custom SSL context and
 * basic-auth credentials looked up through the entity manager. Manifest readers expect the
 * manifest to already sit in the working directory, so a download must precede them. Most read
 * failures are logged and turned into null, while download failures raise CommandException.
 */
package com.wellerix.cmf.command.downloadandexecute;

import com.wellerix.cmf.paywall.PaywallHelper;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.server.cmf.ArtifactDownloaderHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import io.netty.handler.ssl.SslContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.Request;
import org.asynchttpclient.Response;
import org.asynchttpclient.proxy.ProxyServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadAndExecuteHelper {

  private static final Logger LOG = LoggerFactory.getLogger(DownloadAndExecuteHelper.class);

  private static final String SUFFIX_TAR_GZ = ".tar.gz";
  private static final String SUFFIX_TGZ = ".tgz";
  public static final String MANIFEST_FILE_NAME = "manifest.json";
  private static final String TARBALL_PATH_PROPERTY_NAME = "path";
  private static final String VERSION_PROPERTY_NAME = "version";
  private static final String BUILD_NUMBER_PROPERTY_NAME = "buildnumber";
  /**
   * Request timeout in milliseconds, three minutes per download.
   */
  private static final int DOWNLOAD_TIMEOUT = 180000;

  private final PaywallHelper paywallHelper = new PaywallHelper();
  private final ObjectMapper objectMapper = new ObjectMapper();
  private final ArtifactDownloaderHelper downloadHelper = new ArtifactDownloaderHelper();

  /**
   * The name is a random UUID under /tmp, so concurrent commands get separate directories;
   * creation failures are only logged and the path is returned either way.
   */
  public String generateWorkingDir() {
    UUID uuid = UUID.randomUUID();
    String randomUUIDString = uuid.toString();

    String workingDirStr =  "/tmp/download-and-execute-" + randomUUIDString;
    File workingDir = new File(workingDirStr);

    if (!workingDir.exists()){
      if (!workingDir.mkdir()) {
        LOG.error(String.format("Unable to create the working directory %s.", workingDirStr));
      }
    } else {
      LOG.error(String.format("The selected working directory %s already exists.", workingDirStr));
    }

    return workingDirStr;
  }

  /**
   * Removes the directory and everything in it; an I/O failure is logged rather than thrown, so
   * cleanup never fails the command.
   */
  protected void deleteWorkingDirectory(String workingDir) {
    try {
      FileUtils.deleteDirectory(new File(workingDir));
    } catch (IOException ex) {
      LOG.error(String.format("Unable to delete the working directory %s", workingDir), ex);
    }
  }

  public String getManifestUrlFromPath(String path) {
    return concatFilenameToPath(path, MANIFEST_FILE_NAME);
  }

  /**
   * The tarball path from the local manifest is appended to the repository URL, e.g. repository
   * "/a/b" and path "pkg.tgz" give "/a/b/pkg.tgz".
   */
  String retrieveTarballUrl(String remoteRepoUrl, String workingDirectory) {
    Preconditions.checkNotNull(remoteRepoUrl);
    Preconditions.checkNotNull(workingDirectory);
    return concatFilenameToPath(remoteRepoUrl,
        readPropertyFromManifest(workingDirectory, TARBALL_PATH_PROPERTY_NAME));
  }

   String getVersionFromManifest(String workingDirectory) {
    Preconditions.checkNotNull(workingDirectory);

    return readPropertyFromManifest(workingDirectory, VERSION_PROPERTY_NAME);
  }

   String getBuildNumberFromManifest(String workingDirectory) {
    Preconditions.checkNotNull(workingDirectory);

    return readPropertyFromManifest(workingDirectory, BUILD_NUMBER_PROPERTY_NAME);
  }


  /**
   * The local file is named after the last URL segment, so a manifest and a tarball with different
   * names can sit side by side in the target directory.
   */
  protected void download(String url, String targetDirectory, CmfEntityManager cmfEM) {
    String fileName = getLocalFileName(url);
    InputStream is = downloadUrlAsInputStream(url, cmfEM);

    File localFile = new File(targetDirectory, fileName);
    try {
      DataOutputStream os = new DataOutputStream(new FileOutputStream(localFile));
      IOUtils.copy(is, os);
      os.close();
    } catch (IOException ex) {
      throw new CommandException(String.format("An exception occurred while generating the data output stream: %s", ex.toString()));
    }
  }

  /**
   * The client is closed in the finally block once the response has arrived, before the body
   * stream is handed back to the caller.
   */
  public InputStream downloadUrlAsInputStream(String url, CmfEntityManager cmfEM) {
    LOG.info("Download the file from {} started.", url);
    AsyncHttpClient httpClient = initHttpClient(cmfEM);

    org.asynchttpclient.Response asyncResponse;
    try {
      ProxyServer proxy = downloadHelper.getProxyServer(cmfEM);
      BoundRequestBuilder rb = prepareGet(url, httpClient, cmfEM).setProxyServer(proxy);

      Request request = rb.build();
      Future<org.asynchttpclient.Response> whenResponse = httpClient.executeRequest(request);
      asyncResponse = whenResponse.get();
    } catch (Exception ex) {
      throw new CommandException(String.format("An exception occurred while downloading the file from %s: %s", url, ex.toString()));
    } finally {
      try {
        httpClient.close();
      } catch (IOException ex) {
        LOG.error("Failed to close the http client after downloading the file from {}: {}", url, ex.toString());
      }
    }

    // Any status above 400 is reported as a missing file, whatever the actual error.
    if (asyncResponse.getStatusCode() > 400) {
      throw new CommandException(String.format("The specified url %s cannot be found.", url));
    }

    InputStream responseBody = asyncResponse.getResponseBodyAsStream();
    LOG.info("Download the file from {} succeeded.", url);
    return responseBody;
  }

  /**
   * Keep-alive is off and retries are zero, so each download is a single request on a fresh
   * connection, with redirects followed.
   */
  private AsyncHttpClient initHttpClient(CmfEntityManager cmfEM) {
    DefaultAsyncHttpClientConfig.Builder builder = new DefaultAsyncHttpClientConfig.Builder()
        .setKeepAlive(false)
        .setMaxConnectionsPerHost(5)
        .setFollowRedirect(Boolean.TRUE)
        .setMaxRequestRetry(0);

    // use the custom SSL context, if one is configured
    SslContext customContext = downloadHelper.getCustomSslContext(cmfEM);
    if (customContext != null) {
      builder.setSslContext(customContext);
    }

    return Dsl.asyncHttpClient(builder.build());
  }

  /**
   * Trailing empty strings are dropped by split, so "/a/b/pkg.tgz" gives "pkg.tgz" and "/a/b/"
   * gives "b".
   */
  String getLocalFileName(String url) {
    Preconditions.checkNotNull(url);
    String[] parts = url.trim().split("/");
    return parts[parts.length-1];
  }

  /**
   * "pkg-1.tar.gz" yields "pkg-1" and "pkg-1.tgz" yields "pkg-1"; any other suffix throws.
   */
  String getUnpackedDirectoryName(String tarballUrl) {
    String tarballFileName = getLocalFileName(tarballUrl);
    if (tarballFileName.endsWith(SUFFIX_TAR_GZ)) {
      return tarballFileName.substring(0, tarballFileName.length() - SUFFIX_TAR_GZ.length());
    } else if (tarballFileName.endsWith(SUFFIX_TGZ)) {
      return tarballFileName.substring(0, tarballFileName.length() - SUFFIX_TGZ.length());
    } else {
      throw new UnsupportedOperationException(String.format("The tarball %s must end with tar.gz or tgz.",
          tarballUrl));
    }
  }

  /**
   * The file name is used as given, so a relative name resolves against the process working
   * directory; write errors are logged, not thrown.
   */
  void writeContentToFile(String content, String fileName) {
    try {
      Preconditions.checkNotNull(content);
      Preconditions.checkNotNull(fileName);

      BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
      writer.write(content);
      writer.close();
    } catch (IOException ex) {
      LOG.error(String.format("Unable to write to the file %s", fileName), ex);
    }
  }

  /**
   * Reads the local manifest.json under the working directory and returns the named top-level
   * property only if it is a JSON string; a missing file, bad JSON or non-text value all give
   * null.
   */
  private String readPropertyFromManifest(String workingDirectory, String propertyName) {
    try {
      String manifestUrl = getManifestUrlFromPath(workingDirectory);
      StringBuilder builder = new StringBuilder();
      try (BufferedReader reader = new BufferedReader(new FileReader(manifestUrl))) {
        String line = reader.readLine();
        while (line != null) {
          builder.append(line);
          line = reader.readLine();
        }
      }
      String body = builder.toString();
      ObjectNode object = objectMapper.readValue(body, ObjectNode.class);

      JsonNode node = object.get(propertyName);
      if (node == null || node.textValue() == null) {
        LOG.error("Could not read property {} from the manifest", propertyName);
        return null;
      }
      return node.textValue();
    } catch (Exception ex) {
      LOG.error("Error parsing manifest file");
      return null;
    }
  }

  /**
   * When user info is found for the URL it is sent as a Basic Authorization header,
   * Base64-encoding the user info text; a URL that cannot be parsed only logs and sends the
   * request without credentials.
   */
  private BoundRequestBuilder prepareGet(String url, AsyncHttpClient httpClient, CmfEntityManager cmfEM) {
    BoundRequestBuilder builder = httpClient.prepareGet(url).setRequestTimeout(DOWNLOAD_TIMEOUT);
    try {
      String userInfo = paywallHelper.getUserInfo(url, cmfEM);
      if (userInfo != null) {
        String encoded = Base64.getEncoder().encodeToString(userInfo.getBytes());
        builder.addHeader("Authorization", "Basic " + encoded);
      }
    } catch (URISyntaxException e) {
      LOG.error("Error encountered while trying to parse user info in URL", e);
    }
    return builder;
  }

  /**
   * Surrounding whitespace is trimmed and exactly one slash joins the parts, so " /a/b " with
   * "x.json" and "/a/b/" with "x.json" both give "/a/b/x.json".
   */
  public static String concatFilenameToPath(String path, String fileName) {
    Preconditions.checkNotNull(path);
    path = path.trim();
    if (!path.endsWith("/")) {
      path +=  "/";
    }
    return path + fileName.trim();
  }

  /**
   * Reads the whole file as UTF-8, returning null and logging when it cannot be read.
   */
  @VisibleForTesting
  String readContentFromFile(String path) {
    Preconditions.checkNotNull(path);
    File file = new File(path);
    String content = null;
    try {
      content = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    } catch (IOException e) {
      LOG.error("Error encountered while reading the file at {}", path);
    }
    return content;
  }

  public String readContentFromManifest(String workingDirectory) {
    return readContentFromFile(getManifestUrlFromPath(workingDirectory));
  }

  public String readContentFromValuesYaml(String valuesYamlPath) {
    if (valuesYamlPath == null) {
      return null;
    }
    return readContentFromFile(valuesYamlPath);
  }

  /**
   * A null name returns null without touching the disk, which lets commands without a result file
   * skip attaching one.
   */
  public String readContentFromLogFile(String logFileName) {
    if (logFileName == null) {
      return null;
    }
    return readContentFromFile(logFileName);
  }
}
