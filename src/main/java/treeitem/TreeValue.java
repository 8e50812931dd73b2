package treeitem;

/**
 * The value of one field-tree node: an icon (a string resource id holding the icon glyph, e.g.
 * R.string.ic_folder or R.string.ic_view_list) and the node's text.
 */
public class TreeValue {
    public int icon;
    public String text;

    public TreeValue(int icon, String text) {
        this.icon = icon;
        this.text = text;
    }
}
