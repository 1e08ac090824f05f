/*
 * Turns the outcome of a sequential command into a diagnostics event phase for a stored event
 * type. onFinish is a no-op, so this callback acts only through getEventPhase. ABORTED, FAILURE
 * and SUCCESS outputs map to the phase of the same name; a null or any other output type maps to
 * UNKNOWN.
 */
package com.wellerix.cmf.command.flow;

import com.wellerix.cmf.model.Enums;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Callback that maps the output of the sequential command to a
 * diagnostic event phase.
 *
 *
 */
public class DiagnosticEventSeqCmdWorkCallback implements SeqCmdWork.Callback {

    private Enums.DiagnosticsEventType eventType;

    /**
     * The JsonProperty annotation lets Jackson build the callback from an "eventType" field.
     */
    public DiagnosticEventSeqCmdWorkCallback(
            @JsonProperty("eventType") Enums.DiagnosticsEventType eventType) {
        this.eventType = eventType;
    }

    public Enums.DiagnosticsEventType getEventType() {
        return eventType;
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
        // do nothing
    }

    public Enums.DiagnosticsEventPhase getEventPhase(WorkOutput output) {
        Enums.DiagnosticsEventPhase phase;

        // Checked first because switching on a null enum throws NullPointerException.
        if (output.getType() == null) {
            return Enums.DiagnosticsEventPhase.UNKNOWN;
        }
        switch (output.getType()) {
        case ABORTED:
            phase = Enums.DiagnosticsEventPhase.ABORTED;
            break;

        case FAILURE:
            phase = Enums.DiagnosticsEventPhase.FAILURE;
            break;

        case SUCCESS:
            phase = Enums.DiagnosticsEventPhase.SUCCESS;
            break;

        default:
            phase = Enums.DiagnosticsEventPhase.UNKNOWN;
            break;
        }

        return phase;
    }
}
