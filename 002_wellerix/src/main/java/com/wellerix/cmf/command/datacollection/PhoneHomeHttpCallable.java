/*
 * Uploads a support bundle file over HTTPS to the COPS host, choosing at construction between the
 * older single-part upload and the multi-part upload by a random draw against
 * MULTI_PART_UPLOAD_PERCENT. call() runs the chosen path, and a failed single-part upload falls
 * back to multi-part unless that percentage is zero or less. Both paths send each piece through
 * transmitFile, which builds a fresh HttpClient with preemptive basic auth, optional proxy
 * credentials, CopsHostnameVerifier and a ReportingFileEntity that prints progress. Each path
 * finishes with a separate .commit upload and throws a RuntimeException when any transmission
 * reports failure.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.Constants;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 Handles uploading of the support bundle file to the COPS server(s).
 */
@SuppressWarnings("PMD.AccessorClassGeneration")
public class PhoneHomeHttpCallable implements Callable<Void> {

    private static final String HTTPS_SCHEME = "https";

    /**
     * Basic-auth credentials and realm for the COPS host come from system properties, with the
     * shown values as defaults; transmitFile binds them to the target host, port and this realm
     * only.
     */
    private static final String COPS_USER = System.getProperty(
            "com.wellerix.cmf.command.datacollection.COPS_USER", "cops");
    private static final String COPS_PASS = System.getProperty(
            "com.wellerix.cmf.command.datacollection.COPS_PASS", "<cops-password>");
    private static final String COPS_REALM = System.getProperty(
            "com.wellerix.cmf.command.datacollection.COPS_REALM", "Restricted Upload");

    /**
     * The target port is COPS_PORT unless the constructor's free flag selects COPS_FREE_PORT.
     */
    public static final int COPS_PORT = Integer.getInteger(
            "com.wellerix.cmf.command.datacollection.COPS_PORT", 443);
    public static final int COPS_FREE_PORT = Integer.getInteger(
            "com.wellerix.cmf.command.datacollection.COPS_FREE_PORT", 4011);
    /**
     * Used both as the pooled connection's time-to-live in hours and, unchanged, as the fallback
     * keep-alive duration returned by createKeepAliveStrat.
     */
    private static final long MAX_ARCHIVE_TIME_HOURS = Long.getLong(
            "com.wellerix.cmf.command.datacollection.PhoneHomeHttpCallable" +
                    ".MAX_ARCHIVE_TIME_HOURS", 12);
    /**
     * Compared against rnd.nextInt(100), which yields 0 to 99, so the default 10 sends about one
     * upload in ten down the multi-part path; 0 or less never picks it and also disables the
     * fallback in call(), while 100 or more always picks it.
     */
    public static final int MULTI_PART_UPLOAD_PERCENT = Integer.getInteger(
            "com.wellerix.cmf.command.datacollection.MULTI_PART_UPLOAD_PERCENT", 10);
    /**
     * Used as both the connect timeout and the socket read timeout, in milliseconds, for every
     * request.
     */
    public static final int CONNECTION_TIMEOUT =
            Integer.getInteger("com.wellerix.cmf.command.datacollection.upload" +
                    ".CONNECTION_TIMEOUT", 30000);
    public static final int IDLE_CONNECTION_TIMEOUT =
            Integer.getInteger("com.wellerix.cmf.command.datacollection.upload" +
                    ".IDLE_CONNECTION_TIMEOUT", 60000);

    /**
     * The property is in megabytes and is converted to bytes here; the default 500 gives
     * 524,288,000 bytes, the largest file or part sent in one request.
     */
    public static final long MAX_UPLOAD_SIZE =
            Long.getLong("com.wellerix.cmf.command.datacollection.upload" +
                    ".MAX_UPLOAD_SIZE_MB", 500L) * 1024L * 1024L;
    /**
     * Name of each uploaded part, e.g. bundle name b.zip and part index 2 give b.zip.part0002.
     */
    public static final String BUNDLE_PART_FILENAME_FORMAT =
            "%s.part%04d";

    private static final Logger LOG = LoggerFactory.getLogger(PhoneHomeHttpCallable.class);

    private static final Random rnd = new Random();

    private final String bundleFilename;
    private final File resultDataFile;
    private final int port;

    private final String proxyServer;
    private final Integer proxyPort;
    private final String proxyProtocol;
    private final String proxyUser;
    private final String proxyPassword;

    private final boolean usingMultiPartUpload;
    private final String hostName;

    PhoneHomeHttpCallable(String filename, File resultDataFile,
                          String proxyServer, Long proxyPort, String proxyProtocol,
                          String proxyUser, String proxyPassword, boolean free) {
        this.bundleFilename = filename;
        this.resultDataFile = resultDataFile;
        this.proxyServer = proxyServer;
        // A null proxy port leaves proxyPort null, which turns the proxy off in transmitFile even
        // when proxyServer is set; the proxy protocol defaults to http.
        this.proxyPort = proxyPort == null ? null : proxyPort.intValue();
        this.proxyProtocol = proxyProtocol == null ? "http" : proxyProtocol;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
        this.port = free ? COPS_FREE_PORT : COPS_PORT;
        // Decided once here, so repeated call() invocations on the same instance take the same
        // path.
        this.usingMultiPartUpload = (rnd.nextInt(100) < MULTI_PART_UPLOAD_PERCENT);
        this.hostName = PhoneHomeCallable.COPS_HOSTNAME;
    }

    @Override
    public Void call() throws Exception {
        if (usingMultiPartUpload) {
            uploadUsingMultiPart();
        } else {
            try {
                uploadUsingSinglePart();
            } catch (Exception e) {
                LOG.error("Support bundle upload failed using the old-style single " +
                        "part upload.", e);
                // Assume the failure came from a large bundle and retry using
                // the multi-part upload, unless multi-part upload is disabled.
                if (MULTI_PART_UPLOAD_PERCENT <= 0) {
                    LOG.error("Failed to upload bundle using old-style single part " +
                            "HTTPS upload (multi-part upload disabled).");
                    throw new RuntimeException("Failed to upload bundle using old-style single part " +
                            "HTTPS upload (multi-part upload disabled).", e);
                }

                LOG.info("Retrying using the new multi-part upload.");
                // The multi-part path starts again from the beginning of the bundle file.
                uploadUsingMultiPart();
            }
        }

        return null;
    }


    /**
     * Older protocol: sends the whole file in one POST, then a second POST named after the bundle
     * with .commit appended, whose body is the bundle's MD5 as lowercase hex.
     */
    private void uploadUsingSinglePart() throws Exception {
        LOG.info("Uploading support bundle using old-style single part " +
                "HTTPS upload");

        // Get the md5 checksum along the way.
        InputStream is = null;
        MessageDigest md = null;

        try {
            // The file is read in full once through the DigestInputStream only to compute the MD5,
            // and read again by the entity during the upload.
            md = MessageDigest.getInstance("MD5");
            is = new DigestInputStream(new FileInputStream(resultDataFile), md);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Could not instantiate MD5");
        }
        try {
            // Read the bundle through the digest stream so md holds its checksum.
            byte[] buffer = new byte[4096];
            while (is.read(buffer) != -1) {
                // reading updates the digest
            }
            // Upload the bundle.
            if (!transmitFile(bundleFilename, null, resultDataFile)) {
                throw new RuntimeException("Failed to upload bundle");
            }
            // Upload the md5 checksum encoded as a hex string.
            String commitFileName = bundleFilename + ".commit";
            // md.digest() is correct here only because the loop above has already consumed the
            // whole file through the digest stream.
            if (!transmitFile(commitFileName, new String(Hex.encodeHex(md.digest())), null)) {
                throw new RuntimeException("Failed to upload commit file");
            }
        } finally {
            IOUtils.closeQuietly(is);
        }

    }

    /**
     * Posts one named payload to /upload on the COPS host and returns true only when the response
     * status line contains 200; the file is sent when non-null, otherwise the entity string. The
     * name travels in the X-FILENAME header. A new client is built and closed on every call, so no
     * connection is shared between uploads. IOExceptions while executing the request are logged
     * and turned into false; other failures propagate.
     */
    private boolean transmitFile(String fileName, String entity,
                                 File file)
            throws IOException, InterruptedException, ExecutionException {
        // use basic authentication
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        HttpHost target = new HttpHost(hostName, port, HTTPS_SCHEME);
        // Target credentials are scoped to the exact host, port and realm, so they are not offered
        // to the proxy.
        credsProvider.setCredentials(new AuthScope(target.getHostName(), target.getPort(), COPS_REALM),
                new UsernamePasswordCredentials(COPS_USER, COPS_PASS));

        HttpHost proxy = null;
        // A proxy is used only when both server and port are set; without a proxy user it is still
        // used, just without credentials.
        if (proxyServer != null && proxyPort != null) {
            proxy = new HttpHost(proxyServer, proxyPort, proxyProtocol);
            if (proxyUser != null) {
                credsProvider.setCredentials(new AuthScope(proxy),
                        new UsernamePasswordCredentials(proxyUser, proxyPassword));
            } else {
                LOG.info("Undefined username for proxy server: " + proxyServer);
            }
        }

        ConnectionKeepAliveStrategy myStrategy = createKeepAliveStrat();

        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // Null arguments make the TLS context use the JVM's default key managers, trust
            // managers and random source, so certificate trust follows the default truststore
            // while host matching is done by CopsHostnameVerifier.
            sslContext.init(null, null, null);
        } catch (GeneralSecurityException gse) {
            LOG.error("Unable to create SSL context");
            throw new RuntimeException(gse);
        }
        // The pool holds at most two connections, and each connection lives at most
        // MAX_ARCHIVE_TIME_HOURS hours.
        CloseableHttpClient httpClient =
                HttpClients.custom()
                        .setKeepAliveStrategy(myStrategy)
                        .setSSLContext(sslContext)
                        .setSSLHostnameVerifier(new CopsHostnameVerifier())
                        .setMaxConnPerRoute(2)
                        .setMaxConnTotal(2)
                        .setConnectionTimeToLive(MAX_ARCHIVE_TIME_HOURS, TimeUnit.HOURS)
                        .setDefaultCredentialsProvider(credsProvider)
                        .build();
        try {
            // Create AuthCache instance
            AuthCache authCache = new BasicAuthCache();
            // Generate BASIC scheme object and add it to the local auth cache
            BasicScheme basicAuth = new BasicScheme();
            // A BasicScheme cached for the target makes the client send the basic credentials with
            // the first request instead of waiting for a 401 challenge, so the body does not have
            // to go out twice.
            authCache.put(target, basicAuth);

            // Add AuthCache to the execution context
            HttpClientContext context = HttpClientContext.create();
            context.setCredentialsProvider(credsProvider);
            context.setAuthCache(authCache);

            // A connection-request timeout of Integer.MAX_VALUE lets the request wait essentially
            // without limit for a pooled connection; a null proxy means a direct connection.
            RequestConfig config = RequestConfig.custom()
                    .setConnectionRequestTimeout(Integer.MAX_VALUE)
                    .setSocketTimeout(CONNECTION_TIMEOUT)
                    .setConnectTimeout(CONNECTION_TIMEOUT)
                    .setProxy(proxy).build();

            // Invoke the POST request
            HttpPost post = new HttpPost("/upload");
            post.addHeader("X-FILENAME", fileName);
            if (file != null) {
                // ReportingFileEntity prints upload progress to the console.
                post.setEntity(new ReportingFileEntity(file, proxy != null));
            } else {
                // The string body is encoded as UTF-8 bytes.
                post.setEntity(new ByteArrayEntity(entity.getBytes("UTF-8")));
            }
            post.setConfig(config);
            LOG.info("Executing request " + post.getRequestLine()
                    + " to " + target + (proxy == null ? "" : " via " + proxy));
            CloseableHttpResponse response = null;
            try {
                response = httpClient.execute(target, post, context);

                // Auth states are read from the context after execution only to log which scheme
                // and credentials were used for proxy and target.
                AuthState proxyAuthState = context.getProxyAuthState();
                LOG.info("Proxy auth state: " + proxyAuthState.getState());
                LOG.info("Proxy auth scheme: " + proxyAuthState.getAuthScheme());
                LOG.info("Proxy auth credentials: " + proxyAuthState.getCredentials());
                AuthState targetAuthState = context.getTargetAuthState();
                LOG.info("Target auth state: " + targetAuthState.getState());
                LOG.info("Target auth scheme: " + targetAuthState.getAuthScheme());
                LOG.info("Target auth credentials: " + targetAuthState.getCredentials());

                // Success is judged by the status line text containing 200, e.g. HTTP/1.1 200 OK;
                // for any other status the body and headers are logged and false is returned.
                if (!response.getStatusLine().toString().contains("200")) {
                    LOG.error("File transmission failed: " + response.getStatusLine().toString());
                    LOG.info(EntityUtils.toString(response.getEntity()));
                    for (Header h : response.getAllHeaders()) {
                        LOG.info("\t" + h.getName() + ": " + h.getValue());
                    }
                    return false;
                } else {
                    LOG.info("File transmitted: " + fileName);
                }
            } catch (final IOException e) {
                LOG.error("Failed to send out bundle of size " + resultDataFile.length()
                        + " Error: " + e.getMessage());
                return false;
            }
            response.close();
        } finally {
            httpClient.close();
        }
        return true;
    }

    /**
     * Keep-alive policy: if a Keep-Alive header carries a timeout parameter with a value,
     * IDLE_CONNECTION_TIMEOUT is returned whatever the value sent; otherwise
     * MAX_ARCHIVE_TIME_HOURS is returned as is. Protected so a subclass can supply another
     * strategy.
     */
    protected ConnectionKeepAliveStrategy createKeepAliveStrat() {
        ConnectionKeepAliveStrategy myStrategy = new ConnectionKeepAliveStrategy() {

            @Override
            public long getKeepAliveDuration(HttpResponse response,
                                             HttpContext context) {
                // Honor 'keep-alive' header
                HeaderElementIterator it = new BasicHeaderElementIterator(
                        response.headerIterator("Keep-Alive"));
                while (it.hasNext()) {
                    HeaderElement he = it.nextElement();
                    String param = he.getName();
                    String value = he.getValue();
                    if (value != null && param.equalsIgnoreCase("timeout")) {
                        try {
                            // The header's own number is not read; the fixed idle timeout is
                            // returned instead.
                            return IDLE_CONNECTION_TIMEOUT;
                        } catch (NumberFormatException ignore) {

                        }
                    }
                }
                return MAX_ARCHIVE_TIME_HOURS;
            }

        };
        return myStrategy;
    }

    /**
     * Newer protocol: a bundle no larger than MAX_UPLOAD_SIZE goes up whole under its own name, a
     * larger one is cut into temporary part files of at most MAX_UPLOAD_SIZE bytes sent in order.
     * After success a JSON commit file records the part count, the bundle name and, outside FIPS
     * mode, the MD5 of the whole bundle.
     */
    private void uploadUsingMultiPart() throws Exception {
        LOG.info("Uploading support bundle using the new multipart approach over HTTPS " +
                "with MAX_UPLOAD_SIZE: {}", FileUtils.byteCountToDisplaySize(MAX_UPLOAD_SIZE));

        long fileSize = resultDataFile.length();
        boolean success = false;
        int partIndex;
        LOG.debug("Support bundle path: {}", resultDataFile.getAbsolutePath());
        // If file size is less than the max upload size ship it in one shot,
        // else do multi-part transfer.
        if (fileSize <= MAX_UPLOAD_SIZE) {
            LOG.debug("Starting bundle upload in single part as fileSize is {} " +
                            "with allowed MAX_UPLOAD_SIZE of {}",
                    FileUtils.byteCountToDisplaySize(fileSize),
                    FileUtils.byteCountToDisplaySize(MAX_UPLOAD_SIZE));
            success = transmitFile(bundleFilename, null, resultDataFile);
            LOG.debug("Completed bundle upload in single part, status: {}",
                    success ? "SUCCESS" : "FAIL");
            // A whole-file upload counts as one part in the commit's numParts.
            partIndex = 1;
        } else {
            // One stream is shared across all parts, so each copy continues where the previous
            // part ended.
            FileInputStream bundleStream = new FileInputStream(resultDataFile);
            LOG.debug("Starting bundle upload in multiple parts as fileSize is {} " +
                            "with allowed MAX_UPLOAD_SIZE of {}",
                    FileUtils.byteCountToDisplaySize(fileSize),
                    FileUtils.byteCountToDisplaySize(MAX_UPLOAD_SIZE));
            try {
                // Runs ceil(fileSize / MAX_UPLOAD_SIZE) times; e.g. 1200 MB with 500 MB parts
                // gives indexes 0, 1 and 2 and leaves partIndex at 3, which becomes numParts. A
                // failed part breaks out before the increment.
                for (partIndex = 0; partIndex * MAX_UPLOAD_SIZE < fileSize; partIndex++) {
                    String partFileName = String.format(BUNDLE_PART_FILENAME_FORMAT,
                            bundleFilename, partIndex);

                    File partFile = null;
                    try {
                        // The temp file sits beside the bundle and its name only begins with
                        // partFileName; the server is given partFileName itself through
                        // transmitFile.
                        partFile = File.createTempFile(partFileName, "",
                                resultDataFile.getParentFile());

                        FileOutputStream partFos = null;
                        try {
                            partFos = new FileOutputStream(partFile);
                            // With offset 0, copyLarge copies up to MAX_UPLOAD_SIZE bytes from the
                            // stream's current position, so the last part holds only the remaining
                            // bytes.
                            IOUtils.copyLarge(bundleStream, partFos, 0, MAX_UPLOAD_SIZE);
                        } finally {
                            IOUtils.closeQuietly(partFos);
                        }
                        LOG.debug("Starting bundle upload of part# {}, fileName: {}, fileSize:{}",
                                partIndex, partFileName,
                                FileUtils.byteCountToDisplaySize(partFile.length()));

                        success = transmitFile(partFileName, null, partFile);
                        LOG.debug("Completed bundle upload of part# {}, status: {}",
                                partIndex, success ? "SUCCESS" : "FAIL");

                    } finally {
                        // Each part file is deleted whether or not its upload succeeded, so at
                        // most one part is on disk at a time.
                        FileUtils.deleteQuietly(partFile);
                    }

                    // If any part fails to upload, break from here..
                    if (!success) {
                        break;
                    }
                }
            } finally {
                IOUtils.closeQuietly(bundleStream);
            }

            LOG.debug("Completed bundle upload of all parts, status: {}",
                    success ? "SUCCESS" : "FAIL");
        }
        // The commit is sent only after every part, or the single whole upload, succeeded;
        // otherwise a RuntimeException is thrown and no commit goes out.
        if (success) {
            String commitFileName = bundleFilename + ".commit";
            File commitFile = File.createTempFile(commitFileName, "",
                    resultDataFile.getParentFile());
            try {
                FileInputStream is = null;
                try {
                    is = new FileInputStream(resultDataFile);
                    Map<String, Object> commitContents = Maps.newHashMap();
                    /// md5 is prohibited by FIPS; do not add to manifest unless the system is not FIPS-compliant.
                    if (!Constants.FIPS_COMPLIANT_MODE) {
                        // md5Hex reads the whole bundle from disk again.
                        String md5Hex = DigestUtils.md5Hex(is);
                        commitContents.put("md5Hash", md5Hex);
                    }
                    commitContents.put("numParts", partIndex);
                    commitContents.put("bundleFilename", bundleFilename);
                    // Written as a JSON object with keys numParts, bundleFilename and, when
                    // computed, md5Hash.
                    new ObjectMapper().writeValue(commitFile, commitContents);
                } finally {
                    IOUtils.closeQuietly(is);
                }

                // The commit file goes through transmitFile like any part, under the bundle name
                // plus .commit.
                if (!transmitFile(commitFileName, null, commitFile)) {
                    throw new RuntimeException("Failed to upload commit file");
                }
            } finally {
                FileUtils.deleteQuietly(commitFile);
            }
        } else {
            throw new RuntimeException("Failed to upload bundle");
        }
    }

    /**
     * Accepts the server only when the first peer certificate is X.509 and the first CN returned
     * by getRdns() equals the requested hostname or the fixed wildcard text below; every other
     * case, including any exception, logs and returns false.
     */
    private static class CopsHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession sslSession) {
            try {
                Certificate[] peerCertificates = sslSession.getPeerCertificates();
                if (peerCertificates.length > 0 &&
                        peerCertificates[0] instanceof X509Certificate) {
                    X509Certificate peerCertificate = (X509Certificate) peerCertificates[0];
                    X500Principal subject = peerCertificate.getSubjectX500Principal();
                    String name = subject.getName();
                    LdapName dn = new LdapName(name);
                    String cn = null;
                    for (Rdn rdn : dn.getRdns()) {
                        if (rdn.getType().equalsIgnoreCase("CN")) {
                            cn = rdn.getValue().toString();
                            break;
                        }
                    }
                    if (cn != null) {
                        // Check common name against hostname or the vendor wildcard name
                        if (cn.equals(hostname) || cn.equals("*.support.example")) {
                            return true;
                        }
                    } else {
                        LOG.error("Failed to verify COPS server: " +
                                "Bad subject " + name);
                    }
                } else {
                    LOG.error("Failed to verify COPS server: " +
                            "No peer x509 certificate");
                }
            } catch (Exception e) {
                LOG.error("Failed to verify COPS server: ", e);
            }
            return false;
        }
    }

    /**
     * An entity whose content is retrieved from a file.
     */
    public static class ReportingFileEntity extends AbstractHttpEntity implements Cloneable {
        protected final File file;
        protected boolean usingProxy = false;

        protected long current = 0;

        /**
         * Creates a new entity with a specified content type.
         *
         * @param file        the file to be used in this entity
         * @param contentType the content type of this entity
         * @throws IllegalArgumentException if the file is null
         * @deprecated Use {@link #ReportingFileEntity(File, ContentType)}
         */
        @Deprecated
        public ReportingFileEntity(final File file, final String contentType) {
            super();
            this.file = Args.notNull(file, "File");
            setContentType(contentType);
        }

        public ReportingFileEntity(final File file, final ContentType contentType) {
            super();
            this.file = Args.notNull(file, "File");
            if (contentType != null) {
                setContentType(contentType.toString());
            }
        }

        /**
         * Used by transmitFile; no content type is set.
         */
        public ReportingFileEntity(final File file, final boolean usingProxy) {
            super();
            this.usingProxy = usingProxy;
            this.file = Args.notNull(file, "File");
        }

        @Override
        public boolean isRepeatable() {
            // Repeatable because every writeTo opens a new stream on the file, so the client can
            // send the body again.
            return true;
        }

        @Override
        public long getContentLength() {
            return this.file.length();
        }

        @Override
        public InputStream getContent() throws IOException {
            current = 0;
            return new FileInputStream(this.file);
        }

        @Override
        public void writeTo(final OutputStream outstream) throws IOException {
            Args.notNull(outstream, "Output stream");
            final InputStream instream = new FileInputStream(this.file);
            current = 0;
            try {
                final byte[] tmp = new byte[4096];
                int l;
                while ((l = instream.read(tmp)) != -1) {
                    // Progress is reported before each chunk is written, already counting that
                    // chunk's bytes.
                    current += l;
                    reportProgress(current);
                    outstream.write(tmp, 0, l);
                }
                outstream.flush();

                // Rounded to two decimals, this equals 100 only once the whole file has been
                // written, so the proxy message appears after the final flush.
                double percentFinished = 100.0 * current / file.length();
                if (usingProxy && (double) Math.round(percentFinished * 100) / 100 == 100) {
                    LOG.info("\nFile successfully transferred to proxy, waiting for response.");
                }
            } finally {
                instream.close();
            }
        }

        @Override
        public boolean isStreaming() {
            return false;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        /**
         * Draws a 25-cell bar on stdout, each cell worth 4 percent: cells below percent/4 get =, a
         * cell exactly equal to percent/4 gets >, the rest stay blank. E.g. 48% gives twelve =
         * then > then twelve spaces, while 50% gives thirteen = and no >. The percentage, rounded
         * to two places, and the file name, cut to 25 characters plus ... when longer than 50, go
         * to the debug log.
         */
        public void reportProgress(Long current) {
            double percentFinished = 100.0 * current / file.length();
            // The carriage return moves to the start of the line so each call overwrites the
            // previous bar.
            System.out.print("\r|");

            for (int i = 0; i < 25; i++) {
                if (i < percentFinished / 4) {
                    System.out.print("=");
                } else if (i == percentFinished / 4) {
                    System.out.print(">");
                } else {
                    System.out.print(" ");
                }
            }

            LOG.debug("|" + (double) Math.round(percentFinished * 100) / 100 + "% Transferring "
                    + (file.getName().length() > 50 ? file.getName().substring(0, 25) + "..." : file.getName()));
        }
    }

}
