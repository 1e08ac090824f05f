/*
 * Records a RuntimeException as a finished failed output, keeping only its class name and message
 * as strings so the output can be written to and read back from JSON. getType always reports
 * FAILURE, inWait is always false, and onAbort does nothing and returns false.
 */
package com.wellerix.cmf.command.flow;

import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ExceptionWorkOutput implements WorkOutput {

    private final String exceptionClass;
    private final String msg;

    public ExceptionWorkOutput(RuntimeException e) {
        this(e.getClass().getName(), e.getMessage());
    }

    /**
     * Jackson rebuilds the output from the "exceptionClass" and "msg" properties through this
     * private constructor.
     */
    @JsonCreator
    private ExceptionWorkOutput(@JsonProperty("exceptionClass") String exceptionClass,
                                @JsonProperty("msg") String msg) {
        this.exceptionClass = exceptionClass;
        this.msg = msg;
    }

    /* (non-Javadoc)
     * @see com.wellerix.cmf.command.flow.WorkOutput#getType()
     */
    @Override
    public WorkOutputType getType() {
        return WorkOutputType.FAILURE;
    }

    /* (non-Javadoc)
     * @see com.wellerix.cmf.command.flow.WorkOutput#getMessage()
     */
    @Override
    public MessageWithArgs getMessage() {
        // A null message becomes an empty argument; a NullPointerException with no message yields
        // arguments "java.lang.NullPointerException" and "".
        return MessageWithArgs.of("message.command.flow.output.exception",
                exceptionClass, msg == null ? "" : msg);
    }

    /* (non-Javadoc)
     * @see com.wellerix.cmf.command.flow.WorkOutput#inWait()
     */
    @Override
    public boolean inWait() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.wellerix.cmf.command.flow.WorkOutput#onAbort(com.wellerix.cmf.command.flow.CmdWorkCtx)
     */
    @Override
    public boolean onAbort(CmdWorkCtx ctx) {
        return false;
    }

    @Override
    public WorkOutput update(CmdWorkCtx ctx) {
        return null;
    }
}
