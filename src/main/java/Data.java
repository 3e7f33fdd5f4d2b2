/*
 * Holds one set of measurement sessions of three kinds (AG, OS, NK), a free-text description and
 * three id/name reference tables, and reads or writes them all as one XML file through the JDK DOM
 * parser and an identity transformer. Data.load clears every part, checks the root element and
 * passes each known child section to the matching list's loadFromXml. Data.save builds a new DOM
 * in which each part appends its own section through addToXml, then streams it to the file. The
 * session lists share the date, number, epsilon, F, R and comments handling of List and Item, and
 * each subclass adds its own fields and STEPS array by overriding addItemToXml, assignItemFromXml
 * and createItem. makeQuery builds a filtered view that shares item objects and reference tables
 * with its source.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Root of the in-memory model: the seven public parts below are the whole state that load fills,
 * save writes and clear resets.
 */
class Data {

    /**
     * Free-text description; Data.load fills it by appending, which relies on the clear() call
     * made first.
     */
    public Description description;
    /**
     * The AG, OS and NK session lists below hold items sorted by date once sort() has run, and
     * their find(GregorianCalendar) depends on that order.
     */
    public AgList agList;
    public OsList osList;
    public NkList nkList;
    /**
     * The three reference tables hold id/name/language records; their find(int) does a binary
     * search and needs the list sorted by id first.
     */
    public AgObjList agObjList;
    public OsMaterialList osMaterialList;
    public NkFastenerList nkFastenerList;
    
    /**
     * Codes stored in AgItem.geometry: with RECTANGLE the W and H fields apply, with CIRCLE the D
     * field. A new AgItem starts as RECTANGLE.
     */
    static final public int GEOMETRY_RECTANGLE = 0;
    static final public int GEOMETRY_CIRCLE = 1;

    
    /**
     * Every part starts empty and non-null, so clear, sort, load and save can call into each one
     * without null checks.
     */
    public Data() {
	description = new Description();
	agList = new AgList();
	osList = new OsList();
	nkList = new NkList();
	agObjList = new AgObjList();
	osMaterialList = new OsMaterialList();
	nkFastenerList = new NkFastenerList();
    }
    

    /**
     * Resets every part in place, so the part objects stay the same; a view from makeQuery that
     * shares a reference table or the description sees it emptied too.
     */
    public void clear() {
	description.clear();
	agList.clear();
	osList.clear();
	nkList.clear();
	agObjList.clear();
	osMaterialList.clear();
	nkFastenerList.clear();
    }
    
    
    /**
     * Each call sorts with the exchange sort of its list, so it costs O(n²) comparisons per list.
     * The session lists compare by date and fail on an item whose date is null.
     */
    public void sort() {
	agObjList.sort();
	osMaterialList.sort();
	nkFastenerList.sort();
	agList.sort();
	osList.sort();
	nkList.sort();
    }
    

    /**
     * Returns true once the root is accepted, even if some sections or fields inside were skipped
     * or failed to parse. The clear() runs first, so a false return leaves the model empty and the
     * previous contents are not kept.
     */
    public boolean load(String fileName) {
	clear();
	
	// Each setFeature sits inside one shared try and its failure is ignored, so a parser that
	// rejects one of these features still gets used, and the features after the rejected one are
	// never set.
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	// внешние сущности и внешние DTD не загружаются
	try {
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	} catch (Exception x) {}
	DocumentBuilder builder = null;
	try {builder = factory.newDocumentBuilder();} catch (Exception x) {return false;}

	Document document = null;
	// Any parse or I/O error, including a missing file, is turned into a false return.
	try {document = builder.parse(new File(fileName));} catch (Exception x) {return false;}
	// The document's children can include comments or processing instructions before the root, so
	// the loop takes the first Element node as the root.
	NodeList list = document.getChildNodes();
	
	Element element = null;
	for (int i = 0, n = list.getLength(); i < n; i++) {
	    Node node = list.item(i);
	    if (node instanceof Element) {
		element = (Element) node;
		break;
	    }
	}
	
	if (element == null) return false;

	// Two root names are accepted, and save always writes the second, so files with either root
	// load the same way.
	if (! (element.getNodeName().equals("ONYX-OS-AP-1.0") || element.getNodeName().equals("ONYX-OS-AP-NK-1.1"))) return false;
	
	// Sections are matched by tag name alone, so their order in the file does not matter. Unknown
	// tags are skipped, and a repeated section adds its items to those already loaded.
	list = element.getChildNodes();
	for (int i = 0, n = list.getLength(); i < n; i++) {
	    Node node = list.item(i);
	    if (!(node instanceof Element)) continue;
	    Element e = (Element) node;
	    String tag = e.getNodeName();
	    if (tag.equals("AG_OBJECT"))
		agObjList.loadFromXml(e);
	    else if (tag.equals("OS_MATERIAL"))
		osMaterialList.loadFromXml(e);
	    else if (tag.equals("NK_FASTENER"))
		nkFastenerList.loadFromXml(e);
	    else if (tag.equals("DESCRIPTION"))
		description.loadFromXml(e);
	    else if (tag.equals("AG"))
		agList.loadFromXml(e);
	    else if (tag.equals("OS"))
		osList.loadFromXml(e);
	    else if (tag.equals("NK"))
		nkList.loadFromXml(e);
	}
	return true;
    }
    

    /**
     * The returned flag is false when the builder, the transformer or the output stream fails. The
     * in-memory model is not changed either way.
     */
    public boolean save(String fileName) {
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	DocumentBuilder builder = null;
	try {builder = factory.newDocumentBuilder();} catch (Exception x) {return false;}

	Document document = builder.newDocument();
	
	// The root uses the second of the two names load accepts, so a saved file always loads again.
	Element docRoot = document.createElement("ONYX-OS-AP-NK-1.1");
	document.appendChild(docRoot);
	
	// The order of these calls sets the order of the sections in the file. load dispatches by tag,
	// so the order can change without breaking reading.
	description.addToXml(document, docRoot);
	agObjList.addToXml(document, docRoot);
	osMaterialList.addToXml(document, docRoot);
	nkFastenerList.addToXml(document, docRoot);
	agList.addToXml(document, docRoot);
	osList.addToXml(document, docRoot);
	nkList.addToXml(document, docRoot);
	
	FileOutputStream out = null;
	try {
	    // newTransformer() with no stylesheet copies the DOM as is, without indenting; the newline
	    // text nodes that each addToXml inserts are what put elements on separate lines in the
	    // output.
	    Transformer transformer = TransformerFactory.newInstance().newTransformer();
	    out = new FileOutputStream(fileName);
	    transformer.transform(new DOMSource(document), new StreamResult(out));
	    return true;
	} catch (Exception x) {
	    return false;
	} finally {
	    // The stream is closed on every path, and an error while closing is ignored, so the return
	    // value depends only on the transform.
	    if (out != null) try {out.close();} catch (Exception x) {}
	}
    }
    

    /**
     * Predicate for makeQuery. It receives each Item from the three session lists, as AgItem,
     * OsItem or NkItem, and returns true to keep it.
     */
    static public interface Filterable {boolean accept(Object obj);}


    
    // makeQuery выбирает подмножество item'ов из передаваемого this
    
    public Data makeQuery(Filterable filter) {
	// The result is a new Data whose three session lists hold only the accepted items. Those items
	// are the same objects as in this Data, so edits to them show in both.
	Data data = new Data();

	// ссылки
	data.description = description;
	// These assignments replace the empty parts the constructor made, so the view and the source
	// share one description and one copy of each reference table.
	data.agObjList = agObjList;
	data.osMaterialList = osMaterialList;
	data.nkFastenerList = nkFastenerList;

	int i, n;
	boolean accepted;
	Item item;
	
	n = agList.getCount();
	for (i = 0; i < n; i++) {
	    item = agList.getItem(i);
	    accepted = true;
	    // A null filter accepts everything, which gives a view with every session item in the
	    // source order.
	    if (filter != null) accepted = filter.accept(item);
	    if (accepted) data.agList.add(item);
	}
	n = osList.getCount();
	for (i = 0; i < n; i++) {
	    item = osList.getItem(i);
	    accepted = true;
	    if (filter != null) accepted = filter.accept(item);
	    if (accepted) data.osList.add(item);
	}
	n = nkList.getCount();
	for (i = 0; i < n; i++) {
	    item = nkList.getItem(i);
	    accepted = true;
	    if (filter != null) accepted = filter.accept(item);
	    if (accepted) data.nkList.add(item);
	}

	return data;
    }
    
    
    // Справочник анкера

    static public class Fastener implements Comparable {
	/**
	 * Key used by compareTo and by the binary search in NkFastenerList.find(int). A new record
	 * starts at -1 until a loaded ID or the caller sets it.
	 */
	public int id;
	public String name;
	public String language;
	public boolean checked;
	Fastener() {id = -1; name = ""; language = ""; checked = false;}
	/**
	 * Orders by id ascending. For example, this.id=7 against o.id=3 gives 1, so 7 sorts after 3,
	 * and equal ids give 0. Passing anything but a Fastener throws ClassCastException.
	 */
	public int compareTo(Object o) {
	    if (((Fastener) o).id == id) return 0;
	    return ((Fastener) o).id < id ? 1 : -1;
	}
    }
    
    /**
     * Holds the NK_FASTENER section. It is kept sorted by id so find(int) and getNameById can use
     * binary search, and the unsorted finder by name and language covers the other direction.
     */
    static public class NkFastenerList {
	private ArrayList list;
	
	NkFastenerList() {list = new ArrayList();}
	
	public int getCount() {return list.size();}
	public void remove(int index) {list.remove(index);}
	
	public void add(Fastener item) {list.add(item);}
	public void clear() {list.clear();}
	public Fastener getItem(int index) {return (Fastener) list.get(index);}

	
	/**
	 * Writes a newline, then NK_FASTENER with one ITEM per record in the current list order, then
	 * another newline, all under parentNode. An empty list still writes an empty NK_FASTENER
	 * element.
	 */
	public void addToXml(Document document, Element parentNode) {
	    parentNode.appendChild(document.createTextNode("\n"));

	    Element listElement = document.createElement("NK_FASTENER");
	    parentNode.appendChild(listElement);
	    listElement.appendChild(document.createTextNode("\n"));
		
	    for (int i = 0, n = getCount(); i < n; i++) {
		Element element = document.createElement("ITEM");
		listElement.appendChild(element);
		element.appendChild(document.createTextNode("\n"));
		addItemToXml(document, element, i);
		listElement.appendChild(document.createTextNode("\n"));
	    }

	    parentNode.appendChild(document.createTextNode("\n"));
	}
	
	
	/**
	 * Writes ID, NAME, LANGUAGE and CHECKED, each followed by a newline text node. The int and
	 * boolean are turned into text with string concatenation, e.g. id 12 and checked true give
	 * "12" and "true", which is the form loadItemFromXml reads back.
	 */
	protected void addItemToXml(Document document, Element parentNode, int index) {
	    Fastener item = getItem(index);
	    Element element = null;

	    element = document.createElement("ID");
	    element.appendChild(document.createTextNode("" + item.id));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));
	    
	    element = document.createElement("NAME");
	    element.appendChild(document.createTextNode(item.name));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));

	    element = document.createElement("LANGUAGE");
	    element.appendChild(document.createTextNode(item.language));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));

	    element = document.createElement("CHECKED");
	    element.appendChild(document.createTextNode(item.checked + ""));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));
	}
	
	
	/**
	 * Only ITEM children are read, so whitespace, comments and other elements are skipped. Each
	 * ITEM is appended in file order without sorting or checking for duplicates, so callers must
	 * sort() before using find(int).
	 */
	public void loadFromXml(Element listElement) {
	    Element element;
	    NodeList list = listElement.getChildNodes();
	    for (int i = 0, n = list.getLength(); i < n; i++) {
		Node node = list.item(i);
		if (!(node instanceof Element)) continue;
		element = (Element) node;
		if (element.getNodeName().equals("ITEM"))
		    add(loadItemFromXml(element));
	    }
	}

	
	/**
	 * Builds a record from the ITEM's child elements. Only the first child of each field is read,
	 * as a Text node, and trimmed. An empty field has no child and leaves the default; e.g. "<ID>
	 * 12 </ID>" gives id 12.
	 */
	protected Fastener loadItemFromXml(Element itemElement) {
	    Element element;
	    NodeList list;
	    String tagName;
	    Text textNode;
	    String textData;
	    Fastener result = new Fastener();
	    list = itemElement.getChildNodes();
	    for (int i = 0, n = list.getLength(); i < n; i++) {
		Node node = list.item(i);
		if (!(node instanceof Element)) continue;
		element = (Element) node;
		
		tagName = element.getNodeName();
		textNode = ((Text) element.getFirstChild());
		if (textNode == null) continue;
		if (textNode.getData() == null) continue;
		
		// Trimming removes the whitespace around values, so " true " still reads as true and " 12
		// " still parses.
		textData = textNode.getData().trim();
		
		// A bad ID such as "x1" throws NumberFormatException here, which is caught and skipped, so
		// the id stays -1 and the other fields still load. CHECKED is true only for "true" in any
		// case; any other text gives false.
		try {
		    if (tagName.equals("ID"))
			result.id = Integer.parseInt(textData);
		    else if (tagName.equals("NAME"))
			result.name = textData;
		    else if (tagName.equals("LANGUAGE"))
			result.language = textData;
		    else if (tagName.equals("CHECKED"))
			result.checked = textData.equalsIgnoreCase("true");
		} catch (Exception x) {
		    // плевать мы хотели на все :-)
		}
	    }
	    return result;
	}
	
	
	/**
	 * Swaps two positions in place; both indexes must be in 0..getCount()-1, or ArrayList throws.
	 */
	public void exchange(int i, int j) {
	    Object o = list.get(i);
	    list.set(i, list.get(j));
	    list.set(j, o);
	}


	/**
	 * For each position i, it swaps in any later element that compares smaller, so position i ends
	 * with the minimum of the remaining part. Equal ids are never swapped, but the order of equal
	 * ids is not always kept.
	 */
	public void sort() { // сортировка обменом
	    int i, j, n;
	    n = getCount();
	    for (i = 0; i < n - 1; i++)
		for (j = i + 1; j < n; j++)
		    if (getItem(i).compareTo(getItem(j)) > 0) exchange(i, j);
	}
	
	
	/**
	 * Binary search that returns the index or -1; it is valid only after sort(). For ids [2,5,9]
	 * and id 9: l=0, r=2, m=1 holds 5<9, so l=2; then m=2 matches and 2 is returned. With
	 * duplicate ids any one of them may be returned.
	 */
	public int find(int id) {
	    int l = 0;
	    int r = getCount() - 1;
	    while (l <= r) {
		int m = (l + r) / 2;
		Fastener item = getItem(m);
		if (item.id == id) return m;
		if (item.id < id) l = m + 1;
		else r = m - 1;
	    }
	    return -1;
	}
	
	/**
	 * Returns "" both for an unknown id and for a record whose name is empty, so callers cannot
	 * tell those apart by the result.
	 */
	public String getNameById(int id) {
	    int index = find(id);
	    if (index < 0) return "";
	    return getItem(index).name;
	}
	
	/**
	 * Linear search that needs no sorting, comparing name and language ignoring case. It returns
	 * the first match, e.g. "Steel","EN" matches a record "steel","en", and -1 when none does.
	 */
	public int find(String s, String lang) {
	    for (int i = 0; i < getCount(); i++)
		if (getItem(i).name.compareToIgnoreCase(s) == 0 && getItem(i).language.compareToIgnoreCase(lang) == 0) return i;
	    return -1;
	}
	
	/**
	 * Returns the largest id present, or -1 for an empty list. The list need not be sorted; e.g.
	 * ids 3, 7, 5 give 7.
	 */
	public int getLastId() {
	    int lastId = -1;
	    for (int i = 0; i < getCount(); i++) {
		if (getItem(i).id > lastId) lastId = getItem(i).id;
	    }
	    return lastId;
	}
    }

    
    // Основание анкера
    
    static public class Material implements Comparable {
	/**
	 * Same role as in Fastener: compareTo and OsMaterialList.find(int) order and search by it, and
	 * it starts at -1.
	 */
	public int id;
	public String name;
	public String language;
	public boolean checked;
	Material() {id = -1; name = ""; language = ""; checked = false;}
	/**
	 * Orders by id ascending: a positive result means this id is larger, e.g. 4 against 1 gives 1.
	 * The argument must be a Material.
	 */
	public int compareTo(Object o) {
	    if (((Material) o).id == id) return 0;
	    return ((Material) o).id < id ? 1 : -1;
	}
    }
    
    /**
     * Holds the OS_MATERIAL section with the same layout and rules as NkFastenerList: find(int)
     * and getNameById need sort() first, and find by name and language does not.
     */
    static public class OsMaterialList {
	private ArrayList list;
	
	OsMaterialList() {list = new ArrayList();}
	
	public int getCount() {return list.size();}
	public void remove(int index) {list.remove(index);}
	
	public void add(Material item) {list.add(item);}
	public void clear() {list.clear();}
	public Material getItem(int index) {return (Material) list.get(index);}

	
	/**
	 * Wraps one ITEM per record in OS_MATERIAL, with newline text nodes before and after the
	 * section and after each ITEM. An empty list still writes the section.
	 */
	public void addToXml(Document document, Element parentNode) {
	    parentNode.appendChild(document.createTextNode("\n"));

	    Element listElement = document.createElement("OS_MATERIAL");
	    parentNode.appendChild(listElement);
	    listElement.appendChild(document.createTextNode("\n"));
		
	    for (int i = 0, n = getCount(); i < n; i++) {
		Element element = document.createElement("ITEM");
		listElement.appendChild(element);
		element.appendChild(document.createTextNode("\n"));
		addItemToXml(document, element, i);
		listElement.appendChild(document.createTextNode("\n"));
	    }

	    parentNode.appendChild(document.createTextNode("\n"));
	}
	
	
	/**
	 * Field tags and their text form match what loadItemFromXml expects: the id as a decimal int
	 * and checked as "true" or "false".
	 */
	protected void addItemToXml(Document document, Element parentNode, int index) {
	    Material item = getItem(index);
	    Element element = null;

	    element = document.createElement("ID");
	    element.appendChild(document.createTextNode("" + item.id));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));
	    
	    element = document.createElement("NAME");
	    element.appendChild(document.createTextNode(item.name));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));

	    element = document.createElement("LANGUAGE");
	    element.appendChild(document.createTextNode(item.language));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));

	    element = document.createElement("CHECKED");
	    element.appendChild(document.createTextNode(item.checked + ""));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));
	}
	
	
	/**
	 * Appends each ITEM child in document order and ignores any other node, so the list is
	 * unsorted after loading until sort() runs.
	 */
	public void loadFromXml(Element listElement) {
	    Element element;
	    NodeList list = listElement.getChildNodes();
	    for (int i = 0, n = list.getLength(); i < n; i++) {
		Node node = list.item(i);
		if (!(node instanceof Element)) continue;
		element = (Element) node;
		if (element.getNodeName().equals("ITEM"))
		    add(loadItemFromXml(element));
	    }
	}

	
	/**
	 * A field with no text keeps its default, and a field whose ID does not parse leaves id at -1
	 * while the other fields still load.
	 */
	protected Material loadItemFromXml(Element itemElement) {
	    Element element;
	    NodeList list;
	    String tagName;
	    Text textNode;
	    String textData;
	    Material result = new Material();
	    list = itemElement.getChildNodes();
	    for (int i = 0, n = list.getLength(); i < n; i++) {
		Node node = list.item(i);
		if (!(node instanceof Element)) continue;
		element = (Element) node;
		
		tagName = element.getNodeName();
		textNode = ((Text) element.getFirstChild());
		if (textNode == null) continue;
		if (textNode.getData() == null) continue;
		
		textData = textNode.getData().trim();
		
		try {
		    if (tagName.equals("ID"))
			result.id = Integer.parseInt(textData);
		    else if (tagName.equals("NAME"))
			result.name = textData;
		    else if (tagName.equals("LANGUAGE"))
			result.language = textData;
		    else if (tagName.equals("CHECKED"))
			result.checked = textData.equalsIgnoreCase("true");
		} catch (Exception x) {
		    // плевать мы хотели на все :-)
		}
	    }
	    return result;
	}
	
	
	public void exchange(int i, int j) {
	    Object o = list.get(i);
	    list.set(i, list.get(j));
	    list.set(j, o);
	}


	/**
	 * Puts the smallest remaining id at each position in turn; the cost is O(n²) comparisons.
	 */
	public void sort() { // сортировка обменом
	    int i, j, n;
	    n = getCount();
	    for (i = 0; i < n - 1; i++)
		for (j = i + 1; j < n; j++)
		    if (getItem(i).compareTo(getItem(j)) > 0) exchange(i, j);
	}
	

	/**
	 * Returns the index for id, or -1. The list must already be sorted by ascending id, or the
	 * search can miss an id that is present.
	 */
	public int find(int id) {
	    int l = 0;
	    int r = getCount() - 1;
	    while (l <= r) {
		int m = (l + r) / 2;
		Material item = getItem(m);
		if (item.id == id) return m;
		if (item.id < id) l = m + 1;
		else r = m - 1;
	    }
	    return -1;
	}
	
	
	/**
	 * Goes through find(int), so it needs the sorted order and gives "" when the id is missing.
	 */
	public String getNameById(int id) {
	    int index = find(id);
	    if (index < 0) return "";
	    return getItem(index).name;
	}
	
	
	/**
	 * Returns the first index whose name and language both match ignoring case, or -1, and works
	 * on any order.
	 */
	public int find(String s, String lang) {
	    for (int i = 0; i < getCount(); i++)
		if (getItem(i).name.compareToIgnoreCase(s) == 0 && getItem(i).language.compareToIgnoreCase(lang) == 0) return i;
	    return -1;
	}

	
	/**
	 * Returns the maximum id, or -1 when the list is empty; records still at the default -1 do not
	 * raise it.
	 */
	public int getLastId() {
	    int lastId = -1;
	    for (int i = 0; i < getCount(); i++) {
		if (getItem(i).id > lastId) lastId = getItem(i).id;
	    }
	    return lastId;
	}
    }

    
    // Справочник AG
    
    static public class Obj implements Comparable {
	/**
	 * Sort and search key of AgObjList; -1 until set.
	 */
	public int id;
	public String name;
	public String language;
	public boolean checked;
	Obj() {id = -1; name = ""; language = ""; checked = false;}
	/**
	 * Orders by id ascending; e.g. ids 2 and 8 give -1 for 2 against 8, so 2 comes first.
	 */
	public int compareTo(Object o) {
	    if (((Obj) o).id == id) return 0;
	    return ((Obj) o).id < id ? 1 : -1;
	}
    }
    

    /**
     * Holds the AG_OBJECT section with the same record layout and lookup rules as the other two
     * reference tables.
     */
    static public class AgObjList {
	private ArrayList list;
	
	AgObjList() {list = new ArrayList();}
	
	public int getCount() {return list.size();}
	public void remove(int index) {list.remove(index);}
	
	public void add(Obj item) {list.add(item);}
	public void clear() {list.clear();}
	public Obj getItem(int index) {return (Obj) list.get(index);}

	
	/**
	 * Writes the AG_OBJECT section with one ITEM per record in list order, padded with newline
	 * text nodes.
	 */
	public void addToXml(Document document, Element parentNode) {
	    parentNode.appendChild(document.createTextNode("\n"));

	    Element listElement = document.createElement("AG_OBJECT");
	    parentNode.appendChild(listElement);
	    listElement.appendChild(document.createTextNode("\n"));
		
	    for (int i = 0, n = getCount(); i < n; i++) {
		Element element = document.createElement("ITEM");
		listElement.appendChild(element);
		element.appendChild(document.createTextNode("\n"));
		addItemToXml(document, element, i);
		listElement.appendChild(document.createTextNode("\n"));
	    }

	    parentNode.appendChild(document.createTextNode("\n"));
	}
	
	
	/**
	 * Writes ID, NAME, LANGUAGE and CHECKED in that order, each on its own line.
	 */
	protected void addItemToXml(Document document, Element parentNode, int index) {
	    Obj item = getItem(index);
	    Element element = null;

	    element = document.createElement("ID");
	    element.appendChild(document.createTextNode("" + item.id));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));
	    
	    element = document.createElement("NAME");
	    element.appendChild(document.createTextNode(item.name));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));

	    element = document.createElement("LANGUAGE");
	    element.appendChild(document.createTextNode(item.language));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));

	    element = document.createElement("CHECKED");
	    element.appendChild(document.createTextNode(item.checked + ""));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));
	}
	
	
	/**
	 * Only ITEM elements become records; they are appended in document order without sorting or
	 * removing duplicates.
	 */
	public void loadFromXml(Element listElement) {
	    Element element;
	    NodeList list = listElement.getChildNodes();
	    for (int i = 0, n = list.getLength(); i < n; i++) {
		Node node = list.item(i);
		if (!(node instanceof Element)) continue;
		element = (Element) node;
		if (element.getNodeName().equals("ITEM"))
		    add(loadItemFromXml(element));
	    }
	}

	
	/**
	 * Reads the four known fields from the first text child of each element, trimmed; unknown tags
	 * are ignored and an ID that does not parse leaves -1.
	 */
	protected Obj loadItemFromXml(Element itemElement) {
	    Element element;
	    NodeList list;
	    String tagName;
	    Text textNode;
	    String textData;
	    Obj result = new Obj();
	    list = itemElement.getChildNodes();
	    for (int i = 0, n = list.getLength(); i < n; i++) {
		Node node = list.item(i);
		if (!(node instanceof Element)) continue;
		element = (Element) node;
		
		tagName = element.getNodeName();
		textNode = ((Text) element.getFirstChild());
		if (textNode == null) continue;
		if (textNode.getData() == null) continue;
		
		textData = textNode.getData().trim();
		
		try {
		    if (tagName.equals("ID"))
			result.id = Integer.parseInt(textData);
		    else if (tagName.equals("NAME"))
			result.name = textData;
		    else if (tagName.equals("LANGUAGE"))
			result.language = textData;
		    else if (tagName.equals("CHECKED"))
			result.checked = textData.equalsIgnoreCase("true");
		} catch (Exception x) {
		    // плевать мы хотели на все :-)
		}
	    }
	    return result;
	}
	
	
	public void exchange(int i, int j) {
	    Object o = list.get(i);
	    list.set(i, list.get(j));
	    list.set(j, o);
	}


	/**
	 * After it runs, getItem(0) has the smallest id and find(int) can be used.
	 */
	public void sort() { // сортировка обменом
	    int i, j, n;
	    n = getCount();
	    for (i = 0; i < n - 1; i++)
		for (j = i + 1; j < n; j++)
		    if (getItem(i).compareTo(getItem(j)) > 0) exchange(i, j);
	}
	

	/**
	 * Binary search over ids that needs sort() first. For ids [1,4] and id 3: m=0, 1<3 so l=1;
	 * m=1, 4>3 so r=0; the loop ends and -1 is returned.
	 */
	public int find(int id) {
	    int l = 0;
	    int r = getCount() - 1;
	    while (l <= r) {
		int m = (l + r) / 2;
		Obj item = getItem(m);
		if (item.id == id) return m;
		if (item.id < id) l = m + 1;
		else r = m - 1;
	    }
	    return -1;
	}
	
	
	/**
	 * Returns the matching name, or "" when no record has that id.
	 */
	public String getNameById(int id) {
	    int index = find(id);
	    if (index < 0) return "";
	    return getItem(index).name;
	}
	
	
	/**
	 * Case-insensitive match on both name and language; the list need not be sorted.
	 */
	public int find(String s, String lang) {
	    for (int i = 0; i < getCount(); i++)
		if (getItem(i).name.compareToIgnoreCase(s) == 0 && getItem(i).language.compareToIgnoreCase(lang) == 0) return i;
	    return -1;
	}

	
	/**
	 * Scans every record for the largest id; an empty list gives -1.
	 */
	public int getLastId() {
	    int lastId = -1;
	    for (int i = 0; i < getCount(); i++) {
		if (getItem(i).id > lastId) lastId = getItem(i).id;
	    }
	    return lastId;
	}
    }

    
    
    // Описание сеанса измерения
    
    static public class Description {
	/**
	 * Kept non-null: the constructor and clear() set "", and loadFromXml only appends text to it.
	 */
	public String text;
	
	Description() {text = "";}
	
	public void clear() {
	    text = "";
	}
	
	/**
	 * Writes DESCRIPTION with the text as its only child, with newline text nodes before and after
	 * the element.
	 */
	public void addToXml(Document document, Element parentNode) {
	    parentNode.appendChild(document.createTextNode("\n"));
	    
	    Element element = null;
	    
	    element = document.createElement("DESCRIPTION");
	    parentNode.appendChild(element);
	    element.appendChild(document.createTextNode(text));
	    
	    parentNode.appendChild(document.createTextNode("\n"));
	}
	
	/**
	 * Appends the untrimmed text instead of replacing it, so two DESCRIPTION sections end up
	 * joined. Only the first child is read, so text after a nested element or a comment is
	 * dropped.
	 */
	public void loadFromXml(Element descriptionElement) {
	    Text textNode = (Text) descriptionElement.getFirstChild();
	    if (textNode == null) return;
	    if (textNode.getData() == null) return;
	    
	    text += textNode.getData();
	}
    }
    
    
    
    // Список сеансов AG
    
    static public class AgList extends List {

	/**
	 * Holds the AG section; each ITEM becomes an AgItem through createItem.
	 */
	AgList() {super();}
	

	// работа с XML
	public void addToXml(Document document, Element parentNode) {
	    // Same layout as the other session lists: the AG element contains one ITEM per session,
	    // padded with newline text nodes.
	    parentNode.appendChild(document.createTextNode("\n"));
	    
	    Element listElement = document.createElement("AG");
	    parentNode.appendChild(listElement);
	    listElement.appendChild(document.createTextNode("\n"));
		
	    for (int i = 0, n = getCount(); i < n; i++) {
		Element element = document.createElement("ITEM");
		listElement.appendChild(element);
		element.appendChild(document.createTextNode("\n"));
		addItemToXml(document, element, i);
		listElement.appendChild(document.createTextNode("\n"));
	    }
		
	    parentNode.appendChild(document.createTextNode("\n"));
	}
	
	
	/**
	 * Calls super first so the common fields (DATE, NUMBER, EPSILON, F, R, COMMENTS) come before
	 * the AG fields inside each ITEM. The ints are written with string concatenation, and the step
	 * floats go through nf.
	 */
	protected void addItemToXml(Document document, Element parentNode, int index) {
	    super.addItemToXml(document, parentNode, index);
	    AgItem item = (AgItem) getItem(index);
	    // The English locale fixes a '.' decimal point and ',' grouping, and assignStepFromXml
	    // parses with the same locale, e.g. 1234.5 is written "1,234.5" and read back as 1234.5.
	    // The float is widened to double first, so 0.1f is written "0.100000001490116", which
	    // still reads back as 0.1f.
	    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
	    nf.setMaximumFractionDigits(15);
	    Element element = null;
	    
	    element = document.createElement("OBJECT_RUS");
	    element.appendChild(document.createTextNode("" + item.objRus));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));
	    
	    element = document.createElement("OBJECT_ENG");
	    element.appendChild(document.createTextNode("" + item.objEng));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));

	    element = document.createElement("GEOMETRY");
	    element.appendChild(document.createTextNode("" + item.geometry));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));

	    element = document.createElement("GEOMETRY_RECTANGLE_W");
	    element.appendChild(document.createTextNode("" + item.geometryRectangleW));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));

	    element = document.createElement("GEOMETRY_RECTANGLE_H");
	    element.appendChild(document.createTextNode("" + item.geometryRectangleH));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));

	    element = document.createElement("GEOMETRY_CIRCLE_D");
	    element.appendChild(document.createTextNode("" + item.geometryCircleD));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));


	    // Добавление сведений о стадиях нагружения
	    if (item.steps == null) return;
	    
	    // STEPS is written only for a non-null array. An empty array gives an empty STEPS element,
	    // which loadStepsFromXml reads back as null.
	    Element stepsElement = null;
	    stepsElement = document.createElement("STEPS");
	    stepsElement.appendChild(document.createTextNode("\n"));
	    for (int i = 0; i < item.steps.length; i++) {
		Element stepElement = null;
		stepElement = document.createElement("STEP");
		stepElement.appendChild(document.createTextNode("\n"));
		
		AgStep step = item.steps[i];
		
		Element subElement = null;
		
		subElement = document.createElement("F");
		subElement.appendChild(document.createTextNode(nf.format(step.measureF)));
		stepElement.appendChild(subElement);
		stepElement.appendChild(document.createTextNode("\n"));

		subElement = document.createElement("R");
		subElement.appendChild(document.createTextNode(nf.format(step.measureR)));
		stepElement.appendChild(subElement);
		stepElement.appendChild(document.createTextNode("\n"));

		subElement = document.createElement("GOOD");
		// Written as literal "true" or "false", matching the case-insensitive check when reading.
		subElement.appendChild(document.createTextNode(step.good ? "true" : "false"));
		stepElement.appendChild(subElement);
		stepElement.appendChild(document.createTextNode("\n"));

		stepsElement.appendChild(stepElement);
		stepsElement.appendChild(document.createTextNode("\n"));
	    }
	    parentNode.appendChild(stepsElement);
	    parentNode.appendChild(document.createTextNode("\n"));
	}

	
	
	/**
	 * Handles the AG-only tags and passes any other tag to List.assignItemFromXml. An element
	 * whose first child is not a text node is skipped before the base class sees it, and a number
	 * that does not parse leaves that field at its constructor default.
	 */
	protected void assignItemFromXml(Item item, Element element) {
	    AgItem agItem = (AgItem) item;
	    String tagName = element.getNodeName();
	    Text textNode = ((Text) element.getFirstChild());
	    if (textNode == null) return;
	    String textData = textNode.getData();
	    if (textData == null) return;
	    
	    try {
		if (tagName.equals("OBJECT_RUS")) {
		    agItem.objRus = Integer.parseInt(textData.trim());
		} else if (tagName.equals("OBJECT_ENG")) {
		    agItem.objEng = Integer.parseInt(textData.trim());
		} else if (tagName.equals("GEOMETRY")) {
		    agItem.geometry = Integer.parseInt(textData.trim());
		} else if (tagName.equals("GEOMETRY_RECTANGLE_W")) {
		    agItem.geometryRectangleW = Integer.parseInt(textData.trim());
		} else if (tagName.equals("GEOMETRY_RECTANGLE_H")) {
		    agItem.geometryRectangleH = Integer.parseInt(textData.trim());
		} else if (tagName.equals("GEOMETRY_CIRCLE_D")) {
		    agItem.geometryCircleD = Integer.parseInt(textData.trim());
		} else if (tagName.equals("STEPS")) {
		    // A nested STEPS element reaches this point because its first child is the newline
		    // text node the writer puts there; a STEPS element written with no whitespace inside
		    // would not.
		    agItem.steps = loadStepsFromXml(element);
		} else {
		    super.assignItemFromXml(item, element);
		}
	    } catch (Exception x) {
		// плевать мы хотели на все :-)
	    }
	}

	
	/**
	 * Collects STEP children in document order; other children are ignored. Returns null for no
	 * STEP, so a missing section and an empty one read back the same way.
	 */
	private AgStep[] loadStepsFromXml(Element stepsElement) {
	    ArrayList list = new ArrayList();
	    AgStep[] result = null;
	    Node node;
	    Element element;
	    NodeList nodeList;
	    
	    nodeList = stepsElement.getChildNodes();
	    for (int i = 0, n = nodeList.getLength(); i < n; i++) {
		node = nodeList.item(i);
		if (!(node instanceof Element)) continue;
		element = (Element) node;
		if (element.getNodeName().equals("STEP"))
		    list.add(loadStepFromXml(element));
	    }
	    
	    int n = list.size();
	    if (n == 0) return null;
	    result = new AgStep[n];
	    for (int i = 0; i < n; i++) result[i] = (AgStep) list.get(i);
	    
	    return result;
	}
	
	
	/**
	 * Starts from AgStep defaults (good=true, F and R 0) and lets each child element overwrite one
	 * field, so a step with no GOOD tag loads as good.
	 */
	private AgStep loadStepFromXml(Element stepElement) {
	    AgStep result = new AgStep();
	    NodeList nodeList = stepElement.getChildNodes();
	    int n = nodeList.getLength();
	    for (int i = 0; i < n; i++) {
		Node node = nodeList.item(i);
		if (!(node instanceof Element)) continue;
		assignStepFromXml(result, (Element) node);
	    }
	    return result;
	}
	
	
	/**
	 * F and R are parsed with the English-locale NumberFormat used for writing, so grouped values
	 * like "1,234.5" read correctly. A value that does not parse keeps the default.
	 */
	private void assignStepFromXml(AgStep step, Element element) {
	    String tagName = element.getNodeName();
	    Text textNode = ((Text) element.getFirstChild());
	    if (textNode == null) return;
	    String textData = textNode.getData();
	    if (textData == null) return;

	    try {
		if (tagName.equals("F")) {
		    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
		    // NumberFormat.parse stops at the first character it cannot use, e.g. "12.5kN" gives
		    // 12.5, and it throws only when nothing at the start parses.
		    Number n = nf.parse(textData.trim());
		    step.measureF = n.floatValue();
		} else if (tagName.equals("R")) {
		    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
		    Number n = nf.parse(textData.trim());
		    step.measureR = n.floatValue();
		} else if (tagName.equals("GOOD")) {
		    step.good = textData.trim().equalsIgnoreCase("true");
		}
	    } catch (Exception x) {
		// плевать мы хотели на все :-)
	    }
	}

	
	/**
	 * Factory used by List.loadItemFromXml, so the AG fields set in assignItemFromXml have an
	 * AgItem to cast to.
	 */
	protected Item createItem() {
	    return new AgItem();
	}

    }

    /**
     * One load stage of an AG session: the measured F and R values and whether the stage counts as
     * good. The defaults are good=true and both values 0.
     */
    static public class AgStep {
	AgStep() {
	    good = true;
	    measureF = 0;
	    measureR = 0;
	}

	public float measureF;
	public float measureR;
	
	public boolean good;
    }
    
    // Сеанс AG
    
    static public class AgItem extends Item {
	// AG объект (шифр)
	public int objEng;
	/**
	 * Codes from AG_OBJECT stored as plain ints; both start at 0, which means no code has been
	 * set.
	 */
	public int objRus;

	// вид расчётной площади
	public int geometry;
	/**
	 * Sizes used according to geometry: W and H for GEOMETRY_RECTANGLE, D for GEOMETRY_CIRCLE. All
	 * are saved whatever geometry is chosen.
	 */
	public int geometryRectangleW; // w
	public int geometryRectangleH; // h
	public int geometryCircleD; // D
	
	// Стадии нагружения
	public AgStep[] steps;

	/**
	 * Starts with no steps (null), so nothing is written for STEPS until an array is assigned.
	 */
	AgItem() {
	    super();
	    objEng = 0;
	    objRus = 0;
	    geometry = GEOMETRY_RECTANGLE;
	    geometryRectangleW = 0;
	    geometryRectangleH = 0;
	    geometryCircleD = 0;
	    steps = null;
	}

    }

    // Стадия нагружения OS
    
    static public class OsStep {
	/**
	 * Same defaults as AgStep, plus a slip value of 0.
	 */
	OsStep() {
	    good = true;
	    measureF = 0;
	    measureR = 0;
	    measureSlip = 0;
	}

	public float measureF;
	public float measureR;
	public float measureSlip;
	
	public boolean good;
    }
    
    // Основание анкера
    
    static public class OsItem extends Item {
	// тип материала (шифр)
	public int materialEng;
	/**
	 * Integer codes, presumably from the OS_MATERIAL table, though the code here does not check
	 * them against it; 0 when unset.
	 */
	public int materialRus;
	// расчитанное затвердение
	public int hardening;
	// расчитанное R
	public int expectedR;
	// анкер
	public int anchorD;
	public int anchorH;
	/**
	 * Like the other OsItem ints, this is saved and loaded as a decimal integer, so fractional
	 * values cannot be kept.
	 */
	public int crushedStoneSize;
	
	/**
	 * Item-level slip, written under the item's own SLIP tag, separate from the SLIP inside each
	 * STEP.
	 */
	public float measureSlip;

	// Стадии нагружения
	public OsStep[] steps;

	/**
	 * Every OS field starts at 0 and steps at null; the common fields come from Item.
	 */
	OsItem() {
	    super();
	    materialEng = 0;
	    materialRus = 0;
	    hardening = 0;
	    expectedR = 0;
	    anchorD = 0;
	    anchorH = 0;
	    crushedStoneSize = 0;
	    measureSlip = 0;
	    steps = null;
	}

    }

    // Список сеансов OS
    
    static public class OsList extends List {

	/**
	 * Holds the OS section; its items are OsItem instances made through createItem.
	 */
	OsList() {super();}
	

	// Работа с XML
	public void addToXml(Document document, Element parentNode) {
	    // Writes the OS element with one ITEM per session in the current list order.
	    parentNode.appendChild(document.createTextNode("\n"));
	    
	    Element listElement = document.createElement("OS");
	    parentNode.appendChild(listElement);
	    listElement.appendChild(document.createTextNode("\n"));
		
	    for (int i = 0, n = getCount(); i < n; i++) {
		Element element = document.createElement("ITEM");
		listElement.appendChild(element);
		element.appendChild(document.createTextNode("\n"));
		addItemToXml(document, element, i);
		listElement.appendChild(document.createTextNode("\n"));
	    }
		
	    parentNode.appendChild(document.createTextNode("\n"));
	}
	
	
	/**
	 * Writes the common fields through super, then the OS integers, then SLIP with the English
	 * 15-digit format, then an optional STEPS block with F, R, SLIP and GOOD per step.
	 */
	protected void addItemToXml(Document document, Element parentNode, int index) {
	    super.addItemToXml(document, parentNode, index);
	    OsItem item = (OsItem) getItem(index);
	    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
	    nf.setMaximumFractionDigits(15);
	    Element element = null;

	    element = document.createElement("MATERIAL_RUS");
	    element.appendChild(document.createTextNode("" + item.materialRus));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));
	    
	    element = document.createElement("MATERIAL_ENG");
	    element.appendChild(document.createTextNode("" + item.materialEng));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));

	    element = document.createElement("HARDENING");
	    element.appendChild(document.createTextNode("" + item.hardening));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));

	    element = document.createElement("EXPECTED_R");
	    element.appendChild(document.createTextNode("" + item.expectedR));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));

	    element = document.createElement("ANCHOR_D");
	    element.appendChild(document.createTextNode("" + item.anchorD));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));

	    element = document.createElement("ANCHOR_H");
	    element.appendChild(document.createTextNode("" + item.anchorH));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));

	    element = document.createElement("CRUSHED_STONE_SIZE");
	    element.appendChild(document.createTextNode("" + item.crushedStoneSize));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));

	    element = document.createElement("SLIP");
	    element.appendChild(document.createTextNode("" + nf.format(item.measureSlip)));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));


	    // Добавление сведений о стадиях нагружения
	    if (item.steps == null) return;
	    
	    // The block is built first and attached to parentNode only after all steps are added; with
	    // null steps the method returns early and writes no STEPS.
	    Element stepsElement = null;
	    stepsElement = document.createElement("STEPS");
	    stepsElement.appendChild(document.createTextNode("\n"));
	    for (int i = 0; i < item.steps.length; i++) {
		Element stepElement = null;
		stepElement = document.createElement("STEP");
		stepElement.appendChild(document.createTextNode("\n"));
		
		OsStep step = item.steps[i];
		
		Element subElement = null;
		
		subElement = document.createElement("F");
		subElement.appendChild(document.createTextNode(nf.format(step.measureF)));
		stepElement.appendChild(subElement);
		stepElement.appendChild(document.createTextNode("\n"));

		subElement = document.createElement("R");
		subElement.appendChild(document.createTextNode(nf.format(step.measureR)));
		stepElement.appendChild(subElement);
		stepElement.appendChild(document.createTextNode("\n"));

		subElement = document.createElement("SLIP");
		subElement.appendChild(document.createTextNode(nf.format(step.measureSlip)));
		stepElement.appendChild(subElement);
		stepElement.appendChild(document.createTextNode("\n"));

		subElement = document.createElement("GOOD");
		subElement.appendChild(document.createTextNode(step.good ? "true" : "false"));
		stepElement.appendChild(subElement);
		stepElement.appendChild(document.createTextNode("\n"));

		stepsElement.appendChild(stepElement);
		stepsElement.appendChild(document.createTextNode("\n"));
	    }
	    parentNode.appendChild(stepsElement);
	    parentNode.appendChild(document.createTextNode("\n"));
	}

	
	
	/**
	 * Item-level SLIP is handled here, while the F and R tags fall through to the base class. A
	 * malformed number leaves the previous value and does not stop the other fields of the item.
	 */
	protected void assignItemFromXml(Item item, Element element) {
	    OsItem osItem = (OsItem) item;
	    String tagName = element.getNodeName();
	    Text textNode = ((Text) element.getFirstChild());
	    if (textNode == null) return;
	    String textData = textNode.getData();
	    if (textData == null) return;
	    
	    try {
		if (tagName.equals("MATERIAL_RUS")) {
		    osItem.materialRus = Integer.parseInt(textData.trim());
		} else if (tagName.equals("MATERIAL_ENG")) {
		    osItem.materialEng = Integer.parseInt(textData.trim());
		} else if (tagName.equals("HARDENING")) {
		    osItem.hardening = Integer.parseInt(textData.trim());
		} else if (tagName.equals("EXPECTED_R")) {
		    osItem.expectedR = Integer.parseInt(textData.trim());
		} else if (tagName.equals("ANCHOR_D")) {
		    osItem.anchorD = Integer.parseInt(textData.trim());
		} else if (tagName.equals("ANCHOR_H")) {
		    osItem.anchorH = Integer.parseInt(textData.trim());
		} else if (tagName.equals("CRUSHED_STONE_SIZE")) {
		    osItem.crushedStoneSize = Integer.parseInt(textData.trim());
		} else if (tagName.equals("SLIP")) {
		    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
		    Number n = nf.parse(textData.trim());
		    osItem.measureSlip = n.floatValue();
		} else if (tagName.equals("STEPS")) {
		    osItem.steps = loadStepsFromXml(element);
		} else {
		    super.assignItemFromXml(item, element);
		}
	    } catch (Exception x) {
		// плевать мы хотели на все :-)
	    }
	}

	
	/**
	 * Turns STEP children into an OsStep array in file order; no STEP children gives null,
	 * matching the writer's rule of skipping null steps.
	 */
	private OsStep[] loadStepsFromXml(Element stepsElement) {
	    ArrayList list = new ArrayList();
	    OsStep[] result = null;
	    Node node;
	    Element element;
	    NodeList nodeList;
	    
	    nodeList = stepsElement.getChildNodes();
	    for (int i = 0, n = nodeList.getLength(); i < n; i++) {
		node = nodeList.item(i);
		if (!(node instanceof Element)) continue;
		element = (Element) node;
		if (element.getNodeName().equals("STEP"))
		    list.add(loadStepFromXml(element));
	    }
	    
	    int n = list.size();
	    if (n == 0) return null;
	    result = new OsStep[n];
	    for (int i = 0; i < n; i++) result[i] = (OsStep) list.get(i);
	    
	    return result;
	}
	
	
	/**
	 * Each element child of STEP is applied in turn, so if a tag is repeated the last one wins.
	 */
	private OsStep loadStepFromXml(Element stepElement) {
	    OsStep result = new OsStep();
	    NodeList nodeList = stepElement.getChildNodes();
	    int n = nodeList.getLength();
	    for (int i = 0; i < n; i++) {
		Node node = nodeList.item(i);
		if (!(node instanceof Element)) continue;
		assignStepFromXml(result, (Element) node);
	    }
	    return result;
	}
	
	
	/**
	 * Reads F, R and SLIP with the English locale and GOOD ignoring case. Unknown tags are
	 * ignored, and a value that does not parse leaves the field at its default.
	 */
	private void assignStepFromXml(OsStep step, Element element) {
	    String tagName = element.getNodeName();
	    Text textNode = ((Text) element.getFirstChild());
	    if (textNode == null) return;
	    String textData = textNode.getData();
	    if (textData == null) return;

	    try {
		if (tagName.equals("F")) {
		    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
		    Number n = nf.parse(textData.trim());
		    step.measureF = n.floatValue();
		} else if (tagName.equals("R")) {
		    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
		    Number n = nf.parse(textData.trim());
		    step.measureR = n.floatValue();
		} else if (tagName.equals("SLIP")) {
		    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
		    Number n = nf.parse(textData.trim());
		    step.measureSlip = n.floatValue();
		} else if (tagName.equals("GOOD")) {
		    step.good = textData.trim().equalsIgnoreCase("true");
		}
	    } catch (Exception x) {
		// плевать мы хотели на все :-)
	    }
	}

	
	/**
	 * Lets the base loader create OsItem objects for the OS section.
	 */
	protected Item createItem() {
	    return new OsItem();
	}

    }


    /**
     * One NK load stage: only a force value and the good flag, defaulting to 0 and true.
     */
    static public class NkStep {
	NkStep() {
	    good = true;
	    measureF = 0;
	}

	public float measureF;
	
	public boolean good;
    }
    
    // Сеанс NK
    
    static public class NkItem extends Item {
	// фиксатор (шифр)
	public int fastenerEng;
	/**
	 * Integer codes written as decimal text; they start at 0.
	 */
	public int fastenerRus;
	
	/**
	 * Saved under the ANCHOR_D tag, the same tag OsItem uses for its field of that name.
	 */
	public int anchorD;

	// Стадии нагружения
	public NkStep[] steps;

	/**
	 * Unlike the other session types, F starts as null here, so the base writer leaves out the F
	 * tag until a value is set.
	 */
	NkItem() {
	    super();
	    measureF = null;
	    fastenerEng = 0;
	    fastenerRus = 0;
	    anchorD = 0;
	    steps = null;
	}

    }

    // Список сеансов NK
    
    static public class NkList extends List {

	/**
	 * Holds the NK section; items come from createItem as NkItem.
	 */
	NkList() {super();}
	

	// Работа с XML
	public void addToXml(Document document, Element parentNode) {
	    // Writes the NK element, with a newline text node before each ITEM and after each one.
	    parentNode.appendChild(document.createTextNode("\n"));
	    
	    Element listElement = document.createElement("NK");
	    parentNode.appendChild(listElement);
	    listElement.appendChild(document.createTextNode("\n"));
		
	    for (int i = 0, n = getCount(); i < n; i++) {
		Element element = document.createElement("ITEM");
		listElement.appendChild(element);
		element.appendChild(document.createTextNode("\n"));
		addItemToXml(document, element, i);
		listElement.appendChild(document.createTextNode("\n"));
	    }
		
	    parentNode.appendChild(document.createTextNode("\n"));
	}
	
	
	/**
	 * The common fields come first through super, then the fastener codes, ANCHOR_D and, when
	 * steps is non-null, STEPS with F and GOOD per step.
	 */
	protected void addItemToXml(Document document, Element parentNode, int index) {
	    super.addItemToXml(document, parentNode, index);
	    NkItem item = (NkItem) getItem(index);
	    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
	    nf.setMaximumFractionDigits(15);
	    Element element = null;

	    element = document.createElement("FASTENER_RUS");
	    element.appendChild(document.createTextNode("" + item.fastenerRus));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));
	    
	    element = document.createElement("FASTENER_ENG");
	    element.appendChild(document.createTextNode("" + item.fastenerEng));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));

	    element = document.createElement("ANCHOR_D");
	    element.appendChild(document.createTextNode("" + item.anchorD));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));


	    // Добавление сведений о стадиях нагружения
	    if (item.steps == null) return;
	    
	    // Each STEP holds only F and GOOD, which is what assignStepFromXml reads back.
	    Element stepsElement = null;
	    stepsElement = document.createElement("STEPS");
	    stepsElement.appendChild(document.createTextNode("\n"));
	    for (int i = 0; i < item.steps.length; i++) {
		Element stepElement = null;
		stepElement = document.createElement("STEP");
		stepElement.appendChild(document.createTextNode("\n"));
		
		NkStep step = item.steps[i];
		
		Element subElement = null;
		
		subElement = document.createElement("F");
		subElement.appendChild(document.createTextNode(nf.format(step.measureF)));
		stepElement.appendChild(subElement);
		stepElement.appendChild(document.createTextNode("\n"));

		subElement = document.createElement("GOOD");
		subElement.appendChild(document.createTextNode(step.good ? "true" : "false"));
		stepElement.appendChild(subElement);
		stepElement.appendChild(document.createTextNode("\n"));

		stepsElement.appendChild(stepElement);
		stepsElement.appendChild(document.createTextNode("\n"));
	    }
	    parentNode.appendChild(stepsElement);
	    parentNode.appendChild(document.createTextNode("\n"));
	}

	
	
	/**
	 * Handles the NK tags and passes the rest, including the item-level F, to the base class,
	 * which sets measureF when an F tag is present.
	 */
	protected void assignItemFromXml(Item item, Element element) {
	    NkItem nkItem = (NkItem) item;
	    String tagName = element.getNodeName();
	    Text textNode = ((Text) element.getFirstChild());
	    if (textNode == null) return;
	    String textData = textNode.getData();
	    if (textData == null) return;
	    
	    try {
		if (tagName.equals("FASTENER_RUS")) {
		    nkItem.fastenerRus = Integer.parseInt(textData.trim());
		} else if (tagName.equals("FASTENER_ENG")) {
		    nkItem.fastenerEng = Integer.parseInt(textData.trim());
		} else if (tagName.equals("ANCHOR_D")) {
		    nkItem.anchorD = Integer.parseInt(textData.trim());
		} else if (tagName.equals("STEPS")) {
		    nkItem.steps = loadStepsFromXml(element);
		} else {
		    super.assignItemFromXml(item, element);
		}
	    } catch (Exception x) {
		// плевать мы хотели на все :-)
	    }
	}

	
	/**
	 * Collects STEP elements in order; returns null when none are found.
	 */
	private NkStep[] loadStepsFromXml(Element stepsElement) {
	    ArrayList list = new ArrayList();
	    NkStep[] result = null;
	    Node node;
	    Element element;
	    NodeList nodeList;
	    
	    nodeList = stepsElement.getChildNodes();
	    for (int i = 0, n = nodeList.getLength(); i < n; i++) {
		node = nodeList.item(i);
		if (!(node instanceof Element)) continue;
		element = (Element) node;
		if (element.getNodeName().equals("STEP"))
		    list.add(loadStepFromXml(element));
	    }
	    
	    int n = list.size();
	    if (n == 0) return null;
	    result = new NkStep[n];
	    for (int i = 0; i < n; i++) result[i] = (NkStep) list.get(i);
	    
	    return result;
	}
	
	
	/**
	 * Builds a step from NkStep defaults and applies each child element in turn.
	 */
	private NkStep loadStepFromXml(Element stepElement) {
	    NkStep result = new NkStep();
	    NodeList nodeList = stepElement.getChildNodes();
	    int n = nodeList.getLength();
	    for (int i = 0; i < n; i++) {
		Node node = nodeList.item(i);
		if (!(node instanceof Element)) continue;
		assignStepFromXml(result, (Element) node);
	    }
	    return result;
	}
	
	
	/**
	 * Parses F with the English locale and reads GOOD as true only for "true" in any case; other
	 * tags are ignored.
	 */
	private void assignStepFromXml(NkStep step, Element element) {
	    String tagName = element.getNodeName();
	    Text textNode = ((Text) element.getFirstChild());
	    if (textNode == null) return;
	    String textData = textNode.getData();
	    if (textData == null) return;

	    try {
		if (tagName.equals("F")) {
		    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
		    Number n = nf.parse(textData.trim());
		    step.measureF = n.floatValue();
		} else if (tagName.equals("GOOD")) {
		    step.good = textData.trim().equalsIgnoreCase("true");
		}
	    } catch (Exception x) {
		// плевать мы хотели на все :-)
	    }
	}

	
	/**
	 * Makes the base loader create NkItem objects.
	 */
	protected Item createItem() {
	    return new NkItem();
	}

    }

    
    
    // Элемент списка сеансов
    
    static public class Item implements Comparable {
	// дата
	public GregorianCalendar date;
	// номер при дате
	public int number;
	// точность измерения F
	public Float epsilon;
	// измеренные значения
	public Float measureF;
	/**
	 * F and R are boxed Floats, so null marks a value that is absent and is left out of the file;
	 * epsilon follows the same rule.
	 */
	public Float measureR;
	// Оценка со стороны пользователя
	public String comments;

	/**
	 * A new item has no date; the loader drops any item still without one, and compareTo, find and
	 * the writer all need a non-null date.
	 */
	Item() {
	    date = null;
	    number = 0;
	    epsilon = null;
	    // F starts at 0 (NkItem leaves it null until set), while null epsilon and measureR mean
	    // "not measured". The writer and the loader both keep this distinction.
	    measureF = new Float(0.0);
	    measureR = null;
	    comments = "";
	}
	
	/**
	 * Compares the date instants, so list order is chronological. Two items at the same instant
	 * compare 0 and keep their relative positions during sort, though the exchange sort does not
	 * always preserve that.
	 */
	public int compareTo(Object o) {
	    return date.getTime().compareTo(((Item) o).date.getTime());
	}
	
    }

    
    // Список сеансов
    
    static public class List {
	/**
	 * Raw list of Item objects. Subclasses reach it only through add, getItem and the other public
	 * methods, so every element must be an Item.
	 */
	private ArrayList list;
	
	/**
	 * Base container for session lists; subclasses change only the XML fields and the item type.
	 */
	List() {list=new ArrayList();}
	
	
	public int getCount() {return list.size();}
	
	public void add(Item item) {list.add(item);}

	public void remove(int index) {list.remove(index);}
	/**
	 * Removes the first element equal to obj; Item does not override equals, so this matches only
	 * that same object.
	 */
	public void remove(Object obj) {list.remove(obj);}
	
	public Item getItem(int index) {return (Item) list.get(index);}
	

	public void clear() {list.clear();}
	
	
	/**
	 * Swaps two entries in place; both indexes must be valid.
	 */
	public void exchange(int i, int j) {
	    Object o = list.get(i);
	    list.set(i, list.get(j));
	    list.set(j, o);
	}


	// двоичный поиск по дате
	public int find(GregorianCalendar calendar) {
	    // Binary search over dates, valid only after sort(). Dates are compared to the
	    // millisecond, and dates loaded from a file have no milliseconds, so an item with a
	    // sub-second time set in memory will not be found by an equal-second search.
	    int l = 0;
	    int r = getCount() - 1;
	    while (l <= r) {
		int m = (l + r) / 2;
		int j = getItem(m).date.getTime().compareTo(calendar.getTime());
		if (j == 0) return m;
		if (j < 0) l = m + 1;
		else r = m - 1;
	    }
	    return -1;
	}
	
	
	// сортировка обменом
	public void sort() {
	    // Exchange sort by date: each position i receives the earliest remaining item. It needs a
	    // non-null date on every item and costs O(n²) comparisons.
	    int i, j, n;
	    n = getCount();
	    for (i = 0; i < n - 1; i++)
		for (j = i + 1; j < n; j++)
		    if (getItem(i).compareTo(getItem(j)) > 0) exchange(i, j);
	}
	

	// работа с XML
	public void addToXml(Document document, Element parentNode) {
	}
	
	
	/**
	 * Writes the fields shared by all session types. DATE uses an English LONG date and MEDIUM
	 * time in the default time zone, which has no milliseconds, so a save and reload rounds each
	 * date down to whole seconds.
	 */
	protected void addItemToXml(Document document, Element parentNode, int index) {
	    Item item = getItem(index);
	    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
	    nf.setMaximumFractionDigits(15);
	    Element element = null;
	    

	    // This line throws NullPointerException for an item with no date, which aborts the whole
	    // save with an exception instead of a false return.
	    element = document.createElement("DATE");
	    element.appendChild(document.createTextNode(
		DateFormat.getDateTimeInstance(
		    DateFormat.LONG
		    , DateFormat.MEDIUM
		    , Locale.ENGLISH
		).format(item.date.getTime())
	    ));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));
	    
	    element = document.createElement("NUMBER");
	    element.appendChild(document.createTextNode("" + item.number));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));
	    
	    // EPSILON is written only when set, so reading a file without it keeps epsilon null.
	    if (item.epsilon != null) {
		element = document.createElement("EPSILON");
		element.appendChild(
		    document.createTextNode(
			nf.format(item.epsilon.floatValue())
		    )
		);
		parentNode.appendChild(element);
		parentNode.appendChild(document.createTextNode("\n"));
	    }
	    
	    // F is written only when set: NkPanel clears it when every step is marked bad.
	    if (item.measureF != null) {
		element = document.createElement("F");
		element.appendChild(
		    document.createTextNode(nf.format(item.measureF.floatValue()))
		);
		parentNode.appendChild(element);
		parentNode.appendChild(document.createTextNode("\n"));
	    }
	    
	    // R is left out when null; reading a file without R keeps measureR null.
	    if (item.measureR != null) {
		element = document.createElement("R");
		element.appendChild(
		    document.createTextNode(
			nf.format(item.measureR.floatValue())
		    )
		);
		parentNode.appendChild(element);
		parentNode.appendChild(document.createTextNode("\n"));
	    }

	    // COMMENTS is always written. An empty string gives an element with no text child, which
	    // reads back as the constructor's "".
	    element = document.createElement("COMMENTS");
	    element.appendChild(document.createTextNode(item.comments));
	    parentNode.appendChild(element);
	    parentNode.appendChild(document.createTextNode("\n"));
	    
	}
	
	
	/**
	 * Reads each ITEM child through loadItemFromXml, which may drop it. Items are appended in file
	 * order and are not sorted.
	 */
	public void loadFromXml(Element listElement) {
	    Element element;
	    NodeList list = listElement.getChildNodes();
	    for (int i = 0, n = list.getLength(); i < n; i++) {
		Node node = list.item(i);
		if (!(node instanceof Element)) continue;
		element = (Element) node;
		if (element.getNodeName().equals("ITEM"))
		    loadItemFromXml(element);
	    }
	}

	
	/**
	 * createItem gives a subclass its own item type, so the overridden assignItemFromXml can cast
	 * it. Child elements are applied in order, so a repeated tag keeps its last readable value.
	 */
	protected void loadItemFromXml(Element itemElement) {
	    NodeList list;
	    list = itemElement.getChildNodes();
	    int i, n = list.getLength();
	    Item item = createItem();
	    for (i = 0; i < n; i++) {
		Node node = list.item(i);
		if (!(node instanceof Element)) continue;
		assignItemFromXml(item, (Element) node);
	    }
	    // An item without a DATE that parses is dropped, which keeps the non-null date that sort,
	    // find and the writer depend on.
	    if (item.date != null) add(item);
	}
	
	
	/**
	 * Reads the common fields from the first text child of the element; unknown tags are ignored.
	 * A parse failure is swallowed, so a bad DATE leaves the date null and the item is later
	 * dropped.
	 */
	protected void assignItemFromXml(Item item, Element element) {
	    String tagName = element.getNodeName();
	    Text textNode = ((Text) element.getFirstChild());
	    if (textNode == null) return;
	    String textData = textNode.getData();
	    if (textData == null) return;
	    
	    try {
		// Parses with the same English LONG/MEDIUM pattern that addItemToXml writes, in the
		// default time zone, so a file read in another zone gives shifted instants.
		if (tagName.equals("DATE")) {
		    Date date = DateFormat.getDateTimeInstance(
			DateFormat.LONG
			, DateFormat.MEDIUM
			, Locale.ENGLISH
		    ).parse(textData.trim());
		    GregorianCalendar calendar = new GregorianCalendar();
		    calendar.setTime(date);
		    item.date = calendar;
		} else if (tagName.equals("NUMBER")) {
		    item.number = Integer.parseInt(textData.trim());
		} else if (tagName.equals("EPSILON")) {
		    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
		    Number n = nf.parse(textData.trim());
		    item.epsilon = new Float(n.floatValue());
		} else if (tagName.equals("F")) {
		    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
		    Number n = nf.parse(textData.trim());
		    item.measureF = new Float(n.floatValue());
		} else if (tagName.equals("R")) {
		    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
		    Number n = nf.parse(textData.trim());
		    item.measureR = new Float(n.floatValue());
		} else if (tagName.equals("COMMENTS")) {
		    if (textData != null)
			item.comments = textData;
		}
	    } catch (Exception x) {
		// плевать мы хотели на все :-)
	    }
	}


	/**
	 * Base factory for plain Item objects; each subclass overrides it so the items it loads have
	 * its own type.
	 */
	protected Item createItem() {
	    return new Item();
	}
	
    }
    

}
