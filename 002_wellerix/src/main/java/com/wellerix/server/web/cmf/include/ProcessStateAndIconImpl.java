/*
 * Writes one span whose CSS class is the state name followed by State, containing an icon span
 * with a tooltip and the visible label. The label is the caller's text when given, otherwise the
 * state's string in title case.
 */
package com.wellerix.server.web.cmf.include;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ProcessStateAndIconImpl extends
        org.jamon.AbstractTemplateImpl implements
        com.wellerix.server.web.cmf.include.ProcessStateAndIcon.Intf
{
    /**
     * Make sure the optional arguments are defaulted.
     */
    protected static com.wellerix.server.web.cmf.include.ProcessStateAndIcon.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.ProcessStateAndIcon.ImplData p_implData)
    {
        // An unset text becomes null, which renderNoFlush treats as a request to derive the label
        // from the state.
        if(!p_implData.getText__IsNotDefault()) { p_implData.setText((String) null); }
        return p_implData;
    }
    public ProcessStateAndIconImpl(org.jamon.TemplateManager p_templates, com.wellerix.server.web.cmf.include.ProcessStateAndIcon.ImplData p_implData)
    {
        super(p_templates, __jamon_setOptionalArguments(p_implData));
        processState = p_implData.getProcessState();
        text = p_implData.getText();
    }

        private final com.wellerix.cmf.model.ProcessState processState;
    private final String text;

    @Override public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException
    {
 String s; 
 if (text == null) { 
 // The state must be non-null here or toString throws; this path runs only when no text was
 // supplied.
 s = com.wellerix.server.web.common.Humanize.getTitleCase(processState.toString()); 
 } else { 
 s = text; 
      }; // end of optional section
        jamonWriter.write("<span class=\"");
        // The class comes from the state's string form, so a state printing as RUNNING gives the
        // class RUNNINGState.
        Escaping.HTML.write(StandardEmitter.valueOf(processState), jamonWriter);
        jamonWriter.write("State\"><span title=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(s), jamonWriter);
        jamonWriter.write("\" class=\"showTooltip icon\"></span>");
        Escaping.HTML.write(StandardEmitter.valueOf(s), jamonWriter);
        jamonWriter.write("</span>\n");
    }

}
