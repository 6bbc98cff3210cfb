// Stand-in for com.brunchboy.util.swing.relativelayout.RelativeLayout (no registry serves it),
// written from the Timekeeper dialogs that use it.
package com.brunchboy.util.swing.relativelayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * Lays out components added as <code>add(comp, "name")</code> by edge constraints:
 * value(name.attr) = value(anchor.anchorAttr) + offset, where "_container" is the parent inside its
 * insets. Edges are evaluated recursively on demand, so constraints may refer to each other in any
 * order, including to another edge of the same component. An edge without a constraint is the
 * opposite edge -/+ the preferred size; with neither edge of an axis constrained the component
 * starts at the container's top/left. A name that is constrained but never added has size zero.
 */
public class RelativeLayout implements LayoutManager2 {
  private final Map<String, Map<AttributeType, AttributeConstraint>> constraints = new HashMap<>();
  private final Map<String, Component> components = new HashMap<>();
  private final Map<String, Integer> values = new HashMap<>();
  private Container parent;

  public void addConstraint(String name, AttributeType attr, AttributeConstraint constraint) {
    constraints.computeIfAbsent(name, k -> new HashMap<>()).put(attr, constraint);
  }

  public void addLayoutComponent(Component comp, Object name) {
    components.put((String) name, comp);
  }

  public void addLayoutComponent(String name, Component comp) {
    components.put(name, comp);
  }

  public void removeLayoutComponent(Component comp) {
    components.values().remove(comp);
  }

  public void layoutContainer(Container parent) {
    this.parent = parent;
    values.clear();
    for (Map.Entry<String, Component> e : components.entrySet()) {
      String name = e.getKey();
      int left = value(name, AttributeType.LEFT);
      int top = value(name, AttributeType.TOP);
      e.getValue().setBounds(left, top, value(name, AttributeType.RIGHT) - left,
          value(name, AttributeType.BOTTOM) - top);
    }
  }

  private int value(String name, AttributeType attr) {
    boolean start = attr == AttributeType.TOP || attr == AttributeType.LEFT;
    boolean horizontal = attr == AttributeType.LEFT || attr == AttributeType.RIGHT;
    if ("_container".equals(name)) {
      Insets in = parent.getInsets();
      if (start) {
        return horizontal ? in.left : in.top;
      }
      return horizontal ? parent.getWidth() - in.right : parent.getHeight() - in.bottom;
    }
    String key = name + "." + attr;
    Integer v = values.get(key);
    if (v != null) {
      return v;
    }
    AttributeType opposite = horizontal ? (start ? AttributeType.RIGHT : AttributeType.LEFT)
        : (start ? AttributeType.BOTTOM : AttributeType.TOP);
    Map<AttributeType, AttributeConstraint> own = constraints.get(name);
    AttributeConstraint c = own == null ? null : own.get(attr);
    if (c != null) {
      v = value(c.anchor, c.anchorAttr) + c.offset;
    } else if (!start || (own != null && own.containsKey(opposite))) {
      Component comp = components.get(name);
      Dimension pref = comp == null ? new Dimension() : comp.getPreferredSize();
      int size = horizontal ? pref.width : pref.height;
      v = value(name, opposite) + (start ? -size : size);
    } else {
      v = value("_container", attr);
    }
    values.put(key, v);
    return v;
  }

  /** The dialogs set their own size and are never packed. */
  public Dimension preferredLayoutSize(Container parent) {
    return parent.getSize();
  }

  public Dimension minimumLayoutSize(Container parent) {
    return new Dimension(0, 0);
  }

  public Dimension maximumLayoutSize(Container target) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  public float getLayoutAlignmentX(Container target) {
    return 0.5f;
  }

  public float getLayoutAlignmentY(Container target) {
    return 0.5f;
  }

  public void invalidateLayout(Container target) {
  }
}
