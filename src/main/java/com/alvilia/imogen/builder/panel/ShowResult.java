/*
 * Shows analysis results on the display thread for showAnalysis: the builder feeds the tree view,
 * the dot graph feeds the graph view, and the analysis tab is brought forward.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.graph.DotGraph;
import com.alvilia.imogen.builder.graph.ImageMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TabItem;

final class ShowResult implements Runnable
{
    private BuildProgressWindow owner;
    private final Image statusImage;
    private final DotGraph dotBuilder;
    private final ImageMap imageMap;

    ShowResult(BuildProgressWindow window, Image statusImage,
                      DotGraph dotBuilder, ImageMap imageMap)
    {
        this.owner = window;
        this.statusImage = statusImage;
        this.dotBuilder = dotBuilder;
        this.imageMap = imageMap;
    }

    public final void run()
    {
        owner.analysisView.setInput(owner.builder);

        // Without a status image the graph view keeps whatever it showed before.
        if (statusImage != null)
        {
            owner.visualisationView.setData(dotBuilder, statusImage, imageMap);
        }

        // If we're not viewing a tab that makes sense, switch to analysis
        TabItem[] tabs = owner.tabFolder.getSelection();
        // A null or empty selection counts the same as an unrelated tab.
        if (tabs == null || tabs.length == 0 || (tabs[0] != owner.analysisTab && tabs[0] != owner.visualisationTab))
        {
            owner.tabFolder.setSelection(new TabItem[]{owner.analysisTab});
        }
    }
}
