/*
 * Exercises reading, updating and deleting the configs of external accounts through the version 16
 * external accounts resource. Before each test, prepare creates an AWS access key account named
 * test1 whose access key is foo and whose secret key is bar, and tearDown cleans the database
 * afterwards. Two Guava predicates pick the access key and secret key configs out of a config list
 * by template name. Other tests add an IAM roles account with no configs, try a name containing a
 * special character, or read through a DAO proxy bound to a ROLE_USER user to check that stored
 * key values are not returned as they are.
 */
package com.wellerix.api.v16.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.ExternalAccountsManagerDao;
import com.wellerix.api.dao.impl.ExternalAccountsManagerDaoImpl;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiExternalAccount;
import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.components.CurrentUserManagerMock;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.InternalServerErrorException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class ExternalAccountsResourceV16ImplTests extends ApiBaseTest {

  private static final String FOO = "foo";

  private static final String BAR = "bar";

  /**
   * Configs are matched by template name, so these two constants are the names that the key
   * entries carry.
   */
  private static final String AWS_SECRET_KEY = ExternalAccountParams.AWS_SECRET_KEY.getTemplateName();

  private static final String AWS_ACCESS_KEY = ExternalAccountParams.AWS_ACCESS_KEY.getTemplateName();

  private static final String TEST_ACCOUNT_NAME = "test1";

  private static final String TEST_IAM_ACCOUNT_NAME = "test_iam_1";


  /**
   * Used with Iterables.find. The two-argument form throws when nothing matches, while the
   * three-argument form returns its default, here null.
   */
  private static final Predicate<ApiConfig> AWS_ACCESS_KEY_FILTER = new Predicate<ApiConfig>() {
    @Override
    public boolean apply(ApiConfig input) {
      return AWS_ACCESS_KEY.equals(input.getName());
    }
  };

  private static final Predicate<ApiConfig> AWS_SECRET_KEY_FILTER = new Predicate<ApiConfig>() {
    @Override
    public boolean apply(ApiConfig input) {
      return AWS_SECRET_KEY.equals(input.getName());
    }
  };

  /**
   * Set by prepare before each test and nulled in tearDown; it is the resource that getProxy
   * returns.
   */
  private ExternalAccountsResourceV16Impl proxy;

  private ExternalAccountsResourceV16Impl getProxy() {
    return ((RootResourceV16Impl)getRootProxy().getRootV16()).getExternalAccountsResource();
  }

  @Before
  public void prepare() {
    proxy = createTestAccount();
  }

  @After
  public void tearDown() {
    proxy = null;
    cleanDatabase();
  }

  @Test
  public void testReadConfig() throws IOException {

    ApiExternalAccount account = proxy.readAccount(TEST_ACCOUNT_NAME, DataView.SUMMARY);
    ApiConfigList configs = proxy.readConfig(TEST_ACCOUNT_NAME, DataView.SUMMARY);
    Assert.assertFalse(configs.getConfigs().isEmpty());
    // The separately read config list must include every config embedded in the account's summary
    // view, so the two reads agree.
    Assert.assertTrue(configs.getConfigs().containsAll(account.getAccountConfigs().getConfigs()));
  }

  @Test
  public void testReadIAMConfig() throws IOException {
    // The IAM roles account has an empty config list, so neither key config should appear, even in
    // the FULL view.
    createIAMTestAccount(proxy);
    List<ApiConfig> configs = proxy.readConfig(TEST_IAM_ACCOUNT_NAME, DataView.FULL).getConfigs();
    ApiConfig config = Iterables.find(configs, AWS_ACCESS_KEY_FILTER, null);
    Assert.assertNull(config);
    config = Iterables.find(configs, AWS_SECRET_KEY_FILTER, null);
    Assert.assertNull(config);
  }

  @Test
  public void testReadOnlyConfigFullView() throws IOException {
    // Spying on the shared data provider replaces only getCurrentUserManager, here with an
    // authenticated ROLE_USER user.
    final ServiceDataProvider mockSdp = Mockito.spy(sdp);
    CurrentUserManagerMock um = new CurrentUserManagerMock();
    um.setAuthenticated(true);
    um.setUserRole(UserRole.ROLE_USER);
    Mockito.when(mockSdp.getCurrentUserManager()).thenReturn(um);
    // Building the DAO proxy from the spied provider makes this read run as that ROLE_USER user.
    final ExternalAccountsManagerDao externalAccountDao = (ExternalAccountsManagerDao)
        new ExternalAccountsManagerDaoImpl(ScmDAOFactory.getSingleton())
            .createProxy(mockSdp);
    ApiExternalAccount account = externalAccountDao
        .readAccount(TEST_ACCOUNT_NAME, DataView.FULL);
    ApiConfigList configs = account.getAccountConfigs();
    ApiConfig config = Iterables.find(configs, AWS_ACCESS_KEY_FILTER);
    Assert.assertNotNull(config);
    // Both key configs are present, but their values differ from the stored foo and bar, so this
    // reader does not get the stored values in the FULL view.
    Assert.assertNotEquals(FOO, config.getValue());

    config = Iterables.find(configs, AWS_SECRET_KEY_FILTER);
    Assert.assertNotNull(config);
    Assert.assertNotEquals(BAR, config.getValue());
  }


  @Test
  public void testUpdateConfig() throws IOException {
    // Only the access key is sent, with value foo1 (FOO + 1). The secret key is left out of the
    // list and must keep its value bar.
    proxy.updateConfig(TEST_ACCOUNT_NAME,
        new ApiConfigList(Lists.newArrayList(new ApiConfig(AWS_ACCESS_KEY, FOO + 1))),
        "updated by testUpdateConfig");

    ApiExternalAccount account = proxy.readAccount(TEST_ACCOUNT_NAME, DataView.SUMMARY);
    List<ApiConfig> configs = account.getAccountConfigs().getConfigs();
    ApiConfig config = Iterables.find(configs, AWS_ACCESS_KEY_FILTER);
    Assert.assertNotNull(config);
    Assert.assertEquals(FOO + 1, config.getValue());

    config = Iterables.find(configs, AWS_SECRET_KEY_FILTER);
    Assert.assertNotNull(config);
    Assert.assertEquals(BAR, config.getValue());
  }

  /**
   * The @ in the name makes creation fail, which surfaces as an InternalServerErrorException.
   */
  @Test(expected = InternalServerErrorException.class)
  public void testSpecialCharInName() {
    createAccount(proxy, "test@", "test");
  }

  @Test
  public void testDeleteConfig() throws IOException {
    // A null value removes the access key config instead of storing null. The secret key is absent
    // from the update and stays bar.
    proxy.updateConfig(TEST_ACCOUNT_NAME,
        new ApiConfigList(Lists.newArrayList(new ApiConfig(AWS_ACCESS_KEY, null))),
        "deleted by testDeleteConfig");

    ApiExternalAccount account = proxy.readAccount(TEST_ACCOUNT_NAME, DataView.SUMMARY);
    List<ApiConfig> configs = account.getAccountConfigs().getConfigs();
    ApiConfig config = Iterables.find(configs, AWS_ACCESS_KEY_FILTER, null);
    Assert.assertNull(config);

    config = Iterables.find(configs, AWS_SECRET_KEY_FILTER);
    Assert.assertNotNull(config);
    Assert.assertEquals(BAR, config.getValue());
  }

  /**
   * Creates test1 with access key foo and secret key bar; because prepare calls it before each
   * test, every test starts with this account.
   */
  private ExternalAccountsResourceV16Impl createTestAccount() {
    ExternalAccountsResourceV16Impl proxy = getProxy();
    createAccount(proxy, TEST_ACCOUNT_NAME, "test1");
    return proxy;
  }

  private ApiExternalAccount createAccount(ExternalAccountsResourceV16Impl proxy,
      String name, String displayName) {
    ApiExternalAccount account = new ApiExternalAccount();
    account.setName(name);
    account.setDisplayName(displayName);
    account.setTypeName(DbExternalAccountType.AWS_ACCESS_KEY_AUTH.name());
    account.setAccountConfigs(
        new ApiConfigList(
            Lists.newArrayList(
                new ApiConfig(AWS_ACCESS_KEY, FOO),
                new ApiConfig(AWS_SECRET_KEY, BAR))));
    // The returned object is the locally built request, not a copy read back from the server.
    proxy.createAccount(account);
    return account;
  }

  private static ExternalAccountsResourceV16Impl createIAMTestAccount(
      ExternalAccountsResourceV16Impl proxy) {
    ApiExternalAccount account = new ApiExternalAccount();
    account.setName(TEST_IAM_ACCOUNT_NAME);
    account.setDisplayName(TEST_IAM_ACCOUNT_NAME);
    // Unlike createAccount, this uses the AWS_IAM_ROLES_AUTH type and supplies no configs at all.
    account.setTypeName(DbExternalAccountType.AWS_IAM_ROLES_AUTH.name());
    account.setAccountConfigs(new ApiConfigList(Lists.<ApiConfig>newArrayList()));
    proxy.createAccount(account);
    return proxy;
  }
}
