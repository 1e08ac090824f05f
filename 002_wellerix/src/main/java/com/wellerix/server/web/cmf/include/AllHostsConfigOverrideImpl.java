/*
 * Implements the child part of the all-hosts config override template. It writes a table with one
 * row per host, combining a checkbox, the validation's value cell, the host's display name and its
 * rack. The constructor applies this template's defaults, then the base implementation's, and
 * copies the host map and filters into final fields. The base implementation drives rendering and
 * calls child_render_1 for this table. The head, checkbox and value cells come from inner units in
 * the base implementation.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.Validation;

import java.util.Map;

public class AllHostsConfigOverrideImpl extends
        com.wellerix.server.web.cmf.include.ConfigOverrideBaseImpl implements AllHostsConfigOverride.Intf {
    public AllHostsConfigOverrideImpl(
        org.jamon.TemplateManager p_templateManager,
        AllHostsConfigOverride.ImplData p_implData)
    {
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
        validationsByHost = p_implData.getValidationsByHost();
        filterRack = p_implData.getFilterRack();
        filterValue = p_implData.getFilterValue();
        filterHost = p_implData.getFilterHost();
    }
    
    /**
     * Unset filters default to null. The base implementation's defaulting runs afterwards on the
     * same holder, so its optional arguments are filled in before the superclass constructor reads
     * them.
     */
    protected static AllHostsConfigOverride.ImplData __jamon_setOptionalArguments(
        AllHostsConfigOverride.ImplData p_implData)
    {
        if (!p_implData.getFilterRack__IsNotDefault())
        {
            p_implData.setFilterRack(null);
        }
        if (!p_implData.getFilterValue__IsNotDefault())
        {
            p_implData.setFilterValue(null);
        }
        if (!p_implData.getFilterHost__IsNotDefault())
        {
            p_implData.setFilterHost(null);
        }
        com.wellerix.server.web.cmf.include.ConfigOverrideBaseImpl.__jamon_setOptionalArguments(p_implData);
        return p_implData;
    }
    
    private final Map<DbHost,Validation> validationsByHost;
    private final String filterRack;
    private final String filterValue;
    private final String filterHost;
    
    /**
     * The table head is given showRole=false along with the three filters, in the order value,
     * host, rack.
     */
    @Override protected void child_render_1(final java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        jamonWriter.write("<table id=\"configOverrideTable\" class=\"DataTable\">\n    ");
        __jamon_innerUnit__renderTableHead(jamonWriter, false, filterValue, filterHost, filterRack);
        jamonWriter.write("\n    <tbody>\n        ");
        
        // Rows follow the map's entry iteration order. A null map throws NullPointerException,
        // while an empty one gives an empty tbody.
        for (Map.Entry<DbHost, Validation> validationByHost : validationsByHost.entrySet()) {
            
            jamonWriter.write("\n            ");
            DbHost host = validationByHost.getKey();
            Validation validation = validationByHost.getValue();
            
            jamonWriter.write("<tr>\n                ");
            // The host id is passed to the checkbox cell. The validation stored for that host
            // fills the value cell in the same row.
            __jamon_innerUnit__renderCheckboxCell(jamonWriter, host.getId());
            jamonWriter.write("\n                <td class=\"hidden\"></td>\n                ");
            __jamon_innerUnit__renderValueCell(jamonWriter, validation);
            jamonWriter.write("\n                <td>");
            org.jamon.escaping.Escaping.HTML.write(
                org.jamon.emit.StandardEmitter.valueOf(host.getDisplayName()), jamonWriter);
            jamonWriter.write("</td>\n                <td>");
            org.jamon.escaping.Escaping.HTML.write(
                org.jamon.emit.StandardEmitter.valueOf(host.getRackId()), jamonWriter);
            jamonWriter.write("</td>\n            </tr>\n        ");
        }
        
        jamonWriter.write("\n    </tbody>\n</table>\n");
    }
    
}
