/*
 * A desktop window that collects pairs of archive path and local file, shows them in a list, and
 * zips them into a web archive. One EvtListener serves every button and menu item. The two add
 * dialogs append through addEntry, Remove deletes the selected row, and Make WAR runs
 * makeWar_ActionPerformed, which asks for a name and a target file and hands the entries to
 * writeWar. The entries vector and the list change together by index, so row i of the list
 * describes element i of entries. appName is kept between runs as the default name.
 */
package obvetor.tools.blxpack;

import obvetor.tools.Message;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

//-------------------------------------------------------------------
/**
* Main window of the web archive packager. It keeps the entries given by AddUrlDlg and
* AddResourceDlg, each a String[] of the path in the archive and the local file, and writes them
* with a WEB-INF/web.xml naming the application into the file chosen in MakeWar.
 */
//-------------------------------------------------------------------
public class BlxPack extends Frame {
	/**
	 * Each element is a String[2] of path in archive and local file, in the same order as the rows
	 * of list; Remove relies on this to delete both by one index.
	 */
	Vector entries = new Vector();
	/**
	 * The last name confirmed in GetAppName, offered again as the default next time; empty until
	 * then.
	 */
	String appName = "";

	public BlxPack() {
		// With no layout manager every component is placed by setBounds. The coordinates are
		// inside the client area and are shifted by the frame insets in addNotify.
		setLayout(null);
		setBackground(Color.lightGray);
		setSize(520,300);
		setVisible(false);
		label1.setText("Archive entries (path in archive  <-  local file)");
		add(label1);
		label1.setBounds(12,12,400,20);
		add(list);
		list.setBounds(12,36,496,204);
		addUrl.setLabel("Add URL...");
		add(addUrl);
		addUrl.setBounds(12,256,110,24);
		addResource.setLabel("Add Resource...");
		add(addResource);
		addResource.setBounds(134,256,120,24);
		remove.setLabel("Remove");
		add(remove);
		remove.setBounds(266,256,100,24);
		makeWar.setLabel("Make WAR...");
		add(makeWar);
		makeWar.setBounds(378,256,130,24);
		setTitle("Web Archive Packager");
		fileMenu.setLabel("File");
		fileMenu.add(makeWarItem);
		makeWarItem.setLabel("Make WAR...");
		fileMenu.add(exitItem);
		exitItem.setLabel("Exit");
		menuBar.add(fileMenu);
		helpMenu.setLabel("Help");
		helpMenu.add(aboutItem);
		aboutItem.setLabel("About...");
		menuBar.add(helpMenu);
		setMenuBar(menuBar);
		// Closing the window does not dispose it here; the adapter opens a QuitDialog instead.
		addWindowListener(new WinAdapter(this));
		// One listener is shared by all seven sources, and actionPerformed tells them apart by
		// identity.
		EvtListener listener = new EvtListener();
		addUrl.addActionListener(listener);
		addResource.addActionListener(listener);
		remove.addActionListener(listener);
		makeWar.addActionListener(listener);
		makeWarItem.addActionListener(listener);
		exitItem.addActionListener(listener);
		aboutItem.addActionListener(listener);
	}

	public static void main(String args[]) {
		(new BlxPack()).setVisible(true);
	}

	/**
	 * Each time the window is shown, it is first moved to 50,50.
	 */
	public void setVisible(boolean b) {
		if (b)
			setLocation(50, 50);
		super.setVisible(b);
	}

	public void addNotify() {
		// The size is read before super.addNotify creates the peer, so it is still the client size
		// set in the constructor (520 by 300).
		Dimension d = getSize();
		super.addNotify();
		// The flag keeps the size and positions from being shifted by the insets more than once if
		// addNotify runs again.
		if (fComponentsAdjusted)
			return;
		Insets insets = getInsets();
		// Example: with insets of 30 at the top and 4 on the other sides, the frame becomes 528 by
		// 334, so the client area stays 520 by 300.
		setSize(insets.left + insets.right + d.width,insets.top + insets.bottom + d.height);
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++) {
			Point p = components[i].getLocation();
			// Each child moves by the top-left inset; with the insets above, the list at 12,36
			// goes to 16,66.
			p.translate(insets.left,insets.top);
			components[i].setLocation(p);
		}
		fComponentsAdjusted = true;
	}

	boolean fComponentsAdjusted = false;

	Label label1 = new Label();
	List list = new List();
	Button addUrl = new Button();
	Button addResource = new Button();
	Button remove = new Button();
	Button makeWar = new Button();
	MenuBar menuBar = new MenuBar();
	Menu fileMenu = new Menu();
	MenuItem makeWarItem = new MenuItem();
	MenuItem exitItem = new MenuItem();
	Menu helpMenu = new Menu();
	MenuItem aboutItem = new MenuItem();

	static class WinAdapter extends WindowAdapter {
		private final BlxPack adaptee;
		WinAdapter(BlxPack adaptee) {
			this.adaptee = adaptee;
		}
		public void windowClosing(WindowEvent event) {
			// Only a close request on this frame itself opens the quit dialog.
			if (event.getSource() == adaptee)
				new QuitDialog(adaptee, true).setVisible(true);
		}
	}

	class EvtListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			Object object = event.getSource();
			if (object == addUrl) {
				AddUrlDlg dlg = new AddUrlDlg(BlxPack.this, true);
				dlg.setVisible(true);
				// getUrl gives the path in the archive and getPath the local file, which become
				// entry[0] and entry[1].
				if (dlg.isValid())
					addEntry(dlg.getUrl(), dlg.getPath());
				dlg.dispose();
			} else if (object == addResource) {
				AddResourceDlg dlg = new AddResourceDlg(BlxPack.this, true);
				dlg.setVisible(true);
				if (dlg.isValid())
					addEntry("/WEB-INF" + (dlg.getUrl().startsWith("/") ? "" : "/") + dlg.getUrl(), dlg.getPath());
				dlg.dispose();
			} else if (object == remove) {
				// getSelectedIndex is -1 when no row is selected, so Remove then does nothing.
				int i = list.getSelectedIndex();
				if (i >= 0) {
					// Removing from entries and from list at the same index keeps the two in step.
					entries.removeElementAt(i);
					list.remove(i);
				}
			} else if (object == makeWar || object == makeWarItem) {
				makeWar_ActionPerformed();
			} else if (object == exitItem) {
				new QuitDialog(BlxPack.this, true).setVisible(true);
			} else if (object == aboutItem) {
				new AboutDialog(BlxPack.this, true).setVisible(true);
			}
		}
	}

	/**
	 * The list row is display text only; writeWar reads just the entries vector.
	 */
	void addEntry(String url, String path) {
		entries.addElement(new String[] {url, path});
		list.add(url + "  <-  " + path);
	}

	/**
	 * Asks for the application name, then for the archive's path, and writes the archive.
	 */
	void makeWar_ActionPerformed() {
		GetAppName getName = new GetAppName(this);
		getName.appName.setText(appName);
		getName.setVisible(true);
		// Cancelling the name dialog returns before appName is assigned, so the old name is kept
		// and nothing is written.
		if (!getName.getOk())
			return;
		appName = getName.appName.getText();
		MakeWar dlg = new MakeWar(this);
		// The suggested file name follows the name, e.g. "shop" proposes "shop.war".
		dlg.setFileName(appName + ".war");
		dlg.setVisible(true);
		// An empty path is treated like a cancel.
		if (!dlg.getOk() || dlg.getPath().equals(""))
			return;
		// Write errors are shown in a Message window instead of leaving the event handler as
		// exceptions.
		try {
			writeWar(dlg.getPath(), appName, entries);
			new Message(this, "Archive written", dlg.getPath()).setVisible(true);
		} catch (IOException e) {
			new Message(this, "Could not write archive", e.toString()).setVisible(true);
		}
	}

	/**
	 * Writes each entry's file at its path (without the leading '/'), then WEB-INF/web.xml with the
	 * application's display name unless an entry gives that file itself.
	 */
	static void writeWar(String warPath, String appName, Vector entries) throws IOException {
		// The stream is opened outside the try, so if the target cannot be created the IOException
		// propagates with nothing to close.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(warPath));
		// Set when an entry already supplies the deployment descriptor, so that the generated one
		// is skipped.
		boolean webXml = false;
		byte[] buf = new byte[8192];
		try {
			for (int i = 0; i < entries.size(); i++) {
				String[] entry = (String[])entries.elementAt(i);
				// Names are normalised to forward slashes with no leading slash:
				// "\WEB-INF\lib\a.jar" becomes "/WEB-INF/lib/a.jar" and then "WEB-INF/lib/a.jar".
				String name = entry[0].replace('\\', '/');
				while (name.startsWith("/"))
					name = name.substring(1);
				// The comparison ignores case, so "web-inf/WEB.XML" also suppresses the generated
				// file.
				if (name.equalsIgnoreCase("WEB-INF/web.xml"))
					webXml = true;
				// A second entry with the same name makes putNextEntry throw a ZipException, which
				// is an IOException; the finally still closes the archive.
				out.putNextEntry(new ZipEntry(name));
				// A missing local file throws here after the entry has been opened, and the outer
				// finally closes the archive.
				InputStream in = new FileInputStream(entry[1]);
				try {
					// Copies in chunks of up to 8192 bytes until read reports the end of the file.
					for (int n; (n = in.read(buf)) > 0;)
						out.write(buf, 0, n);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
			// The generated descriptor is written last, after all entries, as UTF-8 bytes.
			if (!webXml) {
				out.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
				out.write(("<?xml version=\"1.0\"?>\n<web-app>\n<display-name>" + appName
					+ "</display-name>\n</web-app>\n").getBytes("UTF-8"));
				out.closeEntry();
			}
		} finally {
			// Closing the ZipOutputStream writes the zip's central directory, which the archive
			// needs in order to be read.
			out.close();
		}
	}
}
