/*
 * Asks the current leader server to resynchronize remote parcel repositories when the expired
 * servers include the old leader. It sends a blocking HTTP GET to the leader's synchronizeRepos
 * path. The leader's host name comes from a read-only database lookup. Whether TLS is enabled
 * picks the scheme, the port and whether a custom SSL context is built.
 */
package com.wellerix.parcel.components;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbCmServer;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.ArtifactDownloaderHelper;
import com.wellerix.server.cmf.components.CmServerStateSynchronizer;

import io.netty.handler.ssl.SslContext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.AsyncHttpClientConfig;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.Request;
import org.asynchttpclient.RequestBuilder;
import org.asynchttpclient.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * In HA mode, when the old leader scm server expires, asks the current
 * leader to synchronize the remote parcel repositories.
 */
@Component
public class ParcelRemoteSynchronizeRequester implements CmServerStateSynchronizer.CmServerExpiryListener {

    private static final Logger LOG = LoggerFactory.getLogger(ParcelRemoteSynchronizeRequester.class);

    private final EntityManagerFactory emf;
    private final CmServerStateSynchronizer sss;

    @Autowired
    public ParcelRemoteSynchronizeRequester(EntityManagerFactory emf, CmServerStateSynchronizer sss) {
        this.emf = emf;
        this.sss = sss;
        // Outside HA mode the listener is never registered, so onExpired is not called by the
        // synchronizer.
        if (Constants.SCM_HA_MODE) {
            sss.addExpiryListener(this);
        }
    }

    @Override
    public void onExpired(List<DbCmServer> expiredCmServers, String oldLeader) {
        for (DbCmServer expired : expiredCmServers) {
            // At most one request is sent per notification, even if the old leader id were listed
            // more than once.
            if (expired.getCmServerId().equals(oldLeader)) {
                synchronizeRepos();
                break;
            }
        }
    }

    private void synchronizeRepos()  {
        boolean ssl = ProductState.Feature.AUTO_TLS.isEnabled();
        final URL endpoint = buildEndpointUrl(ssl);
        final HttpStatus status = requestGet(endpoint, ssl);
        // A non-OK status is logged and otherwise ignored. Transport errors from requestGet
        // surface as RuntimeException to the caller of onExpired.
        if (!HttpStatus.OK.equals(status)) {
            LOG.error("Failed to send Parcel-Synchronize-Repos request :" + status);
            return;
        }
        LOG.info("Sent synchronizeRepo request");
    }

    private HttpStatus requestGet(URL endpoint, boolean ssl) {
        // 5 seconds becomes 5000 ms, narrowed to int for the client's timeout setters.
        final int TIMEOUT = Long.valueOf(TimeUnit.SECONDS.toMillis(5)).intValue();
        final AsyncHttpClientConfig config = new DefaultAsyncHttpClientConfig.Builder()
                .setKeepAlive(false)
                .setConnectTimeout(TIMEOUT)
                .setRequestTimeout(TIMEOUT)
                .setMaxConnectionsPerHost(5)
                .setMaxRequestRetry(5)
                .setFollowRedirect(true)
                .setSslContext(ssl ? getSslSocketFactory() : null)
                .build();

        final Request request = new RequestBuilder("GET")
                .setUrl(endpoint.toString()).build();

        // A new client is built and closed for each request, and get() blocks the expiry callback
        // until the response or a failure arrives.
        try (AsyncHttpClient client = Dsl.asyncHttpClient(config)) {
            Response response = client.executeRequest(request).get();
            // Spring's HttpStatus.valueOf throws IllegalArgumentException for a status code it
            // does not define.
            return HttpStatus.valueOf(response.getStatusCode());
        } catch (ExecutionException | InterruptedException | IOException e) {
            LOG.error("Failed to send request: " + e);
            throw new RuntimeException(e);
        }
    }

    private URL buildEndpointUrl(boolean ssl) {
        String leaderEndpoint;

        try (CmfEntityManager cmfEm = new CmfEntityManager(emf)) {
            // The transaction only reads the leader record and is never committed.
            cmfEm.beginForRollbackAndReadonly();
            leaderEndpoint = sss.getLeaderServer(cmfEm).getName();
        }

        try {
            return new URL(ssl ? "https" : "http",
                    leaderEndpoint,
                    ssl ? 7183 : 7180,
                    "/cmf/parcel/synchronizeRepos");
        } catch (MalformedURLException e1) {
            throw new RuntimeException(e1);
        }
    }

    private SslContext getSslSocketFactory() {
        try (CmfEntityManager cmfEm = new CmfEntityManager(emf)) {
            cmfEm.beginForRollbackAndReadonly();
            ArtifactDownloaderHelper helper = new ArtifactDownloaderHelper();
            return helper.getCustomSslContext(cmfEm);
        }
    }

}
