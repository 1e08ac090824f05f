/*
 * Three endpoints, one each for a service, a role and a host, each take a comma-separated list of
 * chart ids and store it as the logged-in user's chart selection for that entity, then answer with
 * the body OK. Each request builds a ChartSelectionEntity whose update opens a CmfEntityManager,
 * starts a transaction, resolves the user's setting DAO, and calls the base class's
 * populateEntity. The populate overrides each hand the list to the helper for one kind of entity.
 * They depend on update having set helper first.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.EntityType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.server.web.common.DbUserSettingDaoHelper;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for saving the chosen chart ids of services, roles and hosts.
 */
@Controller
@RequestMapping({ "/*" })
public class ChartSelectionController extends CmfEntityController {

  // Final path segment shared by all three mappings.
  private static final String UPDATE = "updateChartSelections";

  // Inner (non-static) class so it can use the controller's createCmfEntityManager and opsManager.
  public class ChartSelectionEntity extends CmfEntityController.CmfEntity {
    private DbUserSettingDaoHelper helper;

    private final List<String> list;

    public ChartSelectionEntity(long serviceId,
                                EntityType<?> entityType, String selected) {
      super(serviceId, entityType);
      // The selection string is parsed once here, into an immutable list.
      list = getSelectionAsList(selected);
    }

    @Override
    protected void populateService(DbService service) {
      helper.setChartSelectionForService(service, list);
    }

    @Override
    protected void populateRole(DbRole role) {
      helper.setChartSelectionForRole(role, list);
    }

    @Override
    protected void populateHost(DbHost host) {
      helper.setChartSelectionForHost(host, list);
    }

    /**
     * On a RuntimeException the transaction is rolled back and the exception rethrown, so a failed
     * write is not committed. close runs in every case.
     */
    private String update() {
     CmfEntityManager cmfEM = createCmfEntityManager();
     try {
       cmfEM.begin();
       DbUser loggedInUser = opsManager.getLoggedInUser(cmfEM);
       DbUserSettingDao userSetting = cmfEM.getUserSettingDao(loggedInUser);
       helper = new DbUserSettingDaoHelper(userSetting);
       populateEntity(cmfEM);
       cmfEM.commit();
       return "OK";
     } catch (RuntimeException ex) {
       cmfEM.rollback();
       throw ex;
     } finally {
       cmfEM.close();
     }
    }

    /** Convert the comma-separated string to a list. **/
    private List<String> getSelectionAsList(String string) {
      // Splitter keeps empty pieces and spaces as they are: "a,,b" gives three ids with an empty
      // middle one, and "a, b" keeps the leading space in " b".
      return ImmutableList.copyOf(
          Splitter.on(",").split(string));
    }
  }

  @RequestMapping({ "services/{serviceId}/" + UPDATE })
  @ResponseBody
  public String updateServiceSelectedChartIds(HttpSession session,
                                              @PathVariable long serviceId,
                                              @RequestParam(value = "selected",
                                                  required = true) String selected) {
    // Because selected is required, Spring rejects a request without it before this method runs.
    return new ChartSelectionEntity(serviceId, EntityType.SERVICE, selected).update();
  }

  @RequestMapping({ "services/{serviceId}/instances/{roleId}/" + UPDATE })
  @ResponseBody
  public String updateRoleSelectedChartIds(HttpSession session,
                                           @PathVariable long serviceId, @PathVariable long roleId,
                                           @RequestParam(value = "selected",
                                               required = true) String selected) {
    return new ChartSelectionEntity(roleId, EntityType.ROLE, selected).update();
  }

  @RequestMapping({ "hardware/hosts/{hostId}/" + UPDATE })
  @ResponseBody
  public String updateHostSelectedChartIds(HttpSession session, @PathVariable long hostId,
                                           @RequestParam(value = "selected",
                                               required = true) String selected) {
    return new ChartSelectionEntity(hostId, EntityType.HOST, selected).update();
  }
}
