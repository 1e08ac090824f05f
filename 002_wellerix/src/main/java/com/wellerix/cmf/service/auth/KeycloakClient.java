/*
 * Drives the authentication server's admin REST interface with Apache HttpClient and Jackson. The
 * Builder collects host, port, scheme, login and truststore, then creates the HTTP client, forms
 * the base URI and logs in before handing out an instance. Each public method builds its URL
 * through admin(), sends it through send() and reads the JSON answer with parse(). send() attaches
 * the current token and, after a 401, logs in again and repeats the request once. The token field
 * is the one piece of state that changes, set by login() and read by every request. Callers must
 * call close() when done to release the HTTP client.
 */
package com.wellerix.cmf.service.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * Client of the authentication server's admin REST interface. {@link Builder#build()} logs in
 * to the master realm with the given user through the admin-cli client; every later call sends
 * the bearer token, and logs in again once when the server answers 401 (token expired).
 * Ids returned and taken are the server's internal ids, not the client or user names.
 */
public class KeycloakClient {
  private static final String MASTER_REALM = "master";
  private static final String REALM_MANAGEMENT_CLIENT = "realm-management";
  private static final String REALM_ADMIN_ROLE = "realm-admin";
  /**
   * One Jackson mapper is shared by all instances, both to parse answers and to create request
   * nodes.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final CloseableHttpClient http;
  private final URI uri;
  private final String username;
  private final String password;
  private final String truststore;
  private final String trustpass;
  /**
   * Set by login() and replaced there whenever send() logs in again after a 401. build() logs in
   * before returning, so it is set before any other call.
   */
  private String token;

  /**
   * Only Builder.build() calls this constructor, and it logs in right afterwards.
   */
  private KeycloakClient(CloseableHttpClient http, URI uri, String username, String password,
      String truststore, String trustpass) {
    this.http = http;
    this.uri = uri;
    this.username = username;
    this.password = password;
    this.truststore = truststore;
    this.trustpass = trustpass;
  }

  /**
   * Fields left unset keep Java's defaults (null, 0, false) and are used as they are when building
   * the URI and the login form.
   */
  public static class Builder {
    private String hostname;
    private long port;
    private boolean useHttps;
    private String username;
    private String password;
    private String truststore;
    private String trustpass;

    public Builder setHostname(String hostname) {
      this.hostname = hostname;
      return this;
    }

    public Builder setPort(long port) {
      this.port = port;
      return this;
    }

    public Builder setUseHttps(boolean useHttps) {
      this.useHttps = useHttps;
      return this;
    }

    public Builder setUsername(String username) {
      this.username = username;
      return this;
    }

    public Builder setPassword(String password) {
      this.password = password;
      return this;
    }

    public Builder setTruststore(String truststore) {
      this.truststore = truststore;
      return this;
    }

    public Builder setTrustpass(String trustpass) {
      this.trustpass = trustpass;
      return this;
    }

    /** Builds the client and logs in; fails when the server cannot be reached or refuses. */
    public KeycloakClient build() throws KeycloakClientException {
      // useSystemProperties makes the JVM's proxy and SSL system properties apply, unless an SSL
      // context is set below.
      HttpClientBuilder hb = HttpClientBuilder.create().useSystemProperties();
      // A custom trust store is loaded only for HTTPS with a non-empty path. Otherwise the system
      // properties and default trust decide.
      if (useHttps && truststore != null && !truststore.isEmpty()) {
        try {
          // A null trustpass is passed on as a null password to loadTrustMaterial.
          SSLContext ssl = SSLContexts.custom().loadTrustMaterial(new File(truststore),
              trustpass == null ? null : trustpass.toCharArray()).build();
          hb.setSSLContext(ssl);
        } catch (Exception e) {
          throw new KeycloakClientException("Cannot load truststore " + truststore, e);
        }
      }
      URI uri = URI.create((useHttps ? "https" : "http") + "://" + hostname + ":" + port + "/auth");
      KeycloakClient kc = new KeycloakClient(hb.build(), uri, username, password, truststore,
          trustpass);
      // A failed login closes the new HTTP client before rethrowing, so a client that was never
      // returned holds no connections.
      try {
        kc.login();
      } catch (KeycloakClientException e) {
        kc.close();
        throw e;
      }
      return kc;
    }
  }

  /** The server's base URL, e.g. https://host:port/auth. */
  public URI getURI() {
    return uri;
  }

  /**
   * These return the values given to the Builder, which may be null.
   */
  public String getTruststore() {
    return truststore;
  }

  public String getTrustpass() {
    return trustpass;
  }

  private void login() throws KeycloakClientException {
    // The token is always fetched from the master realm, whichever realm later calls target.
    HttpPost post = new HttpPost(uri + "/realms/" + MASTER_REALM
        + "/protocol/openid-connect/token");
    // The login is a password grant through the admin-cli client, sent as a UTF-8 form.
    post.setEntity(new UrlEncodedFormEntity(ImmutableList.<NameValuePair>of(
        new BasicNameValuePair("grant_type", "password"),
        new BasicNameValuePair("client_id", "admin-cli"),
        new BasicNameValuePair("username", username),
        new BasicNameValuePair("password", password)), StandardCharsets.UTF_8));
    try (CloseableHttpResponse resp = http.execute(post)) {
      int status = resp.getStatusLine().getStatusCode();
      // The body is read before the status check, which also consumes the entity.
      String body = resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity());
      if (status != HttpStatus.SC_OK) {
        throw new KeycloakClientException("Login as " + username + " failed: HTTP " + status);
      }
      // The token is taken from the "access_token" field of the JSON answer. A 200 answer without
      // that field still fails.
      JsonNode at = MAPPER.readTree(body).get("access_token");
      if (at == null) {
        throw new KeycloakClientException("Login as " + username + " returned no token");
      }
      token = at.asText();
    } catch (IOException e) {
      throw new KeycloakClientException("Cannot reach " + uri, e);
    }
  }

  /** Status, body and Location header of one answer. */
  private static final class Reply {
    final int status;
    final String body;
    final String location;

    Reply(int status, String body, String location) {
      this.status = status;
      this.body = body;
      this.location = location;
    }
  }

  private Reply send(HttpRequestBase req) throws KeycloakClientException {
    // attempt 0 may end in a 401, a new login and another pass. On attempt 1 a 401 falls through
    // to the status check and is thrown, so there is at most one re-login per request.
    for (int attempt = 0; ; attempt++) {
      // The headers are set on every pass because the token may have changed after login().
      // setHeader replaces the previous value instead of adding a second one.
      req.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
      req.setHeader(HttpHeaders.ACCEPT, "application/json");
      try (CloseableHttpResponse resp = http.execute(req)) {
        int status = resp.getStatusLine().getStatusCode();
        String body = resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity());
        if (status == HttpStatus.SC_UNAUTHORIZED && attempt == 0) {
          login();
          continue;
        }
        // Only 2xx passes: 204 / 100 = 2 is accepted, while 404 / 100 = 4 throws with the status
        // and body in the message.
        if (status / 100 != 2) {
          throw new KeycloakClientException(req.getMethod() + " " + req.getURI()
              + " failed: HTTP " + status + " " + body);
        }
        // Only the first Location header is kept, or null when there is none; createdId() reads it
        // after a create.
        return new Reply(status, body, resp.containsHeader(HttpHeaders.LOCATION)
            ? resp.getFirstHeader(HttpHeaders.LOCATION).getValue() : null);
      } catch (IOException e) {
        // I/O failures are not retried; only a 401 leads to another attempt.
        throw new KeycloakClientException(req.getMethod() + " " + req.getURI() + " failed", e);
      }
    }
  }

  /**
   * A null realm gives the realm list URL ending in /admin/realms. Each path element is appended
   * as an encoded segment.
   */
  private String admin(String realm, String... path) throws KeycloakClientException {
    StringBuilder sb = new StringBuilder(uri.toString()).append("/admin/realms");
    if (realm != null) {
      sb.append('/').append(enc(realm));
    }
    for (String p : path) {
      // A null id, such as one from getUserIdByName() when there is no match, stops the call here
      // instead of building a URL with "null" in it.
      if (p == null) {
        throw new KeycloakClientException("Missing id in request to realm " + realm);
      }
      // An element starting with "?" is appended as is, as a query. The caller must encode its
      // value, as getClientId() and getUserIdByName() do.
      sb.append('/').append(p.startsWith("?") ? p : enc(p));
    }
    return sb.toString();
  }

  private static String enc(String s) {
    try {
      // URLEncoder form-encodes a space as "+", which is turned into "%20" for use in paths and
      // queries; "my realm" becomes "my%20realm". UTF-8 is supported on every Java platform, so
      // the catch does not occur in practice.
      return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private String get(String url) throws KeycloakClientException {
    return send(new HttpGet(url)).body;
  }

  private Reply post(String url, Object json) throws KeycloakClientException {
    HttpPost post = new HttpPost(url);
    // A null json sends the POST with no body, as exportRealm() and genSecret() do. A String is
    // sent as is, and any other object as its toString(), which for Jackson nodes is JSON text.
    if (json != null) {
      String s = json instanceof String ? (String) json : json.toString();
      post.setEntity(new StringEntity(s, ContentType.APPLICATION_JSON));
    }
    return send(post);
  }

  private void delete(String url) throws KeycloakClientException {
    send(new HttpDelete(url));
  }

  private static JsonNode parse(String json) throws KeycloakClientException {
    try {
      return MAPPER.readTree(json);
    } catch (IOException e) {
      throw new KeycloakClientException("Unreadable answer: " + json, e);
    }
  }

  /** The id at the end of the Location header of a create answer. */
  private static String createdId(Reply r) throws KeycloakClientException {
    if (r.location == null) {
      throw new KeycloakClientException("Create answer has no Location");
    }
    // For a Location ending in "/users/abc", this returns "abc".
    return r.location.substring(r.location.lastIndexOf('/') + 1);
  }

  // ---- realms

  public boolean realmExists(String realm) throws KeycloakClientException {
    // All realms are listed and compared by their "realm" field. path() gives an empty text for
    // entries without that field instead of failing.
    for (JsonNode r : parse(get(admin(null)))) {
      if (realm.equals(r.path("realm").asText())) {
        return true;
      }
    }
    return false;
  }

  /** Imports the given realm representation under the given realm name. */
  public void makeRealm(String realm, String realmContent) throws KeycloakClientException {
    JsonNode node = parse(realmContent);
    if (!(node instanceof ObjectNode)) {
      throw new KeycloakClientException("Realm content is not a JSON object");
    }
    ObjectNode o = (ObjectNode) node;
    // The realm name in the content is overwritten with the given name. The id is replaced only
    // when the content already has one.
    o.put("realm", realm);
    if (o.has("id")) {
      o.put("id", realm);
    }
    post(admin(null), o);
  }

  public void deleteRealm(String realm) throws KeycloakClientException {
    delete(admin(realm));
  }

  public String exportRealm(String realm) throws KeycloakClientException {
    // The export is a POST without a body; the answer body, the realm JSON, is returned as it is.
    return post(admin(realm, "partial-export"), null).body;
  }

  // ---- clients

  /** Adds a confidential client with the given client name; returns its id. */
  public String addClient(String realm, String clientName) throws KeycloakClientException {
    // The client is confidential, authenticates with a client secret, and allows any redirect URI
    // ("*").
    ObjectNode c = MAPPER.createObjectNode();
    c.put("clientId", clientName);
    c.put("enabled", true);
    c.put("publicClient", false);
    c.put("clientAuthenticatorType", "client-secret");
    c.putArray("redirectUris").add("*");
    return createdId(post(admin(realm, "clients"), c));
  }

  public String getClient(String realm, String clientId) throws KeycloakClientException {
    return get(admin(realm, "clients", clientId));
  }

  /** The id of the client with the given client name. */
  public String getClientId(String realm, String clientName) throws KeycloakClientException {
    // The server is asked with a clientId query, and the loop keeps only an entry whose clientId
    // matches exactly. With no match, it throws instead of returning null.
    for (JsonNode c : parse(get(admin(realm, "clients", "?clientId=" + enc(clientName))))) {
      if (clientName.equals(c.path("clientId").asText())) {
        return c.path("id").asText();
      }
    }
    throw new KeycloakClientException("No client " + clientName + " in realm " + realm);
  }

  public void deleteClient(String realm, String clientId) throws KeycloakClientException {
    delete(admin(realm, "clients", clientId));
  }

  public String getSecret(String realm, String clientId) throws KeycloakClientException {
    // If the answer has no "value" field, this returns the empty string.
    return parse(get(admin(realm, "clients", clientId, "client-secret"))).path("value").asText();
  }

  /** Generates a new secret for the client and returns it. */
  public String genSecret(String realm, String clientId) throws KeycloakClientException {
    // The POST has no body, and the new secret is read from the "value" field of the answer.
    return parse(post(admin(realm, "clients", clientId, "client-secret"), null).body)
        .path("value").asText();
  }

  public void addClientRole(String realm, String clientId, String roleName, String description)
      throws KeycloakClientException {
    ObjectNode r = MAPPER.createObjectNode();
    r.put("name", roleName);
    r.put("description", description);
    post(admin(realm, "clients", clientId, "roles"), r);
  }

  public String getClientRole(String realm, String clientId, String roleName)
      throws KeycloakClientException {
    return get(admin(realm, "clients", clientId, "roles", roleName));
  }

  // ---- users

  /** Creates an enabled user with a permanent password; returns the user's id. */
  public String createUser(String realm, String username, String password)
      throws KeycloakClientException {
    ObjectNode u = MAPPER.createObjectNode();
    u.put("username", username);
    u.put("enabled", true);
    // The user gets one password credential, and temporary=false means no password change is asked
    // at first login.
    ObjectNode cred = u.putArray("credentials").addObject();
    cred.put("type", "password");
    cred.put("value", password);
    cred.put("temporary", false);
    return createdId(post(admin(realm, "users"), u));
  }

  /**
   * Creates a user holding every realm role of the realm and, outside the master realm, the
   * realm-admin role of the realm-management client; returns the user's id.
   */
  public String createAdminUser(String realm, String username, String password)
      throws KeycloakClientException {
    // The steps run in order without rollback: if a later one fails, the user created here
    // remains.
    String userId = createUser(realm, username, password);
    // The roles not yet mapped to the new user are all realm roles it could get. This JSON array
    // is posted back unchanged, as a string, to grant them, and an empty array skips that call.
    String available = getUserRolesAvailable(realm, userId);
    if (parse(available).size() > 0) {
      post(admin(realm, "users", userId, "role-mappings", "realm"), available);
    }
    // The master realm has no realm-management client, so the realm-admin client role is added
    // only in other realms.
    if (!MASTER_REALM.equals(realm)) {
      addUserClientRole(realm, userId, getClientId(realm, REALM_MANAGEMENT_CLIENT),
          REALM_ADMIN_ROLE);
    }
    return userId;
  }

  /** The id of the user with exactly the given name, or null if there is none. */
  public String getUserIdByName(String realm, String username) throws KeycloakClientException {
    // The name is compared ignoring case, and the first matching entry is returned.
    for (JsonNode u : parse(get(admin(realm, "users", "?username=" + enc(username))))) {
      if (username.equalsIgnoreCase(u.path("username").asText())) {
        return u.path("id").asText();
      }
    }
    return null;
  }

  public String userInfo(String realm, String userId) throws KeycloakClientException {
    return get(admin(realm, "users", userId));
  }

  public void deleteUser(String realm, String userId) throws KeycloakClientException {
    delete(admin(realm, "users", userId));
  }

  /** JSON array of the realm roles that could still be given to the user. */
  public String getUserRolesAvailable(String realm, String userId)
      throws KeycloakClientException {
    return get(admin(realm, "users", userId, "role-mappings", "realm", "available"));
  }

  public void addUserClientRole(String realm, String userId, String clientId, String roleName)
      throws KeycloakClientException {
    ArrayNode roles = MAPPER.createArrayNode();
    // The mapping call takes full role objects, so the role is fetched by name and wrapped in a
    // one-element array.
    roles.add(parse(getClientRole(realm, clientId, roleName)));
    post(admin(realm, "users", userId, "role-mappings", "clients", clientId), roles);
  }

  public String getUserClientRoles(String realm, String userId, String clientId)
      throws KeycloakClientException {
    return get(admin(realm, "users", userId, "role-mappings", "clients", clientId));
  }

  /** Releases the connections; the client cannot be used afterwards. */
  public void close() {
    // An IOException from closing is ignored, so close() never throws.
    try {
      http.close();
    } catch (IOException e) {
      // nothing left to release
    }
  }
}
