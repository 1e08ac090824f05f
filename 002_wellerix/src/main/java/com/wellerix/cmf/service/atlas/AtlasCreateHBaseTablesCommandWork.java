/*
 * Describes the unit of work, a kind of HBaseCmdWork, that carries the
 * create_hbase_tables_for_atlas argument and the role id that getRole returns for the given HBase
 * service. New instances come only from the static factory, which gives each run a short random
 * process-name suffix and uses the HELP text as the description. After the base class finishes,
 * onFinish loads the process record by procId and accepts only the STATUS_NONE status code.
 */
package com.wellerix.cmf.service.atlas;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.CMStatusCode;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.hbase.HBaseCmdWork;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class AtlasCreateHBaseTablesCommandWork extends HBaseCmdWork {
  /**
   * Message keys for the work's name and help text. Both take zero arguments, and HELP becomes the
   * work's description.
   */
  public enum I18nKeys implements I18nKey {
    NAME("message.command.service.create.hbase.tables.for.atlas.name", 0), HELP(
        "message.command.service.create.hbase.tables.for.atlas.help", 0);

    private String key;
    private int argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return this.key;
    }

    @Override
    public int getNumArgs() {
      return this.argc;
    }
  }

  /**
   * The constructor is private and its parameters carry JsonProperty names, so the work can be
   * rebuilt from its serialized fields while callers must use createHBaseTablesForAtlas.
   */
  private AtlasCreateHBaseTablesCommandWork(
      @JsonProperty("processNameSuffix") String processNameSuffix,
      @JsonProperty("roleId") Long roleId,
      @JsonProperty("args") List<String> args,
      @JsonProperty("description") MessageWithArgs description) {
    super(processNameSuffix, roleId, args, description);
  }


  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    super.onFinish(output, ctx);
    // With no process id there is no process record to inspect, so the status check is skipped.
    if (procId == null) {
      return;
    }

    DbProcess proc = ctx.getCmfEM().findProcess(procId);
    ProcessStatus ps = proc.getProcessStatus();
    // A finished process must carry a status. A missing one fails here instead of inside the
    // string-to-code conversion below.
    Preconditions.checkNotNull(ps);

    CMStatusCode statusCode = CommandHelpers.getCMStatusCodeFromString(ps
        .getCmStatusCode());

    // Only STATUS_NONE passes. Any other code, including ones that look like success, raises
    // IllegalArgumentException.
    switch (statusCode) {
      case STATUS_NONE:
        return;
      default:
        throw new IllegalArgumentException("Invalid process status code: "
            + statusCode.toString());
    }
  }

  public static AtlasCreateHBaseTablesCommandWork
      createHBaseTablesForAtlas(DbService hbase) {
    MessageWithArgs description = MessageWithArgs.of(I18nKeys.HELP);
    // Keeps the first hyphen-separated group of the UUID, which is eight hex characters, so names
    // stay short but differ between runs. For example, a UUID starting 1a2b3c4d- gives
    // create-hbase-tables-for-atlas-1a2b3c4d.
    String processNameSuffix = "create-hbase-tables-for-atlas-"
        + StringUtils.substringBefore(UUID.randomUUID().toString(), "-");

    return new AtlasCreateHBaseTablesCommandWork(processNameSuffix,
        getRole(hbase), Lists.newArrayList("create_hbase_tables_for_atlas"),
        description);
  }
}
