/*
 * Renders the job graph with the dot tool to a temporary PNG and opens it in the build window's
 * analysis view; without dot, the view is shown with no graph or image.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.graph.DotGraphBuilder;
import com.alvilia.imogen.builder.graph.GraphSettings;
import com.alvilia.imogen.builder.graph.ImageMap;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.graphics.Image;

public final class ShowAnalysisTask extends BuildTask
{
    @Override
    public final String execute(Builder builder)
    {
        boolean dotAvailable = DotGraphBuilder.isDotAvailable();
        // Four steps when dot is present (builder created, render finished, image loaded, view
        // shown), otherwise only the last; the finally blocks keep the count right even when
        // rendering fails.
        builder.setProgressMax(dotAvailable ? 4 : 1);
        builder.reportStatus("Showing Analysis");

        DotGraphBuilder graphBuilder = null;
        Image image = null;
        ImageMap imageMap = null;

        if (dotAvailable)
        {
            graphBuilder = new DotGraphBuilder(builder);
            builder.advanceProgress();

            try
            {
                File tmpImage = File.createTempFile("imogen_", ".png");
                tmpImage.deleteOnExit();

                try
                {
                    imageMap = graphBuilder.render(new GraphSettings(), tmpImage, "png");
                }
                finally
                {
                    builder.advanceProgress();
                }

                image = new Image(builder.getWindow().getDisplay(), tmpImage.toString());
            }
            catch (IOException e)
            {
                // On an I/O failure the image, and possibly the image map, stay null, and the view
                // is still shown with them.
                e.printStackTrace();
            }
            finally
            {
                builder.advanceProgress();
            }
        }

        builder.getWindow().showAnalysis(graphBuilder, image, imageMap);
        builder.advanceProgress();

        return null;
    }

    @Override
    public final String toString()
    {
        return "Show Analysis";
    }
}
