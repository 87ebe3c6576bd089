/*
 * Frames a ScrollCanvas with optional horizontal and vertical scrollbars, sized from the canvas's
 * virtual size, and forwards scrollbar events to the canvas, which owns the scroll offsets. A
 * two-pixel border is painted around the whole panel: black on the top and left edges, light gray
 * and white on the right and bottom.
 */
package jhl.applets.search.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Scrollbar;

/**
 * Scrolling hierarchy viewer.
 */

public class ScrollPanel extends Panel
{
  ScrollCanvas canvas;
  Scrollbar hScroll;
  Scrollbar vScroll;

  public ScrollPanel(ScrollCanvas canvas)
  {
    super();

    // Store the canvas

    this.canvas=canvas;

    // Create the scroll bars

    this.hScroll=new Scrollbar(Scrollbar.HORIZONTAL);
    this.vScroll=new Scrollbar(Scrollbar.VERTICAL);

    // Place the components into the container

    add(canvas);
    add(hScroll);
    add(vScroll);
  }

  public Insets insets()
  {
    return new Insets(2,2,2,2);
  }

  public void layout()
  {
    Dimension d=size();
    // The 4 takes off the two-pixel border on each side.
    int x=d.width-4;
    int y=d.height-4;
    Dimension v=canvas.virtualSize();
    Dimension vs=vScroll.minimumSize();
    Dimension hs=hScroll.minimumSize();
    boolean hProp=false;
    boolean vProp=false;

    // Decide on the presence of the sliders and their
    // placement relative to the viewing area.

    if (v.width>x)
    {
      y-=hs.height;
      hProp=true;
    }
    if (v.height>y)
    {
      x-=vs.width;
      vProp=true;
      if (v.width>x && !hProp)
      {
        y-=hs.height;
        hProp=true;
      }
    }
    // Layout is skipped when the bars leave no room for the view.
    if (x<0 || y<0)
    {
      return;
    }

    // Position the sliders and viewing area
    // The sliders do not appear when the viewing
    // area contains the panel.

    if (hProp)
    {
      hScroll.show();
      hScroll.reshape(2,y+2,x,hs.height);
    }
    else
    {
      hScroll.hide();
    }

    if (vProp)
    {
      vScroll.show();
      vScroll.reshape(x+2,2,vs.width,y);
    }
    else
    {
      vScroll.hide();
    }

    // The canvas is reshaped before the bars are set, so setVerticalScroll sees relY already
    // clamped to the new size.
    canvas.reshape(2,2,x,y);

    // Set the scroll parameters

    if (hProp)
    {
      canvas.setHorizontalScroll(hScroll,x);
    }
    if (vProp)
    {
      canvas.setVerticalScroll(vScroll,y);
    }
  }

  public Dimension preferredSize()
  {
    return layoutSize(false);
  }

  public Dimension minimumSize()
  {
    return layoutSize(true);
  }

  public void update(Graphics g)
  {
    paint(g);
  }

  public void paint(Graphics g)
  {
    Dimension d=size();
    g.setColor(getBackground());
    g.fillRect(0,0,d.width,d.height);
    int r;
    int b;
    g.setColor(Color.lightGray);
    r=d.width-2;
    b=d.height-2;
    g.drawLine(r,0,r,b);
    g.drawLine(0,b,r,b);
    g.setColor(Color.white);
    r++;
    b++;
    g.drawLine(r,0,r,b);
    g.drawLine(0,b,r,b);
    g.setColor(Color.black);
    g.drawLine(0,0,--r,0);
    g.drawLine(1,1,--r,1);
    g.drawLine(0,0,0,--b);
    g.drawLine(1,1,1,--b);
  }   

  public boolean handleEvent(Event evt)
  {
    switch (evt.id)
    {
      case Event.SCROLL_LINE_UP:
      case Event.SCROLL_LINE_DOWN:
      case Event.SCROLL_PAGE_UP:
      case Event.SCROLL_PAGE_DOWN:
      case Event.SCROLL_ABSOLUTE:

        if (evt.target==vScroll)
        {
          // evt.arg holds the scrollbar's new value as an Integer.
          canvas.scrollVertical(vScroll,evt.id,((Integer)evt.arg).intValue());
          return true;
        }
        else if (evt.target==hScroll)
        {
          canvas.scrollHorizontal(hScroll,evt.id,((Integer)evt.arg).intValue());
          return true;
        }
    }
    return super.handleEvent(evt);
  }

  private Dimension layoutSize(boolean minimum)
  {
    // The minimum ignores the canvas; each dimension is at least the two bars' combined minimum
    // size, plus 4 for the border.
    Dimension d=minimum?new Dimension(0,0):canvas.preferredSize();
    Dimension hsp=hScroll.minimumSize();
    Dimension vsp=vScroll.minimumSize();
    return new Dimension
    (
      Math.max(d.width,hsp.width+vsp.width)+4,
      Math.max(d.height,hsp.height+vsp.height)+4
    );
  }
}
