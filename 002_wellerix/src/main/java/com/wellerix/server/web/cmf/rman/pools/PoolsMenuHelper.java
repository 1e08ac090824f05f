/*
 * Builds one menu link per YARN or Impala service, each leading to that service's pools
 * configuration page. A YARN service is labelled with its type. An Impala label adds the
 * admission-control group text, and it uses the service's display name only when the list holds
 * more than one Impala, so each label depends on the whole list given to getMenuItems.
 */
package com.wellerix.server.web.cmf.rman.pools;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.menu.LinkMenuItem;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.Lists;

import java.util.List;

public class PoolsMenuHelper {

    /**
     * Pairs the label for this service with the pools URL for the given path.
     */
    private static LinkMenuItem getMenuItem(List<DbService> allRMServices, DbService service, String path) {
        String label = PoolsMenuHelper.getMenuLabel(allRMServices, service);
        String url = CmfPath.Pools.buildGetUrl(service, path);
        LinkMenuItem item = new LinkMenuItem(label, url);
        return item;
    }

    public static String getMenuLabel(List<DbService> allRMServices, DbService service) {
        // Any service that is not YARN is labelled as Impala below.
        if ("YARN".equals(service.getServiceType())) {
            return service.getServiceType();
        }
        //Impala service
        if (hasMoreThanOneImpala(allRMServices)) {
            // With two or more Impala services, the display name tells them apart.
            return service.getDisplayName() + " " + I18n.t("config.impala.admission_control.display_group");
        }
        //Impala service does not render the service name.
        return Humanize.humanizeServiceType(service.getServiceType()) + " " + I18n.t("config.impala.admission_control.display_group");
    }

    public List<MenuItem> getMenuItems(List<DbService> services) {
        List<MenuItem> result = Lists.newLinkedList();
        for (DbService service : services) {
            // Passes the full list so each label can see how many Impala services share the menu;
            // items keep the input order.
            result.add(getMenuItem(services, service, "configuration"));
        }
        return result;
    }

    /**
     * Check if there are more than one Impala.
     */
    private static boolean hasMoreThanOneImpala(List<DbService> services) {
        // Returns as soon as a second Impala is seen; an empty list or a single Impala gives
        // false.
        boolean hasImpala = false;
        for (DbService service : services) {
            if ("IMPALA".equals(service.getServiceType())) {
                if (hasImpala) {
                    return true;
                }
                hasImpala = true;
            }
        }
        return false;
    }

}
