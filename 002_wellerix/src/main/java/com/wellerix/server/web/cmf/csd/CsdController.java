/*
 * Exposes admin-only JSON endpoints over the service descriptor components: listing the repository
 * state, refreshing it, and installing, uninstalling or reinstalling a named descriptor through
 * the manager. Each action endpoint reports success with the string OK and turns a CsdException
 * into an error response instead of letting it propagate. Reads that touch the database open their
 * own entity manager, begin a rollback-only, read-only transaction and close the manager in a
 * finally block.
 */
package com.wellerix.server.web.cmf.csd;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.csd.CsdException;
import com.wellerix.csd.CsdInfoDetails;
import com.wellerix.csd.CsdRepositoryInfo;
import com.wellerix.csd.components.CsdLocalRepository;
import com.wellerix.csd.components.CsdManager;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for Custom Service Descriptor related actions.
 */
@PreAuthorize("hasRole('ROLE_ADMIN')")
@RequestMapping("/*")
@Controller
public class CsdController extends WebController {

  @Autowired
  private CsdManager manager;
  @Autowired
  private CsdLocalRepository repository;

  @RequestMapping("csd/list")
  @ResponseBody
  public JsonResponse <CsdRepositoryInfo> list() {
    CsdRepositoryInfo info = manager.getRepoInfo();
    return new JsonResponse<CsdRepositoryInfo>(info);
  }

  /**
   * Rescans the local repository first, so the listing returned afterwards reflects the refreshed
   * state.
   */
  @RequestMapping("csd/refresh")
  @ResponseBody
  public JsonResponse refresh() {
    repository.refresh();
    return list();
  }

  @RequestMapping("csd/install")
  @ResponseBody
  public JsonResponse install(@RequestParam(required = true) String csdName) {
    try {
      manager.install(csdName);
      return new JsonResponse<Object>("OK");
    } catch (CsdException e) {
      return new JsonResponse<Object>(e);
    }
  }

  /**
   * force is false unless the request supplies it, and it is passed to the manager unchanged.
   */
  @RequestMapping("csd/uninstall")
  @ResponseBody
  public JsonResponse uninstall(@RequestParam(required = true) String csdName,
      @RequestParam(required = false, defaultValue = "false") boolean force) {
    try {
      manager.uninstall(csdName, force);
      return new JsonResponse<Object>("OK");
    } catch (CsdException e) {
      return new JsonResponse<Object>(e);
    }
  }

  /**
   * Always passes true as the manager's second argument, unlike uninstall, which takes it from the
   * request; csdName is not required here.
   */
  @RequestMapping("csd/reinstall")
  @ResponseBody
  public JsonResponse reinstall(@RequestParam(required = false) String csdName) {
    try {
      manager.reinstall(csdName, true);
      return new JsonResponse<Object>("OK");
    } catch (CsdException e) {
      return new JsonResponse<Object>(e);
    }
  }

  @RequestMapping("csd/details")
  @ResponseBody
  public JsonResponse<CsdInfoDetails> getDetails(@RequestParam String csdName) {
    // The entity manager is created before the try, so the finally block closes it whether the
    // lookup succeeds, fails with a CsdException or throws anything else.
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();
      CsdInfoDetails details = manager.getCsdInfoDetails(csdName);

      return new JsonResponse<CsdInfoDetails>(details);
    } catch (CsdException e) {
      return new JsonResponse<CsdInfoDetails>(e);
    } finally {
      em.close();
    }
  }

  /**
   * Package-visible for tests; the entity manager is closed in finally whether the query succeeds
   * or throws.
   */
  @VisibleForTesting
  Collection<String> findServicesByType(String serviceType) {
    // Find all services of the given type and return their names
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();
      List<DbService> services = em.findServicesByType(serviceType);
      return Collections2.transform(services, new Function<DbService, String>() {
            @Override
            public String apply(DbService input) {
              return input.getName();
            }
          }
      );
    } finally {
      em.close();
    }
  }
}
