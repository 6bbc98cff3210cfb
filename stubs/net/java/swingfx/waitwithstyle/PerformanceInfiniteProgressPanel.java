// Stand-in for net.java.swingfx.waitwithstyle.PerformanceInfiniteProgressPanel (no registry serves
// it): a glass pane that blocks input and spins while a worker thread runs.
package net.java.swingfx.waitwithstyle;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Veils its window, swallows mouse and key input and turns a ring of bars while visible. */
public class PerformanceInfiniteProgressPanel extends JComponent {
  private static final int BARS = 12;
  private int step;
  private final Timer timer = new Timer(80, e -> {
    step = (step + 1) % BARS;
    repaint();
  });

  /** The flag (back buffer) only tuned the original's painting. */
  public PerformanceInfiniteProgressPanel(boolean useBackBuffer) {
    MouseAdapter swallow = new MouseAdapter() { };
    addMouseListener(swallow);
    addMouseMotionListener(swallow);
    addMouseWheelListener(swallow);
    addKeyListener(new KeyAdapter() { });
    setFocusable(true);
  }

  /** May be called from any thread; the change happens on the event dispatch thread. */
  public void setVisible(boolean visible) {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(() -> setVisible(visible));
      return;
    }
    super.setVisible(visible);
    if (visible) {
      timer.start();
      requestFocusInWindow();
    } else {
      timer.stop();
    }
  }

  protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setColor(new Color(255, 255, 255, 160));
    g2.fillRect(0, 0, getWidth(), getHeight());
    g2.translate(getWidth() / 2, getHeight() / 2);
    for (int i = 0; i < BARS; i++) {
      int shade = 60 + 180 * ((i - step + BARS) % BARS) / BARS;
      g2.setColor(new Color(shade, shade, shade));
      g2.fillRoundRect(12, -3, 18, 6, 6, 6);
      g2.rotate(2 * Math.PI / BARS);
    }
    g2.dispose();
  }
}
