/*
 * Renders a DotGraph of the runner into a temporary PNG, loads that file as an SWT Image and hands
 * the graph, image and image map to the runner's listener for display. Without dot, or when a step
 * fails, the listener receives null for the parts that are missing. Each failure is logged instead
 * of failing the task, and the method returns null.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.graph.DotGraph;
import com.alvilia.imogen.builder.graph.GraphSettings;
import com.alvilia.imogen.builder.graph.ImageMap;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;

public final class ShowAnalysisTask extends BuildTask {
    @Override
    public final CommandResult execute(BuildRunner runner) {
        boolean dotAvailable = DotGraph.isDotAvailable();
        File file = null;
        DotGraph graph = null;
        Image image = null;
        ImageMap imageMap = null;

        if (dotAvailable) {
            // The counts equal the incrementProgress calls made on each path: 4 with dot, 1 without.
            runner.setProgressTotal(4);
        } else {
            runner.setProgressTotal(1);
        }

        runner.notifyStatus("Showing Analysis");
        
        if (dotAvailable) {
            graph = new DotGraph(runner);
            runner.incrementProgress();

            try {
                file = File.createTempFile("imogen_", ".png");
                // The temporary image is removed when the JVM exits.
                file.deleteOnExit();

                try {
                    imageMap = graph.render(new GraphSettings(), file, "png");
                } catch (Throwable e) {
                    runner.logMessage("Error rendering visualisation: " + e);
                } finally {
                    runner.incrementProgress();
                }

                // No image is loaded after an abort; the listener then receives a null image.
                if (!runner.isAborted() && file.exists()) {
                    image = new Image(runner.getListener().getDisplay2(),
                        file.toString());
                }
            } catch (IOException e) {
                e.printStackTrace();
                runner.logMessage("Error creating temporary image file: " + e);
            } catch (SWTException e) {
                runner.logMessage("Error rendering bitmap: " + e);
            } finally {
                // Counts the image step whether it succeeded or not, so the total of 4 is still
                // reached.
                runner.incrementProgress();
            }
        }
        
        // Reached on every path, including the one without dot, where graph, image and imageMap
        // are all null.
        runner.getListener().showAnalysis(graph, image, imageMap);
        runner.incrementProgress();

        return null;
    }
    
    @Override
    public final String toString() {
        return "Show Analysis";
    }
}
