/*
 * Spring controller exposing HDFS quota endpoints under two URL forms, with and without a
 * nameservice segment; each form without one delegates to its twin with a null nameservice, which
 * is then replaced by the service's first nameservice. The set endpoints parse JSON into Quota or
 * BulkQuota, check that the caller holds ROLE_ADMIN, then run a "setQuota" role command on the
 * reports manager inside privileged mode and commit there. The list endpoints open a read-only
 * transaction, ask the headlamp Thrift client for paths with quotas and write the result in the
 * requested format.
 */
package com.wellerix.server.web.headlamp.hdfs.quota;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.headlamp.api.FileSearchResult;
import com.wellerix.headlamp.api.GetFilesWithQuotasRequest;
import com.wellerix.headlamp.api.HeadlampOperationException;
import com.wellerix.headlamp.api.HeadlampService;
import com.wellerix.headlamp.api.QuotaSearchType;
import com.wellerix.reports.ReportFormat;
import com.wellerix.server.web.cmf.AuthScopeContext;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.headlamp.HeadlampController;
import com.google.common.base.Supplier;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/*")
public class QuotaController extends HeadlampController {
  private static final String WITH_NS_PREFIX = "services/{serviceId}/nameservices/{nameservice}/quota/";
  private static final String WITHOUT_NS_PREFIX = "services/{serviceId}/quota/";

  private static final Logger LOG = LoggerFactory.getLogger(QuotaController.class);

  /**
   * Set a single path quota with nameservice param
   */
  @RequestMapping(value = WITH_NS_PREFIX + "set", method = RequestMethod.POST)
  public @ResponseBody JsonResponse<Void> setQuota(
      @PathVariable final long serviceId,
      @PathVariable String nameservice,
      @RequestParam(value = "data", required = true) String data) {
    final CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      // The transaction begins before parsing, so a malformed data string lands in the catch block
      // and is rolled back and reported like any other failure.
      cmfEM.begin();

      Quota quota = JsonUtil2.<Quota>valueFromString(Quota.class, data);
      final DbService service = validateService(cmfEM, serviceId);
      // The role check runs in the caller's own scope, before privileged mode is entered below.
      verifyUserAnyAuth(service, "ROLE_ADMIN");

      Long nsLimit = quota.getNsLimit();
      Long dsLimit = quota.getDsLimit();

      // Only the mapping without a nameservice segment passes null here; getFirstNameserviceOrNull
      // may itself return null, which is then passed on as the command's last argument.
      if (nameservice == null) {
        nameservice = getFirstNameserviceOrNull(service);
      }

      // A missing limit becomes the text of Long.MAX_VALUE, so a request with dsLimit 1024 and no
      // nsLimit sends "9223372036854775807" and "1024".
      final String nsLimitStr = nsLimit == null ? String.valueOf(Long.MAX_VALUE) : nsLimit
          .toString();
      final String dsLimitStr = dsLimit == null ? String.valueOf(Long.MAX_VALUE) : dsLimit
          .toString();
      final String path = quota.getPath();
      // Final copies are needed because the anonymous Supplier below can only capture effectively
      // final locals, and nameservice may have been reassigned above.
      final String ns = nameservice;

      // The command runs with elevated rights via AuthScopeContext; the commit happens inside the
      // supplier, after the command returns.
      executeInPrivilegedMode(new Supplier<Void>() {
        @Override
        public Void get() {
          DbRole repman = getReportsManager(cmfEM);
          opsManager.executeRoleCommand(cmfEM, repman, "setQuota", BasicCmdArgs.of(
              service.getName(), path, nsLimitStr, dsLimitStr, ns));

          cmfEM.commit();
          return null;
        }
      });

      return new JsonResponse<Void>("OK");
    } catch (Exception e) {
      // Any failure that reaches here, from parsing, validation, authorization or the command,
      // rolls back and is returned as an error JsonResponse rather than thrown.
      cmfEM.rollback();
      return new JsonResponse<Void>(e);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Set multiple path quotas with nameservice param
   */
  @RequestMapping(value = WITH_NS_PREFIX + "bulkSet", method = RequestMethod.POST)
  public @ResponseBody JsonResponse<Void> setBulkQuota(
      @PathVariable final long serviceId,
      @PathVariable String nameservice,
      @RequestParam(value = "data", required = true) String data) {
    final CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      cmfEM.begin();

      final BulkQuota bulkQuota = JsonUtil2.<BulkQuota>valueFromString(BulkQuota.class, data);
      final DbService service = validateService(cmfEM, serviceId);
      verifyUserAnyAuth(service, "ROLE_ADMIN");

      Long nsLimit = bulkQuota.getNsLimit();
      Long dsLimit = bulkQuota.getDsLimit();

      if (nameservice == null) {
        nameservice = getFirstNameserviceOrNull(service);
      }

      final String nsLimitStr = nsLimit == null ? String.valueOf(Long.MAX_VALUE) : nsLimit
          .toString();
      final String dsLimitStr = dsLimit == null ? String.valueOf(Long.MAX_VALUE) : dsLimit
          .toString();
      final String ns = nameservice;

      executeInPrivilegedMode(new Supplier<Void>() {
        @Override
        public Void get() {
          DbRole repman = getReportsManager(cmfEM);

          // Every path gets the same limits and nameservice; an empty list runs no command yet
          // still commits and answers OK, and an exception on one path skips the commit for all of
          // them.
          for (String path : bulkQuota.getPaths()) {
            opsManager.executeRoleCommand(cmfEM, repman, "setQuota", BasicCmdArgs.of(
                service.getName(), path, nsLimitStr, dsLimitStr, ns));
          }

          cmfEM.commit();
          return null;
        }
      });

      return new JsonResponse<Void>("OK");
    } catch (Exception e) {
      cmfEM.rollback();
      return new JsonResponse<Void>(e);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Set a single path quota without nameservice param
   */
  @RequestMapping(value = WITHOUT_NS_PREFIX + "set", method = RequestMethod.POST)
  public @ResponseBody JsonResponse<Void> setQuota(@PathVariable final long serviceId,
      @RequestParam(value = "data", required = true) String data) {
    // Delegates with a null nameservice so that the service's first nameservice is used.
    return setQuota(serviceId, null, data);
  }

  /**
   * Set multiple path quotas without nameservice param
   */
  @RequestMapping(value = WITHOUT_NS_PREFIX + "bulkSet", method = RequestMethod.POST)
  public @ResponseBody JsonResponse<Void> setBulkQuota(@PathVariable final long serviceId,
      @RequestParam(value = "data", required = true) String data) {
    return setBulkQuota(serviceId, null, data);
  }

  /**
   * Return a list of paths with quotas with nameservice param
   * 
   * @throws HeadlampOperationException
   * @throws TException
   */
  @RequestMapping(WITH_NS_PREFIX + "list")
  public void getQuotas(@PathVariable long serviceId, @PathVariable String nameservice,
      @RequestParam(value = "quotaType", defaultValue = "ALL") QuotaSearchType quotaType,
      @RequestParam(value = "parentPath", required = false) String parentPath,
      @RequestParam(value = "format", required = true, defaultValue = "DEFAULT") ReportFormat format,
      HttpServletResponse response) throws TException, IOException, HeadlampOperationException {
    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      // Listing only reads, so the transaction is opened for rollback and read-only use and is
      // closed, never committed, in finally.
      cmfEM.beginForRollbackAndReadonly();

      final DbService service = validateService(cmfEM, serviceId);

      if (nameservice == null) {
        nameservice = getFirstNameserviceOrNull(service);
      }

      HeadlampService.Iface client = createHeadlampClient();
      GetFilesWithQuotasRequest request = new GetFilesWithQuotasRequest();
      request.setHdfsName(service.getName());
      request.setNameservice(nameservice);
      request.setSearchType(quotaType);

      // parentPath is set on the request only when supplied; otherwise that request field stays
      // unset.
      if (parentPath != null) {
        request.setParentPath(parentPath);
      }

      // Unlike the set endpoints, errors from the Thrift call or from writing propagate to the
      // caller instead of becoming a JsonResponse.
      List<FileSearchResult> searchResults = client.getFilesWithQuotas(request);

      String filename = "hdfs-disk-quota-report";
      // The output format is handled by the shared writer; the same base filename is passed for
      // every format.
      writeSearchResultToHttpResponse(searchResults, format, filename, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Return a list of paths with quotas without nameservice param
   * 
   * @throws HeadlampOperationException
   * @throws TException
   */
  @RequestMapping(WITHOUT_NS_PREFIX + "list")
  public void getQuotas(@PathVariable long serviceId,
      @RequestParam(value = "quotaType", defaultValue = "ALL") QuotaSearchType quotaType,
      @RequestParam(value = "parentPath", required = false) String parentPath,
      @RequestParam(value = "format", required = true, defaultValue = "DEFAULT") ReportFormat format,
      HttpServletResponse response) throws TException, IOException, HeadlampOperationException {
    // Same delegation as above: a null nameservice is resolved to the service's first one.
    getQuotas(serviceId, null, quotaType, parentPath, format, response);
  }

  /**
   * Thin wrapper over AuthScopeContext.privilegedMode that returns the supplier's result; both set
   * endpoints use it.
   */
  private <T> T executeInPrivilegedMode(Supplier<T> s) {
    return AuthScopeContext.privilegedMode(s);
  }
}
