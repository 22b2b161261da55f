/*
 * Holds a tree of named nodes with string values and attributes, where each attribute is itself a
 * child-less node kept in a map. Trees come from two routes. parse(InputStream) hands the stream
 * to XulParser, which builds nodes through pooled NodeBuilder handlers. parseStream and
 * parse(Reader) walk JSON tokens, turning objects and arrays into nodes and scalars into
 * attributes or indexed children. Children form a doubly linked list with first and last pointers
 * and a running count, which the add and remove methods keep in step. Nodes go into a Parcel as a
 * Java-serialized object.
 */
package com.library.starcor.xul;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.library.starcor.xul.utils.ArrayMap;
import com.library.starcor.xul.utils.ObjectPool;
import com.library.starcor.xul.utils.Strings;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class XulDataNode implements Parcelable, Serializable {

    static {
        // Registers the builder factory under this class, the same class key that
        // parse(InputStream) later passes to XulParser.
        XulParser.register(XulDataNode.class, new NodeBuilderFactory());
    }

    public static final Parcelable.Creator<XulDataNode> CREATOR = new Parcelable.Creator<XulDataNode>() {
        public XulDataNode createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public XulDataNode[] newArray(int size) {
            return createArray(size);
        }

        // Reads back the object that writeToParcel stored with writeSerializable.
        public XulDataNode readFromParcel(Parcel in) {
            return (XulDataNode) in.readSerializable();
        }

        public XulDataNode[] createArray(int size) {
            return new XulDataNode[size];
        }
    };

    /**
     * prev/next and firstChild/lastChild make each child list doubly linked. childCount must match
     * the list length and is kept by appendChild, addChildWithValue and removeChild.
     */
    XulDataNode parent;
    XulDataNode prev;
    XulDataNode next;
    XulDataNode firstChild;
    XulDataNode lastChild;
    int childCount = 0;
    /**
     * Created on the first setAttribute and null until then. getAttribute and hasAttribute treat
     * null as having no attributes, and getAttributes returns it as it is.
     */
    ArrayMap<String, XulDataNode> attributes;

    String name;
    String value;

    public static class NodeBuilder extends XulParser.Handler {
        /**
         * Builders are taken by acquire and handed back by release at the end of each element, so
         * a builder must not be used after its onEndElement.
         */
        private static ObjectPool<NodeBuilder> pool = new ObjectPool<>(256);
        XulDataNode node;
        StringBuilder text;
        Callback<XulDataNode> callback;
        /**
         * Set once a child element starts. From then on, text events drop any text gathered for
         * this node.
         */
        boolean skipText = false;

        private String stripPrefix(String tag) {
            if (TextUtils.isEmpty(tag) || !tag.contains(":")) {
                return tag;
            }
            // Only the part after the first colon is kept: "ns:item" gives "item" and "a:b:c"
            // gives "b:c". Empty tags and tags without a colon come back unchanged.
            return tag.substring(tag.indexOf(":") + 1, tag.length());
        }

        private void bindNode(XulDataNode parent, String name) {
            // The new node is appended to the parent at once, so children keep document order even
            // before their own end tag arrives.
            node = parent.addChild(stripPrefix(name));
            text = null;
            callback = null;
        }

        private void startNode(String name) {
            node = XulDataNode.create(stripPrefix(name));
            text = null;
            callback = null;
        }

        /**
         * Each attribute becomes a child-less node in the current node's attribute map, and a
         * repeated name keeps the last value.
         */
        @Override
        public boolean onAttributes(String name, final XulParser.Attributes attributes) {
            if (attributes == null) {
                return true;
            }
            for (int i = 0; i < attributes.size(); ++i) {
                node.setAttribute(attributes.name(i), attributes.value(i));
            }
            return true;
        }

        @Override
        public boolean onText(String name, XulParser.Text text) {
            // Any text event that arrives after a child element has started clears the collected
            // text, so such a node ends with no value from text.
            if (skipText) {
                this.text = null;
                return true;
            }
            if (this.text == null) {
                this.text = new StringBuilder();
            }
            // Text split over several events is joined in order.
            this.text.append(text.getText());
            return true;
        }

        @Override
        public XulParser.Handler onStartElement(XulParser.Text text,
                                                String nameSpace,
                                                String name,
                                                XulParser.Attributes attrs) {
            skipText = true;
            // The child builder is bound to this builder's node as its parent, and the child's own
            // onEndElement fills in its value.
            NodeBuilder handler = NodeBuilder.obtain(node, name);
            handler.onAttributes(name, attrs);
            return handler;
        }

        @Override
        public Object onEndElement() {
            // node and callback are copied to locals first, because release clears both fields and
            // may hand this builder to another element.
            XulDataNode node = this.node;
            if (text != null) {
                node.setValue(text.toString());
                text = null;
            }
            Callback<XulDataNode> callback = this.callback;
            release(this);
            if (callback != null) {
                callback.onResult(node);
            }
            return node;
        }

        public static NodeBuilder obtain(final XulDataNode parent, final String name) {
            NodeBuilder builder = acquire();
            builder.bindNode(parent, name);
            return builder;
        }

        public static NodeBuilder obtain(final String name) {
            NodeBuilder builder = acquire();
            builder.startNode(name);
            return builder;
        }

        private static NodeBuilder acquire() {
            NodeBuilder builder = pool.acquire();
            if (builder == null) {
                builder = new NodeBuilder();
            }
            return builder;
        }

        /**
         * Clears the state so that a reused builder does not carry over node, text or skipText. It
         * goes back to the pool only once cleared, so no other thread can take it before that.
         */
        private static void release(NodeBuilder node) {
            node.node = null;
            node.text = null;
            node.callback = null;
            node.skipText = false;
            pool.release(node);
        }
    }

    static class NodeBuilderFactory extends XulParser.HandlerFactory {
        @Override
        public XulParser.Handler createHandler(XulParser.Context context, String name, XulParser.Attributes attrs) {
            // Starts a root builder whose node has no parent; elements inside it attach below it
            // through onStartElement.
            NodeBuilder builder = NodeBuilder.obtain(name);
            builder.onAttributes(name, attrs);
            return builder;
        }
    }

    private XulDataNode(String name, String value) {
        this.name = Strings.normalize(name);
        this.value = Strings.normalize(value);
    }


    public static synchronized XulDataNode create(String name) {
        return create(name, null);
    }

    public static synchronized XulDataNode create(String name, String value) {
        return new XulDataNode(name, value);
    }

    private static synchronized ArrayMap<String, XulDataNode> newAttributeMap() {
        return new ArrayMap<>();
    }

    public XulDataNode copy() {
        return copy(null);
    }

    public XulDataNode copy(String newName) {
        // Deep copy: children and attribute nodes are copied recursively, the copy has no parent,
        // and only the root can be renamed.
        XulDataNode node = create(newName == null ? name : newName, value);
        for (XulDataNode child = getFirstChild(); child != null; child = child.getNextSibling()) {
            XulDataNode newChild = child.copy();
            node.appendChild(newChild);
            newChild.parent = node;
        }
        if (attributes != null) {
            node.attributes = newAttributeMap();
            for (Map.Entry<String, XulDataNode> entry : attributes.entrySet()) {
                node.attributes.put(entry.getKey(), entry.getValue().copy());
            }
        }
        return node;
    }

    private XulDataNode appendChild(XulDataNode newNode) {
        // Links the node after lastChild, or as the only child when the list is empty, and counts
        // it.
        if (firstChild == null) {
            lastChild = newNode;
            firstChild = newNode;
        } else {
            lastChild.next = newNode;
            newNode.prev = lastChild;
            lastChild = newNode;
        }
        newNode.parent = this;
        childCount++;
        return newNode;
    }

    public XulDataNode removeChild(XulDataNode node) {
        // A node that is not a child of this one is left untouched, and null is returned.
        if (node.parent != this) {
            return null;
        }
        XulDataNode prev = node.prev;
        XulDataNode next = node.next;
        if (prev != null) {
            prev.next = next;
        }
        if (next != null) {
            next.prev = prev;
        }
        if (node == firstChild) {
            firstChild = next;
        }
        if (node == lastChild) {
            lastChild = prev;
        }
        // Clearing the links lets the removed node be added elsewhere without carrying its old
        // neighbours along.
        node.next = null;
        node.prev = null;
        node.parent = null;
        childCount--;
        return node;
    }

    public XulDataNode addChild(XulDataNode nodeData) {
        appendChild(nodeData);
        return nodeData;
    }

    public XulDataNode setAttribute(String name, String value) {
        if (attributes == null) {
            attributes = newAttributeMap();
        }
        // The value is wrapped in its own node so that attributes share the node type. The key is
        // normalized the same way the node's name is.
        XulDataNode subNode = create(name, value);
        attributes.put(Strings.normalize(name), subNode);
        return this;
    }

    public Map<String, XulDataNode> getAttributes() {
        return attributes;
    }

    public String getAttribute(String name) {
        if (attributes == null) {
            return null;
        }
        // A missing attribute and one whose node value is null both give null here; hasAttribute
        // tells them apart.
        XulDataNode node = attributes.get(name);
        if (node == null) {
            return null;
        }
        return node.getValue();
    }


    public boolean hasAttribute(String name) {
        return attributes != null && attributes.containsKey(name);
    }

    public XulDataNode addChild(String name) {
        // Passes the empty string as the value, whereas create(name) would pass null.
        return addChildWithValue(name, "");
    }

    public XulDataNode addChildWithValue(String name, String value) {
        XulDataNode element = XulDataNode.create(name, value);
        if (firstChild == null) {
            lastChild = element;
            firstChild = element;
        } else {
            lastChild.next = element;
            element.prev = lastChild;
            lastChild = element;
        }
        element.parent = this;
        childCount++;
        return element;
    }

    public boolean hasChildren() {
        return firstChild != null;
    }

    public int getChildCount() {
        return childCount;
    }

    public XulDataNode setValue(String value) {
        this.value = Strings.normalize(value);
        return this;
    }

    public String getValue() {
        return value;
    }


    public XulDataNode getFirstChild() {
        return firstChild;
    }

    public String getName() {
        return name;
    }

    /**
     * Each step takes the first child with that name, starting from this node. For example,
     * getByPath("a", "b") gives the first "b" under the first "a". A missing step gives null, and
     * an empty or null path gives the first child rather than this node.
     */
    public XulDataNode getByPath(String... path) {
        if (path == null || path.length <= 0) {
            return firstChild;
        }
        XulDataNode first = this;
        for (String p : path) {
            if (first == null) {
                break;
            }
            first = first.getChild(p);
        }
        return first;
    }

    public XulDataNode getChild(String nodeName) {
        XulDataNode node = firstChild;
        // Empty names never match, and the search stops at the first child in list order whose
        // name is equal.
        if (node == null || TextUtils.isEmpty(nodeName)) {
            return null;
        }
        while (node != null) {
            if (nodeName.equals(node.getName())) {
                return node;
            }
            node = node.next;
        }
        return null;
    }

    public String getChildValue(String nodeName) {
        XulDataNode child = getChild(nodeName);
        if (child != null) {
            return child.getValue();
        }
        return null;
    }

    public XulDataNode getNextSibling() {
        return next;
    }

    @Override
    public String toString() {
        return "XulDataNode{" +
                "_name='" + name + '\'' +
                '}';
    }

    public static XulDataNode parse(InputStream inputStream) {
        return XulParser.parse(XulDataNode.class, inputStream, null);
    }

    /**
     * Unlike parse(InputStream), this route reads JSON. The reader uses the default charset, which
     * is UTF-8 on Android, and a null stream gives null.
     */
    public static XulDataNode parseStream(InputStream stream) {
        if (stream == null) {
            return null;
        }
        InputStreamReader inStream = new InputStreamReader(stream);
        return parse(inStream);
    }

    /**
     * The nodes list is a stack of open containers, and rootNode is its top. For
     * {"x":1,"l":[true,"s"]}, the outer object becomes an unnamed node with attribute x="1", and l
     * becomes its child with children "0"="true" and "1"="s". Closing l pops back to the outer
     * node, which is then returned.
     */
    public static XulDataNode parse(Reader ins) {
        JsonReader reader = new JsonReader(ins);
        ArrayList<XulDataNode> nodes = new ArrayList<>();
        XulDataNode rootNode = null;
        try {
            while (reader.peek() != JsonToken.END_DOCUMENT) {
                JsonToken token = reader.peek();
                switch (token) {
                    case BEGIN_OBJECT:
                    case BEGIN_ARRAY:
                        if (token == JsonToken.BEGIN_OBJECT) {
                            reader.beginObject();
                        } else {
                            reader.beginArray();
                        }
                        if (rootNode != null) {
                            // A container met without a key, as inside an array, is named by its
                            // index among its parent's children.
                            rootNode = rootNode.addChild(String.valueOf(rootNode.getChildCount()));
                        } else {
                            rootNode = XulDataNode.create(null);
                        }
                        nodes.add(rootNode);
                        break;
                    case END_OBJECT:
                    case END_ARRAY:
                        if (token == JsonToken.END_OBJECT) {
                            reader.endObject();
                        } else {
                            reader.endArray();
                        }
                        // After the last container closes, the stack is empty and rootNode stays
                        // at the outermost node, which becomes the result.
                        nodes.remove(nodes.size() - 1);
                        if (!nodes.isEmpty()) {
                            rootNode = nodes.get(nodes.size() - 1);
                        }
                        break;
                    case NAME:
                        String name = reader.nextName();// 获取下一个 key
                        // 判断下一个节点是否有值
                        if (!reader.hasNext()) {
                            break;
                        }
                        JsonToken valueToken = reader.peek();
                        switch (valueToken) {
                            case BEGIN_OBJECT:
                            case BEGIN_ARRAY:
                                if (valueToken == JsonToken.BEGIN_OBJECT) {
                                    reader.beginObject();
                                } else {
                                    reader.beginArray();
                                }
                                // A keyed object or array becomes a child named by the key and is
                                // pushed, so its members attach to it.
                                rootNode = rootNode.addChild(name);
                                nodes.add(rootNode);
                                break;
                            case STRING:
                            case NUMBER:
                                String value = reader.nextString();
                                // Numbers are read as their text, so 1.50 stays "1.50". Keyed
                                // scalars become attributes, not children.
                                rootNode.setAttribute(name, value);
                                break;
                            case BOOLEAN:
                                boolean bValue = reader.nextBoolean();
                                rootNode.setAttribute(name, String.valueOf(bValue));
                                break;
                            case NULL:
                                reader.nextNull();
                                // The key is still recorded, so hasAttribute reports it.
                                rootNode.setAttribute(name, null);
                                break;
                            default:
                                break;
                        }
                        break;
                    // NOTE 这里是单独出现在数组里面的值
                    case STRING:
                    case NUMBER:
                        String sValue = reader.nextString();
                        // Scalars inside an array become children named by position: the third
                        // item is named "2".
                        rootNode.addChildWithValue(String.valueOf(rootNode.getChildCount()), sValue);
                        break;
                    case BOOLEAN:
                        boolean bValue = reader.nextBoolean();
                        rootNode.addChildWithValue(String.valueOf(rootNode.getChildCount()), String.valueOf(bValue));
                        break;
                    case NULL:
                        reader.nextNull();
                        // A null array item keeps its slot as a child with an empty value, so
                        // later indexes stay aligned.
                        rootNode.addChild(String.valueOf(rootNode.getChildCount()));
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
        } catch (Exception e) {
            // Malformed or truncated JSON gives null, as no stream does in parseStream.
            e.printStackTrace();
            return null;
        }
        return rootNode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Java serialization follows the parent, sibling and child references, so writing one node
        // writes the whole tree it belongs to.
        dest.writeSerializable(this);
    }
}
