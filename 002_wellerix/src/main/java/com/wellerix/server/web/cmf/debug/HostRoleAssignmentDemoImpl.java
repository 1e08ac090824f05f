/*
 * Implementation side of the host-role assignment debug page. Its constructor copies the seven
 * required arguments out of the proxy's ImplData into final fields. child_render_3 then hands them
 * to a HostRoleAssignmentTable and writes a newline after it.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.HostHealthAndState;
import com.wellerix.server.web.cmf.HostRoleAssignmentTableColumn;
import com.wellerix.server.web.cmf.include.HostRoleAssignmentTable;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.jamon.TemplateManager;

public class HostRoleAssignmentDemoImpl
  extends DebugBaseImpl
  implements HostRoleAssignmentDemo.Intf
{
    private final ServiceHandlerRegistry shr;
    private final Map<DbHost,List<DbRole>> rolesByHost;
    private final HostHealthAndState hostHealthAndState;
    private final Map<String,String> userSettings;
    private final String nameservice;
    private final boolean enableHA;
    private final List<HostRoleAssignmentTableColumn> assignmentCols;
    
    /**
     * Applies DebugBaseImpl's optional-argument defaults and returns the same ImplData. Because it
     * returns that object, it can run inside the super(...) call, before the parent constructor
     * receives the data.
     */
    protected static HostRoleAssignmentDemo.ImplData __jamon_setOptionalArguments(HostRoleAssignmentDemo.ImplData p_implData)
    {
        DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
        return p_implData;
    }
    
    public HostRoleAssignmentDemoImpl(TemplateManager p_templateManager, HostRoleAssignmentDemo.ImplData p_implData)
    {
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
        shr = p_implData.getShr();
        rolesByHost = p_implData.getRolesByHost();
        hostHealthAndState = p_implData.getHostHealthAndState();
        userSettings = p_implData.getUserSettings();
        nameservice = p_implData.getNameservice();
        enableHA = p_implData.getEnableHA();
        assignmentCols = p_implData.getAssignmentCols();
    }
    
    /**
     * HostRoleAssignmentTable takes assignmentCols before enableHA, the reverse of this template's
     * own argument order, so swapping them here would mismatch types.
     */
    @Override
    protected void child_render_3(final Writer jamonWriter)
      throws IOException
    {
        HostRoleAssignmentTable hostRoleAssignmentTable = new HostRoleAssignmentTable(getTemplateManager());
        hostRoleAssignmentTable.renderNoFlush(jamonWriter, shr, rolesByHost, hostHealthAndState, userSettings, nameservice, assignmentCols, enableHA);
        jamonWriter.write("\n");
    }
    
}
