/*
 * Deletes old audit records in one command step and records the outcome. deleteAuditsByRecords
 * receives the record count and cutoff from the arguments, and its return value selects the
 * result. A return of 0 succeeds quietly, -1 fails, and any other value is logged and saved as a
 * new audit entry attributed to the server's own user.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbAuditDao;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalAuditEvictorCmdWork extends AbstractCmdWork {
  private static final Logger LOG = LoggerFactory.getLogger(GlobalAuditEvictorCmdWork.class);

  private AuditEvictorCmdArgs args;

  public GlobalAuditEvictorCmdWork(AuditEvictorCmdArgs args) {
    this.args = args;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    CmfEntityManager em = ctx.getCmfEM();
    // This prefix holds the translated command name followed by a space, and every log message
    // below starts with it.
    String output = I18n.t(GlobalAuditEvictorCommand.I18nKeys.NAME) + " ";

    int result = em.deleteAuditsByRecords(args.getNoOfRecords(), args.getRecordsOlderThanDate());

    // Nothing was deleted, so no summary audit is written.
    if (result == 0) {
      LOG.info(output + "found 0 audit records to be truncated");
      return WorkOutputs.success(GlobalAuditEvictorCommand.I18nKeys.SUCCESS.getKey());
    } else if (result == -1) {
      LOG.info(output + "failed to delete audit records");
      return WorkOutputs.failure(ctx.getCommandId(), GlobalAuditEvictorCommand.I18nKeys.FAILURE.getKey());
    }
    // The cutoff is read as epoch milliseconds. For example, a result of 5 logs "... found records
    // older than <instant> and deleted 5 of them".
    output += String.format("found records older than %s and deleted %d of them",
        Instant.ofEpochMilli(args.recordsOlderThanDate),
        result);
    LOG.info(output);
    // The summary string becomes the audit text, so the eviction itself appears in the audit
    // table.
    final DbAudit dbAudit = DbAuditDao.auditAuditTableEvictor(
        ctx.getServiceDataProvider().getOperationsManager().getCmUser(), output);
    em.persistAudit(dbAudit);

    return WorkOutputs.success(GlobalAuditEvictorCommand.I18nKeys.SUCCESS.getKey());
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(GlobalAuditEvictorCommand.I18nKeys.HELP);
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
  }
}
