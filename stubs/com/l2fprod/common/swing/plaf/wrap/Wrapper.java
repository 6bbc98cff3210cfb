// Stand-in for com.l2fprod.common.swing.plaf.wrap.Wrapper (no registry serves it).
package com.l2fprod.common.swing.plaf.wrap;

import javax.swing.UnsupportedLookAndFeelException;

public class Wrapper {
  /**
   * The original wrapped the installed look and feel with extra UI delegates; the system look and
   * feel is used unchanged here, so this does nothing.
   */
  public static void wrap() throws ClassNotFoundException, IllegalAccessException,
      UnsupportedLookAndFeelException, InstantiationException {
  }
}
