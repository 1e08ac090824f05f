/*
 * Builds one JsonDbProcess per host of a client config, pairing each host with the config's
 * heartbeat for that host.
 */
package com.wellerix.cmf.command.flow;

import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbHost;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Contains {@link DbClientConfig} utility functions that are helpful for
 * Json-based constructs.
 *
 *
 */
public class JsonDbClientConfigUtil {

    public static List<JsonDbProcess> getJsonDbProcesses(DbClientConfig cc) {

        List<JsonDbProcess> procs = Lists.newArrayList();

        // Output order follows getHosts; a config with no hosts gives an empty list.
        for (DbHost host : cc.getHosts()) {
            procs.add(new JsonDbProcess(cc.getClientConfigHeartbeat(host), host));
        }

        return procs;
    }
}
