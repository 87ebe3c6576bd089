/*
 * A plain stand-in for the browser's applet host, which no registry serves here. It reads the
 * first <applet> tag of an HTML page (a file path or URL), creates the applet named by its code
 * from the class path, and answers for the host: parameters, document and code base, images
 * through the AWT Toolkit; showStatus and showDocument print one line each to standard output.
 */
package appletviewer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext {
  static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
  static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

  URL page;
  URL codeBase;
  Map<String, String> params = new HashMap<String, String>();
  boolean active;

  public static void main(String[] args) throws Exception {
    open(args[0]);
  }

  /** Opens the page as appletviewer does and returns the started applet. */
  public static Applet open(String where) throws Exception {
    File file = new File(where);
    AppletViewer viewer = new AppletViewer();
    viewer.page = file.exists() ? file.getAbsoluteFile().toURI().toURL() : new URL(where);
    InputStream in = viewer.page.openStream();
    String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    in.close();
    Matcher tag = APPLET.matcher(html);
    if (!tag.find()) throw new IllegalArgumentException("No <applet> tag in " + where);
    Map<String, String> attrs = attributes(tag.group(1));
    Matcher param = PARAM.matcher(tag.group(2));
    while (param.find()) {
      Map<String, String> p = attributes(param.group(1));
      viewer.params.put(p.get("name").toLowerCase(), p.get("value"));
    }
    String base = attrs.get("codebase");
    viewer.codeBase = base == null ? new URL(viewer.page, ".")
        : new URL(viewer.page, base.endsWith("/") ? base : base + "/");
    String code = attrs.get("code").replaceAll("\\.class$", "");
    final Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
    applet.setStub(viewer);
    int width = Integer.parseInt(attrs.get("width"));
    int height = Integer.parseInt(attrs.get("height"));

    final Frame frame = new Frame(viewer.page.toString());
    applet.setVisible(false);
    frame.add(applet);
    frame.addNotify();
    frame.setSize(width + frame.getInsets().left + frame.getInsets().right,
        height + frame.getInsets().top + frame.getInsets().bottom);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        applet.stop();
        applet.destroy();
        System.exit(0);
      }
    });
    frame.setVisible(true);
    applet.init();
    applet.setVisible(true);
    frame.validate();
    viewer.active = true;
    applet.start();
    return applet;
  }

  static Map<String, String> attributes(String text) {
    Map<String, String> map = new HashMap<String, String>();
    Matcher m = ATTR.matcher(text);
    while (m.find()) {
      String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
      map.put(m.group(1).toLowerCase(), v);
    }
    return map;
  }

  public boolean isActive() { return active; }
  public URL getDocumentBase() { return page; }
  public URL getCodeBase() { return codeBase; }
  public String getParameter(String name) { return params.get(name.toLowerCase()); }
  public AppletContext getAppletContext() { return this; }
  /**
   * Ignores the size asked for, whereas the JDK appletviewer resizes the applet's window to it.
   */
  public void appletResize(int width, int height) { }

  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  public void showStatus(String status) { System.out.println("showStatus " + status); }
  public void showDocument(URL url) { System.out.println("showDocument " + url); }
  public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " " + target); }
  /**
   * Always null here, where a real host returns a clip for an audio URL.
   */
  public AudioClip getAudioClip(URL url) { return null; }
  /**
   * Always null, even for a name that a real host would map to an applet on the page.
   */
  public Applet getApplet(String name) { return null; }
  /**
   * Null rather than the enumeration of the page's applets that a real host returns.
   */
  public Enumeration<Applet> getApplets() { return null; }
  /**
   * Drops the stream, so getStream never gives it back, unlike a host, which keeps it under its
   * key.
   */
  public void setStream(String key, InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return null; }
}
