package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.server.web.cmf.UserSettingsEnum;
import com.wellerix.server.web.common.DbUserSettingDaoJsonHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.servlet.http.HttpSession;

/**
 * Loads and saves per-service query models; top-level models live in both the session and user
 * settings, child models only in the session.
 */
public class ContextQueryDaoHelper {
  private final DbUserSettingDao userSetting;
  private final HttpSession session;

  public ContextQueryDaoHelper(DbUserSettingDao userSetting, HttpSession session) {
    Preconditions.checkNotNull(userSetting);
    Preconditions.checkNotNull(session);

    this.userSetting = userSetting;
    this.session = session;
  }

  /**
   * Fetches the query model from the session or persisted storage. If no query model
   * for the service exists yet, a default one is returned.
   *
   * @return the query model
   */
  public ContextQueryModel getQueryModel(DbService service) {
    return getForActivityOrAttempt(service, null, CMONSchema.MetricContextEnum.ACTIVITY);
  }

  /**
   * Fetches the query model for activities with children.
   * If no query model for the service and <code>parentId</code> exists yet, a default
   * one is returned.
   *
   * @param service the service to get the query model
   * @param parentId null - all activities <code>parentId</code> - only the activities
   *                 with this parent id should be returned
   * @return the query model
   */
  public ContextQueryModel getQueryModelForCompositeActivity(DbService service, String parentId) {
    return getForActivityOrAttempt(service, parentId, CMONSchema.MetricContextEnum.ACTIVITY);
  }

  /**
   * Fetches the query model for activity attempts.
   * If no query model for the service and <code>parentId</code> exists yet, a default
   * one is returned.
   *
   * @param service the service to get the query model
   * @param parentId null - all activities <code>parentId</code> - only the activities
   *                 with this parent id should be returned
   * @return the query model
   */
  public ContextQueryModel getQueryModelForLeafActivity(DbService service, String parentId) {
    return getForActivityOrAttempt(service, parentId, CMONSchema.MetricContextEnum.ATTEMPT);
  }

  /**
   * Fetches the query model for <code>parentId</code>.
   * If no query model for the service and <code>parentId</code> exists yet, a default
   * one is returned.
   *
   * @param service the service to get the query model
   * @param parentId the parent activity id, or null for top-level entries
   * @param contextEnum The kind of ContextTable family of metrics the requested
   *                 querymodel should be filled with.
   * @return the query model
   */
  private ContextQueryModel getForActivityOrAttempt(DbService service, String parentId, CMONSchema.MetricContextEnum contextEnum) {
    // The session copy wins over the persisted one; see getQueryModelFromStorage.
    ContextQueryModel queryModel = getQueryModelFromStorage(service, parentId, contextEnum);

    if (queryModel == null) {
      // nothing stored, use the default one
      queryModel = ContextQueryModel.createDefaultInstance(contextEnum);
    }

    ContextTableParameters ctParams = queryModel.getParameters();
    // Overwrites whatever was stored, so the returned model always targets this parent and only
    // this service's name.
    ctParams.setParentId(parentId);
    ctParams.setServiceNames(ImmutableList.of(service.getName()));

    return queryModel;
  }

  /**
   * Stores the query model for <code>service</code> and <code>parentId</code> in
   * the session and in the {@link com.wellerix.cmf.persist.DbUserSettingDao}.
   * Querymodels with parentIds are stored only in the session.
   *
   * @param service the service to which the <code>queryModel</code> belongs to
   * @param queryModel to store
   */
  public void setQueryModel(DbService service, ContextQueryModel queryModel) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(queryModel);
    Preconditions.checkNotNull(queryModel.getParameters());
    Preconditions.checkNotNull(queryModel.getSelectedQueryName());

    String parentId = queryModel.getParameters().getParentId();
    // The key must match the one used when reading, or a saved model would never be found again.
    String key = getKey(service.getId(), parentId);
    session.setAttribute(key, queryModel);

    // models with a parentId are kept only in the session
    if (parentId == null) {
      // Only top-level models are persisted; per-parent models are lost when the session ends.
      DbUserSettingDaoJsonHelper.set(userSetting, key, queryModel);
    }
  }

  /**
   * Looks up the query model for the given service and parentId in the session. If
   * none is found there and parentId is null, it is read from the persisted storage.
   * Returns null if nothing is found.
   *
   * @param service the service to which the <code>queryModel</code> belongs to
   * @param parentId the parent activity id, or null for top-level entries
   * @return queryModel the stored model, or null
   */
  private ContextQueryModel getQueryModelFromStorage(DbService service, String parentId, CMONSchema.MetricContextEnum contextEnum) {
    String key = getKey(service.getId(), parentId);

    ContextQueryModel queryModel = null;
    Object obj = session.getAttribute(key);
    if (obj instanceof ContextQueryModel) {
      queryModel = (ContextQueryModel) obj;
    }

    // Persisted storage is never read for a parentId, since such models are never written there.
    if ((queryModel == null) && (parentId == null)) {
      // if we didn't find anything in the session then try to get the default options
      // from persistence
      queryModel = DbUserSettingDaoJsonHelper.get(userSetting, ContextQueryModel.class,
          key);

      // If we got a model from storage, set the current page number to the first page.
      resetPageNumber(queryModel);
    }
    return queryModel;
  }

  /**
   * Sets the current page number to the first page.
   * @param queryModel A QueryModel that should be modified
   */
  private static void resetPageNumber(ContextQueryModel queryModel) {
    if (queryModel != null) {
      ContextTableParameters parameters = queryModel.getParameters();
      if (parameters != null) {
        parameters.pageDescriptor.setPageNumber(0);
      }
    }
  }

  /**
   * Generates the key for a service and parentId that is used in the session and the
   * persisted storage.
   * @param serviceId the id of the service
   * @param parentId the parent activity id, or null for top-level entries
   * @return a String which contains the key
   */
  private static String getKey(long serviceId, String parentId) {
    // Key is prefix_serviceId, plus _parentId when given, e.g. service 7 and parent "a" gives
    // prefix + "_7_a".
    String prefix = UserSettingsEnum.AMON_CONTEXT_TABLE_QUERY_MODEL.toString();
    String result = prefix + '_' + serviceId;
    if (parentId != null) {
      result += '_' + parentId;
    }
    return result;
  }
}
