/*
 * Impala shell command work whose query is a fixed string given at construction, with Jackson
 * property names so the work can be rebuilt from JSON. getQueryString ignores the command context
 * and returns that string. The name suffix, role id and description are handled by the parent
 * class.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Command work for arbitrary Impala queries.
 */
public class BasicImpalaShellCmdWork extends AbstractImpalaShellCmdWork {
    private final String queryStr;

    protected BasicImpalaShellCmdWork(@JsonProperty("processNameSuffix") String processNameSuffix,
                                      @JsonProperty("roleId") Long roleId,
                                      @JsonProperty("queryStr") String queryStr,
                                      @JsonProperty("description") MessageWithArgs description) {
        super(processNameSuffix, roleId, description);
        this.queryStr = queryStr;
    }

    @Override
    protected String getQueryString(CmdWorkCtx ctx) {
        return this.queryStr;
    }
}
