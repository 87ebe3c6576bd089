/*
 * Loads a site search index that is shipped as an image file and answers keyword queries against
 * it. The constructor fetches the image named by the applet's "database" parameter and registers
 * the engine as its ImageConsumer. setPixels collects one byte per pixel, and imageComplete then
 * parses those bytes through loadExternal. That parse fills the document titles, the packed URL
 * parts, link lists, frameset flags, a sorted word table and per-word postings. status stays 0
 * until parsing succeeds and becomes -1 on any failure; until it is 1, the public lookups return
 * null or false, or throw. search splits a query into words and operators, doSearch folds each
 * word's per-document scores into the shared result array, and doList ranks them, leaving result
 * holding document indices that getResultUrl reads until the next search.
 */
package jhl.applets.search;

import java.applet.Applet;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class JHLSearchEngine implements ImageConsumer {

  /**
   * Number of documents; sizes titles, urlIndices, docLinks and framesetFlags.
   */
  public int docs;
  /**
   * Number of documents that word postings can name; sizes result and every per-word score array,
   * and its bit length sets the posting width.
   */
  public int wordDocs;
  public int words;
  public int rootDoc;

  /**
   * Indexed by document; search returns these in rank order.
   */
  public String titles[];

  /**
   * findWord binary-searches this table, so it must be in String.compareTo order, which also keeps
   * words sharing a prefix adjacent.
   */
  public String wordTable[];
  /**
   * This and the next three tables hold the words whose section flags include title, heading, list
   * or body; each is null when no word carries that flag.
   */
  public String titleWordTable[];
  public String headingWordTable[];
  public String listWordTable[];
  public String bodyWordTable[];


  /**
   * The unpacked byte stream must begin with this long, or loading fails.
   */
  static final long SEARCH_FILE_MARKER = 7819821248086837908L;

  // Status = 0: Uninitialized
  //          1: Active
  //         -1: Inactive (couldn't read search database)

  Applet applet;  
  /**
   * imageComplete, and the loadExternal it calls, write this under the same object lock that
   * getStatus takes.
   */
  int status;

  String basePath;
  /**
   * Stays null when the database lists no paths; every URL then uses path field 0, meaning no
   * path.
   */
  String urlPaths[];
  String urlFilenames[];
  int urlIndices[];


  /**
   * One 4-bit section mask per word: 1 title, 2 heading, 4 list, 8 body.
   */
  byte subTable[];
  char framesetFlags[];
  /**
   * Per-document outgoing links as document indices; an entry stays null when its stored count was
   * zero.
   */
  char docLinks[][];
  /**
   * Per-word postings, each char packing docId << 4 with that occurrence's section mask.
   */
  char wordInDoc[][];



  /**
   * Stored as Integer objects in the parsed query, alongside the word Strings.
   */
  static final int OR = 0;
  static final int AND = 1;
  static final int NOT = 2;

  /**
   * Holds per-document scores during a search; after doList, its first validResults entries are
   * document indices in rank order.
   */
  int result[];
  int validResults = 0;
  /**
   * Width of the low field of each urlIndices entry, which holds path index plus one.
   */
  int pathBits;

  URL dbURL;
  int width;
  byte pixelBuffer[];
  Image dbImage;
  ImageProducer dbProducer;

	

  /**
   * Returns with status still 0 unless setup fails; parsing happens when the producer calls
   * imageComplete, possibly later, so callers poll getStatus.
   */
  public JHLSearchEngine(Applet applet) {
    status = 0;

    this.applet = applet;
    basePath = applet.getParameter("path");
    if (basePath == null) basePath = "/";
    String database = applet.getParameter("database");
    if (database == null) {
      status = -1;
      System.out.println("Missing database parameter");
      return;
    }
    database += ".ws";

    dbURL = null;
    try {
      dbURL = new URL(applet.getCodeBase(),database);
    } catch (MalformedURLException e) {
      status = -1;
      System.out.println("Bad database URL: "+database);
      return;
    }

    try {
      // MediaTracker blocks until the image has loaded, so startProduction can replay its pixels
      // to this consumer.
      dbImage = applet.getImage(dbURL);
      MediaTracker tracker = new MediaTracker(applet);
      tracker.addImage(dbImage,0);
      tracker.waitForID(0);
      dbProducer = dbImage.getSource();
      dbProducer.startProduction(this);
    } catch (Throwable t) {
      status = -1;
      System.out.println("Couldn't read database "+dbURL);
      return;
    }
  }





  public synchronized int getStatus() {
    return status;
  }



  /**
   * index is a rank from the last search, mapped to a document through result; once a search finds
   * nothing, every index is rejected.
   */
  public URL getResultUrl(int index) throws MalformedURLException {
    if (status <= 0 || index < 0 || index >= validResults)
      throw new MalformedURLException("Invalid index");
    return getUrl(result[index]);
  }



  public URL getUrl(int index) throws MalformedURLException {
    if (status <= 0 || index < 0 || index >= docs)
      throw new MalformedURLException("Invalid index");
    // Example: with pathBits 3 and i = 21, fi = 21 >>> 3 = 2 and pi = 21 & 7 = 5, giving basePath
    // + urlPaths[4] + urlFilenames[2].
    int i = urlIndices[index];
    int fi = i >>> pathBits;
    int pi = i & (1 << pathBits)-1;
    String path = (pi == 0)? "": urlPaths[--pi];
    return buildUrl(basePath + path + urlFilenames[fi]);
  }



  public char[] getLinks(int index) {
    if (status <= 0 || index < 0 || index >= docs)
      return null;
    return docLinks[index];
  }



  public boolean isFrameset(int index) {
    if (status <= 0 || index < 0 || index >= docs)
      return false;
    boolean frameset = false;
    // Sixteen flags per char, so document 35 is bit 3 of char 2.
    int i = index / 16;
    if ((framesetFlags[i] & (1 << index%16)) != 0)
      frameset = true;
    return frameset;
  }



  public String[] search(String query,int flags) {
    // Cleared before the input is checked, so a rejected query also leaves no old results
    // reachable through getResultUrl.
    validResults = 0;
    for (int i = 0; status > 0 && i < wordDocs; i++)
      result[i] = 0;
    // The low four flag bits choose the sections a word may occur in (title 1, heading 2, list 4,
    // body 8); with none set, nothing could match.
    if (status <= 0 || query == null || query.length() == 0 || (flags & 0xf) == 0)
      return null;

    Vector queryExp = new Vector();
    boolean gotSomething = false;

    int start = 0;
    int i = 0;
    while (i < query.length()) {
      char c = query.charAt(i);
      // Position 0 is '*'; 1 and 4 ('+', '&') mean AND; 2 and 3 ('-', '|') mean OR; 5 ('!') means
      // NOT; the whitespace characters only end a word.
      int delimeter = "*+-|&! \t\f\n\r".indexOf(c);
      if (delimeter >= 0) {
        if (i-start > 0) {
          String s = query.substring(start,i).toLowerCase();
          gotSomething = true;
          // A '*' right after a word turns it into a prefix term such as "net*", and delimiter -1
          // stops it from also becoming a separate "*" token.
          if (delimeter == 0) {
            s = s + '*';
            delimeter = -1;
          }
          queryExp.addElement(s);
        }
        switch (delimeter) {
          // A '*' with no word before it becomes the "*" term, which matches every document.
          case 0:
            gotSomething = true;
            queryExp.addElement("*");
            break;
          case 1:
          case 4:
            queryExp.addElement(new Integer(AND));
            break;
          case 2:
          case 3:
            queryExp.addElement(new Integer(OR));
            break;
          case 5:
            queryExp.addElement(new Integer(NOT));
            break;
          default:
            break;
        }

        i++;
        start = i;
      } else {
        i++;
      }
    }
    // Example: "java+net*" yields "java", AND, "net*".
    if (i-start > 0) {
      queryExp.addElement(query.substring(start,i).toLowerCase());
      gotSomething = true;
    }

    // A query made only of operators and whitespace returns null.
    if (gotSomething && queryExp.size() > 0)
      return doSearch(queryExp,flags);
    return null;
  }




  public void setDimensions(int width,int height) {
    this.width = width;
    pixelBuffer = new byte [width*height];
  }

  public void setProperties(Hashtable props) {
  }

  public void setColorModel(ColorModel model) {
  }

  public void setHints(int hints) {
  }

  /**
   * Copies a w-by-h block: source rows are scansize apart from off, and destination rows are width
   * apart starting at (x, y).
   */
  public void setPixels(int x,int y,int w,int h,ColorModel m,byte[] pixels,int off,int scansize) {
    int src = off;
    int dst = y*width+x;

    while (h-- > 0) {
      System.arraycopy(pixels,src,pixelBuffer,dst,w);
      src += scansize;
      dst += width;
    }
  }

  public void setPixels(int x,int y,int w,int h,ColorModel m,int[] pixels,int off,int scansize) {
    int src = off;
    int dst = y*width+x;
    while (h-- > 0) {
      int src2 = src;
      int src2o = src2 + w;
      int dst2 = dst;
      while (src2 < src2o)
        pixelBuffer[dst2++] = (byte) (pixels[src2++]);
      src += scansize;
      dst += width;
    }
  }

  /**
   * The parameter shadows the field, so the field is written as this.status.
   */
  public synchronized void imageComplete(int status) {
    if (status != ImageConsumer.SINGLEFRAMEDONE && status != ImageConsumer.STATICIMAGEDONE) {
      this.status = -1;
      System.out.println("Database "+dbURL+" is corrupt");
    }

    // Only a finished static image is parsed; afterwards, whether parsing worked or not, the
    // consumer detaches and the image data is dropped so the buffer can be reclaimed.
    if (status == ImageConsumer.STATICIMAGEDONE) {
      ByteArrayInputStream bais = new ByteArrayInputStream(pixelBuffer);
      try {
        loadExternal(bais);
      } catch (Throwable t) {
        this.status = -1;
        System.out.println("Couldn't unpack database "+dbURL);
      }
      dbProducer.removeConsumer(this);
      dbImage = null;
      dbProducer = null;
      pixelBuffer = null;
      System.gc();
    }
  }



  /**
   * An absolute source is combined with the document base's protocol and host only; a relative
   * source is resolved against the document base.
   */
  public URL buildUrl(String source) throws MalformedURLException {
    URL url = applet.getDocumentBase();
    String proto = url.getProtocol();
    String host = url.getHost();
    String path = url.getFile();

    // For local files, prefix the source with the part of the document path
    // that precedes the source's first directory
    if (proto.equals("file")) {
      // root runs through the source's second '/'. Example: for source "/docs/x.html" and document
      // path "/web/site/docs/index.html", root "/docs/" first matches at the slash at 9, giving
      // "/web/site/docs/x.html".
      int i = source.indexOf('/',1);
      if (i >= 0) {
        String root = source.substring(0,i+1);
        i = -1;
        do {
          i++;
          i = path.indexOf('/',i);
          if (i < 0) {
            i = Integer.MAX_VALUE;
            break;
          }
          if (path.substring(i).startsWith(root))
            break;
        } while (true);
        // A match at 0 means the document path already starts with root, so nothing is prefixed.
        if (i < Integer.MAX_VALUE && i > 0) {
          source = path.substring(0,i)+source;
        }
      }
    }

    if (source.startsWith("/")) {
      url = new URL(proto,host,source);
    } else {
      url = new URL(url,source);
    }

    return url;
  }



  /**
   * The sections are read in a fixed order, and status becomes 1 only at the end, so any exception
   * leaves imageComplete to mark the load as failed.
   */
  private void loadExternal(InputStream is) throws IOException {
    DataInputStream dis = new DataInputStream(new BufferedInputStream(is));

    if (dis.readLong() != SEARCH_FILE_MARKER)
      throw new IOException("Not a search file");

    docs = dis.readShort();
    wordDocs = dis.readShort();
    words = dis.readShort();
    titles = new String[docs];
    for (int i = 0; i < docs; i++)
      titles[i] = dis.readUTF();

    int pi = dis.readShort();
    if (pi > 0) {
      urlPaths = new String[pi];
      for (int i = 0; i < pi; i++)
        urlPaths[i] = dis.readUTF();
    }
    // One is added so path field 0 can mean no path; for example, 5 paths give 6, whose bit length
    // is 3.
    pi++;
    pathBits = 0;
    while (pi > 0) {
      pathBits++;
      pi >>>= 1;
    }

    pi = dis.readShort();
    urlFilenames = new String[pi];
    for (int i = 0; i < pi; i++)
      urlFilenames[i] = dis.readUTF();

    int fi = pi;
    pi = 0;
    while (fi > 0) {
      pi++;
      fi >>>= 1;
    }     
    urlIndices = new int[docs];
    pi += pathBits;
    // The combined field width picks the storage; 3 path bits plus 3 filename bits gives 6, so one
    // unsigned byte is read per document.
    if (pi <= 8) {
      for (int i = 0; i < docs; i++)
        urlIndices[i] = dis.readByte() & 0xff;
    } else if (pi <= 16) {
      for (int i = 0; i < docs; i++)
        urlIndices[i] = dis.readChar();
    } else {
      for (int i = 0; i < docs; i++)
        urlIndices[i] = dis.readInt();
    }

    // The bit length of docs, left in pi, sizes rootDoc and also each docLinks count and entry
    // inside unpack.
    pi = 0;
    fi = docs;
    while (fi > 0) {
      pi++;
      fi >>>= 1;
    }
    if (pi <= 8) {
      rootDoc = dis.readByte() & 0xff;
    } else {
      rootDoc = dis.readChar();
    }

    int items = (docs+15)/16;
    framesetFlags = new char[items];
    for (int i = 0; i < items; i++)
      framesetFlags[i] = dis.readChar();

    docLinks = new char[docs][];
    unpack(docLinks,docs,pi,dis);

    wordTable = new String[words];
    for (int i = 0; i < words; i++)
      wordTable[i] = dis.readUTF();

    int titleWords = dis.readShort();
    int headingWords = dis.readShort();
    int listWords = dis.readShort();
    int bodyWords = dis.readShort();

    // Each array gets at least one slot; tables that end up unused are set to null below.
    titleWordTable = new String[(titleWords > 0)? titleWords: 1];
    headingWordTable = new String[(headingWords > 0)? headingWords: 1];
    listWordTable = new String[(listWords > 0)? listWords: 1];
    bodyWordTable = new String[(bodyWords > 0)? bodyWords: 1];
    titleWords = 0;
    headingWords = 0;
    listWords = 0;
    bodyWords = 0;

    // Each long holds the 4-bit section flags of 16 words
    subTable = new byte[words];
    // Whole groups of 16 words come first; for example, 40 words read two full longs here, and one
    // more long below covers words 32 to 39.
    items = (words/16)*16;
    int i = 0;
    long l;
    while (i < items) {
      l = dis.readLong();
      for (int j = i; j < i+16; j++) {
        // Masks are taken from the low nibble upward, so the first word of a group sits in the
        // lowest four bits.
        int flags = (int)l & 0xf;
        l >>>= 4;
        subTable[j] = (byte) flags;
        if ((flags & 1) == 1)
          titleWordTable[titleWords++] = wordTable[j];
        if ((flags & 2) == 2)
          headingWordTable[headingWords++] = wordTable[j];
        if ((flags & 4) == 4)
          listWordTable[listWords++] = wordTable[j];
        if ((flags & 8) == 8)
          bodyWordTable[bodyWords++] = wordTable[j];
      }
      i += 16;
    }

    if (i < words) {
      l = dis.readLong();
      for (int j = i; j < words; j++) {
        int flags = (int)l & 0xf;
        l >>>= 4;
        subTable[j] = (byte) flags;
        if ((flags & 1) == 1)
          titleWordTable[titleWords++] = wordTable[j];
        if ((flags & 2) == 2)
          headingWordTable[headingWords++] = wordTable[j];
        if ((flags & 4) == 4)
          listWordTable[listWords++] = wordTable[j];
        if ((flags & 8) == 8)
          bodyWordTable[bodyWords++] = wordTable[j];
      }
    }

    if (titleWords == 0)
      titleWordTable = null;
    if (headingWords == 0)
      headingWordTable = null;
    if (listWords == 0)
      listWordTable = null;
    if (bodyWords == 0)
      bodyWordTable = null;

    pi = 0;
    fi = wordDocs;
    while (fi > 0) {
      pi++;
      fi >>>= 1;
    }     
    // Each posting needs docId bits plus 4 mask bits; wordDocs 10 gives 4 + 4 = 8, so postings are
    // read as bytes.
    pi += 4;

    wordInDoc = new char[words][];
    unpack(wordInDoc,words,pi,dis);

    result = new int[wordDocs];
    status = 1;
  }




  /**
   * Each operator affects only the next word; NOT toggles, so "!!" cancels out, and after every
   * word the state returns to plain OR, which makes words separated only by spaces OR together.
   */
  private String[] doSearch(Vector query,int flags) {
    Enumeration e = query.elements();
    boolean inverse = false;
    int mode = OR;
    while (e.hasMoreElements()) {
      Object o = e.nextElement();
      if (o instanceof Integer) {
        switch (((Integer)o).intValue()) {
          case NOT:
            inverse = !inverse;
            break;
          case OR:
            mode = OR;
            break;
          case AND:
            mode = AND;
            break;
        }
      } else
      if (o instanceof String) {
        if (mode == AND)
          doAndWord((String)o,inverse,flags);
        else
          doOrWord((String)o,inverse,flags);
        inverse = false;
        mode = OR;
      }
    }

    return doList();
  }



  /**
   * Insertion sort by falling score; with ">=", ties keep document order, so scores doc0 = 5, doc1
   * = 9, doc2 = 5 give the order 1, 0, 2.
   */
  private String[] doList() {
    int order[] = new int[wordDocs];
    int n = 0;
    for (int j = 0; j < wordDocs; j++) {
      if (result[j] > 0) {
        int k = 0;
        while (k < n && result[order[k]] >= result[j])
          k++;
        System.arraycopy(order,k,order,k+1,n-k);
        order[k] = j;
        n++;
      }
    }
    if (n == 0)
      return null;

    String[] r = new String[n];
    for (int j = 0; j < n; j++) {
      // result is reused in place to hold the ranked document indices that getResultUrl maps
      // through.
      result[j] = order[j];
      r[j] = titles[order[j]];
    }
    validResults = n;
    return r;
  }



  /**
   * A document survives only if both the running score and this word's score are nonzero, and then
   * the two are added.
   */
  private void doAndWord(String word,boolean inverse,int flags) {
    int data[] = new int[wordDocs];
    doWord(word,data,flags);
    if (inverse)
      doInverse(data);
    for (int j = 0; j < wordDocs; j++) {
      if (result[j] != 0 && data[j] != 0)
        result[j] += data[j];
      else  
        result[j] = 0;
    }
  }



  /**
   * A document scores if either side is nonzero, accumulating both.
   */
  private void doOrWord(String word,boolean inverse,int flags) {
    int data[] = new int[wordDocs];
    doWord(word,data,flags);
    if (inverse)
      doInverse(data);
    for (int j = 0; j < wordDocs; j++)
      if (result[j] != 0 || data[j] != 0)
        result[j] += data[j];
  }



  private void doInverse(int data[]) {
    for (int i = 0; i < wordDocs; i++)
      if (data[i] != 0) {
        data[i] = 0;
      } else {
        // Unmatched documents get a positive score that falls with index; with wordDocs 10, doc 0
        // gets 11 and doc 9 gets 2.
        data[i] = wordDocs-i+1;
      }
  }



  private void doWord(String word,int data[],int flags) {
    for (int i = 0; i < wordDocs; i++)
      data[i] = 0;

    if (word.endsWith("*")) {
      // A bare "*" scores every document, using the same descending-by-index values as doInverse.
      if (word.length() == 1) {
        for (int i = 0; i < wordDocs; i++)
          data[i] = wordDocs-i+1;
        return;
      }

      word = word.substring(0,word.length()-1);
      // findWord may land next to the prefix run rather than inside it; a miss that is neither
      // equal nor a prefix match moves one step toward where the prefix would sort.
      int ci = findWord(word);
      String cw = wordTable[ci];
      int cmp = word.compareTo(cw);
      if (cmp != 0 && !cw.startsWith(word)) {
        if (cmp < 0 && ci > 0) {
          --ci;
          cw = wordTable[ci];
        } else
        if (cmp > 0 && ci < words-1) {
          ++ci;
          cw = wordTable[ci];
        }
      }
      // Walks back to the first word carrying the prefix, so the forward loop can visit the whole
      // adjacent run.
      while (cw.startsWith(word) && ci > 0) {
        --ci;
        cw = wordTable[ci];
      }
      // The backward scan overshoots by one unless it reached index 0 while still matching; a
      // prefix that sorts after the last word matches nothing.
      if (!cw.startsWith(word)) {
        if (++ci >= words)
          return;
        cw = wordTable[ci];
      }
      while (cw.startsWith(word)) {
        addWord(ci,data,flags);
        ci++;
        if (ci >= words)
          break;
        cw = wordTable[ci];
      }
    } else {
      int ci = findWord(word);
      String cw = wordTable[ci];
      if (cw.equals(word))
        addWord(ci,data,flags);
    }
  }



  /**
   * Earlier postings weigh more: with wordDocs 10, the first posting whose mask meets flags adds
   * 11, the next adds 10, and so on; postings with other masks do not lower the score.
   */
  private void addWord(int index,int data[],int flags) {
    char wd[] = wordInDoc[index];
    int i = 0;
    int j = wd.length;
    int score = wordDocs+1;
    while (i < j) {
      int sub = wd[i] & 0xf;
      int docId = wd[i] >>> 4;
      if ((sub & flags) != 0)
        data[docId] += score--;
      i++;
    }
  }



  private int findWord(String word) {
    // Example: with 5 words the first probe is (5 + -1) / 2 = 2; a larger word sets lb to 2 and
    // the next probe is 3.
    int ub = words;
    int lb = -1;
    int idx = (ub+lb)/2;
    int cmp;
    // Binary search between exclusive bounds lb and ub; with no exact match it returns the last
    // probed index, a neighbour of where the word would fall.
    while ((cmp = word.compareTo(wordTable[idx])) != 0) {
      if (cmp < 0) {
        ub = idx;
      } else {
        lb = idx;
      }
      if (lb >= ub-1)
        return idx;
      idx = (ub+lb)/2;
    }

    return idx;
  }



  /**
   * Each entry is a count followed by that many values, each one unsigned byte when bits is at
   * most 8 and one char otherwise; a zero count leaves the slot unassigned.
   */
  private void unpack(char ld[][],int docs,int bits,DataInputStream dis) throws IOException {
    for (int i = 0; i < docs; i++) {
      int n;
      if (bits <= 8) {
        n = dis.readByte() & 0xff;
      } else {
        n = dis.readChar();
      }
      if (n > 0) {
        char l[] = new char[n];
        ld[i] = l;
        for (int j = 0; j < n; j++)
          if (bits <= 8) {
            l[j] = (char)(dis.readByte() & 0xff);
          } else {
            l[j] = dis.readChar();
          }
      }
    }
  }
}
