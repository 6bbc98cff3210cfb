// Stand-in for com.brunchboy.util.swing.relativelayout.AttributeType (no registry serves it):
// the component edges the Timekeeper dialogs constrain.
package com.brunchboy.util.swing.relativelayout;

/** An edge of a component, in pixels from the container's top-left corner (y grows downwards). */
public enum AttributeType {
  TOP, BOTTOM, LEFT, RIGHT
}
