/*
 * Implementation base for the replication pages. It first fills in defaults for any optional
 * arguments the caller did not set, then renders the Replication2 stylesheet ahead of the body
 * produced by the concrete page's child_render_3.
 */
package com.wellerix.server.web.cmf.bdr2;

import com.wellerix.server.web.common.SimpleBaseImpl;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.include.Css;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

/**
 * Impl for replication base page
 */
public abstract class BDRBaseImpl
    extends SimpleBaseImpl
        implements BDRBase.Intf
{

    /**
     * Only unset arguments get defaults: selectedAppTab becomes "backup", timeControlModel becomes
     * null and selectedTab becomes "status". SimpleBaseImpl's defaults are applied afterwards. For
     * example, if a caller set selectedTab to "snapshots", that value is kept.
     */
    protected static BDRBase.ImplData __jamon_setOptionalArguments(BDRBase.ImplData p_implData)
    {
        if(! p_implData.getSelectedAppTab__IsNotDefault())
        {
            p_implData.setSelectedAppTab("backup");
        }
        if(! p_implData.getTimeControlModel__IsNotDefault())
        {
            p_implData.setTimeControlModel(null);
        }
        if(! p_implData.getSelectedTab__IsNotDefault())
        {
            p_implData.setSelectedTab("status");
        }
        SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);
        return p_implData;
    }

    public BDRBaseImpl(TemplateManager p_templateManager, BDRBase.ImplData p_implData)
    {
        // Defaults are applied inside the super argument so they are in place before the
        // superclass constructor runs; this class's fields are copied afterwards from the same
        // ImplData.
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
        selectedAppTab = p_implData.getSelectedAppTab();
        timeControlModel = p_implData.getTimeControlModel();
        selectedTab = p_implData.getSelectedTab();
    }

    private final String selectedAppTab;
    private final TimeControlModel timeControlModel;
    private final String selectedTab;

    /**
     * Output order is the CSS include, a blank line, the subclass's content, then a newline.
     */
    @Override
    protected void child_render_2(Writer jamonWriter)
        throws IOException
    {
        Css css = new Css(getTemplateManager());
        css.renderNoFlush(jamonWriter, "/static/cms/css/Replication2.css");
        jamonWriter.write("\n\n");
        child_render_3(jamonWriter);
        jamonWriter.write("\n");
    }

    protected abstract void child_render_3(Writer jamonWriter)
        throws IOException;

}
