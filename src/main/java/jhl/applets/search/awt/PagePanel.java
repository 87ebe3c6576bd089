/*
 * Panel that shows one named child at a time through a card layout and paints a flat background
 * with a two-pixel bevel: the high color down the left edge, the low color along the right and
 * bottom edges.
 */
package jhl.applets.search.awt;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

/**
 * Panel with nice borders.
 */

public class PagePanel extends Panel
{
  private Color high,field,low;
  private CardLayout panelLayout;

  public PagePanel(Color high,Color field,Color low)
  {
    this.high=high;
    this.field=field;
    this.low=low;
    this.panelLayout=new CardLayout();
    setLayout(this.panelLayout);
  }

  public synchronized void showPage(String name)
  {
    this.panelLayout.show(this,name);
  }

  public Insets insets()
  {
    // Four-pixel insets keep the card children clear of the two-pixel border.
    return new Insets(4,4,4,4);
  }

  public void update(Graphics g)
  {
    paint(g);
  }

  public void paint(Graphics g)
  {
    Dimension d=size();
    int r,b;
    r=d.width-1;
    b=d.height-1;
    g.setColor(this.field);
    g.fillRect(0,0,d.width,d.height);
    g.setColor(this.high);
    g.drawLine(0,0,0,b);
    g.drawLine(1,0,1,b);
    g.setColor(this.low);
    g.drawLine(r,0,r,b);
    g.drawLine(0,b,r,b);
    // The pre-decrements move to the inner column and row, so the right and bottom edges are two
    // pixels thick; the top edge gets no line.
    g.drawLine(--r,0,r,b);
    g.drawLine(1,--b,r,b);
  }   
}
