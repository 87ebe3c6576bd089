package jhl.applets.search;

import java.awt.Event;
import java.awt.List;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;

import appletviewer.AppletViewer;

/** Opens pages of the sample site through the stand-in viewer and drives them as a user would. */
class SampleSite {
  static final File SITE = new File("site").getAbsoluteFile();
  /**
   * Ends in a slash so names resolve inside the site folder.
   */
  static final String SITE_URL = "file:" + SITE.getPath() + "/";

  static JHLSearchNavigator open(String page) throws Exception {
    return (JHLSearchNavigator) AppletViewer.open(page);
  }

  /** A new temporary folder named site, to hold a page. */
  static File folder() throws Exception {
    // Each call gives a fresh folder with the same last name as the sample site's.
    File dir = new File(Files.createTempDirectory("page").toFile(), "site");
    dir.mkdir();
    return dir;
  }

  /** Opens a page written into dir with the given params; codebase null means dir. */
  static JHLSearchNavigator page(File dir, String codebase, String params) throws Exception {
    File page = new File(dir, "page.html");
    FileWriter w = new FileWriter(page);
    w.write("<applet code=\"jhl.applets.search.JHLSearchNavigator\" width=\"560\" height=\"380\""
        + (codebase == null ? "" : " codebase=\"" + codebase + "\"") + ">"
        + "<param name=\"images\" value=\"icons.gif\">" + params + "</applet>");
    w.close();
    return open(page.getPath());
  }

  static void close(JHLSearchNavigator applet) {
    // Null is skipped, so a close after a failed open does not throw.
    if (applet != null) ((Window) applet.getParent()).dispose();
  }

  /** What the host printed while r ran. */
  static String output(Runnable r) {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      r.run();
    } finally {
      // Restored in finally, so a failing r still gives back the real output.
      System.setOut(old);
    }
    return out.toString();
  }

  static void doubleClick(List list, int index) {
    // Selecting first lets the handler read the chosen index. The event then carries the item
    // text, as AWT does on a double click.
    list.select(index);
    list.postEvent(new Event(list, Event.ACTION_EVENT, list.getItem(index)));
  }

  static String[] items(List list) {
    String[] items = new String[list.getItemCount()];
    for (int i = 0; i < items.length; i++)
      items[i] = list.getItem(i);
    return items;
  }
}
