package com.galrotec.util;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Window;

/**
 * Borderless window showing an image in the middle of the screen while the program starts.
 */
public class SplashWindow extends Window
{
  private Image image = null;

  private SplashWindow( Frame owner, Image image )
  {
    super(owner);
    this.image = image;
    // Wait for the image so the window gets its size
    MediaTracker tracker = new MediaTracker(this);
    tracker.addImage(image, 0);
    try
    {
      tracker.waitForID(0);
    }
    catch ( InterruptedException e )
    {
      Thread.currentThread().interrupt();
    }
    setSize( image.getWidth(this), image.getHeight(this) );
    setLocationRelativeTo(null);
  }

  public void paint( Graphics g )
  {
    g.drawImage(image, 0, 0, this);
  }

  /**
   * Shows the image and returns at once; disposing the returned (invisible) owner frame closes
   * the splash
   */
  public static Frame splash( Image image )
  {
    Frame owner = new Frame();
    new SplashWindow(owner, image).setVisible(true);
    return owner;
  }
}
