/*
 * Drives JHLSearchEngine directly, through the applet the viewer opens once on site/index.html for
 * the whole class, checking search operators, section flags, ranking, URL building, links and load
 * failures. The engine lives in static fields that every test shares, and getResultUrl reads the
 * latest search, so each test that asks for a result runs its own search first. Tests needing
 * another host build their own engine or page, and close the pages they open.
 */
package jhl.applets.search;

import static jhl.applets.search.SampleSite.*;
import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The engine's calls and the rules they rest on, over site/search.ws. */
public class JHLSearchEngineTest {
  /**
   * The four section flags 1, 2, 4 and 8 together; sectionFlagsChooseWhereAWordMayMatch passes
   * them one by one.
   */
  static final int ALL = 15;

  static JHLSearchNavigator applet;
  static JHLSearchEngine engine;

  @BeforeClass
  public static void start() throws Exception {
    applet = open("site/index.html");
    engine = applet.engine;
  }

  @AfterClass
  public static void close() {
    SampleSite.close(applet);
  }

  /**
   * An empty titles list expects search to return null, not an empty array; otherwise titles must
   * match in order, so ranking is checked as well.
   */
  static void assertHits(String query, int flags, String... titles) {
    assertArrayEquals(query, titles.length == 0 ? null : titles, engine.search(query, flags));
  }

  @Test
  public void engineAnswersAnyCaller() throws Exception {
    // Status 1 is what a loaded database reports; the pages in
    // statusIsMinusOneWithoutAReadableSearchFile report -1.
    assertEquals(1, engine.getStatus());
    assertHits("datagrams", ALL, "UDP", "Network Notes");
    // Hit 1 is the second title of the datagrams search just above, Network Notes, which is
    // index.html.
    assertEquals(new URL(SITE_URL + "index.html"), engine.getResultUrl(1));
    // For this file page a path starting with a slash still lands in the site folder.
    assertEquals(new URL(SITE_URL + "tcp.html"), engine.buildUrl("/site/tcp.html"));
  }

  @Test
  public void operatorsCombineWords() {
    // A space and | both give the union; + and & keep pages with both words, ! drops pages with a
    // word, and a trailing * matches any word with that prefix.
    assertHits("tcp udp", ALL, "Network Notes", "TCP", "UDP");
    assertHits("tcp|udp", ALL, "Network Notes", "TCP", "UDP");
    assertHits("tcp+ip", ALL, "TCP");
    assertHits("ip & !tcp", ALL, "IP", "UDP");
    assertHits("rout*", ALL, "Routing", "IP");
    assertHits("*", ALL, "Network Notes", "TCP", "UDP", "IP", "Routing");
  }

  @Test
  public void sectionFlagsChooseWhereAWordMayMatch() {
    assertHits("reliable", ALL, "TCP");
    // reliable is found nowhere once flag 8 is cleared, so it occurs only where that flag looks.
    assertHits("reliable", 1 | 2 | 4);
    assertHits("handshake", 2, "TCP");
    assertHits("handshake", 8, "UDP");
    // With no flag set even tcp finds nothing.
    assertHits("tcp", 0);
  }

  @Test
  public void hitsRankBestFirst() {
    // TCP has a lower index than UDP yet comes after it, so the hits are sorted by rank, not by
    // document order.
    assertHits("and", ALL, "UDP", "IP", "TCP", "Routing");
  }

  @Test
  public void prefixAfterTheLastWordMatchesNothing() {
    // A prefix past the last indexed word yields no hits; joined to tcp it leaves tcp's hits and
    // their order unchanged.
    assertHits("zzz*", ALL);
    assertHits("zzz* tcp", ALL, "TCP", "Network Notes");
  }

  @Test
  public void urlsFollowThePathTableAndThePagesHost() throws Exception {
    // Index 3 is the IP page, whose path table entry sits under guide/.
    assertEquals(new URL(SITE_URL + "guide/ip.html"), engine.getUrl(3));
    final URL http = new URL("http://example.org/docs/site/index.html");
    Applet page = new Applet();
    page.setStub(stub(http, null));
    JHLSearchEngine remote = new JHLSearchEngine(page);
    // This host returns null for the database parameter, so the engine reports -1 yet still builds
    // URLs.
    assertEquals(-1, remote.getStatus());
    // On an http page a leading slash resolves from the host root, dropping docs; a relative path
    // resolves against the page's folder.
    assertEquals("http://example.org/site/tcp.html", remote.buildUrl("/site/tcp.html").toString());
    assertEquals("http://example.org/docs/site/tcp.html", remote.buildUrl("tcp.html").toString());
  }

  /** A host for a page at base whose database parameter is database. */
  static AppletStub stub(final URL base, final String database) {
    return new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return base; }
      public URL getCodeBase() { return base; }
      public String getParameter(String name) { return name.equals("database") ? database : null; }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) { }
    };
  }

  @Test
  public void searchFileInBlocksNarrowerThanTheImageReadsTheSame() throws Exception {
    // Toolkit decodes search.ws as an image, so the database is held in pixels; forceRGB false
    // keeps the file's own colour model.
    PixelGrabber grabber = new PixelGrabber(
        Toolkit.getDefaultToolkit().getImage(new File(SITE, "search.ws").getPath()), 0, 0, -1, -1, false);
    grabber.grabPixels();
    int width = grabber.getWidth();
    // The byte[] cast holds only when the grabber delivers byte pixels, as it does for an
    // indexed-colour image.
    final ImageProducer whole = new MemoryImageSource(width, grabber.getHeight(),
        grabber.getColorModel(), (byte[]) grabber.getPixels(), 0, width);
    // Each block is passed on as two narrower ones: for w 7, columns x to x+2, then x+3 to x+6
    // starting 3 bytes further into the same row buffer.
    final ImageFilter halves = new ImageFilter() {
      public void setPixels(int x, int y, int w, int h, ColorModel m, byte[] p, int off, int scan) {
        consumer.setPixels(x, y, w / 2, h, m, p, off, scan);
        consumer.setPixels(x + w / 2, y, w - w / 2, h, m, p, off + w / 2, scan);
      }
    };
    Applet page = new Applet() {
      // Whatever URL the engine asks for, it gets the split image.
      public Image getImage(URL url) { return createImage(new FilteredImageSource(whole, halves)); }
    };
    page.setStub(stub(new URL(SITE_URL), "search"));
    JHLSearchEngine halved = new JHLSearchEngine(page);
    assertEquals(1, halved.getStatus());
    assertArrayEquals(engine.search("datagrams", ALL), halved.search("datagrams", ALL));
  }

  @Test
  public void linksAndFramesetsComeFromTheDatabase() {
    // Document 0 links to 1, 2 and 5, the children the navigator tree shows under Network Notes.
    assertArrayEquals(new char[] {1, 2, 5}, engine.getLinks(0));
    assertArrayEquals(new char[] {3, 0}, engine.getLinks(1));
    assertNull(engine.getLinks(6));
    assertTrue(engine.isFrameset(5));
    assertFalse(engine.isFrameset(0));
  }

  @Test
  public void badIndexThrowsMalformedURLException() {
    // routes finds only Routing, so hit 1 asked for below does not exist.
    engine.search("routes", ALL);
    // Valid indices are 0 to 5; -1 and 6 fall just outside.
    for (int index : new int[] {-1, 6}) {
      try {
        engine.getUrl(index);
        fail("getUrl(" + index + ")");
      } catch (MalformedURLException e) { }
    }
    try {
      engine.getResultUrl(1);
      fail("getResultUrl(1)");
    } catch (MalformedURLException e) { }
  }

  @Test
  public void statusIsMinusOneWithoutAReadableSearchFile() throws Exception {
    File bad = folder();
    // With codebase null the page's own folder is the code base, so the images parameter finds
    // this copy of icons.gif.
    Files.copy(new File(SITE, "icons.gif").toPath(), new File(bad, "icons.gif").toPath());
    Files.copy(new File(SITE, "icons.gif").toPath(), new File(bad, "bad.ws").toPath());
    // No database parameter, a named file that does not exist, and a file that exists but is a
    // GIF, not a search database.
    JHLSearchNavigator[] pages = {
      page(folder(), SITE_URL, ""),
      page(folder(), SITE_URL, "<param name=\"database\" value=\"missing\">"),
      page(bad, null, "<param name=\"database\" value=\"bad\">"),
    };
    for (JHLSearchNavigator page : pages) {
      assertEquals(-1, page.engine.getStatus());
      assertFalse(page.searchButton.isEnabled());
      SampleSite.close(page);
    }
  }
}
