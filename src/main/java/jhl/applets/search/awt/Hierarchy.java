/*
 * Holds one row of the document tree: its title, document index and depth, plus its own copy of
 * the connector symbols drawn left of it, whose last entry shows whether a container row is open
 * or closed.
 */
package jhl.applets.search.awt;

/**
 * Static definition of the document hierarchy
 */
public final class Hierarchy
{
  public String title;
  public int docIndex;
  int level;
  byte symbols[];
  int width;
  boolean visible;
  boolean container;

  public Hierarchy(String title, int docIndex, int level, byte symbols[])
  {
    this.title=title;
    this.docIndex=docIndex;
    this.level=level;
    // Only the first level entries are copied, so the caller can keep changing its shared buffer
    // after construction; symbols must hold at least level bytes.
    this.symbols=new byte[level];
    System.arraycopy(symbols,0,this.symbols,0,level);
  }

  public void makeFolder(int type)
  {
    this.symbols[level-1]=(byte)type;
    this.container=true;
  }

  void open(int type)
  {
    visible=true;
    if (container)
    {
      symbols[level-1]=(byte)type;
    }
  }

  void close(int type)
  {
    visible=false;
    if (container)
    {
      symbols[level-1]=(byte)type;
    }
  }
}
