package com.wellerix.cmf.command.flow;

import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The work output that gathers a bunch of work outputs. The result computed
 * from the outputs each of these is very straight-forward right now: if all
 * subordinate outputs are SUCCESS, then the gather has succeeded; otherwise
 * it fails or is aborted.
 *
 *
 */
public class GatherWorkOutput extends AbstractGatherWorkOutput {

    private MessageWithArgs customSuccessMsg;

    private GatherWorkOutput() {
        // Exists for constructs that want an empty constructor
    }

    private GatherWorkOutput(List<WorkOutput> outs, MessageWithArgs msgArg) {
        super(outs);
        this.customSuccessMsg = msgArg;
    }

    @Override
    public final WorkOutputType getType() {

        // Success only when every output has finished with SUCCESS; an empty list therefore counts
        // as success.
        if (getNonWaitCount(WorkOutputType.SUCCESS) == outs.size()) {
            return WorkOutputType.SUCCESS;
        }

        /*
         * If any of the outputs was aborted, the gather output is reported
         * as aborted rather than failed.
         */
        for (WorkOutput out : getOutputs()) {
            // Fails if any output is still waiting, so this point is only reached once all outputs
            // are done.
            Preconditions.checkState(!out.inWait());
            // The first aborted output found takes priority over failures.
            if (out.getType() == WorkOutputType.ABORTED) {
                return WorkOutputType.ABORTED;
            }
        }
        return WorkOutputType.FAILURE;
    }

    @Override
    public MessageWithArgs getMessage() {

        if (inWait()) {
            return MessageWithArgs.of("message.command.flow.output.gather.wait",
                                         String.valueOf(getNonWaitCount(null)),
                                         String.valueOf(outs.size()));
        } else if (getNonWaitCount(WorkOutputType.SUCCESS) == outs.size()) {
            // A custom success message, if given, replaces the default count-based one only on
            // full success.
            return customSuccessMsg == null ? MessageWithArgs.of(
                "message.command.flow.output.gather.msg", String.valueOf(outs.size())) : customSuccessMsg;
        }

        // Result of the first failed work output.
        String msg = "";
        for (WorkOutput out : getOutputs()) {
            // Uses the message of the first unsuccessful output that has one; if none has a
            // message an empty string is reported.
            if (out.getType() != WorkOutputType.SUCCESS && out.getMessage() != null) {
                msg = I18n.t(out.getMessage());
                break;
            }
        }

        return MessageWithArgs.of("message.command.flow.output.gather.failure",
                                     String.valueOf(getNonWaitCount(WorkOutputType.SUCCESS)),
                                     String.valueOf(outs.size()),
                                     msg);
    }

    public static GatherWorkOutput of(WorkOutput ... outputs) {
        // The varargs are copied into a new list, so later changes to the array do not affect the
        // gather.
        return new GatherWorkOutput(Lists.newArrayList(outputs), null);
    }

    static GatherWorkOutput of(Iterable<? extends WorkOutput> outputs) {
        return new GatherWorkOutput(Lists.<WorkOutput>newArrayList(outputs), null);
    }

    public static GatherWorkOutput of(Iterable<? extends WorkOutput> outputs, MessageWithArgs msgArg) {
        return new GatherWorkOutput(Lists.<WorkOutput>newArrayList(outputs), msgArg);
    }

}
