package com.wellerix.cmf.command.components;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.persist.DbCommandDao2;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Support class to deal with command batch deletions.
 */
@Component
public class CommandManager {

  private static final Logger LOG = LoggerFactory.getLogger(CommandManager.class);

  private final DatabaseExecutor de;
  private final CommandStorage storage;

  @Autowired
  public CommandManager(DatabaseExecutor de, CommandStorage storage) {
    this.de = de;
    this.storage = storage;
  }

  /**
   * Delete a list of commands and its children.
   *
   * @param cmdIds    A list of IDs of commands to delete.
   * @param batchSize Batch size in which to issue the deletions.
   * @return Number of commands deleted.
   */
  public long batchDeleteCommands(List<Long> cmdIds, final int batchSize) {
    long deleted = 0;
    // Each partition runs in its own read-write transaction, so a failure leaves earlier batches
    // committed. A batchSize below 1 makes Lists.partition throw.
    for (final List<Long> part : Lists.partition(cmdIds, batchSize)) {
      deleted += de.execReadWriteTaskNE(new DatabaseTask<Long>() {
        @Override
        public Long run(CmfEntityManager delEM) throws Exception {
          long delCount = 0;
          DbCommandDao2 dao = delEM.getCommandDao();
          for (Long cmdId : part) {
            DbCommand cmd = delEM.findCommand(cmdId);
            // IDs that no longer exist, for example already deleted, are skipped and not counted.
            if (cmd == null) {
              continue;
            }

            // Queued before the delete so the result file is removed only if this transaction
            // commits.
            storage.deleteCommandResult(delEM, cmd);
            dao.delete(cmd);
            delCount++;
          }
          LOG.info("Deleting batch of {} commands and its children.", delCount);
          return delCount;
        }
      });
    }
    return deleted;

  }

}
