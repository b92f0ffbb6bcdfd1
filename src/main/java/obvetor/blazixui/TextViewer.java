/*
 * Modal dialog that fills a list with lines read from a data stream on a background thread and can
 * save them to a file. The constructor shows a Connecting placeholder and, when a stream is given,
 * starts a LogReader on it. The first line added by the reader or by addMessage replaces the
 * placeholder, tracked by the first flag. The reader reads one framed reply and then stops,
 * leaving the rest of the stream to its owner.
 */
package obvetor.blazixui;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Modal dialog showing lines of text, such as a server log, with an option to save them.
 */
public class TextViewer extends Dialog implements UpdateStatus {

    /** Thread to read lines asynchronously */
    private static class LogReader extends Thread {

        private final TextViewer target;

        private LogReader(TextViewer viewer) {
            this.target = viewer;
        }

        /**
         * Reads an int count, then lines. A positive count reads exactly that many: for 3,
         * remaining goes 3 to 2, 2 to 1 and 1 to 0 across three reads, and the next pass breaks.
         * Zero reads nothing and leaves the placeholder. A negative count reads until a line EOF
         * followed by a true boolean; EOF followed by false is kept as an ordinary line.
         */
        public void run() {
            try {
                int remaining = target.input.readInt();
                while (true) {
                    if (remaining > 0) {
                        --remaining;
                    } else if (remaining == 0) {
                        break;
                    }
                    String line = target.input.readUTF();
                    if (remaining < 0 && line.equals("EOF")) {
                        if (target.input.readBoolean()) {
                            break;
                        }
                    }
                    // The placeholder at index 0 is removed once, just before the first real line.
                    if (target.first) {
                        target.first = false;
                        target.log.remove(0);
                        target.log.invalidate();
                    }
                    target.log.add(line);
                }
            } catch (IOException e) {
                // A read failure is shown as a line in the list and ends the reader.
                target.log.add("IO Error: " + e.toString());
            }
        }
    }
    DataInputStream input;
    /**
     * True while the list still holds only the Connecting placeholder.
     */
    boolean first = true;

    /**
     * Creates a new instance of TextViewer
     */
    public TextViewer(Frame parentFrame, DataInputStream in, String title) {
        super(parentFrame);
        input = in;
        //{{INIT_CONTROLS
        setLayout(null);
        setBackground(Color.lightGray);
        setSize(516, 334);
        setVisible(false);
        description.setText("Server Log");
        add(description);
        description.setBounds(12, 10, 328, 18);
        saveButton.setLabel("Save...");
        add(saveButton);
        saveButton.setBackground(Color.lightGray);
        saveButton.setBounds(432, 10, 64, 18);
        add(log);
        log.setBounds(12, 36, 485, 272);
        //}}

        //{{REGISTER_LISTENERS
        setTitle("Log Viewer");
        addWindowListener(new WinAdapter(this));
        EvtListener listener = new EvtListener();
        saveButton.addActionListener(listener);

        log.add("Connecting...");
        if (in != null) {
            new LogReader(this).start();
        }
        description.setText(title);
        // Modal is set last, so a later setVisible(true) blocks its caller until the dialog is
        // hidden.
        setModal(true);
    }

    /**
     * Clears the placeholder on first use too, sharing the first flag with the reader thread.
     */
    public void addMessage(String s) {
        if (first) {
            first = false;
            log.remove(0);
        }
        log.add(s);
    }

    /**
     * Ignores the flag; only messages are shown.
     */
    public void setStatus(boolean flag) {
    }

    /**
     * The dialog grows by its insets once its peer exists and each child shifts by the top-left
     * inset; fComponentsAdjusted limits this to one time.
     */
    public void addNotify() {
        // Record the size of the window prior to calling parents addNotify.
        Dimension size = getSize();
        super.addNotify();
        if (fComponentsAdjusted) {
            return;
        }
        // Adjust components according to the insets
        Insets insets = getInsets();
        setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height);
        Component components[] = getComponents();
        for (int i = 0; i < components.length; i++) {
            Point p = components[i].getLocation();
            p.translate(insets.left, insets.top);
            components[i].setLocation(p);
        }
        fComponentsAdjusted = true;
    }

    public void setVisible(boolean flag) {
        if (flag) {
            // Centres on the parent: a 800x600 parent at 0,0 and a 516x334 dialog give a location
            // of 142,133.
            Rectangle parent = getParent().getBounds(), me = getBounds();
            setLocation(parent.x + (parent.width - me.width) / 2, parent.y + (parent.height - me.height) / 2);
        }
        super.setVisible(flag);
    }
    // Used for addNotify check.
    boolean fComponentsAdjusted = false;
    //{{DECLARE_CONTROLS
    java.awt.Label description = new java.awt.Label();
    java.awt.Button saveButton = new java.awt.Button();
    java.awt.List log = new java.awt.List(0);
    //}}

    private static class WinAdapter extends WindowAdapter {

        private final TextViewer adaptee;

        private WinAdapter(TextViewer adaptee) {
            this.adaptee = adaptee;
        }

        public void windowClosing(WindowEvent event) {
            if (event.getSource() == adaptee) {
                adaptee.TextViewer_WindowClosing(event);
            }
        }
    }

    /**
     * Closing only hides the dialog, which releases a caller blocked in setVisible(true).
     */
    void TextViewer_WindowClosing(WindowEvent event) {
        setVisible(false);
    }

    private class EvtListener implements ActionListener {

        public void actionPerformed(ActionEvent event) {
            Object object = event.getSource();
            if (object == saveButton) {
                saveButton_ActionPerformed(event);
            }
        }
    }

    void saveButton_ActionPerformed(ActionEvent event) {
        // show blocks until the user picks a file or cancels; getFile returns null on cancel.
        FileDialog fd = new FileDialog((Frame) getParent(), "Specify filename to save log", FileDialog.SAVE);
        fd.show();
        String s = fd.getFile();
        if (s == null) {
            return;
        }
        File f = new File(new File(fd.getDirectory()), s);
        try {
            // Writes every list item, placeholder and error lines included, one per line. A
            // failure is printed and also appended to the list.
            PrintWriter out = new PrintWriter(new FileWriter(f));
            for (int i = 0; i < log.getItemCount(); i++) {
                out.println(log.getItem(i));
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            log.add("IO Error: " + e.toString());
        }
    }
}
