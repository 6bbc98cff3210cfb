// Stand-in for com.brunchboy.util.swing.relativelayout.AttributeConstraint (no registry serves it),
// written from the Timekeeper dialogs that use it.
package com.brunchboy.util.swing.relativelayout;

/** Places an edge at an edge of another named component ("_container" = the parent) plus an offset. */
public class AttributeConstraint {
  final String anchor;
  final AttributeType anchorAttr;
  final int offset;

  public AttributeConstraint(String anchor, AttributeType anchorAttr, int offset) {
    this.anchor = anchor;
    this.anchorAttr = anchorAttr;
    this.offset = offset;
  }

  public AttributeConstraint(String anchor, AttributeType anchorAttr) {
    this(anchor, anchorAttr, 0);
  }
}
