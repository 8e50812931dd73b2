package treeitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltaria.vvsorders.R;
import com.unnamed.b.atv.model.TreeNode;

/**
 * The row of one field-tree node: the icon glyph of TreeValue.icon and TreeValue.text. The tree view
 * creates it by reflection, so the (Context) constructor must stay public.
 */
public class TreeNodeHolder extends TreeNode.BaseNodeViewHolder<TreeValue> {

    public TreeNodeHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, TreeValue value) {
        View view = LayoutInflater.from(context).inflate(R.layout.tree_node_item, null, false);
        TextView icon = (TextView) view.findViewById(R.id.tree_node_icon);
        icon.setText(value.icon);
        TextView text = (TextView) view.findViewById(R.id.tree_node_text);
        text.setText(value.text);
        return view;
    }
}
