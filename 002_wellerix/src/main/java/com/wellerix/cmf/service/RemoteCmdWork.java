/*
 * Runs a command on a named peer over HTTP and waits for it to finish, acting as a CmdWork that is
 * also its own WorkOutput while it waits. doWork looks up the peer, records a temp result path and
 * submits an ExportTask to one shared daemon thread, keeping the task in the static TASKS map
 * under a random workId. Each update call checks that task. When the task has stopped, update
 * returns its output; if the peer has given a command id but there is no final output yet, update
 * submits a new task to poll that command. A task either POSTs the serialized args to start the
 * command or reads the command by id, then downloads any result data into the result file, and
 * onFinish puts that file's path into the context bag.
 */
package com.wellerix.cmf.service;

import com.wellerix.api.ApiClient;
import com.wellerix.api.ApiErrorMessage;
import com.wellerix.api.ApiObjectMapper;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.cmf.Utf8Utils;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.TempFileOutputStream;
import com.wellerix.server.web.cmf.AppContext;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteCmdWork implements CmdWork, WorkOutput {
  /**
   * Name of the temp file requested from CommandStorage for the command; its absolute path becomes
   * resultPath.
   */
  public static final String RESULT_FILE_NAME = "remoteWorkResultFile.json";

  /**
   * Default bag key for the result file path, used when the constructor is given a null resultKey.
   */
  public static final String EXPORT_FINAL_RESULT_KEY = "remote-result";
  private static final String HTTPS_URL_PREFIX = "https://";
  private static final Logger LOG = LoggerFactory.getLogger(RemoteCmdWork.class);
  /**
   * One daemon thread shared by every instance, so start, poll and abort tasks from all works run
   * one at a time in submit order, and the thread does not keep the JVM alive.
   */
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(
          new ThreadFactoryBuilder()
              .setNameFormat(RemoteCmdWork.class.getSimpleName() + "-%d")
              .setDaemon(true)
              .build());

  /**
   * The unique id of the remote command to work on.
   * When a remote command has been started, this field is set, and the class continuously
   * tries to fetch its status remotely to determine when it's complete
   */
  private Long remoteCmdId;
  /**
   * The name of the peer to run the command on.
   */
  private String peerName;
  /**
   * Used together with peerName for the peer lookup in doWork; the shorter constructors pass
   * REPLICATION.
   */
  private CmPeerType peerType;
  /**
   * Path appended directly to the peer URL to form the POST target, so it must carry its own
   * leading separator if the peer URL has none.
   */
  private String urlToInvoke;
  @VisibleForTesting
  public CmdArgs args;
  /**
   * The peer URL and credentials are filled from the peer record in doWork; retry does not copy
   * them, so each run reads the record again.
   */
  private String peerUrl;
  private String peerUser;
  private String peerPassword;
  /**
   * Absolute path set by createEmptyResultFile; each ExportTask writes the downloaded result there
   * and getResultFile reads it back.
   */
  private String resultPath;
  private String resultKey;
  private boolean httpsEnabled;

  public Long getRemoteCmdId() {
    return remoteCmdId;
  }

  /**
   * Each key carries the number of message arguments it expects; for example PEER_NOT_FOUND
   * resolves to "message.command.service.remote.peer_not_found" and takes one argument, the peer
   * name.
   */
  public static enum I18nKeys implements I18nKey {
    DISPLAY_NAME("name", 0),
    SUCCESS("success", 0),
    PEER_NOT_FOUND("peer_not_found", 1),
    PEER_TASK_NOT_FOUND("task_not_found", 0),
    PEER_TASK_FAILED("task_failed", 1),
    NO_EXPORTED_DATA("no_exported_data", 0);

    private String key;
    private int argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return "message.command.service.remote." + key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * Tasks in flight keyed by workId. The map is static, so it is shared by all instances and is
   * empty again after a restart, which update treats as a lost task rather than a hard error.
   */
  @VisibleForTesting
  public static final Map<String, ExportTask> TASKS = Maps.newConcurrentMap();

  /**
   * A fresh random UUID is assigned on each doWork call and used as this work's key into TASKS.
   */
  @VisibleForTesting
  public String workId;

  /**
   * Mapper that leaves out null fields, so unset CmdArgs fields produce no JSON keys at all.
   */
  private static final ObjectMapper NO_NULL_MAPPER;
  static {
    NO_NULL_MAPPER =  JsonUtil2.createObjectMapper();
    NO_NULL_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
  }

  public RemoteCmdWork(String peerName, CmPeerType peerType, String urlToInvoke,
      CmdArgs args, String resultKey) {
    this.peerName = peerName;
    this.peerType = peerType;
    this.urlToInvoke = urlToInvoke;
    this.args = args;
    this.resultKey = (resultKey == null) ? EXPORT_FINAL_RESULT_KEY : resultKey;
  }

  public RemoteCmdWork(String peerName, String urlToInvoke, CmdArgs args) {
    this(peerName, CmPeerType.REPLICATION, urlToInvoke, args, null);
  }

  public RemoteCmdWork(String peerName, String urlToInvoke, CmdArgs args, String resultKey) {
    this(peerName, CmPeerType.REPLICATION, urlToInvoke, args, resultKey);
  }

  /**
   * Used by retry to build a copy that holds only configuration fields.
   */
  protected RemoteCmdWork() {}

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    DbCmPeer peer = ctx.getCmfEM().findCmPeerByNameAndType(peerName, peerType);
    // A missing peer fails right away, with the peer name as the message argument, before any file
    // or task is created.
    if (null == peer) {
      return WorkOutputs.failure(ctx.getCommandId(),
          RemoteCmdWork.I18nKeys.PEER_NOT_FOUND.getKey(), peerName);
    }
    this.peerUrl = peer.getUrl();
    this.peerUser = peer.getUsername();
    this.peerPassword = peer.getPassword();
    this.httpsEnabled = peerUrl.startsWith(HTTPS_URL_PREFIX);
    // Must run before submitExportTask, because the task is built with the resultPath this call
    // sets.
    createEmptyResultFile(ctx);

    // Allow subclasses to fill in the command arguments.
    args = populateCmdArgs(ctx, args);

    // Returning this keeps the work in wait; from here on the framework drives progress through
    // update.
    workId = UUID.randomUUID().toString();
    ExportTask task = submitExportTask(peerUrl, peerUser, peerPassword, urlToInvoke, getSuccessMsgKey(),
        args, null, httpsEnabled);
    TASKS.put(workId, task);
    return this;
  }

  // This method should be overridden by subclasses to fill in args
  protected CmdArgs populateCmdArgs(CmdWorkCtx ctx, CmdArgs args) {
    return args;
  }

  /**
   * Asks CommandStorage for a temp file tied to the current command and keeps only its absolute
   * path; an IOException is rethrown unchecked and fails doWork.
   */
  private void createEmptyResultFile(CmdWorkCtx ctx) {
    DbCommand cmd = ctx.getCmfEM().findCommand(ctx.getCommandId());

    CommandStorage storage = AppContext.getBeanByClass(CommandStorage.class);
    File target;
    try {
      target = storage.getTempFile(ctx.getCmfEM(), cmd, RESULT_FILE_NAME);
    } catch (IOException ioe) {
      throw Throwables.propagate(ioe);
    }
    this.resultPath = target.getAbsolutePath();
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(RemoteCmdWork.I18nKeys.DISPLAY_NAME);
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    if (workId != null) {
      TASKS.remove(workId);
    }
    File resultFile = getResultFile();
    LOG.info("Result file is {}", resultFile);
    if (resultFile != null) {
      ctx.putIntoBag(resultKey, resultFile.getAbsolutePath());
    }
  }

  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    ExportTask task = TASKS.get(workId);
    if (task != null) {
      TASKS.remove(workId);
      task.abort();
    }
    return false;
  }

  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    ExportTask task = TASKS.get(workId);

    // If the server restarts in the middle of this work, a new thread pool will
    // be created, and submitted tasks will be lost. So instead of handling
    // "task == null" as a "task not found" use case, it's handled like a lost
    // connection or some other kind of error that causes the task to terminate.
    //
    // In that case, we just fallback to the previous behavior and create a new task entry.
    //
    // 'remoteCmdId' is only set when the remote party acknowledges the export request.
    // In that case, we'll consider this task to be legitimate.
    if (task == null || !task.isRunning()) {
      TASKS.remove(workId);
      if (remoteCmdId == null) {
        if (task == null) {
          return WorkOutputs.failure(ctx.getCommandId(),
              RemoteCmdWork.I18nKeys.PEER_TASK_NOT_FOUND.getKey());
        }
        if (task.getRemoteCmdId() == null) {
          // A task that got no remote id can only have stopped through a failure that set output,
          // so a null output here throws IllegalStateException.
          Preconditions.checkState(task.getOutput() != null);
          return task.getOutput();
        }
        remoteCmdId = task.getRemoteCmdId();
      }

      // A finished task with no output means the remote command was still active on its last read,
      // so a new poll task is queued; the remote command is therefore read once per update call.
      if (task != null && task.getOutput() != null) {
        return task.getOutput();
      }

      task = submitExportTask(peerUrl, peerUser, peerPassword, urlToInvoke, getSuccessMsgKey(),
          args, remoteCmdId, this.httpsEnabled);
      TASKS.put(workId, task);
    }

    return this;
  }

  @Override
  public boolean inWait() {
    // Always true, so the framework keeps calling update until a different output is returned.
    return true;
  }

  @Override
  public MessageWithArgs getMessage() {
    ExportTask task = TASKS.get(workId);
    if (task != null) {
      WorkOutput output = task.getOutput();
      if (output != null) {
        return output.getMessage();
      }
    }
    return null;
  }

  @Override
  public WorkOutputType getType() {
    return null;
  }

  // This method should be overridden by subclasses to return their success message keys.
  public String getSuccessMsgKey() {
    return null;
  }

  @VisibleForTesting
  public ExportTask submitExportTask(String peerUrl, String peerUser, String peerPassword, String urlToInvoke,
      String successMsg, CmdArgs args, Long remoteCmdId, boolean httpsEnabled) {
    ExportTask task = getExportTask(peerUrl, peerUser, peerPassword, urlToInvoke, successMsg,
        args, resultPath, remoteCmdId, httpsEnabled);
    task.submit();
    return task;
  }

  // Subclasses may override this to return their own ExportTask.
  protected ExportTask getExportTask(String peerUrl, String peerUser, String peerPassword,
      String urlToInvoke, String successMsg, CmdArgs args, String resultPath, Long remoteCmdId,
      boolean httpsEnabled) {
    return new ExportTask(peerUrl, peerUser, peerPassword, urlToInvoke, successMsg,
        args, resultPath, remoteCmdId, httpsEnabled);
  }

  @VisibleForTesting
  public static class ExportTask implements Runnable {
    private boolean running;
    private Long remoteCmdId;
    private WorkOutput output;
    private Future<?> future;

    private final String peerUrl;
    private final String peerUser;
    private final String peerPassword;
    private final String resultPath;
    private String urlToInvoke;
    private final CmdArgs args;
    private final boolean httpsEnabled;
    private String successMsg;

    protected ExportTask(String peerUrl, String peerUser, String peerPassword, String urlToInvoke,
        String successMsg, CmdArgs args, String resultPath, Long remoteCmdId,
        boolean httpsEnabled) {
      this.urlToInvoke = urlToInvoke;
      this.args = args;
      this.remoteCmdId = remoteCmdId;
      running = true;
      this.successMsg = successMsg;
      this.peerUrl = peerUrl;
      this.peerUser = peerUser;
      this.peerPassword = peerPassword;
      this.resultPath = resultPath;
      this.httpsEnabled = httpsEnabled;
    }

    public boolean isRunning() {
      return running;
    }

    public Long getRemoteCmdId() {
      return remoteCmdId;
    }

    public WorkOutput getOutput() {
      return output;
    }

    public void submit() {
      // Keeps the Future so that abort can cancel it.
      future = EXECUTOR.submit(this);
    }

    /**
     * cancel(true) interrupts the task if it is running. The abort request goes onto the same
     * single-thread executor, so it runs after any tasks already queued.
     */
    void abort() {
      if (future != null) {
        future.cancel(true);
      }
      if (remoteCmdId != null) {
        EXECUTOR.submit(new AbortTask(peerUrl, peerUser, peerPassword, remoteCmdId));
      }
    }

    @Override
    public void run() {
      try {
        if (remoteCmdId == null) {
          startRemoteTask();
        } else {
          pollRemoteTask();
        }
      } catch (WebApplicationException wae) {
        LOG.warn("API exception from peer.", wae);
        output = WorkOutputs.failure(getRemoteCmdId(),
            RemoteCmdWork.I18nKeys.PEER_TASK_FAILED.getKey(),
            String.format("%d: %s", wae.getResponse().getStatus(),
            wae.getResponse().getEntity()));
      } catch (Exception e) {
        LOG.warn("Failure executing peer task.", e);
        output = WorkOutputs.failure(getRemoteCmdId(),
            RemoteCmdWork.I18nKeys.PEER_TASK_FAILED.getKey(), e.getMessage());
      }
      running = false;
    }

    /**
     * A null command means the peer answered with a non-OK status and output is already set. The
     * id is recorded before checkCmd, so if checkCmd throws, update can still poll with that id.
     */
    private void startRemoteTask() throws IOException {
      ApiCommand cmd = executeRemoteCommand(args, urlToInvoke, peerUrl, peerUser, peerPassword);
      if (cmd != null) {
        remoteCmdId = cmd.getId();
        checkCmd(cmd);
      }
    }

    /**
     * POSTs the args to the peer. On a non-OK status it uses the message from an ApiErrorMessage
     * body, or the raw status line if the body can't be parsed, sets a failure output and returns
     * null. On OK it parses the body as an ApiCommand. Subclasses can override it.
     */
    protected ApiCommand executeRemoteCommand(CmdArgs args, String urlToInvoke,
        String peerUrl, String peerUser, String peerPassword) throws IOException, JsonParseException, JsonMappingException {
      String cmdUrl = peerUrl + urlToInvoke;
      HttpResponse response = fetch(cmdUrl, serializeCmdArgsVersionSafe(args));
      byte[] contents = getContents(response);
      ApiObjectMapper mapper = new ApiObjectMapper();
      if (response.getStatusLine().getStatusCode() != Response.Status.OK.getStatusCode()) {
        String error;
        try {
          error = mapper.readValue(contents, ApiErrorMessage.class).getMessage();
        } catch (Exception e) {
          error = response.getStatusLine().toString();
          LOG.info(String.format("Unexpected API error from remote: %s (%s)", error, Utf8Utils.newString(contents)));
        }
        output = WorkOutputs.failure(getRemoteCmdId(),
            RemoteCmdWork.I18nKeys.PEER_TASK_FAILED.getKey(), error);
        return null;
      }

      ApiCommand cmd = mapper.readValue(contents, ApiCommand.class);
      return cmd;
    }

    /**
     * Reads the command by id through ApiClient and then handles it like a freshly started one;
     * the client is closed even when the read or checkCmd throws.
     */
    private void pollRemoteTask() throws IOException {
      // Reads the remote command's current state through the API client.
      ApiClient client = ApiClient.forBdr(peerUrl, peerUser, peerPassword,
          AppContext.getBeanByClass(SslHelper.class));
      try {
        ApiCommand cmd = client.getRootV1().getCommandsResource().readCommand(remoteCmdId);
        checkCmd(cmd);
      } finally {
        client.close();
      }
    }

    @VisibleForTesting
    String replaceResultUrlWithPeerUrl(String resultUrl)
    {
      String updatedResultUrl = null;
      try {
        URI resultURI = new URI(resultUrl);
        URI peerURI = new URI(peerUrl);
        String resultHostName = resultURI.getHost();
        String peerHostName = peerURI.getHost();

        LOG.info("resultHostName " + resultHostName);
        LOG.info("peerHostName " + peerHostName);

        if (peerHostName != null && resultHostName != null) {
          updatedResultUrl = resultUrl.replace(resultHostName, peerHostName);
          LOG.info("updatedResultUrl " + updatedResultUrl);
        }
      } catch (URISyntaxException e) {
        LOG.warn("Received Exception ",e);
        throw new RuntimeException(e);
      }
      return updatedResultUrl;
    }

    /**
     * When the command gives a result URL, this downloads it into resultPath. If the command is no
     * longer active, it then sets a success or failure output. An active command leaves output
     * null, which makes update poll again.
     */
    private void checkCmd(ApiCommand cmd) throws IOException {
      HttpResponse response = null;
      String resultUrl = cmd.getResultDataUrl();
      LOG.info("Result url is: {}", resultUrl);
      if (resultUrl != null) {
        try {
          response = fetch(resultUrl, null);
        } catch (IOException io) {
          if (peerUrl != null) {
            String updatedResultUrl = replaceResultUrlWithPeerUrl(resultUrl);
            LOG.info("Caught " + io.toString() + ", trying peer " + peerUrl +
              ", url " + updatedResultUrl);
            if (updatedResultUrl != null) {
              try {
                response = fetch(updatedResultUrl, null);
              } catch (IOException ign) {
                LOG.info("Caught " + ign.toString() + " during retry, will throw " +
                  io.toString());
              }
            }
          } else  {
            LOG.info("Caught " + io.toString() + ", with null peerUrl.");
          }

          if (response == null) {
            LOG.warn("Received exception ", io);
            throw io;
          }
        }
        // A non-OK result fetch is final only when the command finished successfully, which gives
        // NO_EXPORTED_DATA. For a command that is still active or has failed, it is only logged
        // and the state check below decides the outcome.
        if (response.getStatusLine().getStatusCode() != Response.Status.OK.getStatusCode()) {
          if (!cmd.isActive() && cmd.getSuccess()) {
            LOG.info("Result fetch for remote export cmd '{}' failed : {}",
                cmd.getId(), response.getStatusLine());
            output = WorkOutputs.failure(cmd.getId(),
                RemoteCmdWork.I18nKeys.NO_EXPORTED_DATA.getKey(),
                response.getStatusLine().toString());
            return;
          }
          LOG.info("Result fetch for remote export cmd '{}' failed : {}",
              cmd.getId(), response.getStatusLine().toString());
        } else {
          // commit is reached only after the whole body has been copied; discardTemp runs in
          // finally whether or not commit was reached.
          TempFileOutputStream dest = new TempFileOutputStream(new File(resultPath));
          try {
            IOUtils.copy(response.getEntity().getContent(), dest);
            dest.commit();
          } finally {
            dest.discardTemp();
          }
        }
      }

      // A finished command with no result URL still counts as success when the peer reports
      // success.
      if (!cmd.isActive()) {
        if (resultUrl == null) {
          LOG.info("Remote export succeeded with no result; continuing job.");
        }
        if (cmd.getSuccess()) {
          output = WorkOutputs.success(
              successMsg == null ? RemoteCmdWork.I18nKeys.SUCCESS.getKey() :
              successMsg);
        } else {
          output = WorkOutputs.failure(cmd.getId(),
              RemoteCmdWork.I18nKeys.PEER_TASK_FAILED.getKey(), cmd.getResultMessage());
        }
      }
    }

    /**
     * Sends a POST with the args as body when serializedArgs is non-null, and a GET otherwise. It
     * adds JSON headers and Basic auth built from "user:password".
     */
    private HttpResponse fetch(String url, String serializedArgs) throws IOException {
      HttpClient client = null;
      SslHelper sslHelper =  AppContext.getBeanByClass(SslHelper.class);
      boolean useAcceptAllCertificatesOnPeer = sslHelper != null && sslHelper.useAcceptAllCertificatesOnPeer() ;
      if (!useAcceptAllCertificatesOnPeer || !httpsEnabled) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params,
            (int)ApiClient.CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, (int)ApiClient.RECEIVE_TIMEOUT);
        client = new DefaultHttpClient(params);
      }
      HttpUriRequest request;

      if (serializedArgs != null) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(serializedArgs));
        request = post;
      } else {
        request = new HttpGet(url);
      }
      if (httpsEnabled) {
        if (!useAcceptAllCertificatesOnPeer) {
          SSLSocketFactory ssf = sslHelper.getSslSocketFactory();
          if (ssf != null) {
            SchemeRegistry registry = client.getConnectionManager().getSchemeRegistry();
            int port = request.getURI().getPort();
            // A port of -1 means the URL names no port, so the socket factory is registered for
            // the default HTTPS port 443.
            registry.register(new Scheme("https", port == -1 ? 443 : port, ssf));
          }
        } else {
          client = getHttpClientWithCertificateHostnamesValidationsDisabled();
        }
      }

      request.setHeader("Accept", "application/json");
      request.setHeader("Content-Type", "application/json");

      String principal = String.format("%s:%s", peerUser, peerPassword);
      // Passing false gives base64 output without line breaks, which a header value requires.
      byte[] encodedPrincipal = Base64.encodeBase64(principal.getBytes("UTF-8"), false);
      request.setHeader("Authorization", String.format("Basic %s", new String(encodedPrincipal, "UTF-8")));
      return client.execute(request);
    }

    private HttpClient getHttpClientWithCertificateHostnamesValidationsDisabled()
      throws IOException {
      SSLContextBuilder builder = new SSLContextBuilder();
      SSLConnectionSocketFactory sslsf = null;
      Registry<ConnectionSocketFactory> socketFactoryRegistry = null;
      try {
        TrustStrategy acceptingTrustStrategy = (cert, authType) -> true;
        sslsf =  new SSLConnectionSocketFactory(
            builder.loadTrustMaterial(null, acceptingTrustStrategy).build(),
            SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        socketFactoryRegistry =
          RegistryBuilder.<ConnectionSocketFactory> create().
          register("https", sslsf).
          register("http", new PlainConnectionSocketFactory()).
          build();
      } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
        e.printStackTrace();
        throw  new IOException(e);
      }

      RequestConfig requestConfig = RequestConfig.custom().
          setSocketTimeout((int)ApiClient.CONNECTION_TIMEOUT).
          setConnectTimeout((int)ApiClient.RECEIVE_TIMEOUT).build();
      BasicHttpClientConnectionManager connectionManager =
        new BasicHttpClientConnectionManager(socketFactoryRegistry);
      HttpClient client = HttpClients.custom().setSSLSocketFactory(sslsf).
          setConnectionManager(connectionManager).
          setDefaultRequestConfig(requestConfig).
          setSSLHostnameVerifier(new NoopHostnameVerifier()).
          build();
      return client;
    }

    /**
     * Reads the whole body into memory in 1024-byte chunks and closes the stream even when a read
     * fails.
     */
    private byte[] getContents(HttpResponse response) throws IOException {
      InputStream content = response.getEntity().getContent();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      try {
        byte [] buf = new byte[1024];
        int read;
        while ((read = content.read(buf)) != -1) {
          data.write(buf, 0, read);
        }
      } finally {
        content.close();
      }
      return data.toByteArray();
    }
  }

  /**
   * Asks the peer to abort a command by id. An API error is only logged, because abort() does not
   * keep the Future of this task.
   */
  private static class AbortTask implements Runnable {

    private final String peerUrl;
    private final String peerUser;
    private final String peerPassword;
    private final Long remoteCmdId;

    AbortTask(String peerUrl, String peerUser, String peerPassword, Long remoteCmdId) {
      this.peerUrl = peerUrl;
      this.peerUser = peerUser;
      this.peerPassword = peerPassword;
      this.remoteCmdId = remoteCmdId;
    }

    @Override
    public void run() {
      ApiClient client = new ApiClient(peerUrl, peerUser, peerPassword,
          AppContext.getBeanByClass(SslHelper.class));
      try {
        client.getRootV1().getCommandsResource().abortCommand(remoteCmdId);
      } catch (WebApplicationException wae) {
        LOG.warn("Failed to abort remote command; status: {}", wae.getResponse().getStatus());
        LOG.warn("Stack trace:", wae);
      } finally {
        client.close();
      }
    }
  }

  /**
   * Returns null before doWork has set a path, and also when no regular file exists there, for
   * example when the remote command produced no result data.
   */
  public File getResultFile() {
    if (resultPath == null) {
      return null;
    }
    File f = new File(resultPath);
    return f.isFile() ? f : null;
  }

  @Override
  public RemoteCmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    RemoteCmdWork copy = new RemoteCmdWork();
    copy.peerName = peerName;
    copy.peerType = peerType;
    copy.urlToInvoke = urlToInvoke;
    copy.args = args;
    copy.resultKey = resultKey;
    return copy;
  }

  @VisibleForTesting
  public static String serializeCmdArgsVersionSafe(CmdArgs cmdArgs) {
    try {
      return NO_NULL_MAPPER.writeValueAsString(cmdArgs);
    } catch (JsonProcessingException e) {
      throw Throwables.propagate(e);
    }
  }

}
