/*
 * Builds the main window over two hand-made servers: a stopped web server with a manager, and a
 * running EJB server without one. The test selects and deselects them and switches the web
 * server's running state, then reads the eight action buttons as one string of enabled labels.
 * This shows which actions each selection allows, including a mixed selection.
 */
package obvetor.blazixui;

import static org.junit.Assert.*;

import java.awt.Button;
import java.util.Vector;

import org.junit.Test;

/**
 * The main window with two servers, a managed stopped web server and a local running EJB server,
 * and which buttons a selection enables. Needs a display.
 */
public class AdminWindowTest {

    static ServerData server(String type, int port, boolean running, ServerManagerData manager) {
        ServerData sd = new ServerData();
        sd.type = type;
        sd.host = "127.0.0.1";
        sd.port = port;
        sd.running = running;
        sd.manager = manager;
        return sd;
    }

    static void select(ServerData sd, boolean on) {
        sd.checkBox.setState(on);
        // Setting a checkbox state from code fires no item event, so the handler is called
        // directly with a null event.
        sd.checkBox.itemStateChanged(null);
    }

    /**
     * Joins the labels of the enabled buttons with single spaces in a fixed order, e.g. "Start Log
     * Configuration"; the result is empty when none is enabled.
     */
    static String enabled(BlazixUi ui) {
        Button[] buttons = {ui.startButton, ui.shutdownButton, ui.statusButton, ui.logButton,
            ui.configButton, ui.uploadEjbButton, ui.uploadWarButton, ui.rescanButton};
        String s = "";
        for (int i = 0; i < buttons.length; i++)
            if (buttons[i].isEnabled())
                s += (s.equals("") ? "" : " ") + buttons[i].getLabel();
        return s;
    }

    @Test
    public void buttonsFollowTheSelection() throws Exception {
        ServerData web = server("Web", 8080, false, new ServerManagerData("127.0.0.1", 1, "x"));
        ServerData ejb = server("EJB", 2050, true, null);
        Vector list = new Vector();
        list.addElement(web);
        list.addElement(ejb);
        BlazixUi ui = new BlazixUi(list);
        ui.setVisible(true);
        try {
            assertEquals(6, ui.rows.getComponentCount());
            assertEquals("127.0.0.1:8080 (Web Server)", web.label.getText());
            // Nothing is selected yet, so every button is disabled.
            assertEquals("", enabled(ui));

            select(web, true);
            assertEquals("Start Log Configuration", enabled(ui));
            web.setRunning(true);
            assertEquals("Shutdown Status Log Configuration Upload WAR Rescan", enabled(ui));
            // Back to stopped, so the following cases start from the stopped web server again.
            web.setRunning(false);

            select(web, false);
            select(ejb, true);
            assertEquals("Shutdown Status Log Upload EJB Rescan", enabled(ui));

            // With both servers selected and the web server stopped, no button is enabled; once it
            // runs, only Shutdown and Status are.
            select(web, true);
            assertEquals("", enabled(ui));
            web.setRunning(true);
            assertEquals("Shutdown Status", enabled(ui));
        } finally {
            ui.dispose();
        }
    }
}
