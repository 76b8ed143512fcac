package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.graph.DotGraph;
import com.alvilia.imogen.builder.graph.ImageMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TabItem;

/**
 * Shows an analysis in the window's analysis tab, and the rendered graph, if any, in the
 * visualisation tab. Unless the analysis or visualisation tab is already shown, the analysis tab
 * is selected. For failures, "Close When Finished" is unchecked so the window stays open.
 */
final class AnalysisTask implements Runnable
{
    private BuildProgressWindow window;
    private final Object input;
    private final DotGraph graph;
    private final Image image;
    private final ImageMap imageMap;
    private final boolean failures;

    AnalysisTask(BuildProgressWindow window, Object input, DotGraph graph, Image image, ImageMap imageMap,
            boolean failures)
    {
        this.window = window;
        this.input = input;
        this.graph = graph;
        this.image = image;
        this.imageMap = imageMap;
        this.failures = failures;
    }

    public final void run()
    {
        if (window.isShellDisposed() || window.analysisView == null)
        {
            return;
        }
        window.analysisView.setInput(input);
        if (image != null && window.visualisationView != null)
        {
            window.visualisationView.setData(graph, image, imageMap);
        }

        TabItem[] tabs = window.tabFolder.getSelection();
        if (tabs == null || tabs.length == 0
            || (tabs[0] != window.analysisTab && tabs[0] != window.visualisationTab))
        {
            window.tabFolder.setSelection(new TabItem[] { window.analysisTab });
        }
        if (failures)
        {
            window.closeWhenFinished.setSelection(false);
        }
    }
}
