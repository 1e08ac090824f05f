/*
 * Binds AbstractDownloadAndExecuteCommand to UpdateControlPlaneValuesYamlArgs and supplies only a
 * command name, the UPDATE_CONTROL_LANE_VALUES_YAML purpose and the message-key infix
 * updateControlPlaneValuesYaml; all other behavior is inherited from the base class.
 */
package com.wellerix.cmf.command.downloadandexecute;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.cdpprivate.UpdateControlPlaneValuesYamlArgs;
import com.wellerix.cmf.service.ServiceDataProvider;

public class UpdateControlPlaneValuesYamlCommand
        extends AbstractDownloadAndExecuteCommand<UpdateControlPlaneValuesYamlArgs> {
    private static final String MSG_KEY_INFIX = "updateControlPlaneValuesYaml";
    /**
     * Public, and returned unchanged by getName, so the two always agree.
     */
    public static final String COMMAND_NAME = "UpdateControlPlaneValuesYamlCommand";

    public UpdateControlPlaneValuesYamlCommand(ServiceDataProvider sdp) {
        super(sdp);
    }

    @Override
    public String getName() {
        return COMMAND_NAME;
    }

    @Override
    public CommandPurpose getPurpose() {
        return CommandPurpose.UPDATE_CONTROL_LANE_VALUES_YAML;
    }

    @Override
    protected String getMsgKeyInfix() {
        return MSG_KEY_INFIX;
    }
}
