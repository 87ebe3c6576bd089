/*
 * Builds a flattened tree of documents from per-document link tables and paints its visible rows,
 * 20 pixels high each, into an off-screen buffer that a scrolling container moves over.
 * buildHierarchy walks the links depth-first from the root, skipping documents already on the
 * current path or already claimed by a sibling, and records for each row the connector symbols
 * drawn to its left. Rows sit in one array in pre-order; their visible flags, the offsets relX and
 * relY, and the first painted row top decide what doPaint draws. A mouse-up on a row's icon column
 * toggles its subtree, and one on its text passes the row to the observer.
 */
package jhl.applets.search.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Scrollbar;
import java.util.Observer;
import java.util.Vector;

/**
 * Scrolling hierarchy viewer.
 */

public class ScrollCanvas extends Canvas
{
  // Symbol numbers

  public static final byte CLOSED=0;
  public static final byte OPEN=1;
  public static final byte PAGE=2;
  public static final byte TEE=3;
  public static final byte VBAR=4;
  public static final byte ELBOW=5;
  public static final byte EMPTY=6;

  Image icons[];
  Observer observer; 
  Hierarchy list[];
  /**
   * Index in list of the first row to paint, kept in step with relY through next.
   */
  int top;
  /**
   * Index of the highlighted row, or -1 when the pointer is over no row.
   */
  int mouse;
  /**
   * Virtual size: the widest visible row by the number of visible rows times 20.
   */
  Dimension vs; 
  int relX;
  int relY; 
  /**
   * Set when a new buffer is created, so the next paint fills it before copying it to the screen.
   */
  boolean dirty;
  Image buffer;
  Graphics bg;
  /**
   * Last value received with a non-absolute scroll event; an absolute event carrying the same
   * value is ignored.
   */
  int oldMicrosoftHscrollValue;
  int oldMicrosoftVscrollValue;

  /** Source data **/

  int docs;
  int rootDoc;
  String titles[];
  /**
   * For each document, the indices of the documents it links to, or null for none.
   */
  char docLinks[][];

  /** Hierarchy being built **/

  int level;
  /**
   * Connector symbols along the path to the row being built; entry k is the column drawn at
   * x=k*20.
   */
  byte symbols[];
  Vector hierarchyList;

  public ScrollCanvas(Observer observer)
  {
    super();
    this.observer=observer;
    this.mouse=-1;
    this.vs=new Dimension(0,0);
  }

  public synchronized void buildHierarchy(
    int docs,int rootDoc,String titles[],char docLinks[][],Image icons[])
  {
    // Save arguments

    this.docs=docs;
    this.rootDoc=rootDoc;
    this.titles=titles;
    this.docLinks=docLinks;
    this.icons=icons;

    // Initialize for build

    this.symbols=new byte[4096];
    this.hierarchyList=new Vector(docs);

    // Scan recursively from the root

    this.level=0;
    this.symbols[0]=PAGE;
    Vector ancestors=new Vector();
    // The root counts as an ancestor, so links back to it are never followed.
    ancestors.addElement(new Integer(rootDoc));

    // Recursively scan

    buildLevel(ancestors,rootDoc);

    // Rearrange the list as an array and free up the temps

    this.list=new Hierarchy[this.hierarchyList.size()];
    // The array keeps the pre-order of the build, so each node's descendants directly follow it.
    this.hierarchyList.copyInto(this.list);
    this.symbols=null;
    this.hierarchyList=null;
    System.gc();

    // Now calculate the column widths

    int count=this.list.length;
    FontMetrics fm=getFontMetrics(getFont());
    for (int i=0; i<count; i++)
    {
      Hierarchy h=this.list[i];

      // Breakdown:
      //  level*20 pixels for the symbols
      //  16       pixels of padding around the text
      //  rest     pixels for text

      h.width=h.level*20+16
             +fm.stringWidth(h.title);
    }

    // Open the first level

    open(0);

    // Draw it now
 
    doPaint();
  }

  public synchronized Dimension virtualSize()
  {
    return new Dimension(this.vs);
  }

  public synchronized Dimension preferredSize()
  {
    return new Dimension(400,300);
  }

  public synchronized void reshape(int x,int y,int w,int h)
  {
    Dimension s=size();
    Dimension v=virtualSize();

    // Reset scrolling if cannot scroll

    int oldY=this.relY;
    // Offsets are clamped only when the size changes; with virtual height 400 and new height 300,
    // relY may be at most 100.
    if (s.width!=w || s.height!=h)
    {
      if (w>0 && h>0)
      {
        // Discard old buffer if any exists

        if (this.buffer!=null)
        {
          this.buffer.flush();
        }
        if (this.bg!=null)
        {
          this.bg.dispose();
        }

        // Create a new buffer

        this.buffer=createImage(w,h);


        this.bg=this.buffer.getGraphics();

        // Mark it dirty to force a scroll repaint

        this.dirty=true;
      }

      // Horizontal

      if (w>=v.width)
      {
        this.relX=0;
      }
      else
      {
        int s1;
        if (this.relX>(s1=v.width-w))
        {
          this.relX=s1;
        }
        if (this.relX<0)
        {
          this.relX=0;
        }
      }

      // Vertical

      if (h>=v.height)
      {
        this.relY=0;
      }
      else
      {
        int s1;
        if (this.relY>(s1=v.height-h))
        {
          this.relY=s1;
        }
        if (this.relY<0)
        {
          this.relY=0;
        }
      }
    }

    // Now move

    super.reshape(x,y,w,h);

    // Recalculate the top if the vertical scrolling position has changed

    if (this.relY!=oldY)
    {
      // With relY 45, next(0,2) skips two visible rows after the root, matching the row that
      // covers y=45.
      this.top=next(0,this.relY/20);
    }
  }

  protected synchronized void scrollHorizontal(Scrollbar s,int act,int v)
  {
    Dimension b=size();
    Dimension i=virtualSize();

    int oldX=this.relX;

    if (act!=Event.SCROLL_ABSOLUTE)
    {
      this.oldMicrosoftHscrollValue=v;
    }

    // Line and page actions ignore v and step from the current offset by the bar's increments.
    switch (act)
    {
      case Event.SCROLL_LINE_UP:
        v=this.relX-s.getLineIncrement();
        break;
      case Event.SCROLL_LINE_DOWN:
        v=this.relX+s.getLineIncrement();
        break;
      case Event.SCROLL_PAGE_UP:
        v=this.relX-s.getPageIncrement();
        break;
      case Event.SCROLL_PAGE_DOWN:
        v=this.relX+s.getPageIncrement();
        break;

      case Event.SCROLL_ABSOLUTE:

        // An absolute scroll to the value last received with
        // another scroll event is ignored.

        if (this.oldMicrosoftHscrollValue==v)
        {
          v=this.relX;
        }
    }
    // If the view is wider than the virtual width, max is negative and the later check forces the
    // offset to 0.
    int max=i.width-b.width;
    if (v>max)
    {
      v=max;
    }
    if (v<0)
    {
      v=0;
    }
    this.relX=v;
    // The bar is reset even when the value was clamped, so it never shows a position the canvas
    // refused.
    s.setValues(this.relX,b.width,0,i.width);
    if (oldX!=this.relX)
    {
      doPaint();
    }
  }

  protected synchronized void scrollVertical(Scrollbar s,int act,int v)
  {
    Dimension b=size();
    Dimension i=virtualSize();

    int oldY=this.relY;

    if (act!=Event.SCROLL_ABSOLUTE)
    {
      this.oldMicrosoftVscrollValue=v;
    }

    switch (act)
    {
      case Event.SCROLL_LINE_UP:
        v=this.relY-s.getLineIncrement();
        break;
      case Event.SCROLL_LINE_DOWN:
        v=this.relY+s.getLineIncrement();
        break;
      case Event.SCROLL_PAGE_UP:
        v=this.relY-s.getPageIncrement();
        break;
      case Event.SCROLL_PAGE_DOWN:
        v=this.relY+s.getPageIncrement();
        break;

      case Event.SCROLL_ABSOLUTE:

        // An absolute scroll to the value last received with
        // another scroll event is ignored.

        if (this.oldMicrosoftVscrollValue==v)
        {
          v=this.relY;
        }
    }
    int max=i.height-b.height;
    if (v>max)
    {
      v=max;
    }
    if (v<0)
    {
      v=0;
    }
    this.relY=v;
    // Same clamping as the horizontal case, using the heights.
    s.setValues(this.relY,b.height,0,i.height);
    if (oldY!=this.relY)
    {
      // top must follow relY before painting, because doPaint starts drawing from top.
      this.top=next(0,relY/20);
      doPaint();
    }
  }

  public void update(Graphics g)
  {
    paint(g);
  }

  public void paint(Graphics g)
  {
    Dimension d=size();
    if (this.bg!=null)
    {
      // The first paint after a buffer is created fills it before copying.
      if (this.dirty)
      {
        doPaint();
        this.dirty=false;
      }
      g.drawImage(this.buffer,0,0,this);
    }
    else
    {
      g.setColor(getBackground());
      g.fillRect(0,0,d.width,d.height);
    }
  }

  public synchronized void doPaint()
  {
    if (this.bg!=null)
    {
      Dimension d=size();
      // getGraphics gives null while the canvas is not displayed, and then nothing is drawn.
      Graphics g=getGraphics();
      if (g!=null)
      {
        // Clear the buffer first

        this.bg.setColor(getBackground());
        this.bg.fillRect(0,0,d.width,d.height);
        // Translating to virtual coordinates lets each row be drawn at its absolute y inside the
        // tree.
        this.bg.translate(-this.relX,-this.relY);

        FontMetrics fm=getFontMetrics(getFont());
        // y starts at the row boundary at or above relY: relY 45 gives 40, the row that top points
        // to.
        int y=this.relY-(this.relY%20);
        int bottom=this.relY+d.height;
        int listIndex=this.top;
        // Baseline that centres the text vertically inside the 20-pixel row.
        int textY=(20-fm.getHeight())/2+fm.getAscent();

        // Stops below the view or when next returns -1 because no visible rows remain.
        while (y<bottom && listIndex>=0)
        {
          this.bg.setColor(getBackground());
          this.bg.fillRect(0,y,d.width,20);
          Hierarchy item=this.list[listIndex];

          // Plot the icons

          byte symbols[]=item.symbols;
          int symbolCount=symbols.length;
          int symbolX=0;
          for (int i=0; i<symbolCount; i++)
          {
            byte symbol=symbols[i];
            // The icons array is indexed by symbol number; EMPTY and higher leave a blank 20-pixel
            // column.
            if (symbol<EMPTY && this.icons!=null)
            {
              this.bg.drawImage(this.icons[symbol],symbolX,y,this);
            }
            symbolX+=20;
          }

          // Draw the rectangle

          if (listIndex==this.mouse)
          {
            this.bg.setColor(Color.blue);
          }
          // Unless the row is highlighted, this fills with the background color set above, so the
          // highlight bar covers only the text area.
          this.bg.fillRect(symbolX,y,item.width-symbolX,20);

          // Draw the text

          if (listIndex==this.mouse)
          {
            this.bg.setColor(Color.white);
          }
          else
          {
            this.bg.setColor(getForeground());
          }
          // The text starts 8 pixels in, half of the 16 pixels of padding counted in width.
          this.bg.drawString(item.title,symbolX+8,y+textY);

          // Update the loop terms

          listIndex=next(listIndex,1);
          y+=20;
        }
        // Undoes the translation so the next paint starts from the same origin.
        this.bg.translate(this.relX,this.relY);
        g.drawImage(this.buffer,0,0,this);
        g.dispose();
      }
    }
  }

  public synchronized void setHorizontalScroll(Scrollbar s,int width)
  {
    if (this.vs.width>width)
    {
      // The bar is set up only when the rows are wider than the view; the line step is one
      // 20-pixel column and the page step is four.
      s.setValues(this.relX,width,0,this.vs.width);
      s.setPageIncrement(80);
      s.setLineIncrement(20);
    }
  }

  public synchronized void setVerticalScroll(Scrollbar s,int height)
  {
    if (this.vs.height>height)
    {
      s.setValues(this.relY,height,0,this.vs.height);
      s.setPageIncrement(80);
      s.setLineIncrement(20);
      // Recomputing top here keeps painting in step with the bar's value.
      this.top=next(0,this.relY/20);
    }
    else
    {
      // Everything fits, so painting starts from the first row.
      this.top=0;
    }
  }

  public boolean handleEvent(Event e)
  {
    switch (e.id)
    {
      case Event.MOUSE_DOWN:
      case Event.MOUSE_UP:
      case Event.MOUSE_MOVE:
      case Event.MOUSE_ENTER:
        {
          // Calculate the index field
     
          int index=next(this.top,(e.y+this.relY%20)/20);
          if (index>=0)
          {
            Hierarchy h=this.list[index];
            int x=e.x+this.relX;
            int from=h.level*20; // Start of text
            // The icon column is the row's last symbol slot, just left of the text.
            int iconX=from-20; // Start of icon
            int to=h.width; // End of text

            // A pointer outside the span from the icon to the end of the text hits no row.
            if (x<iconX || x>=to)
            {
              index=-1;
            }
            else if (e.id==Event.MOUSE_UP)
            {
              this.mouse=index;
              if (x>=from)
              {
                this.observer.update(null,h);
              }
              else
              {
                toggle(index);
              }
              return true;
            }
          }
          // Repaints only when the highlighted row changes, so plain mouse moves cost nothing.
          if (index!=this.mouse)
          {
            this.mouse=index;
            doPaint();
          }
        }
        return true;

      case Event.MOUSE_EXIT:
        this.mouse=-1;
        doPaint();
        return true;
    }
    return super.handleEvent(e);
  }

  /**
   * Calculate the virtual dimensions
   */

  private void calculateVirtualSize()
  {
    int rows=0;
    int width=0;
    int index=0;
    // Counts visible rows from index 0 through next, so row 0 is counted without a visibility
    // check.
    while (index>=0)
    {
      Hierarchy h=this.list[index];
      rows++;
      width=Math.max(width,h.width);
      index=next(index,1);
    }
    this.vs=new Dimension
    (
      width,
      rows*20
    );

    // Invalidating and validating the parent makes its layout rerun, so scrollbars can appear or
    // vanish as the tree grows or shrinks.
    invalidate();
    Container c=getParent();
    if (c!=null)
    {
      c.invalidate();
      c.validate();
    }

    doPaint();
  }

  /**
   * Only direct children become visible; deeper rows keep their flags, which close clears, so a
   * reopened subtree shows one level.
   */
  private void open(int index)
  {
    int count=this.list.length;
    Hierarchy n=this.list[index];
    n.visible=true;
    if (n.container)
    {
      n.symbols[n.level-1]=OPEN;
    }

    // Show all the immediate children

    int level=n.level+1;
    // Thanks to pre-order, the first row at the node's level or shallower ends its subtree.
    for (index++; index<count; index++)
    {
      Hierarchy n1=this.list[index];
      if (n1.level==level)
      {
        n1.visible=true;
      }
      else if (n1.level<level)
      {
        break;
      }
    }
    calculateVirtualSize();
  }

  private void close(int index)
  {
    int count=this.list.length;
    Hierarchy n=this.list[index];
    n.visible=false;
    if (n.container)
    {
      n.symbols[n.level-1]=CLOSED;
    }
    n.visible=true;
    int level=n.level;
    index++;
    while (index<count)
    {
      Hierarchy n1=this.list[index];
      // Descendants are hidden and their containers marked CLOSED, so their icons and state match
      // when the node is reopened.
      if (n1.level>level)
      {
        n1.visible=false;
        if (n1.container)
        {
          n1.symbols[n1.level-1]=CLOSED;
        }
      }
      else if (n1.level<=level)
      {
        // A row at the node's level or above is the next sibling or higher, ending the subtree.
        break;
      }
      index++;
    }
    calculateVirtualSize();
  }

  private void toggle(int index)
  {
    int count=this.list==null?0:this.list.length;
    if (index<0 || index>=count) return;
    Hierarchy n=this.list[index];
    if (n.container)
    {
      // The container's own last symbol, CLOSED or OPEN, carries its expanded state.
      if (n.symbols[n.level-1]==CLOSED)
      {
        open(index);
      }
      else
      {
        close(index);
      }
    }
  }

  /**
   * Returns the index of the increment-th visible row after index, index itself when increment is
   * zero or less, or -1 when the list runs out. Example: with rows 0, 2 and 5 visible, next(0,2)
   * gives 5.
   */
  private int next(int index,int increment)
  {
    if (increment<=0) return index; 
    int count=this.list.length;
    for (index++; index<count; index++)
    {
      Hierarchy n=this.list[index];
      if (n.visible)
      {
        increment--;
        if (increment==0) return index;
      }
    }
    return -1;
  }

  /**
   * Adds the row for index, then recurses into each link not yet on the path, writing the
   * connector symbols for each child into the shared buffer before recursing.
   */
  private void buildLevel(Vector ancestors,int index)
  {
    // Create the node for the current level

    Hierarchy node=new Hierarchy(
      this.titles[index],
      index,
      this.level+1,
      this.symbols);
    this.hierarchyList.addElement(node);

    // See which of the child pages are new

    char links[]=this.docLinks[index];
    char validLinks[]=null;
    int validCount=0;
    int ancestorCount=ancestors.size();
    if (links!=null)
    {
      validLinks=new char[links.length];
 
      for (int i=0; i<links.length; i++)
      {
        char link=links[i];
        Integer test=new Integer(link);

        // Kept links join ancestors at once, so later siblings and all descendants skip them; this
        // stops cycles and shows a document linked from two siblings only under the first.
        if (!ancestors.contains(test))
        {
          validLinks[validCount++]=link;
          ancestors.addElement(test);
        }
      }
    }

    // If required build the subnodes

    if (validCount>0)
    {
      // Children sit one level deeper; this.level now equals the parent's level.
      this.level++;
      for (int i=0; i<validCount; i++)
      {
        // Add the vertical pole before if this is
        // a tee (has another sibling following)

        int multiLevel=level-2;
        // For a parent at level 2 with a sibling after it (symbols[0]==TEE), its children get VBAR
        // in column 0, TEE or ELBOW in column 1 and PAGE in column 2.
        if (multiLevel>=0)
        {
          if (this.symbols[multiLevel]==TEE)
          {
            this.symbols[multiLevel]=VBAR;
          }
          else if (this.symbols[multiLevel]==ELBOW)
          {
            this.symbols[multiLevel]=EMPTY;
          }
        }

        // Add the horizontal pole 

        multiLevel++;
        // The last child ends the branch with an elbow; earlier children use a tee so the line
        // carries on down.
        if (i==validCount-1)
        {
          this.symbols[multiLevel]=ELBOW;
        }
        else
        {
          this.symbols[multiLevel]=TEE;
        }

        // All new levels start as pages

        this.symbols[level]=PAGE;
        
        // Build subnode

        buildLevel(ancestors,validLinks[i]);
      }
      // Drops the links this call added, so documents claimed here can still appear in other
      // branches of the tree.
      while (ancestors.size()>ancestorCount)
      {
        ancestors.removeElementAt(ancestorCount);
      }
      this.level--;
      // The copy in node is changed, not the shared buffer, so a row with children gets its own
      // CLOSED icon.
      node.symbols[node.level-1]=CLOSED;
      node.container=true;
    }
  }
}
