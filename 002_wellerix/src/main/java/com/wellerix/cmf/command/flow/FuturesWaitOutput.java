package com.wellerix.cmf.command.flow;

import com.wellerix.cmf.Constants;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * (Potentially) waits on {@link Future} objects to come back with an
 * execution value or complete and determine the error if any. If no
 * {@link Future} objects are available, then no result is set and the
 * output stays in wait.
 *
 * @param <T> The result type for the {@link Future} work
 *
 */
public abstract class FuturesWaitOutput<T> implements WorkOutput {

    private static final Logger LOG =
            LoggerFactory.getLogger(FuturesWaitOutput.class);

    private static final Joiner SEMICOLON = Joiner.on("; ");

    /**
     * Null until every future has been evaluated; inWait depends on that.
     */
    private WorkOutputType result;
    private MessageWithArgs message;

    protected FuturesWaitOutput() {
        // Exists for constructs that want an empty constructor
    }

    /**
     * Implement this method to provide the futures on which the class
     * will be waiting and gathering output.
     *
     * @return A collection of futures on which it will wait.
     */
    protected abstract Collection<Future<T>> getFutures(CmdWorkCtx ctx);

    @Override
    public WorkOutputType getType() {
        return result;
    }

    @Override
    public MessageWithArgs getMessage() {
        return message;
    }

    @Override
    public boolean inWait() {
        // Stays in wait for good if getFutures keeps returning null or empty.
        return result == null;
    }

    @Override
    public FuturesWaitOutput<T> update(CmdWorkCtx ctx) {
        tryGetResult(ctx);
        return this;
    }

    /**
     * Try to get a result by evaluating the completion status of the future. It
     * will try and gather the status of a {@link Future} if it is done or in HA mode;
     * if not, then it will immediately return.
     *
     * @see {@link FuturesWaitOutput}
     */
    protected void tryGetResult(CmdWorkCtx ctx) {

        Collection<Future<T>> futures = getFutures(ctx);
        if (futures == null || futures.size() == 0) {
            return;
        }

        for (Future<T> future : futures) {
            // Outside HA mode one unfinished future makes the whole check return unchanged; in HA
            // mode it goes on and getErrorFromFuture blocks on get().
            if (!Constants.SCM_HA_MODE && (future.isDone() == false)) {
                return;
            }
        }

        /*
         * Assume all the futures are done. From here on out, once the result
         * is evaluated and set, this object should never change.
         */
        int successes = 0;
        List<String> failures = Lists.newArrayList();

        for (Future<?> future : futures) {

            Exception error = getErrorFromFuture(future);

            if (error == null) {
                ++successes;
            } else {
                String formattedError = formatError(error);
                failures.add(formattedError);
            }
        }

        /*
         * Evaluate the state of the result and output. Only success if the
         * successes are a positive value, no matter what.
         */
        result = successes > 0 ? WorkOutputType.SUCCESS : WorkOutputType.FAILURE;

        if (failures.isEmpty() == false) {

            if (successes > 0) {
                message = getPartialSuccessMessage(ctx, failures);
            } else {
                message = getFailureMessage(ctx, failures);
            }
        } else {
            message = getSuccessMessage(ctx);
        }
    }

    /**
     * Formats the failure error as a string. Sub-classes can override this
     * to do things like strip the stack or even just exception class so that
     * it can be more human-readable.
     *
     * @param error The error to format; a non-null value is required
     *
     * @return A readable string form of the error
     */
    protected String formatError(Exception error) {
        Preconditions.checkNotNull(error);
        return error.toString();
    }

    protected MessageWithArgs getSuccessMessage(CmdWorkCtx ctx) {
        return MessageWithArgs.of(
                I18n.t("message.command.flow.futuresWaitOutput.success"));
    }

    protected MessageWithArgs getFailureMessage(CmdWorkCtx ctx, List<String> failures) {
        return MessageWithArgs.of(
                I18n.t("message.command.flow.futuresWaitOutput.failure"),
                SEMICOLON.join(failures));
    }

    protected MessageWithArgs getPartialSuccessMessage(CmdWorkCtx ctx, List<String> failures) {
        return MessageWithArgs.of(I18n.t(
                "message.command.flow.futuresWaitOutput.partialSuccess"),
                SEMICOLON.join(failures));
    }

    /**
     * Only unfinished futures are cancelled, with interruption; nothing is cancelled when
     * getFutures returns null.
     */
    @Override
    public boolean onAbort(CmdWorkCtx ctx) {

        // cancel the work that has not completed, then we are outta here
        //
        Collection<Future<T>> futures = getFutures(ctx);
        if (futures == null) {
            return false;
        }
        for (Future<?> future : futures) {
            if (!future.isDone()) {
                future.cancel(true);
            }
        }

        return false;
    }

    private Exception getErrorFromFuture(Future<?> future) {

        if (Constants.SCM_HA_MODE) {

            try {
                // Blocking get: in HA mode this waits for each future to finish.
                future.get();
            } catch (ExecutionException ex) {
                LOG.error("Exception in future {}", future, ex);
                return ex;
            } catch (InterruptedException ex) {
                LOG.error("Exception in future {}", future, ex);
                return ex;
            } catch (RuntimeException ex) {
                LOG.error("Exception in future {}", future, ex);
                return ex;
            }
        } else {
            /*
             * In non-HA mode only completed futures get here, so the result
             * is read without waiting.
             */
            try {
                // Guards the non-HA rule that only done futures reach this point, so the zero
                // timeout never actually waits.
                Preconditions.checkState(future.isDone());
                future.get(0, TimeUnit.SECONDS);
            } catch (ExecutionException ex) {
                LOG.error("Exception in future {}", future, ex);
                return ex;
            } catch (InterruptedException ex) {
                LOG.error("Exception in future {}", future, ex);
                return ex;
            } catch (TimeoutException ex) {
                LOG.error("Exception in future {}", future, ex);
                return ex;
            }  catch (RuntimeException ex) {
                LOG.error("Exception in future {}", future, ex);
                return ex;
            }
        }
        return null;
    }


}
