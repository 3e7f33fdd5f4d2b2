/*
 * Holds a materials document, made of a language name, free comment text and a fixed-size list of
 * material names, and reads and writes it as XML. load clears all three parts, parses the file,
 * checks the root element name, then passes each LANGUAGE, COMMENTS and MATERIAL child element to
 * the matching part's loadFromXml. save builds a new DOM with the same root and has each part
 * append its own element through addToXml. Each part owns its fields, and both directions use the
 * same element names. The length of the material list is taken from Global.MATERIALS_COUNT.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

class Data {
   public static String RUSSIAN = "russian";
   public static String ENGLISH = "english";
   public static String DEFAULT_LANGUAGE = ENGLISH;
   /**
    * Used by the language selector to size its array of choices, so it must match the number of
    * language constants above.
    */
   public static int LANGUAGE_COUNT = 2;

   public Language language = new Language();
   public Comments comments = new Comments();
   public MaterialList materialList = new MaterialList();

   /**
    * Runs at the start of load, so values from an earlier file never leak into the next one.
    */
   public void clear() {
      language.clear();
      comments.clear();
      materialList.clear();
   }

   /**
    * Returns false on parser setup, I/O or parse failure, on a missing root element or on a wrong
    * root name; in those cases the parts are left cleared.
    */
   public boolean load(String fileName) {
      clear();
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = null;
      try {
         // Do not resolve external entities or DTDs from the loaded file
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         factory.setExpandEntityReferences(false);
         builder = factory.newDocumentBuilder();
      } catch (ParserConfigurationException e1) {
         return false;
      }
      Document document = null;
      try {
         document = builder.parse(new File(fileName));
      } catch (IOException e2) {
         return false;
      } catch (SAXException e3) {
         return false;
      }
      NodeList nodeList = document.getChildNodes();
      Element root = null;
      // The first element child is taken as the root, and comments or processing instructions
      // before it are skipped.
      for (int i = 0, count = nodeList.getLength(); i < count; i++) {
         Node node = nodeList.item(i);
         if (!(node instanceof Element)) {
            continue;
         } else {
            root = (Element)node;
            break;
         }
      }
      if (root == null) {
         return false;
      }
      if (!root.getNodeName().equals("ONYX-OS-1.0-MATERIALS")) {
         return false;
      }
      nodeList = root.getChildNodes();
      for (int i = 0, count = nodeList.getLength(); i < count; i++) {
         Node node = nodeList.item(i);
         if (!(node instanceof Element)) {
            continue;
         }
         Element element = (Element)node;
         String nodeName = element.getNodeName();
         // Repeated elements act differently: a later LANGUAGE replaces the name, a later COMMENTS
         // is appended to the text, and a later MATERIAL refills the list from slot 0.
         if (nodeName.equals("LANGUAGE")) {
            language.loadFromXml(element);
         }
         if (nodeName.equals("COMMENTS")) {
            comments.loadFromXml(element);
         }
         if (nodeName.equals("MATERIAL")) {
            materialList.loadFromXml(element);
         }
      }
      // The parts stay loaded even when this returns false, for example when LANGUAGE is missing
      // and the name remains empty.
      return language.name.equalsIgnoreCase(RUSSIAN) ||
                language.name.equalsIgnoreCase(ENGLISH);
   }

   /**
    * Writes the current in-memory values as they are, and does not clear or check them first.
    */
   public boolean save(String fileName) {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = null;
      try {
         builder = factory.newDocumentBuilder();
      } catch (ParserConfigurationException e) {
         return false;
      }
      Document document = builder.newDocument();
      Element root = document.createElement("ONYX-OS-1.0-MATERIALS");
      document.appendChild(root);
      language.addToXml(document, root);
      comments.addToXml(document, root);
      materialList.addToXml(document, root);

      // Output document to XML file
      try (FileOutputStream out = new FileOutputStream(fileName)) {
         // A transformer with default output properties copies the DOM unchanged, so the newline
         // text nodes added by the parts are the only line breaks in the file.
         TransformerFactory.newInstance().newTransformer()
               .transform(new DOMSource(document), new StreamResult(out));
         return true;
      } catch (IOException e) {
         return false;
      } catch (TransformerException e) {
         return false;
      }
   }

   public static class Language {
      public String name = "";

      public void clear() {
         name = "";
      }

      public void addToXml(Document document, Element element) {
         // The newline text nodes before and after the element put each section on its own line in
         // the saved file.
         element.appendChild(document.createTextNode("\n"));
         Element node = document.createElement("LANGUAGE");
         element.appendChild(node);
         node.appendChild(document.createTextNode(name));
         element.appendChild(document.createTextNode("\n"));
      }

      public void loadFromXml(Element element) {
         // Only the first child is read; an empty element has no child, and the name then keeps
         // its cleared value.
         Text textNode = (Text)element.getFirstChild();
         if(textNode != null) {
            if(textNode.getData() != null) {
               name = textNode.getData();
            }
         }
      }
   }

   public static class Comments {
      public String text = "";

      public void clear() {
         text = "";
      }

      public void addToXml(Document document, Element element) {
         element.appendChild(document.createTextNode("\n"));
         Element node = document.createElement("COMMENTS");
         element.appendChild(node);
         node.appendChild(document.createTextNode(text));
         element.appendChild(document.createTextNode("\n"));
      }

      public void loadFromXml(Element element) {
         Text textNode = (Text)element.getFirstChild();
         if(textNode != null) {
            if(textNode.getData() != null) {
               // Appends instead of replacing, so several COMMENTS elements join into one text;
               // load clears the text first.
               text += textNode.getData();
            }
         }
      }
   }

   public static class Material {
      public String name = "";

      public Material() {
      }

      public Material(String name) {
         this.name = name;
      }
   }

   public static class MaterialList {
      /**
       * Fixed length set at construction; every slot holds a Material object.
       */
      private Material[] items = null;


      public MaterialList() {
         items = new Material[Global.MATERIALS_COUNT];
         for(int i = items.length - 1; i >= 0; i--) {
            items[i] = new Material();
         }
      }

      public int getCount() {
         return items.length;
      }

      /**
       * An index outside 0 to getCount()-1 throws ArrayIndexOutOfBoundsException.
       */
      public Material getItem(int index) {
         return items[index];
      }

      public void setItem(int index, Material item) {
         items[index] = item;
      }

      /**
       * Puts new objects in each slot instead of resetting names, so references taken earlier from
       * getItem keep their old names.
       */
      public void clear() {
         for(int i = getCount() - 1; i >= 0; i--) {
            items[i] = new Material();
         }
      }

      /**
       * One ITEM is written per slot, including empty names, so a saved file always holds
       * getCount() items.
       */
      public void addToXml(Document document, Element element) {
         element.appendChild(document.createTextNode("\n"));
         Element node = document.createElement("MATERIAL");
         element.appendChild(node);
         node.appendChild(document.createTextNode("\n"));
         for(int i = 0, count = getCount(); i < count; i++) {
            Element n = document.createElement("ITEM");
            node.appendChild(n);
            n.appendChild(document.createTextNode(getItem(i).name));
            node.appendChild(document.createTextNode("\n"));
         }
         element.appendChild(document.createTextNode("\n"));
      }

      /**
       * Fills slots in document order, starting at 0 and skipping non-ITEM elements. With 8 ITEMs
       * and 6 slots, only the first 6 are used; with 4 ITEMs, slots 4 and 5 keep whatever they
       * held before.
       */
      public void loadFromXml(Element element) {
         NodeList nodeList = element.getChildNodes();
         int index = 0;
         for (int i = 0, count = nodeList.getLength(); i < count; i++) {
            Node node = nodeList.item(i);
            if (!(node instanceof Element)) {
               continue;
            }
            Element itemElement = (Element)node;
            if (!itemElement.getNodeName().equals("ITEM")) {
               continue;
            }
            Text textNode = (Text)itemElement.getFirstChild();
            String name = null;
            if(textNode != null) {
               name = textNode.getData();
            }
            // An empty ITEM has no text child, so it is stored as an empty name.
            if(name == null) {
               name = "";
            }
            setItem(index, new Material(name.trim()));
            index++;
            // Stops once every slot is filled, so extra ITEM elements are ignored.
            if(index == getCount()) {
               break;
            }
         }
      }
   }
}
