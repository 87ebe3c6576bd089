package jhl.applets.search;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

import jhl.applets.search.awt.Hierarchy;
import jhl.applets.search.awt.PagePanel;
import jhl.applets.search.awt.ScrollCanvas;
import jhl.applets.search.awt.ScrollPanel;
import jhl.applets.search.awt.TabCanvas;

//AIM: Search and navigate the encoded site
public final class JHLSearchNavigator extends Applet
										implements Observer {
	//Label ids
	static final int QUERY = 0;
	static final int RESULTS = 1;
	static final int SEARCH = 2;
	static final int EMPTY = 3;
	static final int SELECT = 4;
	static final int TITLE = 5;
	static final int HEADINGS = 6;
	static final int LISTS = 7;
	static final int BODY = 8;
	static final int SEARCHTAB = 9;
	static final int NAVIGATORTAB = 10;
	static final int TITLESTAB = 11;
	static final int GOTO = 12;
	//Label count
	static final int MAX_LABELS = 13;
	//The default font this program will use
	Font bestFont;
	//How to refer to the documentation
	URL docURL;
	//The labels to display
	String[] labelNames;
	//Handle all of the search functionality
	JHLSearchEngine engine;
	//Query search
	TextField queryField;
	TextField titleField;
	Button searchButton;
	Button gotoButton;
	Checkbox title;
	Checkbox headings;
	Checkbox lists;
	Checkbox body;
	Checkbox all;
	List hitList;
	List titlesList;
	TabCanvas tab;
	ScrollCanvas canvas;
	ScrollPanel results;
	URL selected;

	//AIM: Provide an empty border of 8 pixels all around
	//INPUT: n/a
	//RETURN: The insets
	public Insets insets() {
		return new Insets(8, 8, 8, 8);
	}

	//AIM: Don't clear the display
	//INPUT: The graphics object
	//RETURN: n/a
	public void update(Graphics g) {
		paint(g);
	}

	//AIM: Draw the raised border
	//INPUT: The graphics
	//RETURN: n/a
	public void paint(Graphics g) {
		//Get the size of the screen
		Dimension d = size();
		//Fill with the basic background colour
		g.setColor(getBackground());
		g.fillRect(0, 0, d.width, d.height);
		//Obtain the x and y bounds
		int x, y;
		//Outside rectangle
		g.setColor(Color.black);
		// Two dark lines along the right and bottom edges, with two white lines along the top and
		// left, give the raised look inside the 8 pixel insets.
		x = d.width-2; y = d.height-2;
		g.drawLine(x, 0, x, y);
		g.drawLine(0, y, x, y);
		//inside rectangle
		x++; y++;
		g.drawLine(x, 0, x, y);
		g.drawLine(0, y, x, y);
		//Top and left white border
		g.setColor(Color.white);
		x--; g.drawLine(0, 0, x, 0);
		x--; g.drawLine(1, 1, x, 1);
		y--; g.drawLine(0, 0, 0, y);
		y--; g.drawLine(1, 1, 1, y);
	}

	//AIM: Create the user interface and initialise the icons
	//INPUT: n/a
	//RETURN: n/a
	public void init() {
		//Grab the fontlist
		String[] fontString = getToolkit().getFontList();
		// "Dialog" is the fallback when no font name starts with "Helvetic"; the first match in
		// toolkit order is used.
		String fontName = "Dialog";
		//Get the first font beginning with Helvetic
		for (int i=0; i<fontString.length; i++) {
			if (fontString[i].startsWith("Helvetic")) {
				fontName = fontString[i];
				break;
			}
		}
		//Create a font approriate for this applet
		bestFont = new Font(fontName, Font.PLAIN, 14);
		//Set the drawing font
		setFont(bestFont);
		//Create the label names
		labelNames = new String[MAX_LABELS];
		//Attempt to get the label names from the parameter list
		String text;
		//Set the parameters if not already set
		if ((text = getParameter("query")) == null) text = "Enter query:";
		labelNames[QUERY] = text;
		//Configure the results label
		if ((text = getParameter("results")) == null) text = "Results (double click to read):";
		labelNames[RESULTS] = text;
		//Configure the Search button
		if ((text = getParameter("search")) == null) text = "Search";
		labelNames[SEARCH] = text;
		//Configure the Empty query label
		if ((text = getParameter("empty")) == null) text = "No matching documents found";
		labelNames[EMPTY] = text;
		//Configure the select by label
		if ((text = getParameter("select")) == null) text = "Search by:";
		labelNames[SELECT] = text;
		//Configure the title checkbox
		if ((text = getParameter("title")) == null) text = "titles";
		labelNames[TITLE] = text;
		//Configure the headings checkbox
		if ((text = getParameter("headings")) == null) text = "headings";
		labelNames[HEADINGS] = text;
		//Configure the list checkbox
		if ((text = getParameter("lists")) == null) text = "lists";
		labelNames[LISTS] = text;
		//Configure the body checkbox
		if ((text = getParameter("body")) == null) text = "body";
		labelNames[BODY] = text;
		//Configure the search tab
		if ((text = getParameter("searchtab")) == null) text = "Search";
		labelNames[SEARCHTAB] = text;
		//Configure the navigator tab
		if ((text = getParameter("navigatortab")) == null) text = "Navigator";
		labelNames[NAVIGATORTAB] = text;
		//Configure the titles tab
		if ((text = getParameter("titlestab")) == null) text = "Titles";
		labelNames[TITLESTAB] = text;
		//Configure the goto button
		if ((text = getParameter("goto")) == null) text = "Goto";
		labelNames[GOTO] = text;
		//Colours
		Color background = new Color(230, 230, 230);
		Color bright = Color.lightGray;
		Color dark = new Color(50, 50, 50);
		//Create the large view panel for the tab canvas
		PagePanel panel = new PagePanel(background, bright, dark);
		//Add the tab canvas
		tab = new TabCanvas(panel, background, bright, dark, bestFont);
		//With a border layout
		setLayout(new BorderLayout());
		//Add the tab canvas at the top
		add("North", tab);
		//Add the page panel to the centre of the applet
		add("Center", panel);
		//Set the font
		setFont(bestFont);
		//The background colour
		setBackground(Color.lightGray);
		//Create the search interface
		buildSearchInterface();
		//Create the interface for navigating the results
		buildNavigatorInterface();
		//Create the interface for selecting pages from titles
		buildTitlesInterface();
		//Validate (layout) the components
		validate();
		//Disable the position sensitive buttons
		hitList.disable();
		titlesList.disable();
		results.disable();
		searchButton.disable();
		gotoButton.disable();
		//Get the location of the images
		String imageUrl = getParameter("images");
		URL iconUrl = null;
		//Try to get the master URL
		try {iconUrl = new URL(getCodeBase(), imageUrl);}
		//Handle any exception
		catch (MalformedURLException e) {
			System.out.println("Couldn't find the icon images "+imageUrl);
			return;
		}
		//Create the media tracker
		MediaTracker tracker = new MediaTracker(this);
		//Create an images array
		Image icons[] = new Image[6];
		//Load the image
		Image allIcons = getImage(iconUrl);
		//Add the masterImage to the tracker
		tracker.addImage(allIcons, 0);
		//For each of the icons, crop them
		for (int i=0; i<6; i++) {
			//Crop the icon
			icons[i] = cropIcon(i, allIcons);
			//Set the icon in the tracker
			tracker.addImage(icons[i], 1);
		}
		//If the engine isn't there
		if (engine == null || engine.getStatus()<0) {
			//Create the search engine
			engine = new JHLSearchEngine(this);
			//Wait a moment
			try {
				// getStatus() of 0 means the engine is still loading, so init() polls every half
				// second; a negative status ends the wait and every step below is skipped.
				while (engine.getStatus() == 0) {
					Thread.sleep(500);
				}
			} catch (InterruptedException e) {}
		}
		//If the engine up and ready
		if (engine.getStatus() > 0) {
			try {
				docURL = engine.buildUrl(getDocumentBase().toString());
			} catch (MalformedURLException e) {
				System.out.println ("Couldn't build the document URL");
				return;
			}
			//Create the icons
			try {
				// Group 0 is the master strip and group 1 the crops taken from it, so waiting on
				// the master first keeps the crops from being waited on before their source has
				// loaded.
				tracker.waitForID(0);
				tracker.waitForID(1);
			}
			catch (InterruptedException e) {
				System.out.println ("Failed to load the icons "+iconUrl);
				return;
			}
			//Create the hierarchy using the indexer
			canvas.buildHierarchy(engine.docs, engine.rootDoc, engine.titles, engine.docLinks, icons);
		}
	}

	//AIM: Fill the lists and enable the controls once the engine is ready
	//INPUT: n/a
	//RETURN: n/a
	public void start() {
		// init() leaves the engine null when the images parameter is missing or not a URL; the
		// lists are filled only when the engine is ready, so the controls disabled in init() stay
		// disabled otherwise.
		if (engine != null && engine.getStatus() > 0) {
			//Remove everything from the hitlist before adding the empty item
			hitList.delItems(0, hitList.countItems()-1);
			//And from the titles list, which an earlier start() filled
			titlesList.delItems(0, titlesList.countItems()-1);
			hitList.addItem(labelNames[EMPTY]);
			//List the list of titles
			String[] list = engine.titles;
			// Only the first engine.docs titles are listed, so the titles array must hold at least
			// that many entries.
			for (int i=0; i< engine.docs; i++) {
				titlesList.addItem(list[i]);
			}
			//Enable the lists
			titlesList.enable();
			searchButton.enable();
			results.enable();
		}
	}

	//AIM: Handle events from the canvas
	//INPUT: The observed object and the value whose
	//	   class type identifies the event.
	//RETURN: n/a
	public synchronized void update(Observable o, Object arg) {
		//Get the selected hierarchy node from the event
		Hierarchy hierarchy = (Hierarchy)arg;
		//Get the selected document
		try {selected = engine.getUrl(hierarchy.docIndex);}
		catch (MalformedURLException e) {
			System.out.println(e.getMessage());
			return;
		}
		//Enable buttons
		if (selected != null && !selected.equals(docURL)) gotoButton.enable();
		else gotoButton.disable();
		//Display the title of the document
		titleField.setText(hierarchy.title);
	}

	//AIM: Load a document from the list index
	//INPUT: The index of the list item
	//RETURN: n/a
	public void doList(int pos, boolean search) {
		//Get the URL of the list item
		URL url = null;
		try {
			if (search) url = engine.getResultUrl(pos);
			else url = engine.getUrl(pos);
		}
		catch (MalformedURLException e) {
			System.out.println(e.getMessage());
			return;
		}
		//Check that it is different to the current document
		if (url.equals(docURL)) return;
		//Notify the user of the request
		showStatus(url.toString());
		//Disable highly sensitive buttons
		gotoButton.disable();
		results.disable();
		titlesList.disable();
		hitList.disable();
		//Show the document, taking expense of a potential target parameter
		String param = getParameter("target");
		//Show the page
		if (param == null) getAppletContext().showDocument(url);
		else getAppletContext().showDocument(url, param);
	}

	//AIM: Handle searches
	//INPUT: The textfield componenet, the results list and the search button object
	//RETURN: n/a
	public void doSearch(TextField field, List list, Button button) {
		//If the engine is up and ready
		if (engine != null && engine.getStatus() > 0) {
			//Disable the button and enable the list
			button.disable();
			list.enable();
			//Get the search options (titles, headings, lists, body bits)
			int options = 0x0;
			if (title.getState()) options |= 1;
			if (headings.getState()) options |= 2;
			if (lists.getState()) options |= 4;
			if (body.getState()) options |= 8;
			//Get the search hits
			String[] hits = null;
			// With every box cleared, options stays 0 and no search runs, so the empty message is
			// shown.
			if (options != 0x0) hits = engine.search(field.getText(), options);
			//Clear the lists
			list.delItems(0, list.countItems()-1);
			//Check the results
			if (hits != null) {
				//Add the required string to the list
				int size = hits.length;
				for (int i=0; i<size; i++) {
					list.addItem(hits[i]);
				}
			}
			//Otherwise just the error message
			else {
				list.addItem(labelNames[EMPTY]);
				list.disable();
			}
			//Renable the buttons
			button.enable();
		}
	}

	//AIM: Redirect to the selected page
	//INPUT: n/a
	//RETURN: n/a
	public void doPage() {
		if (selected != null && !selected.equals(docURL)) {
			//Notify the user of the request
			showStatus(selected.toString());
			//Disable buttons
			gotoButton.disable();
			titlesList.disable();
			results.disable();
			hitList.disable();
			//Show the document, taking expense of a potential target parameter
			String param = getParameter("target");
			//Show the page
			if (param == null) getAppletContext().showDocument(selected);
			else getAppletContext().showDocument(selected, param);
		}
	}

	//AIM: Trap the enter key for the search and navigator pages
	//INPUT: The event object
	//RETURN: Whether the event was handled
	public boolean handleEvent(Event evt) {
		//Trap the enter key
		if (evt.id==Event.KEY_PRESS && evt.key==Event.ENTER) {
			//Find out which tab page is selected
			String id = tab.getPage();
			//Check that search or navigator
			if (id == null) return true;
			// The page is matched by its tab label, so two tabs given the same label text through
			// parameters would be indistinguishable here.
			if (id.equals(labelNames[SEARCHTAB])) doSearch(queryField, hitList, searchButton);
			else if (id.equals(labelNames[NAVIGATORTAB])) doPage();
			//Stop other controls reacting
			return true;
		}
		return super.handleEvent(evt);
	}

	//AIM: Monitor button presses
	//INPUT: The event object and the class value
	//RETURN: Whether the event was handled
	public boolean action(Event evt, Object val) {
		//Respond to buttons
		if (evt.target instanceof Button) {
			//The name of the button
			String name = val.toString();
			//Respond
			if (name.equals(labelNames[SEARCH])) {
				doSearch(queryField, hitList, searchButton);
				return true;
			}
			else if (name.equals(labelNames[GOTO])) {
				doPage();
				return true;
			}
			else return false;
		}
		//Respond to List
		if (evt.target instanceof List) {
			List list = (List)evt.target;
			// A list only opens a document while it is enabled; the search list is disabled while
			// it shows only the empty message.
			if (list.equals(hitList) && list.isEnabled()) doList(list.getSelectedIndex(), true);
			else if (list.equals(titlesList) && list.isEnabled()) doList(list.getSelectedIndex(), false);
			return true;
		}
		//There was no response
		return super.action(evt, val);
	}

	//AIM: Construct the search interface
	//INPUT: n/a
	//RETURN: n/a
	private void buildSearchInterface() {
		//Create the layout manager
		GridBagLayout layout = new GridBagLayout();
		//Constraints
		GridBagConstraints c = new GridBagConstraints();
		//Create the panel and set the layout
		Panel panel = new Panel();
		panel.setLayout(layout);
		//Set to default font
		panel.setFont(bestFont);
		//The background colour
		panel.setBackground(Color.lightGray);
		//Layout the query caption
		Label caption = new Label(labelNames[QUERY]);
		c.insets = new Insets(5, 5, 5, 5);
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		layout.setConstraints(caption, c);
		panel.add(caption);
		//Set the query field
		queryField = new TextField(40);
		queryField.setBackground(Color.white);
		// RELATIVE makes the field the second to last cell in its row, so the button that follows,
		// set to REMAINDER, closes the row.
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(queryField, c);
		panel.add(queryField);
		//Set the search button
		searchButton = new Button(labelNames[SEARCH]);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.WEST;
		layout.setConstraints(searchButton, c);
		panel.add(searchButton);
		//Create another panel and grid bag
		Container container = new Panel();
		GridBagLayout checks = new GridBagLayout();
		container.setLayout(checks);
		//Add the select checkboxes to the panel
		Label select = new Label(labelNames[SELECT]);
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		c.gridheight = 1;
		c.gridwidth = 1;
		checks.setConstraints(select, c);
		container.add(select);
		//Count the hidden checkboxes
		int hidden = 0;
		//Add the title checkbox
		boolean hided = getParameter("nt") != null;
		title = new Checkbox(labelNames[TITLE], null, true);
		c.anchor = GridBagConstraints.CENTER;
		checks.setConstraints(title, c);
		if (!hided) container.add(title);
		else hidden++;
		//Add the heading checkbox
		hided = getParameter("nh") != null;
		headings = new Checkbox(labelNames[HEADINGS], null, true);
		checks.setConstraints(headings, c);
		if (!hided) container.add(headings);
		else hidden++;
		//Add the lists checkbox
		hided = getParameter("nl") != null;
		lists = new Checkbox(labelNames[LISTS], null, true);
		checks.setConstraints(lists, c);
		if (!hided) container.add(lists);
		else hidden++;
		//Add the body checkbox
		hided = getParameter("nb") != null;
		body = new Checkbox(labelNames[BODY], null, true);
		c.gridwidth = GridBagConstraints.REMAINDER;
		checks.setConstraints(body, c);
		if (!hided) container.add(body);
		else hidden++;
		//Add the container to the main panel
		c.weightx = 0.0;
		c.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(container, c);
		//If the number hidden is less than three, add container
		if (hidden < 3) panel.add(container);
		//Add the results label
		Label log = new Label(labelNames[RESULTS]);
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 5, 0, 5);
		c.weightx = 1.0;
		layout.setConstraints(log, c);
		panel.add(log);
		//We need a log list
		hitList = new List(10, false);
		hitList.setBackground(Color.white);
		hitList.setFont(bestFont);
		//We need a grid layout for the hitlist
		c.weighty = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.fill = c.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(3, 5, 5, 5);
		layout.setConstraints(hitList, c);
		panel.add(hitList);
		//Add the panel for the tab
		tab.addPage(labelNames[SEARCHTAB], panel, true);
	}

	//AIM: Construct the interface for navigating the results
	//INPUT: n/a
	//RETURN: n/a
	private void buildNavigatorInterface() {
		//Create the grid layout bag
		GridBagLayout layout = new GridBagLayout();
		//The constraints
		GridBagConstraints c = new GridBagConstraints();
		//Create layers
		Panel panel = new Panel();
		//Set the layout
		panel.setLayout(layout);
		//Set the font
		panel.setFont(bestFont);
		//Set the background colour
		panel.setBackground(Color.lightGray);
		//Create the button that allows the user to go to a page
		gotoButton = new Button(labelNames[GOTO]);
		gotoButton.setFont(bestFont);
		c.weightx = 1.0;
		c.anchor = c.EAST;
		c.insets = new Insets(5, 5, 5, 5);
		c.gridwidth = 2;
		c.gridheight = 2;
		layout.setConstraints(gotoButton, c);
		panel.add(gotoButton);
		//Create a textfield to show the title
		titleField = new TextField(50);
		titleField.setFont(bestFont);
		titleField.setBackground(Color.white);
		titleField.setEditable(false);
		c.anchor = c.WEST;
		c.gridwidth = c.REMAINDER;
		layout.setConstraints(titleField, c);
		panel.add(titleField);
		//Create the canvas for the graph objects
		canvas = new ScrollCanvas(this);
		canvas.setFont(bestFont);
		canvas.setBackground(Color.white);
		//Create the panel for the canvas
		results = new ScrollPanel(canvas);
		results.setFont(bestFont);
		results.setBackground(Color.lightGray);
		c.weighty = 1.0;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.anchor = c.CENTER;
		c.fill = c.BOTH;
		layout.setConstraints(results, c);
		panel.add(results);
		//Add the panel to the tab canvas
		tab.addPage(labelNames[NAVIGATORTAB], panel, true);
	}

	//AIM: Build the titles list
	//INPUT: n/a
	//RETURN: n/a
	private void buildTitlesInterface() {
		//Create a grid bag layout
		GridBagLayout layout = new GridBagLayout();
		//The constraints
		GridBagConstraints c = new GridBagConstraints();
		//Create a panel with a grid bag layout
		Panel panel = new Panel();
		panel.setLayout(layout);
		panel.setFont(bestFont);
		panel.setBackground(Color.lightGray);
		//Create a list for the titles
		titlesList = new List(10, false);
		titlesList.setBackground(Color.white);
		titlesList.setFont(bestFont);
		//Set the properties
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.fill = c.BOTH;
		c.anchor = c.CENTER;
		c.insets = new Insets(4, 4, 4, 4);
		layout.setConstraints(titlesList, c);
		//Add to the panel
		panel.add(titlesList);
		//Add the panel to the tabcanvas
		tab.addPage(labelNames[TITLESTAB], panel, true);
	}

	//AIM: Crops the master icon image
	//INPUT: The index into the master icon, and the master icon
	//RETURN: Image the cropped icon
	private Image cropIcon(int i, Image src) {
		//Define the crop filter by indexing into the original image
		CropImageFilter cropper = new CropImageFilter (i*20, 0, 20, 20);
		//Return the cropped icon
		return createImage (new FilteredImageSource(src.getSource(), cropper));
	}
}
