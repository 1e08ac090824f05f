/*
 * Builds the work that creates a service directory on a DFS. It picks the path, which is either a
 * /warehouse subdirectory named by the first command argument or the subclass's own directory, and
 * reads the owner, group and permissions. It qualifies an absolute path with the connector's
 * default filesystem and hands the result to a create-directory work on the connector's storage
 * role. When the default filesystem evaluates empty, or the connector has no storage role, it
 * returns a pass-through success with a no-op message instead.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.work.PassThruCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.CreateDirCmdWork;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.DefaultFsEvaluator;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.List;

public abstract class AbstractCreateDirCommand extends AbstractDFSDirectoryCommand {

    protected AbstractCreateDirCommand(ServiceHandler serviceHandler, ServiceDataProvider sdp) {
        super(serviceHandler, sdp);
    }

    /**
     * Called by the base class's constructWork once per connector, for the local DFS and again for
     * a remote one if found, so the path is qualified against that connector's default filesystem.
     */
    @Override
    protected CmdWork createCmdWork(DfsConnector dfs,
                                    DbService target,
                                    SvcCmdArgs arg) {
        String dir = null;
        String user = null;
        String group = null;
        String perm = null;
        String defaultFs = null;

        try {
            if (arg != null && !arg.args.isEmpty()) {
                // a non-empty arg names a directory under /warehouse
                dir = warehouseDir(arg.args.get(0));
            } else {
                // without an arg, use the command's own directory
                dir = getDirectoryName(target);
            }

            // A ParamParseException from the directory, group or permission lookup is rethrown
            // unchecked, aborting work construction.
            user = getUser(target);
            group = getGroup(target);
            perm = getPerms(target);
        } catch (ParamParseException e) {
            // the params are specified for a service badly.
            throw new RuntimeException(e);
        }

        // The connector lookup can return null, so this fails with a NullPointerException before
        // the connector is used.
        Preconditions.checkNotNull(dfs);

        // Qualify relative-to-root paths with the default filesystem; skip if there is none.
        try {
            if (dir.startsWith("/")) {
                ConfigEvaluationContext ctx = ConfigEvaluationContext.of
                        (sdp, target, null);
                DefaultFsEvaluator dfe =
                        new DefaultFsEvaluator(dfs);
                List<EvaluatedConfig> cfglist = dfe.evaluateConfig(ctx);
                // Guava throws if the evaluator yields zero or several values, and that exception
                // is not caught below.
                EvaluatedConfig cfg = Iterables.getOnlyElement(cfglist);
                defaultFs = cfg.getValue();

                // An empty default filesystem means there is nowhere to qualify against, so no
                // directory is created and success is reported.
                if (defaultFs.isEmpty()) {
                    return PassThruCmdWork.of(WorkOutputs.success
                            ("message.command.dfs.createDir.noopReminder",
                                    dir, user, group, perm),
                            MessageWithArgs.of
                                    ("message.command.dfs.createDir.noop",
                                            dfs.getService().getDisplayName()
                                    ));
                }

                dir = defaultFs + dir;
            }
        } catch (ConfigGenException gen) {
            // Any exception leads to using the directory unqualified.
        }

        // The storage role is the role that runs the create; without one the work is a no-op
        // success.
        DbRole role = dfs.getRoleForStorageOperations();
        if (role != null) {
            return CreateDirCmdWork.of(role, dir, user, group, perm);
        } else {
            // no role available for storage operations; do nothing and return success
            return PassThruCmdWork.of(WorkOutputs.success
                            ("message.command.dfs.createDir.noopReminder",
                                    dir, user, group, perm),
                    MessageWithArgs.of
                            ("message.command.dfs.createDir.noop",
                                    dfs.getService().getDisplayName()
                            ));
        }
    }

    /**
     * Message keys for this command are built from this infix.
     */
    @Override
    protected String getMsgKeyInfix() {
        return "dfs.createDir";
    }

    /**
     * Rejects any ".." segment with IllegalArgumentException, so "a/../b" fails while "a/b" gives
     * "/warehouse/a/b".
     */
    private static String warehouseDir(String name) {
        Preconditions.checkNotNull(name);
        for (String segment : name.split("/")) {
            Preconditions.checkArgument(!"..".equals(segment),
                    "Directory must stay under /warehouse: %s", name);
        }
        return "/warehouse/" + name;
    }

    /**
     * Get permission of the directory to create.
     */
    public abstract String getPerms(DbService service);

    /**
     * Get the description of the directory.
     */
    public abstract String getDirectoryDescription(DbService service);

}
