/*
 * Parses the text image map that Graphviz prints back after rendering into a list of node areas
 * for hit-testing. The first line must be the base header. Each later rect or poly line is
 * matched, its id is resolved to a node through the builder, and its coordinates become an AWT
 * shape that the hover listener tests points against.
 */
package com.alvilia.imogen.builder.graph;

import com.alvilia.common.LineQueue;
import com.alvilia.imogen.Log;
import com.alvilia.imogen.errors.ImogenException;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ImageMap {

    private Pattern rectPattern, polyPattern, pointPattern;
    List areas;

    ImageMap(DotGraphBuilder graph, LineQueue output) {
        rectPattern = Pattern.compile("rect (\\S+) (\\d+),(\\d+) (\\d+),(\\d+)");
        polyPattern = Pattern.compile("poly (\\S+) (\\d+,\\d+.*$)");
        pointPattern = Pattern.compile("(\\d+),(\\d+)");

        // The header line is consumed before the loop, so only area lines reach the patterns.
        String line = output.nextLine();
        if (!line.equals("base referer"))
            throw new ImogenException("Bad imap");

        areas = new ArrayList(output.size());
        while (!output.isEmpty()) {
            line = output.nextLine();
            Matcher rm, pm;
            if ((rm = rectPattern.matcher(line)).matches()) {
                GraphNode node = graph.findNodeById(rm.group(1));
                int x1 = Integer.parseInt(rm.group(2));
                int y1 = Integer.parseInt(rm.group(3));
                int x2 = Integer.parseInt(rm.group(4));
                int y2 = Integer.parseInt(rm.group(5));

                // Graphviz gives two corners but Rectangle wants an origin and a size, so 10,20 to
                // 50,80 becomes width 40 and height 60.
                areas.add(new NodeHitArea(node, new Rectangle(x1, y1, x2 - x1,
                                          y2 - y1)));
            } else if ((pm = polyPattern.matcher(line)).matches()) {
                NodeHitArea area = parsePoly(graph, pm);
                areas.add(area);
            } else {
                // Other lines are logged and skipped rather than failing the parse.
                Log.getInstance().warn(
                    "Unrecognised imap declaration: " + line);
            }
        }
    }

    private NodeHitArea parsePoly(DotGraphBuilder graph, Matcher m) {
        GraphNode node = graph.findNodeById(m.group(1));
        String points = m.group(2);
        Matcher pm = pointPattern.matcher(points);
        // At most 256 vertices are read, and any further points on the line are ignored.
        int px[] = new int[256];
        int py[] = new int[256];
        int p = 0;
        while (p < px.length && pm.find()) {
            px[p] = Integer.parseInt(pm.group(1));
            py[p] = Integer.parseInt(pm.group(2));
            p++;
        }

        Polygon poly = new Polygon(px, py, p);
        return new NodeHitArea(node, poly);
    }
}
