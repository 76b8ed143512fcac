package com.alvilia.imogen.builder.timeline;

import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.builder.remote.WorkerPool;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Provides an at-a-glance status report of a group of workers.
 */
public final class Timeline extends Canvas
{
  Color[] colors;

  Color background;

  private List tracks;

  private int rowHeight;

  private Image buffer;

  private GC gc;

  /**
   * Elapsed time at the last paint.
   */
  private int oldTime;

  boolean dirty;

  private long startTime;
  
  public Timeline(Composite parent, WorkerPool model)
  {
    // NO_BACKGROUND leaves clearing to paintTimeline, which fills the buffer with the background
    // colour itself.
    super(parent, SWT.BORDER | SWT.NO_BACKGROUND);

    // Copy-on-write lets worker callbacks add or remove tracks while a paint is iterating them.
    tracks = new CopyOnWriteArrayList();
    rowHeight = 24;
    // Index 0 is the label and border colour, 1 finished bars and 2 open bars.
    colors = new Color[]
    {
      new Color(getDisplay(), 0, 0, 0),
      new Color(getDisplay(), 200, 250, 200),
      new Color(getDisplay(), 250, 250, 200)
    };
    background = new Color(getDisplay(), 255, 255, 255);
    // Origin for elapsedTime and for every bar time.
    startTime = System.currentTimeMillis();
    addDisposeListener(new TimelineDisposeListener(this));
    addPaintListener(new TimelinePaintListener(this));

    if (model != null)
    {
      model.addListener(new TimelinePeerListener(this));

      Iterator i = model.getWorkers().iterator();

      while (i.hasNext())
      {
        addTrack((BuildInfo)i.next());
      }
    }

  }

  /**
   * @return hundredths of a second since the timeline was created.
   */
  public final int elapsedTime()
  {
    long time = System.currentTimeMillis();
    // Milliseconds to hundredths, e.g. 2.5 s after creation gives 250; an int holds about 248 days
    // of this.
    return (int)((time - startTime) / 10);
  }

  /**
   * Removes the track associated with `peer` from the timeline.
   *
   * @param peer  remote worker that originally provided the track.
   */
  protected final void removeTrack(BuildInfo peer)
  {
    Track element = findTrack(peer);

    if (element != null)
    {
      tracks.remove(element);
      dirty = true;
    }
  }

  final Track findTrack(BuildInfo peer)
  {
    Iterator i = tracks.iterator();

    while (i.hasNext())
    {
      Track item = (Track)i.next();

      // Tracks are matched by identity, not equals.
      if (item.peer == peer)
      {
        return item;
      }
    }

    return null;
  }

  /**
   * Makes a track for `peer`, and adds it to the timeline.
   *
   * @param peer  remote worker to handle.
   */
  final Track addTrack(BuildInfo peer)
  {
    Track track = new Track(peer);
    tracks.add(track);
    // A new row shifts the layout, so the next paint must redraw instead of scrolling.
    dirty = true;
    return track;
  }

  /**
   * Draws into the off-screen buffer at one pixel per hundredth of a second, then copies it to the
   * screen. When scroll is true the old image moves left by the time since the last paint and only
   * the strip uncovered on the right is drawn.
   */
  protected final void paintTimeline(PaintEvent e, boolean scroll)
  {
    long time = System.currentTimeMillis();
    int now = (int)((time - startTime) / 10);
    int width = getBounds().width;
    int height = getBounds().height;
    // Only rows that hold tracks are scrolled.
    int visibleHeight = Math.min(height, rowHeight * tracks.size());

    if (width != 0 && height != 0)
    {
      // A new buffer is needed whenever the canvas size changes.
      if (buffer == null || width != buffer.getBounds().width
        || height != buffer.getBounds().height)
      {
        disposeBuffer();
        buffer = new Image(getDisplay(), width, height);
        gc = new GC(buffer);
        scroll = false; // No valid image already on `buffer` to copy.
      }

      // 123 pixels on the right hold the worker name box, drawn 120 wide at width - 122.
      int trackWidth = width - 123;
      GC g = gc;
      // Pixels to scroll, e.g. oldTime 500 and now 520 shift the image 20 pixels.
      int shift = now - oldTime;
      oldTime = now;
      g.setClipping(0, 0, width, height);

      if (scroll)
      {
        // Shifts left, then clips to the uncovered strip so the fill below only clears that strip.
        g.copyArea(shift, 0, trackWidth - shift + 1, visibleHeight,
            0, 0, false);
        g.setClipping(trackWidth - shift, 0, shift + 1,
            visibleHeight);
      }

      g.setBackground(background);
      g.fillRectangle(0, 0, width, height);

      if ((width >= 10) && (height >= 10))
      {
        // dirty is cleared before the tracks are read, so a track added during this paint forces
        // a full redraw next time, and a skipped paint on a canvas under 10x10 still forces one.
        dirty = false;
        int trackY = 1; // Skip top border.
        Iterator i = tracks.iterator();

        while (i.hasNext())
        {
          Track item = (Track)i.next();

          if (trackY > height)
          {
            break;
          }

          synchronized (item)
          {
            Iterator j = item.bars.iterator();

            while (j.hasNext())
            {
              Bar bar = (Bar)j.next();

              // Bars that ended more than 100 seconds ago (10000 hundredths) are removed from the
              // track.
              if ((bar.endTime != -1) && (bar.endTime + 10000 < now))
              {
                j.remove();
                continue;
              }

              // An open bar is 10000 pixels long, so it runs past the right edge until it ends.
              int length;

              // Length of bar.
              if (bar.endTime == -1)
              {
                // Not finished.
                length = 10000;
              }
              else
              {
                length = bar.endTime - bar.startTime;
              }

              // Colour of bar.
              int colourIndex;

              if ((bar.endTime != -1) && (bar.endTime <= now))
              {
                // Finished.
                colourIndex = 1;
              }
              else
              {
                colourIndex = 2;
              }

              // Screen co-ordinates.
              int barX;

              // Horizontal position of start of bar.
              barX = bar.startTime - now + trackWidth;

              // A bar that starts at now sits at trackWidth, e.g. one started 300 hundredths ago
              // with trackWidth 500 starts at x 200.
              int barEnd = barX + length;
              // When scrolling, a bar ending before the new strip is skipped, one ending inside it
              // is drawn whole, and one running past the right edge is clipped to the strip.
              boolean partial = scroll
                && (barEnd < (trackWidth - shift) || barEnd > trackWidth);

              if ((!partial) || (barEnd >= (trackWidth - shift)))
              {
                drawBar(partial, trackWidth - shift, shift, g, barX,
                  trackY, length, rowHeight, bar.label, colors[colourIndex]);
              }
            }

            // The name box is drawn only on a full redraw; while scrolling it lies outside both
            // the copy and the clip.
            if (!scroll)
            {
              drawBar(false, 0, width, g, width - 122, trackY, 120, height,
                item.peer.getName(), getParent().getBackground());
            }
          }

          trackY += rowHeight;
        }

        e.gc.drawImage(buffer, 0, 0);
      }
    }
  }

  /**
   * Disposes of the off-screen <code>Image</code> and <code>GC</code>.
   */
  final void disposeBuffer()
  {
    // Does nothing before the first paint has made a buffer; gc and buffer are always created
    // together.
    if (buffer != null)
    {
      gc.dispose();
      buffer.dispose();
    }
  }

  /**
   * Draws one bar with fill, label and border. When partial is set, drawing is clipped to
   * the strip from drawStart, trimmed to the bar's end, and nothing is drawn if the bar ends
   * before the strip.
   */
  private void drawBar(boolean partial, int drawStart, int drawWidth, GC g,
    int barX, int trackY, int length, int height, String label, Color colour)
  {
    if (partial)
    {
      if (drawStart + drawWidth > barX + length)
      {
        // e.g. strip 480 to 500 and a bar ending at 490 narrow the clip to 10.
        drawWidth = (barX + length) - drawStart;
      }

      if (drawWidth <= 0)
      {
        return;
      }

      g.setClipping(drawStart, trackY, drawWidth + 1, height + 1);
    }
    else
    {
      // The extra pixel keeps the right and bottom border lines inside the clip.
      g.setClipping(barX, trackY, length + 1, height + 1);
    }

    // Solid fill.
    g.setBackground(colour);
    // rowHeight - 2 leaves a gap between rows; the height argument only sets the clip.
    g.fillRectangle(barX, trackY, length, rowHeight - 2);

    // Label.
    g.setForeground(colors[0]);
    g.drawText(label, barX + 4, trackY + 4);

    // Border.
    g.drawRectangle(barX, trackY, length, rowHeight - 2);
  }

  public final void clearBuffer()
  {
    // The next paint then makes a new buffer and redraws everything.
    disposeBuffer();
    buffer = null;
  }

}
