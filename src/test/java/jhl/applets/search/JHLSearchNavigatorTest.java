/*
 * Drives JHLSearchNavigator the way a user would, by posting AWT 1.0 events to its components, and
 * checks its lists, tabs, tree canvas and the URLs it hands to the host. Each test opens
 * site/index.html afresh and disposes its window afterwards, so tests share no state; a test
 * needing other parameters closes that page and opens one written into a temporary folder. The
 * host prints a line for each showStatus and showDocument, which output captures to check what the
 * applet asked to open.
 */
package jhl.applets.search;

import static jhl.applets.search.SampleSite.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Event;
import java.awt.Scrollbar;
import java.awt.Window;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** One test a job of the applet, on site/index.html in the stand-in viewer. */
public class JHLSearchNavigatorTest {
  /**
   * Titles in database order, so array index equals document index: 3 is IP and 5 is Side by Side.
   */
  static final String[] TITLES = {"Network Notes", "TCP", "UDP", "IP", "Routing", "Side by Side"};

  JHLSearchNavigator applet;

  @Before
  public void start() throws Exception {
    applet = open("site/index.html");
  }

  @After
  public void close() {
    SampleSite.close(applet);
  }

  void search(String query) {
    applet.queryField.setText(query);
    // An ACTION_EVENT whose argument is the button label, as a press arrives in the AWT 1.0 event
    // model.
    applet.searchButton.postEvent(new Event(applet.searchButton, Event.ACTION_EVENT, "Search"));
  }

  void enter(Component c) {
    // A KEY_PRESS of key 10, the Enter key.
    c.postEvent(new Event(c, 0, Event.KEY_PRESS, 0, 0, 10, 0));
  }

  /** x inside the tab with the given label id. */
  int tabX(int label) {
    // Tabs sit end to end from x = 1, each 16 pixels plus its label width in bestFont; summing the
    // tabs before label gives a point just inside its left edge, which needs label ids to run
    // consecutively from SEARCHTAB.
    int x = 1;
    for (int i = JHLSearchNavigator.SEARCHTAB; i < label; i++)
      x += 16 + applet.tab.getFontMetrics(applet.bestFont).stringWidth(applet.labelNames[i]);
    return x;
  }

  void click(Component c, int x, int y) {
    // Only a MOUSE_UP is posted, with no MOUSE_DOWN before it.
    c.postEvent(new Event(c, 0, Event.MOUSE_UP, x, y, 0, 0));
  }

  @Test
  public void startLoadsTheDatabaseAndListsEveryTitleOnce() throws Exception {
    assertEquals(1, applet.engine.getStatus());
    assertArrayEquals(TITLES, items(applet.titlesList));
    assertTrue(applet.titlesList.isEnabled());
    assertTrue(applet.searchButton.isEnabled());
    assertEquals("Search", applet.tab.getPage());
    // Stopping and starting again must not add the titles a second time.
    applet.stop();
    applet.start();
    assertArrayEquals(TITLES, items(applet.titlesList));

    SampleSite.close(applet);
    // This page differs from the working one in parametersNameTheLabelsAndHideBoxes only in its
    // images URL, whose param comes after the icons.gif one that page writes and so replaces it; a
    // URL with an unknown protocol alone leaves no titles and Search off.
    applet = page(folder(), SITE_URL, "<param name=\"database\" value=\"search\">"
        + "<param name=\"images\" value=\"nohost:icons.gif\">");
    assertFalse(applet.searchButton.isEnabled());
    assertEquals(0, applet.titlesList.getItemCount());
  }

  @Test
  public void parametersNameTheLabelsAndHideBoxes() throws Exception {
    SampleSite.close(applet);
    applet = page(folder(), SITE_URL, "<param name=\"database\" value=\"search\">"
        + "<param name=\"searchtab\" value=\"Find\"><param name=\"nb\" value=\"\">");
    assertEquals("Find", applet.tab.getPage());
    assertNull(applet.body.getParent());
    assertNotNull(applet.title.getParent());
    applet.queryField.setText("reliable");
    enter(applet.queryField);
    // reliable, which the engine finds only with flag 8, still finds TCP after the body box is
    // gone.
    assertArrayEquals(new String[] {"TCP"}, items(applet.hitList));
  }

  @Test
  public void searchListsHitsByButtonAndByEnter() {
    search("tcp");
    // Ranked as in the engine's own search for tcp, TCP before Network Notes.
    assertArrayEquals(new String[] {"TCP", "Network Notes"}, items(applet.hitList));
    assertTrue(applet.hitList.isEnabled());
    applet.queryField.setText("routes");
    enter(applet.queryField);
    assertArrayEquals(new String[] {"Routing"}, items(applet.hitList));
  }

  @Test
  public void searchWithNoMatchOrEveryBoxClearedShowsTheEmptyMessage() {
    search("nowhere");
    assertArrayEquals(new String[] {"No matching documents found"}, items(applet.hitList));
    // The message is an item of the list, and the list is disabled so it cannot be opened.
    assertFalse(applet.hitList.isEnabled());
    applet.title.setState(false);
    applet.headings.setState(false);
    applet.lists.setState(false);
    // With every box cleared no section is searched, so even tcp finds nothing, yet Search stays
    // enabled.
    applet.body.setState(false);
    search("tcp");
    assertArrayEquals(new String[] {"No matching documents found"}, items(applet.hitList));
    assertFalse(applet.hitList.isEnabled());
    assertTrue(applet.searchButton.isEnabled());
  }

  @Test
  public void doubleClickOnAHitShowsThatDocument() throws Exception {
    search("udp");
    String out = output(() -> doubleClick(applet.hitList, 0));
    // A double-click shows the URL in the status line first, then opens it with no target.
    assertEquals("showStatus " + SITE_URL + "udp.html\nshowDocument " + SITE_URL + "udp.html\n", out);

    SampleSite.close(applet);
    // With path and target set, the test expects the hit relative to this page's own folder,
    // opened into the frame named main.
    applet = page(folder(), SITE_URL, "<param name=\"database\" value=\"search\"><param name=\"path\" value=\"/site/\">"
        + "<param name=\"target\" value=\"main\">");
    search("routes");
    out = output(() -> doubleClick(applet.hitList, 0));
    URL routing = new URL(applet.getDocumentBase(), "guide/routing.html");
    // endsWith skips the showStatus line printed first.
    assertTrue(out, out.endsWith("showDocument " + routing + " main\n"));
  }

  @Test
  public void titlesOpenEveryPageButTheCurrentOne() {
    // Entry 0 is Network Notes, the page already shown, so nothing is printed and the list stays
    // usable.
    assertEquals("", output(() -> doubleClick(applet.titlesList, 0)));
    assertTrue(applet.titlesList.isEnabled());
    String out = output(() -> doubleClick(applet.titlesList, 3));
    assertTrue(out, out.endsWith("showDocument " + SITE_URL + "guide/ip.html\n"));
    // Once another page is opened the list is disabled.
    assertFalse(applet.titlesList.isEnabled());
  }

  @Test
  public void tabClickShowsItsPage() {
    // y = 5 lies in the tab strip; x is just inside the Titles tab.
    click(applet.tab, tabX(JHLSearchNavigator.TITLESTAB), 5);
    assertEquals("Titles", applet.tab.getPage());
    // Only the chosen page's panel is visible.
    assertTrue(applet.titlesList.getParent().isVisible());
    assertFalse(applet.hitList.getParent().isVisible());
  }

  @Test
  public void navigatorShowsTheTreeOpensFoldersAndGoesToATitle() {
    // Rows are 20 pixels high: Network Notes, then TCP, UDP and Side by Side one level in.
    assertEquals(80, applet.canvas.virtualSize().height);
    click(applet.canvas, 25, 25);          // TCP's folder icon: IP shows
    assertEquals(100, applet.canvas.virtualSize().height);
    click(applet.canvas, 45, 45);          // IP's folder icon: Routing shows
    assertEquals(120, applet.canvas.virtualSize().height);
    click(applet.canvas, 25, 25);          // TCP closes with all below it
    assertEquals(80, applet.canvas.virtualSize().height);

    click(applet.canvas, 30, 5);           // the current page: no Goto
    assertEquals("Network Notes", applet.titleField.getText());
    assertFalse(applet.gotoButton.isEnabled());
    // With TCP closed again, row 2 is UDP.
    click(applet.canvas, 50, 45);          // UDP
    assertEquals("UDP", applet.titleField.getText());
    assertTrue(applet.gotoButton.isEnabled());
    String out = output(() -> applet.gotoButton.postEvent(
        new Event(applet.gotoButton, Event.ACTION_EVENT, "Goto")));
    assertTrue(out, out.endsWith("showDocument " + SITE_URL + "udp.html\n"));
  }

  @Test
  public void navigatorEnterGoesToTheSelectedPageAndBarsFollowTheTree() {
    Window frame = (Window) applet.getParent();
    frame.setSize(frame.getSize().width, 230);
    frame.validate();
    // Component 2 of results is taken as the vertical bar; the cast fails if it is anything else.
    Scrollbar vertical = (Scrollbar) applet.results.getComponent(2);
    assertFalse(vertical.isVisible());
    click(applet.canvas, 25, 25);
    click(applet.canvas, 45, 45);
    // After TCP and IP open, rows 0 to 5 are Network Notes, TCP, IP, Routing, UDP and Side by
    // Side, so y = 85 is row 4.
    click(applet.canvas, 25, 85);          // UDP's folder, below TCP's three rows
    assertTrue(vertical.isVisible());

    click(applet.tab, tabX(JHLSearchNavigator.NAVIGATORTAB), 5);
    assertEquals("Navigator", applet.tab.getPage());
    // Scrolling to 10 moves the tree up 10 pixels, so y = 55 is tree y 65, row 3, Routing, three
    // levels in.
    vertical.postEvent(new Event(vertical, Event.SCROLL_ABSOLUTE, new Integer(10)));
    click(applet.canvas, 90, 55);          // Routing, 10 pixels up
    // Enter in the title field opens the selected page, as Goto does.
    String out = output(() -> enter(applet.titleField));
    assertTrue(out, out.endsWith("showDocument " + SITE_URL + "guide/routing.html\n"));
  }
}
