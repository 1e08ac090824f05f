/*
 * Provides static helpers shared by configuration controllers. Two of them append a Configuration
 * breadcrumb link, one pointing to a service's config page and one to the all-hosts config page.
 * The other two guard config updates with the service's optimistic lock version, one checked
 * before writing and one after.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.base.Preconditions;

import java.util.List;

public class ConfigControllerUtils {

  public static void addServiceConfigLink(DbService service, List<Link> breadcrumbs) {
    Link configLink = new Link(I18n.t("label.configuration"), CmfPath.to(CmfPath.Type.CONFIG,
                                                                         service));
    breadcrumbs.add(configLink);
  }

  public static void addAllHostsConfigLink(List<Link> breadcrumbs) {
    Link configLink = new Link(I18n.t("label.configuration"), CmfPath.Hosts.buildGetUrl("hosts/config"));
    breadcrumbs.add(configLink);
  }

  /**
   * Throws a MessageException if the given version does not match the current
   * optimistic lock version of the service, i.e. the service changed meanwhile.
   */
  public static void checkServiceVersionBeforeUpdate(DbService service,
                                                     long expectedServiceVersion)
      throws MessageException {
    // A mismatch means another write changed the version after the page was loaded; for example,
    // the form carried 7 but the service now holds 8.
    if (service.getOptimisticLockVersion() != expectedServiceVersion) {
      throw new MessageException(
          "The configuration changed while you were making changes. This is most likely because " +
          "another user edited the configuration at the same time. Please reload the configuration " +
          "page and retry your changes.");
    }
  }

  public static void checkServiceVersionAfterUpdate(DbService service,
                                                    long serviceVersion,
          int count) {
    // A count of zero lets the version stay unchanged. Any other count requires the stored version
    // to exceed the one read before the update, so with 7 before and 3 changes it must be at least
    // 8. Otherwise this throws IllegalStateException.
    Preconditions.checkState(count == 0 || serviceVersion < service.getOptimisticLockVersion(),
                             "Expected to see optimistic version change.");
  }
}
