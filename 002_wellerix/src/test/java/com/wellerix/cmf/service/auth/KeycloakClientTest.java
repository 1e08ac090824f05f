/*
 * Integration tests for KeycloakClient against a live Keycloak server. setUp builds one shared
 * client, creates a realm with a random 128-character name from a JSON resource, and checks that
 * the realm exists. tearDown deletes the realm, checks that it is gone, and closes the client. The
 * tests add clients, client roles, secrets and users in that realm, and one test works in the
 * master realm. Users are deleted in finally blocks so that leftovers do not break later runs.
 */
package com.wellerix.cmf.service.auth;

import com.wellerix.cmf.service.config.ConfigGeneratorHelpers;
import com.wellerix.enterprise.crypto.RandomUtils;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

/**
 * The whole class is skipped by default because it needs a reachable Keycloak server at the host
 * and port set in setUp.
 */
@Ignore
public class KeycloakClientTest {
    private static final String MASTER = "master";
    private static final String ADMIN_USER = "adminuser";
    private static final String NORMAL_USER ="normaluser";


    private static String realm = null;
    private static KeycloakClient kc = null;

    @BeforeClass
    public static void setUp() throws KeycloakClientException {
        String realmContent = ConfigGeneratorHelpers.loadFileToString("/com/wellerix/cmf/service/config/auth/initial-realm.json");
        kc = new KeycloakClient.Builder()
                .setPort(7193)
                .setHostname("keycloak-host.example")
                .setUseHttps(false)
                .setUsername("<username>")
                .setPassword("<password>")
                .build();

        // A random realm name, checked absent before creation, keeps this run from clashing with a
        // realm already on the server.
        realm = RandomUtils.getRandomPassword(128);

        Assert.assertFalse( kc.realmExists(realm) ); // Start with an empty realm

        kc.makeRealm(realm, realmContent);

        Assert.assertTrue( kc.realmExists(realm) );  // Have to manually verify if the realm persisted
    }

    @AfterClass
    public static void tearDown() throws Exception  {
        // Fails early if setUp never built the client.
        Assert.assertNotNull(kc);
        Assert.assertTrue( kc.realmExists(realm) );

        kc.deleteRealm(realm);

        Assert.assertFalse( kc.realmExists(realm) );

        kc.close();
    }

    /**
     * Looks the user up by name and deletes it if found. KeycloakClientException is swallowed so
     * that cleanup cannot hide the test's own failure, and a null id means nothing is deleted.
     */
    private void reallyDeleteUser(String realm, String username) {
        try {
            String userId = kc.getUserIdByName(realm, username);
            if (userId != null ) {
                kc.deleteUser(realm, userId);
            }
        } catch (KeycloakClientException e) {
        }
    }

    @Test
    public void testExport() throws KeycloakClientException {
        String export = kc.exportRealm(realm);
        Assert.assertTrue(export.contains(realm));
    }

    @Test
    public void testAddClient() throws KeycloakClientException{
        String client = RandomUtils.getRandomPassword(128);
        // addClient returns an id that is used for lookups, while the random client name is what
        // appears in the returned JSON.
        String clientId = kc.addClient(realm,client);
        String clientJson = kc.getClient(realm, clientId);
        Assert.assertTrue(clientJson.contains(client));
    }

    @Test
    public void testClientSecret() throws KeycloakClientException {
        String client = RandomUtils.getRandomPassword(128);
        String clientId = kc.addClient(realm,client);
        String secret = kc.getSecret(realm, clientId);
        Assert.assertNotNull(secret);
        // genSecret must issue a new secret that differs from the one getSecret returned.
        String secret2 = kc.genSecret(realm, clientId);
        Assert.assertNotNull(secret2);
        Assert.assertNotEquals(secret, secret2);
    }

    @Test
    public void testAddClientRole() throws KeycloakClientException {
        String client = RandomUtils.getRandomPassword(128);
        String clientId = kc.addClient(realm,client);
        kc.addClientRole(realm, clientId, "Super", "Useful description");
        String clientRoleJson = kc.getClientRole(realm, clientId, "Super");
        Assert.assertTrue(clientRoleJson.contains("Super"));
        Assert.assertTrue(clientRoleJson.contains("Useful"));
    }

    @Test
    public void testCreateAdminUserMasterRealm() throws KeycloakClientException {
        String userId = null;
        try {
            userId = kc.createAdminUser(MASTER, ADMIN_USER, "adminuser");
            String info = kc.userInfo(MASTER, userId);
            Assert.assertTrue(info.contains(ADMIN_USER));

            String rr = kc.getUserRolesAvailable(MASTER, userId);
            // The admin user created in the master realm is expected to have no available roles,
            // so the result is an empty JSON array.
            Assert.assertEquals("[]", rr);
        } finally {
            if (userId != null) {
                kc.deleteUser(MASTER, userId);
            } else {
                // Creation failed, e.g. because the user is left over from an
                // earlier run, so try to delete the user by name
                reallyDeleteUser(MASTER, ADMIN_USER);
            }
        }

        // After deletion, userInfo must throw. Reaching Assert.fail means the user still exists.
        try {
            kc.userInfo(MASTER, userId);
            Assert.fail("Undead user lives!");
        } catch(KeycloakClientException e) {
            // pass
        }
    }

    @Test
    public void testCreateAdminUser() throws KeycloakClientException {
        String userId = null;
        String clientId = null;
        try {
            userId = kc.createAdminUser(realm, ADMIN_USER, "adminuser");
            String info = kc.userInfo(realm, userId);
            Assert.assertTrue(info.contains(ADMIN_USER));
            clientId = kc.addClient(realm, RandomUtils.getRandomPassword(128));
            kc.addClientRole(realm, clientId, "Hello", "World");
            kc.addUserClientRole(realm, userId, clientId, "Hello");
            String userClientRoles = kc.getUserClientRoles(realm, userId, clientId);
            Assert.assertTrue(userClientRoles.contains("Hello"));
        } finally {
            // The user is always deleted here. The client is deleted only after the try block
            // completes, and must then be gone.
            kc.deleteUser(realm, userId);
        }

        kc.deleteClient(realm, clientId);
        try {
           kc.getClient(realm, clientId);
            Assert.fail("Undead client lives!");
        } catch(KeycloakClientException e) {
            // success
        }

    }

    @Test
    public void testCreateNormalUser() throws KeycloakClientException {
        String userId = null;
        try {
            userId = kc.createUser(realm, NORMAL_USER, "normaluser");
            String info = kc.userInfo(realm, userId);
            Assert.assertTrue(info.contains(NORMAL_USER));
            String rr = kc.getUserRolesAvailable(realm, userId);
            // Unlike the master-realm admin, a normal user in the test realm must have some
            // available roles.
            Assert.assertNotEquals("[]", rr);
        } finally {
            kc.deleteUser(realm, userId);
        }

        try {
            kc.userInfo(realm, userId);
            Assert.fail("Undead user lives!");
        } catch(KeycloakClientException e) {
            // success
        }
    }

    @Test
    public void testUserSearch() throws KeycloakClientException {
        // Only checks that both users can be created. Both are removed by name in the finally
        // block whether or not creation succeeded.
        try {
            kc.createUser(realm, "afoob", "afoob");
            kc.createUser(realm, "foo", "foo");
        } finally {
            // Delete by name, since the user ids are not known if creation fails
            reallyDeleteUser(realm, "afoob");
            reallyDeleteUser(realm, "foo");
        }
    }
}
