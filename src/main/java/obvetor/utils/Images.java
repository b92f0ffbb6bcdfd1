package obvetor.utils;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * The images of the desktop tools. The repository has no image files: the application icon is a
 * plain placeholder drawn here.
 */
public class Images
{
  static Image icon = null;

  /**
   * Sets the application icon on a tool's window.
   */
  public static void setFrameIconImage(Frame frame)
  {
    if (icon == null) {
      BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
      Graphics g = img.getGraphics();
      g.setColor(new Color(0, 64, 160));
      g.fillRect(0, 0, 16, 16);
      g.setColor(Color.white);
      g.fillRect(4, 4, 8, 8);
      g.dispose();
      icon = img;
    }
    frame.setIconImage(icon);
  }
}
