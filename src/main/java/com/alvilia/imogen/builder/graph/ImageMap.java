/*
 * Parses the imap lines returned by Graphviz into hit areas, each a rectangle or polygon tied to
 * the graph node named by the area's id, so a point on the rendered image can be mapped back to a
 * node. The constructor consumes the whole list, and findNode then tests areas in the order they
 * were read.
 */
package com.alvilia.imogen.builder.graph;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.util.XmlLineList;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ImageMap
{
    /**
     * Matches rect id x1,y1 x2,y2; the second corner becomes width and height below, e.g. 10,20
     * 50,40 gives a 40 by 20 rectangle at 10,20.
     */
    private Pattern rectPattern = Pattern.compile("rect (\\S+) (\\d+),(\\d+) (\\d+),(\\d+)");
    private Pattern polyPattern = Pattern.compile("poly (\\S+) (\\d+,\\d+.*$)");
    private Pattern pointPattern = Pattern.compile("(\\d+),(\\d+)");
    List areas;

    ImageMap(DotGraph grapher, XmlLineList areaList)
    {
        String base = areaList.takeFirst();

        // The first line must be the base header line; anything else means the output is not an
        // imap.
        if (!base.equals("base referer"))
        {
            throw new BuildException("Bad imap");
        }

        this.areas = new ArrayList(areaList.size());

        while (!areaList.isEmpty())
        {
            String areaDef = areaList.takeFirst();

            Matcher rectHit = this.rectPattern.matcher(areaDef);

            if (rectHit.matches())
            {
                // The node is null if no graph node has the id, and the area is still added.
                this.areas.add(new NodeHitArea(grapher.findNode(rectHit.group(1)), new Rectangle(
                        Integer.parseInt(rectHit.group(2)), Integer.parseInt(rectHit.group(3)),
                        Integer.parseInt(rectHit.group(4)) - Integer.parseInt(rectHit.group(2)),
                        Integer.parseInt(rectHit.group(5)) - Integer.parseInt(rectHit.group(3)))));
            }
            else
            {
                Matcher poly = this.polyPattern.matcher(areaDef);

                if (poly.matches())
                {
                    this.areas.add(this.parsePolygon(grapher, poly));
                }
                else
                {
                    // Lines matching neither form are logged and skipped instead of failing the
                    // parse.
                    Logger2.getInstance().warn("Unrecognised imap declaration: " + areaDef);
                }
            }
        }
    }

    /**
     * The node whose hit area contains the image point, the first in imap order; null when the
     * point lies outside every area.
     */
    public final GraphNode findNode(int x, int y)
    {
        for (Iterator i = this.areas.iterator(); i.hasNext();)
        {
            NodeHitArea area = (NodeHitArea) i.next();
            if (area.getShape().contains(x, y))
            {
                return area.node;
            }
        }
        return null;
    }

    private NodeHitArea parsePolygon(DotGraph grapher, Matcher poly)
    {
        GraphNode node = grapher.findNode(poly.group(1));
        String polygon = poly.group(2);

        Matcher points = this.pointPattern.matcher(polygon);

        // At most 256 points are read and any further ones are ignored; the arrays may be longer
        // than pairCount, which Polygon takes as the point count.
        int max = 256;
        int[] xArray = new int[max];
        int[] yArray = new int[xArray.length];

        int pairCount = 0;

        while (pairCount < max && points.find())
        {
            xArray[pairCount] = Integer.parseInt(points.group(1));
            yArray[pairCount] = Integer.parseInt(points.group(2));

            ++pairCount;
        }

        return new NodeHitArea(node, new Polygon(xArray, yArray, pairCount));
    }
}
