/*
 * Loads an XML fields document and shows its "Node" elements as a tree in a navigation drawer.
 * Tapping a tree node fills a ListView with that node's "Field" children as name and description
 * pairs. Tapping a field returns its name under the extra "field" with RESULT_OK and finishes.
 * fillFields and FieldsAdapter share fieldPairs, which fillFields refills before it sets a new
 * adapter. The last chosen node name is saved in the activity's preferences in onStop and reopened
 * in onCreate.
 */
package com.teltaria.vvsorders;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import treeitem.TreeNodeHolder;
import treeitem.TreeValue;

public class VbrField extends AppCompatActivity {

	private AndroidTreeView treeView;
    /**
     * Parsed fields list, loaded in onCreate; fillFields loads it again only if it is still null.
     */
    Document fieldsDocument;

    /**
     * Name and description pairs for the selected tree node. FieldsAdapter reads this list
     * directly, and item clicks index into it.
     */
    private List<Pair> fieldPairs;
    /**
     * Name of the last selected tree node, persisted under "currFieldsNode"; an empty string means
     * no node was chosen.
     */
    private String currentNode;
    private DrawerLayout drawerLayout;
    private ListView fieldsList;
    ViewGroup container;

	private ActionBarDrawerToggle drawerToggle;

	/**
	 * Recursively adds a TreeNode for every element child named "Node" (any case) whose version
	 * attribute is empty or contains "android". A skipped element's whole subtree is left out:
	 * version="ios" hides a node and its children, while version="android,ios" keeps it.
	 */
	private void buildTree(Node node, TreeNode parent) {
        NodeList nList = node.getChildNodes();
        for (int temp = 0; temp < nList.getLength(); temp++) {
 
            Node nNode = nList.item(temp);
            if (nNode.getNodeName().equalsIgnoreCase("Node") && nNode.getNodeType() == Node.ELEMENT_NODE)
            {
                Element eElement = (Element) nNode;
                String nodeName = eElement.getAttribute("name");
                String nodeVersion = eElement.getAttribute("version");
                if ((nodeVersion == null) || (nodeVersion.length() <= 0) || (nodeVersion.contains("android"))) {
	                TreeValue item = new TreeValue(R.string.ic_view_list, nodeName);
	                TreeNode treeNode = new TreeNode(item).setViewHolder(new TreeNodeHolder(this));
	                parent.addChild(treeNode);
	                buildTree(nNode, treeNode);
                    // Checked after the recursive call, because only then are the children
                    // attached. A node with any kept child gets the folder icon, and the others
                    // keep the list icon.
                    if (!treeNode.isLeaf())
                        item.icon = R.string.ic_folder;
                }
            }
        }
    }
	
    /**
     * Depth-first search of node's descendants, not node itself, for the first "Node" element
     * whose name attribute equals name exactly and case-sensitively. It ignores the version
     * attribute, so it can also find nodes the tree hides. It returns null when nothing matches or
     * node is null.
     */
    private Node findNode(String name, Node node) {
    	if (node == null)
    		return null;
        NodeList nList = node.getChildNodes();
        for (int temp = 0; temp < nList.getLength(); temp++) {
 
            Node nNode = nList.item(temp);
            if (nNode.getNodeName().equalsIgnoreCase("Node") && nNode.getNodeType() == Node.ELEMENT_NODE)
            {
                Element eElement = (Element) nNode;
                String nodeName = eElement.getAttribute("name");
                if ((nodeName != null) && nodeName.equals(name))
                	return nNode;
                // A miss in this subtree returns null, so the loop moves on to the next sibling.
                nNode = findNode(name, nNode);
                if (nNode != null)
                	return nNode;
            }
        }
    	return null;
    }

    /**
     * Replaces fieldPairs with the "Field" children of the named node and sets a fresh adapter on
     * the list. If the document, the node or the list is missing, the current list is left
     * unchanged.
     */
    private void fillFields(String nodeName) {
        if (fieldsDocument == null) {
            fieldsDocument = XmlImportTask.loadDocument(this, getString(R.string.FieldsList), true);
        }
        if (fieldsDocument == null)
            return;
        // The document's first child is taken as the root; unlike onCreate, this code does not
        // check its element name.
        Node node = fieldsDocument.getFirstChild();
        node = findNode(nodeName, node);
        if (node == null)
            return;
        if (fieldPairs == null) return;
        fieldPairs.clear();
       
        NodeList nList = node.getChildNodes();
        for (int temp = 0; temp < nList.getLength(); temp++) {
 
            Node nNode = nList.item(temp);
            if (nNode.getNodeName().equalsIgnoreCase("Field") && nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) nNode;
                String name = eElement.getAttribute("name");
                // The description attribute is spelled "Desc" with a capital D. DOM getAttribute
                // returns an empty string for a missing attribute, so a Field without one is still
                // listed with an empty description.
                String desc = eElement.getAttribute("Desc");
                if ((name != null) && (desc != null)) {
                    Pair<String, String> pair = new Pair<>(name, desc);
                    fieldPairs.add(pair);
                }
            }
        }

        fieldsList.setAdapter(new FieldsAdapter(this));

    }

    @Override
    public void onBackPressed() {
        // When the drawer is open, Back closes it instead of leaving the activity.
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else
            super.onBackPressed();
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_vbr_field);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Restores the node chosen in an earlier session; fillFields runs for it further down,
        // once fieldPairs and the views exist.
        currentNode = getPreferences(MODE_PRIVATE).getString("currFieldsNode", "");
        // Must exist before any fillFields call, because fillFields returns early while the list
        // is null.
        fieldPairs = new ArrayList<Pair>();
        fieldsList = (ListView) findViewById(R.id.listViewFields);
        container = (ViewGroup) findViewById(R.id.container);

		final TreeNode root = TreeNode.root();
        Document document = XmlImportTask.loadDocument(this, getString(R.string.FieldsList), true);
        fieldsDocument = document;
        if (document != null) {
            Node node = document.getFirstChild();
            // The tree is built only if the first child is a FieldsList element. Otherwise the
            // tree stays empty, but a restored node's fields can still be listed.
            if (node.getNodeName().equalsIgnoreCase("FieldsList")) {
                buildTree(node, root);
            }
        }
		treeView = new AndroidTreeView(this, root);
        treeView.setDefaultAnimation(true);
        treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        treeView.setDefaultViewHolder(TreeNodeHolder.class);
		container.addView(treeView.getView());
        treeView.setUseAutoToggle(false);
        // Opens every level so the whole tree is visible from the start.
        treeView.expandAll();
		treeView.setDefaultNodeClickListener(new TreeNode.TreeNodeClickListener() {
			public void onClick(TreeNode node, Object value) {
                String nodeName = ((TreeValue) value).text;
				// drawerLayout is assigned below, but a node can only be clicked after onCreate
				// has finished, so the field is set by then.
				drawerLayout.closeDrawers();
                fillFields(nodeName);
				node.setSelected(true);
                VbrField.this.setTitle(nodeName);
                // Remembered so that onStop can persist it and the next launch reopens this node.
                currentNode = nodeName;
			}
		});

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        if (currentNode.length() > 0) {
            fillFields(currentNode);
            setTitle(currentNode);
        }


        fieldsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes fieldPairs directly, which matches the adapter's order. The
				// pair's first value, the field name, is what goes back to the caller.
				if (fieldPairs == null)
				    return;
				Intent intent = new Intent();
				intent.putExtra("field", fieldPairs.get(position).first.toString());
				setResult(RESULT_OK, intent);
				finish();
			}
        });
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vbr_field, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            Intent intent = new Intent(this, Help.class);
            intent.putExtra("hlpFile", getString(R.string.HelpEditor));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onStop() {
	    // Uses the activity's private preferences, the same store onCreate reads from; commit
	    // writes synchronously before the activity stops.
	    SharedPreferences settings = getPreferences(MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("currFieldsNode", currentNode);
	    editor.commit();
		super.onStop();
	}
	
	/**
	 * Renders rows straight from fieldPairs without keeping a copy of its own.
	 */
	private class FieldsAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		
		public FieldsAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

        @Override
        public int getCount() {
            return fieldPairs.size();
        }
        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the pair; the click handler reads fieldPairs
            // instead.
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses the recycled row when one is given, and inflates item_fields only otherwise.
            if (view == null) {
                view = inflater.inflate(R.layout.item_fields, null);
            }
            Pair<String, String> item = fieldPairs.get(position);
            if ((item == null) || (view == null)) return null;
            TextView textView = (TextView)view.findViewById(R.id.field_name);
            textView.setText(item.first.toString());
            textView = (TextView)view.findViewById(R.id.field_description);
            textView.setText(item.second.toString());

            return view;
        }
	}
}
