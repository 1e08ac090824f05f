package com.wellerix.api.dao.impl;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyMapOf;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.when;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiExternalAccount;
import com.wellerix.api.model.ApiExternalAccountCategory;
import com.wellerix.api.model.ApiExternalAccountCategoryList;
import com.wellerix.api.model.ApiExternalAccountType;
import com.wellerix.api.model.ApiExternalAccountTypeList;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.externalAccounts.AwsAccessKeyAuthorizationHandler;
import com.wellerix.cmf.externalAccounts.AwsExternalAccountCategoryHandler;
import com.wellerix.cmf.externalAccounts.AwsIamRolesAuthorizationHandler;
import com.wellerix.cmf.externalAccounts.ExternalAccountCategoryHandler;
import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.externalAccounts.ExternalAccountTypeHandler;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountCategory;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.HeartbeatRequester;
import com.wellerix.server.cmf.components.OperationsManagerImpl;
import com.wellerix.server.cmf.session.components.SessionServiceImpl;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.Spy;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;

/**
 * Tests for the external accounts manager.
 */
// this class constructs the model with its dependencies replaced by mocks to make
// sure we only test the manager impl.
@RunWith(MockitoJUnitRunner.class)
@Ignore
public class ExternalAccountsManagerDaoTest {

  // this id generator starts from a non-zero number to make sure tests dont make
  // any assumption on the value of the id field of database entities.
  private static final long BASE_ACCOUNT_ID = 100;

  /**
   * Passed to the ApiModelFactory built in setup; it has no stubbing of its own.
   */
  @Mock
  private DAOFactory daoFactory;

  /**
   * Mocked entity manager; setup stubs its finders, persistEntity and deleteEntity so they all
   * work on the accounts map.
   */
  @Mock
  private CmfEntityManager cmfEM;

  /**
   * In-memory entity store keyed by account name, shared by every stubbed answer in setup; a new
   * map is built for each test instance.
   */
  private Map<String, DbExternalAccount> accounts = Maps.newHashMap();

  /**
   * The spy wraps a real manager, so its real methods run, while setup assigns its collaborator
   * fields directly.
   */
  @InjectMocks
  @Spy
  private ExternalAccountsManagerDaoImpl manager;

  /**
   * Incremented by the persistEntity answer before each assignment, so the first persisted account
   * gets id 101, the next 102.
   */
  private long accountIdGenerator = BASE_ACCOUNT_ID;

  /**
   * Its before and after calls bracket each test in setup and teardown.
   */
  private AppContextTestUtil util = new AppContextTestUtil();

  @Before
  public void setup() throws Exception {
    // Must run before the registry below is populated, because addParamSpecBeans on the same
    // helper follows it.
    util.before();
    util.addParamSpecBeans();

    // A real registry is filled from the mocked data provider, so the handlers the manager queries
    // are real handler objects.
    ServiceHandlerRegistry shr = new ServiceHandlerRegistry();
    ServiceDataProvider sdp = MockUtil.mockSdpWith(shr);
    shr.populate(sdp);
    manager.sdp = sdp;
    CurrentUserManager cum = Mockito.mock(CurrentUserManager.class);
    // Every authority check passes, so no test runs into a permission refusal.
    when(cum.hasAuthority(Mockito.anyString())).thenReturn(true);
    when(sdp.getCurrentUserManager()).thenReturn(cum);
    FeatureManager fm = Mockito.mock(FeatureManager.class);
    // Every feature is reported as enabled; this manager is handed only to the operations manager
    // below.
    Mockito.when(fm.hasFeature(any(ProductState.Feature.class))).
        thenReturn(true);
    manager.cmfEM = cmfEM;

    // The model factory turns database entities into Api objects using the mocked DAO factory and
    // the same data provider.
    manager.modelFactory = new ApiModelFactory(daoFactory, sdp);
    manager.serviceHandlerRegistry = sdp.getServiceHandlerRegistry();
    // A real OperationsManagerImpl wrapped in a spy, so its methods run for real except setConfig,
    // which is stubbed at the end of setup.
    manager.operationsManager = Mockito.spy(
        new OperationsManagerImpl(sdp.getServiceHandlerRegistry(),
            sdp.getUpgradeHandlerRegistry(),
            new EventPublishClientFactory() {
              // Each call returns a fresh mock, so publishing events has no effect.
              @Override
              public EventStorePublishAPI getPublishAPI() {
                return Mockito.mock(EventStorePublishAPI.class);
              }
            },
            Mockito.mock(HeartbeatRequester.class),
            SupportedLocale.ENGLISH,
            Mockito.mock(SessionServiceImpl.class),
            fm, cum, new ShaPasswordEncoder(256)));

    // Linear scan of the store; the first account whose display name matches is returned, or null
    // when none does, and with duplicate display names HashMap order decides which one comes back.
    when(cmfEM.findExternalAccountByDisplayName(Mockito.anyString()))
        .thenAnswer(new Answer<DbExternalAccount>() {
          @Override
          public DbExternalAccount answer(InvocationOnMock invocation)
              throws Throwable {
            String displayName = (String) invocation.getArguments()[0];
            for (DbExternalAccount account : accounts.values()) {
              if (account.getDisplayName().equals(displayName)) {
                return account;
              }
            }
            return null;
          }
        });

    // Same scan by name; because the store is keyed by name, this gives the same result as a
    // direct map lookup.
    when(cmfEM.findExternalAccountByName(Mockito.anyString()))
        .thenAnswer(new Answer<DbExternalAccount>() {
          @Override
          public DbExternalAccount answer(InvocationOnMock invocation)
              throws Throwable {
            String name = (String) invocation.getArguments()[0];
            for (DbExternalAccount account : accounts.values()) {
              if (account.getName().equals(name)) {
                return account;
              }
            }
            return null;
          }
        });

    // Collects every stored account whose type equals the argument; an empty list, not null, when
    // none match.
    when(cmfEM.findExternalAccountsByType(any(DbExternalAccountType.class)))
        .thenAnswer(new Answer<List<DbExternalAccount>>() {
          @Override
          public List<DbExternalAccount> answer(InvocationOnMock invocation)
              throws Throwable {
            DbExternalAccountType type
                = (DbExternalAccountType) invocation.getArguments()[0];
            List<DbExternalAccount> accountsRet = Lists.newLinkedList();
            for (DbExternalAccount account : accounts.values()) {
              if (account.getType().equals(type)) {
                accountsRet.add(account);
              }
            }
            return accountsRet;
          }
        });

    // A new list is built on each call, so callers that change the list do not change the store.
    when(cmfEM.findAllEntities(DbExternalAccount.class))
        .thenAnswer(new Answer<List<DbExternalAccount>>() {
          @Override
          public List<DbExternalAccount> answer(InvocationOnMock invocation)
              throws Throwable {
            return new LinkedList<DbExternalAccount>(accounts.values());
          }
        });

    // All arguments use matchers here because Mockito does not allow mixing matchers with plain
    // values, which is why the class is wrapped in eq.
    when(cmfEM.findAllEntities(eq(DbExternalAccount.class), anyMapOf(String.class,
        Object.class)))
        .thenAnswer(new Answer<List<DbExternalAccount>>() {
          @Override
          public List<DbExternalAccount> answer(InvocationOnMock invocation)
              throws Throwable {
            // NOTE: does not support all the fields.
            List<DbExternalAccount> returnAccounts = Lists.newLinkedList();
            // The filter map is the second argument; an account is kept only if every recognised
            // key matches, so an empty map returns all accounts and any other key never excludes
            // one.
            Map<String, Object> map = (Map<String, Object>) invocation.getArguments()[1];

            for (DbExternalAccount account : accounts.values()) {
              boolean include = true;
              for (Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Each check compares with equals, so for example an id filter of Long 101 only
                // matches an account whose id equals 101 as a Long.
                if (key.equals("id") && !account.getId().equals(value)) {
                  include = false;
                  break;
                }
                if (key.equals("displayName") && !account.getDisplayName().equals(
                    value)) {
                  include = false;
                  break;
                }
                if (key.equals("name") && !account.getName().equals(value)) {
                  include = false;
                  break;
                }
                if (key.equals("type") && !account.getType().equals(value)) {
                  include = false;
                  break;
                }
              }
              if (include) {
                returnAccounts.add(account);
              }
            }
            return returnAccounts;
          }
        });

    // This works because the same map instance is used as the entity storage
    doAnswer(new Answer<Void>() {
      public Void answer(InvocationOnMock invocation) throws Throwable {
        DbExternalAccount account = (DbExternalAccount)invocation.getArguments()[0];
        // The id is assigned before the lookup, so even an update of an existing name uses up a
        // number from the generator.
        account.setId(++accountIdGenerator);
        // Lookup by name decides between insert and update; on update the stored instance is kept,
        // with its old id, and only a non-null display name is copied onto it.
        DbExternalAccount existingAccount = accounts.get(account.getName());
        if (existingAccount != null) {
          // Only name,id, and display name are considered
          if (account.getDisplayName() != null) {
            existingAccount.setDisplayName(account.getDisplayName());
          }
          accounts.put(existingAccount.getName(), existingAccount);
        } else {
          // A new name is stored as the very instance the manager passed in, so later changes to
          // that object show in the store.
          accounts.put(account.getName(), account);
        }
        return null;
      }
    }).when(cmfEM).persistEntity(any(DbExternalAccount.class));

    // This works because the same map instance is used as the entity storage
    doAnswer(new Answer<Object>() {
      public Object answer(InvocationOnMock invocation) throws Throwable {
        DbExternalAccount toDelete = (DbExternalAccount)invocation.getArguments()[0];
        // Removal is by name only; the removed account is returned, or null if the name was not
        // stored.
        DbExternalAccount removedAccount = accounts.remove(toDelete.getName());
        return removedAccount;
      }
    }).when(cmfEM).deleteEntity(any(DbExternalAccount.class));

    // This works because the same map instance is used as the entity storage
    doAnswer(new Answer<Object>() {
      public Object answer(InvocationOnMock invocation) throws Throwable {
        // setConfig takes the new config as its third argument; its owning account is found by
        // name, so that account must already be in the store, otherwise get returns null and
        // addConfig fails.
        DbConfig newConfig = (DbConfig)invocation.getArguments()[2];
        DbExternalAccount account = accounts.get(newConfig.getExternalAccount().getName());
        account.addConfig(newConfig);
        return newConfig;
      }
    }).when(manager.operationsManager).setConfig(any(CmfEntityManager.class),
        any(ParamSpec.class), any(DbConfig.class));
  }

  @After
  public void teardown() {
    // Undoes what util.before set up, so each test starts from the same context.
    util.after();
  }

  @Test
  public void testI18n() {
    // Every key of the three handlers' I18nKeys enums is passed to the test helper, not just a
    // sample.
    for (I18nKey key : AwsExternalAccountCategoryHandler.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }

    for (I18nKey key : AwsIamRolesAuthorizationHandler.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }

    for (I18nKey key : AwsAccessKeyAuthorizationHandler.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  @Test
  public void testExternalAccountCategories() {
    // Exactly two categories are expected, in a fixed order: AWS at index 0 and ALTUS at index 1.
    ApiExternalAccountCategoryList categories = manager.getSupportedCategories();
    Assert.assertEquals(2, categories.size());

    ApiExternalAccountCategory awsCategory = categories.get(0);
    Assert.assertEquals(DbExternalAccountCategory.AWS.name(), awsCategory.getName());
    // The handler from the registry is the source of truth for the description and display name
    // the Api category must carry.
    ExternalAccountCategoryHandler aws =
        manager.serviceHandlerRegistry.getExternalAccountCategoryHandler
          (DbExternalAccountCategory.AWS);
    Assert.assertEquals(aws.getDescription(), awsCategory.getDescription());
    Assert.assertEquals(aws.getDisplayName(), awsCategory.getDisplayName());

    ApiExternalAccountCategory ccsCategory = categories.get(1);
    Assert.assertEquals(DbExternalAccountCategory.ALTUS.name(), ccsCategory.getName());
    ExternalAccountCategoryHandler ccs =
        manager.serviceHandlerRegistry.getExternalAccountCategoryHandler
          (DbExternalAccountCategory.ALTUS);
    Assert.assertEquals(ccs.getDescription(), ccsCategory.getDescription());
    Assert.assertEquals(ccs.getDisplayName(), ccsCategory.getDisplayName());
  }

  @Test
  public void testExternalAccountTypes() {
    // A null category asks for all supported types, and three are expected in total.
    ApiExternalAccountTypeList types = manager.getSupportedExternalAccountTypes(null);
    Assert.assertEquals(3, types.size());

    for (ApiExternalAccountType type : types) {
      // valueOf throws IllegalArgumentException if the manager returns a name that is not a
      // DbExternalAccountType constant, failing the test.
      DbExternalAccountType dbType = DbExternalAccountType.valueOf(type.getName());
      ExternalAccountTypeHandler handler =
          manager.serviceHandlerRegistry.getExternalAccountTypeHandler(dbType);
      Assert.assertEquals(handler.getType().name(), type.getName());
      Assert.assertEquals(handler.getDisplayName(), type.getDisplayName());
      Assert.assertEquals(handler.getDescription(), type.getDescription());
      // Each type's allowed configs must match the handler's config spec params exactly, checked
      // by the helper below.
      check(handler.getConfigSpec().getParams(), type.getAllowedAccountConfigs());
      // The category name is taken from the handler's type, so a type listed under the wrong
      // category fails here.
      Assert.assertEquals(handler.getType().getCategory().name(), type.getCategoryName());
    }
  }

  /**
   * Builds the ApiConfig each ParamSpec should produce and compares both sides as sets, so the
   * order of the generated configs does not matter here.
   */
  private void check(Set<ParamSpec<?>> allowedAccountConfigs, ApiConfigList generatedConfigs) {
    Set<ApiConfig> expected = Sets.newHashSet();
     for (ParamSpec<?> ps : allowedAccountConfigs) {
     // A missing default stays null instead of becoming the string "null", and the same string is
     // used for both the value and the default.
     String defaultValue =
         ps.getDefaultValueNoVersion() == null ? null : ps.getDefaultValueNoVersion().toString();

     expected.add(new ApiConfig(ps.getTemplateName(),
                                defaultValue,
                                // No release is given, so the required flag is
                                // evaluated without any version.
                                ps.isRequired(Release.NULL),
                                defaultValue,
                                ps.getDisplayName(),
                                ps.getDescription(),
                                "",
                                ApiConfig.ValidationState.OK,
                                ""));
    }

    // Any extra or missing generated config makes the two sets differ.
    Set<ApiConfig> generated = Sets.newHashSet(generatedConfigs.getConfigs());
    Assert.assertEquals(expected, generated);
  }

  /**
   * Verify ordering of account types for AWS category and ordering of
   * allowed account configs for account type AWS_ACCESS_KEY.
   */
  @Test
  public void testAwsTypeAndParamOrder() {
    // Unlike the set comparison above, order is checked here: access key auth must come before IAM
    // roles auth, and access key before secret key.
    ApiExternalAccountTypeList types =
        manager.getSupportedExternalAccountTypes(DbExternalAccountCategory.AWS.name());
    Assert.assertEquals(DbExternalAccountType.AWS_ACCESS_KEY_AUTH.name(),
        types.get(0).getName());
    Assert.assertEquals(DbExternalAccountType.AWS_IAM_ROLES_AUTH.name(),
        types.get(1).getName());

    ApiConfigList configs = types.get(0).getAllowedAccountConfigs();

    Assert.assertEquals(ExternalAccountParams.AWS_ACCESS_KEY.getTemplateName(),
        configs.get(0).getName());
    Assert.assertEquals(ExternalAccountParams.AWS_SECRET_KEY.getTemplateName(),
        configs.get(1).getName());
  }

  /**
   * Test creating, reading and deleting external accounts.
   */
  @Test
  public void testExternalAccountCrud() {
    // Names and display names are distinct, so lookups by name and by display name are each
    // checked on their own.
    String firstAccountName = "foo";
    String firstAccountDisplayName = "foo1";
    String secondAccountName = "foo11";
    String secondAccountDisplayName = "foo12";

    // Create a valid account with two accepted configs, access and secret key
    ApiExternalAccount externalAccount = composeApiExternalAccount();
    externalAccount.setName(firstAccountName);
    externalAccount.setDisplayName(firstAccountDisplayName);
    // createAccount persists through the stubbed persistEntity, so after this call the store holds
    // the account under "foo".
    ApiExternalAccount storedExternalAccount = manager.createAccount(externalAccount,
        DataView.FULL);
    Assert.assertEquals(firstAccountName, storedExternalAccount.getName());
    Assert.assertEquals(firstAccountDisplayName,
        storedExternalAccount.getDisplayName());

    // Ensure that the configs were set on the generated values
    Map<String, ApiConfig> configMap = Maps.newHashMap();
    // Configs are keyed by name, so their order in the result does not matter.
    for (ApiConfig acctConfig : storedExternalAccount.getAccountConfigs()) {
      configMap.put(acctConfig.getName(), acctConfig);
    }
    ApiConfig c1 = configMap.get(ExternalAccountParams.AWS_ACCESS_KEY.getTemplateName());
    Assert.assertNotNull(c1);
    ApiConfig c2 = configMap.get(ExternalAccountParams.AWS_SECRET_KEY.getTemplateName());
    Assert.assertNotNull(c2);
    // Both configs carry values from composeApiExternalAccount, so both must validate as OK.
    Assert.assertEquals(ApiConfig.ValidationState.OK, c1.getValidationState());
    Assert.assertEquals(ApiConfig.ValidationState.OK, c2.getValidationState());

    // Create another of same type
    externalAccount.setName(secondAccountName);
    externalAccount.setDisplayName(secondAccountDisplayName);

    ApiExternalAccount storedExternalAccount2 = manager.createAccount(externalAccount,
        DataView.FULL);
    Assert.assertEquals(secondAccountName, storedExternalAccount2.getName());
    Assert.assertEquals(secondAccountDisplayName,
        storedExternalAccount2.getDisplayName());

    // Test readAccountByDisplayName
    Assert.assertEquals(storedExternalAccount,
        manager.readAccountByDisplayName(firstAccountDisplayName, DataView.FULL));
    Assert.assertEquals(storedExternalAccount2,
        manager.readAccountByDisplayName(secondAccountDisplayName, DataView.FULL));

    // Test readAccount by name
    Assert.assertEquals(storedExternalAccount,
        manager.readAccount(firstAccountName, DataView.FULL));
    Assert.assertEquals(storedExternalAccount2,
        manager.readAccount(secondAccountName, DataView.FULL));

    // Test readAccounts by type
    Assert.assertEquals(
        Sets.newHashSet(storedExternalAccount, storedExternalAccount2),
        Sets.newHashSet(
            manager.readAccounts(storedExternalAccount.getTypeName(),
        DataView.FULL)));

    Assert.assertEquals(
        Sets.newHashSet(storedExternalAccount, storedExternalAccount2),
        Sets.newHashSet(
            manager.readAccounts(storedExternalAccount.getTypeName(),
        DataView.FULL)));

    // Deleting "foo" must return the removed account with the same name, display name and type.
    ApiExternalAccount deletedAccount =
        manager.deleteAccount(storedExternalAccount.getName(),
        DataView.FULL);
    Assert.assertEquals(deletedAccount.getName(), storedExternalAccount.getName());
    Assert.assertEquals(deletedAccount.getDisplayName(),
        storedExternalAccount.getDisplayName());
    Assert.assertEquals(deletedAccount.getTypeName(), storedExternalAccount.getTypeName());

    // getOnlyElement throws unless exactly one account is left, so this checks that the delete
    // removed one account and only that one.
    Assert.assertEquals(storedExternalAccount2,
        Iterators.getOnlyElement(
            manager.readAccounts(storedExternalAccount2.getTypeName(),
        DataView.FULL).iterator()));
  }

  /**
   * Test that configs set on creation are returned on creation and on read.
   */
  @Test
  public void testConfigUpdate() {
    // Starts from the default account, then replaces its configs with new values so the stored
    // values can be told apart from the defaults.
    ApiExternalAccount externalAccount = composeApiExternalAccount();

    // Set configs and verify they are correct coming out
    ApiConfigList configs = new ApiConfigList();
    ApiConfig config = new ApiConfig();
    config.setName(ExternalAccountParams.AWS_ACCESS_KEY.getTemplateName());
    config.setValue("foo");
    configs.add(config);

    config = new ApiConfig();
    config.setName(ExternalAccountParams.AWS_SECRET_KEY.getTemplateName());
    config.setValue("bar");
    configs.add(config);
    
    externalAccount.setAccountConfigs(configs);
    
    // checkValues compares name to value pairs, so the values sent must come back unchanged both
    // from create and from a later read.
    ApiExternalAccount createdAccount = manager.createAccount(externalAccount,
        DataView.FULL);
    Assert.assertEquals(externalAccount.getName(), createdAccount.getName());
    Assert.assertEquals(externalAccount.getDisplayName(),
        createdAccount.getDisplayName());
    checkValues(externalAccount.getAccountConfigs(), createdAccount.getAccountConfigs());
    Assert.assertEquals(externalAccount.getTypeName(), createdAccount.getTypeName());

    createdAccount = manager.readAccount(externalAccount.getName(), DataView.FULL);
    Assert.assertEquals(externalAccount.getName(), createdAccount.getName());
    Assert.assertEquals(externalAccount.getDisplayName(),
        createdAccount.getDisplayName());
    checkValues(externalAccount.getAccountConfigs(), createdAccount.getAccountConfigs());
    Assert.assertEquals(externalAccount.getTypeName(), createdAccount.getTypeName());
  }

  /**
   * Test delete with bad name throws an IAE.
   */
  @Test (expected = IllegalArgumentException.class)
  public void testDeleteNeg() {
    // These asserts run first, so a failing create or read shows as an assertion failure rather
    // than the expected exception.
    ApiExternalAccount externalAccount = composeApiExternalAccount();
    ApiExternalAccount storedExternalAccount = manager.createAccount(externalAccount,
        DataView.FULL);
    ApiExternalAccount fetchedAccount = manager.readAccount(externalAccount.getName(),
        DataView.FULL);

    Assert.assertEquals(externalAccount.getName(),
        storedExternalAccount.getName());
    Assert.assertEquals(fetchedAccount,
        storedExternalAccount);

    // The name becomes "foofoo", which was never stored, so deleteAccount must throw
    // IllegalArgumentException.
    manager.deleteAccount(fetchedAccount.getName() + "foo", DataView.FULL);
  }

  /**
   * Test external account creation where account configs are not provided.
   */
  @Test
  public void testExternalAccountCreationNoAccountConfig() {
    ApiExternalAccount externalAccount = composeApiExternalAccount();

    // With null configs the manager still returns the full template for the type: two configs,
    // each with no value and ERROR state.
    externalAccount.setAccountConfigs(null);

    externalAccount = manager.createAccount(externalAccount, DataView.FULL);
    
    // getting account should give a template with all account configs.
    Assert.assertEquals(2, externalAccount.getAccountConfigs().size());
    for (ApiConfig config : externalAccount.getAccountConfigs()) {
      Assert.assertNull(config.getValue());
      Assert.assertEquals(ApiConfig.ValidationState.ERROR, config.getValidationState());
    }
  }

  /**
   * Test external account validations.
   */
  @Test
  public void testExternalAccountValidations() {
    // Only the access key is given, so the secret key is left missing on purpose.
    ApiExternalAccount externalAccount = composeApiExternalAccount();

    // Set configs and verify they are correct coming out
    ApiConfigList configs = new ApiConfigList();
    ApiConfig config = new ApiConfig();
    config.setName(ExternalAccountParams.AWS_ACCESS_KEY.getTemplateName());
    config.setValue("foo");
    configs.add(config);

    externalAccount.setAccountConfigs(configs);
    
    ApiExternalAccount createdAccount = manager.createAccount(externalAccount,
        DataView.FULL);
    // The database entity is read straight from the store, so validation runs on exactly what was
    // persisted.
    DbExternalAccount dbAccount = accounts.get(externalAccount.getName());
    ExternalAccountTypeHandler handler =
        manager.serviceHandlerRegistry.getExternalAccountTypeHandler
        (dbAccount.getType());
    ValidationCollection vc = handler.validateModel(manager.serviceHandlerRegistry,
        dbAccount);
    Collection<Validation> validations = vc.getParamValidations();
    // One validation per param: two in total.
    Assert.assertEquals(2, validations.size());

    // The missing secret key is the only ERROR, and its message starts with "Missing required
    // value".
    validations = vc.getParamValidations(Validation.ValidationState.ERROR);
    Assert.assertEquals(1, validations.size());
    Validation onlyValidation = validations.iterator().next();
    ValidationContext context = onlyValidation.getContext();
    Assert.assertEquals(dbAccount, context.getExternalAccount());
    Assert.assertEquals(ExternalAccountParams.AWS_SECRET_KEY,
        context.getParamSpec());
    Assert.assertTrue(onlyValidation.getMessageWithArgs().messageId.
              startsWith("Missing required value"));

    // The access key that has a value is the only CHECK result, and it carries no message.
    validations = vc.getParamValidations(Validation.ValidationState.CHECK);
    Assert.assertEquals(1, validations.size());
    onlyValidation = validations.iterator().next();
    context = onlyValidation.getContext();
    Assert.assertEquals(dbAccount, context.getExternalAccount());
    Assert.assertEquals(ExternalAccountParams.AWS_ACCESS_KEY,
        context.getParamSpec());
    Assert.assertNull(onlyValidation.getMessageWithArgs());

    Map<String, ApiConfig> configMap = Maps.newHashMap();
    // The Api view reflects the same result: access key OK, secret key ERROR.
    for (ApiConfig acctConfig : createdAccount.getAccountConfigs()) {
      configMap.put(acctConfig.getName(), acctConfig);
    }
    ApiConfig c1 = configMap.get(ExternalAccountParams.AWS_ACCESS_KEY.getTemplateName());
    Assert.assertNotNull(c1);
    ApiConfig c2 = configMap.get(ExternalAccountParams.AWS_SECRET_KEY.getTemplateName());
    Assert.assertNotNull(c2);
    Assert.assertEquals(ApiConfig.ValidationState.OK, c1.getValidationState());
    Assert.assertEquals(ApiConfig.ValidationState.ERROR, c2.getValidationState());
  }

  /**
   * Test external account creation with bad account type throws IAE.
   */
  @Test (expected=IllegalArgumentException.class)
  public void testExternalAccountCreationNegInvalidType() {
    ApiExternalAccount externalAccount = composeApiExternalAccount();

    // An unknown type name must make createAccount throw before anything is stored.
    externalAccount.setTypeName("bad_type");
    manager.createAccount(externalAccount, DataView.FULL);
  }

  /**
   * Test external account update with bad account name throws IAE.
   */
  @Test (expected=IllegalArgumentException.class)
  public void testExternalAccountUpdateNegBadAccountId() {
    ApiExternalAccount externalAccount = composeApiExternalAccount();

    // No account named "bad_name" was created, so the update must throw.
    externalAccount.setName("bad_name");
    manager.updateAccount(externalAccount, DataView.FULL);
  }

  /**
   * Test external account update with bad account type throws IAE.
   */
  @Test (expected=IllegalArgumentException.class)
  public void testExternalAccountUpdateNegInvalidType() {
    // The account exists here, so the exception can only come from the bad type name.
    ApiExternalAccount externalAccount = createApiExternalAccountForUpdate();

    externalAccount.setTypeName("bad_type");
    manager.updateAccount(externalAccount, DataView.FULL);
  }

  /**
   * Each call builds new objects with name "foo", display name "testAccount", type
   * AWS_ACCESS_KEY_AUTH and both keys set, so one test's changes never reach another's request.
   */
  private ApiExternalAccount composeApiExternalAccount() {
    ApiExternalAccount externalAccount = new ApiExternalAccount();
    externalAccount.setDisplayName("testAccount");
    externalAccount.setName("foo");
    externalAccount.setTypeName(DbExternalAccountType.AWS_ACCESS_KEY_AUTH.name());

    ApiConfigList configs = new ApiConfigList();
    ApiConfig config = new ApiConfig();
    config.setName(ExternalAccountParams.AWS_ACCESS_KEY.getTemplateName());
    config.setValue("foobar123");
    configs.add(config);

    config = new ApiConfig();
    config.setName(ExternalAccountParams.AWS_SECRET_KEY.getTemplateName());
    config.setValue("foobar456");
    configs.add(config);

    externalAccount.setAccountConfigs(configs);
    return externalAccount;
  }

  /**
   * Persists a default account, then returns a fresh copy under the stored name, so an update
   * targets an existing account.
   */
  private ApiExternalAccount createApiExternalAccountForUpdate() {
    ApiExternalAccount externalAccount = composeApiExternalAccount();

    ApiExternalAccount storedExternalAccount =
        manager.createAccount(externalAccount, DataView.FULL);

    // A new object is built so that changes made to it in a test do not touch the instance now
    // held in the store.
    externalAccount = composeApiExternalAccount();
    externalAccount.setName(storedExternalAccount.getName());
    return externalAccount;
  }

  // Ensures that the name, value pairs from the two configs are equal.
  private void checkValues(ApiConfigList expectedConfigs,
      ApiConfigList actualConfigs) {

    // Keyed by config name, so order is ignored, and if a name appears twice only its last value
    // counts.
    Map<String, String> expected = Maps.newHashMap();
    Map<String, String> actual = Maps.newHashMap();

    for (ApiConfig config : expectedConfigs) {
      expected.put(config.getName(), config.getValue());
    }

    for (ApiConfig config : actualConfigs) {
      actual.put(config.getName(), config.getValue());
    }
    Assert.assertEquals(expected, actual);
  }
}
