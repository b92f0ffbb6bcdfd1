/*
 * Paints one server's state as an image on a light grey background: BlazixUi.onImage when the
 * ServerData given at construction is running, and offImage otherwise.
 */
package obvetor.blazixui;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class ImageDisplay extends Canvas {
  ServerData  data;

  ImageDisplay(ServerData data) {
    this.data = data;
  } // ImageDisplay

  public void paint(Graphics g) {
    Rectangle r = getBounds();
    Color prevColor = g.getColor();
    g.setColor( Color.lightGray);
    g.fillRect( 0, 0, r.width, r.height);
    g.setColor( prevColor);
    // The running flag is read at each paint, so a repaint shows the current state.
    if (data.running) {
      g.drawImage( BlazixUi.onImage, 0, 0, this);
    } else {
      g.drawImage( BlazixUi.offImage, 0, 0, this);
    } // if
  } // paint

} // class ImageDisplay
