/*
 * Colours tree rows by the kind of node they show. Rows whose model node is a
 * ParameterTreeModel.ParameterGroup keep the tree's foreground text on a fixed light grey
 * background whether selected or not, so a group header does not change when selected. All other
 * rows use the tree's own colours normally and the UIManager table selection colours when
 * selected.
 */
package AlbeRix;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

class SelectionTreeCellRenderer extends DefaultTreeCellRenderer {
  public ParameterTreeModel model;

  SelectionTreeCellRenderer(ParameterTreeModel model) {
    this.model = model;
  }

  @Override
  public Component getTreeCellRendererComponent(JTree tree,
                                                Object value,
                                                boolean sel,
                                                boolean expanded,
                                                boolean leaf,
                                                int row,
                                                boolean hasFocus) {
    // The node is looked up by row through the model, not from the value argument.
    if (model.getNodeAt(row) instanceof ParameterTreeModel.ParameterGroup) {
      // All four colours are set on both branches because the renderer keeps them between calls,
      // so a colour left unset would carry over from the previous row.
      setTextSelectionColor(tree.getForeground());
      setTextNonSelectionColor(tree.getForeground());
      setBackgroundSelectionColor(new Color(245, 245, 245));
      setBackgroundNonSelectionColor(new Color(245, 245, 245));
    } else {
      setTextNonSelectionColor(tree.getForeground());
      setBackgroundNonSelectionColor(tree.getBackground());
      setTextSelectionColor(UIManager.getColor("Table.selectionForeground"));
      setBackgroundSelectionColor(UIManager.getColor("Table.selectionBackground"));
    }
    // The superclass builds the label with the colours chosen above.
    return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
  }
}
