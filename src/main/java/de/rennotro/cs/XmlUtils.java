/*
 * Static helpers for XML documents held as W3C DOM trees: loading them from files, Android assets,
 * strings or bytes; reading attributes as ints, booleans and byte arrays; finding or appending
 * elements by tag name and "id"; matching MIDI mapping elements against incoming values; and
 * writing documents back to disk. The class keeps no state; chains run findElement to
 * findOrCreateElement to appendElementWithId to appendElement, and parseDocument to
 * parseDocumentBytes. Writing reaches javax.xml.transform only through reflection and returns
 * without writing on SDK levels below 8. exportDocument serializes to a temporary file first, then
 * re-reads it to add line breaks and tab indentation.
 */
package de.rennotro.cs;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlUtils {
	/**
	 * Parses with a default DocumentBuilder. Any failure, including IOException or
	 * ParserConfigurationException, leaves as the exception first thrown, not wrapped, so callers
	 * can catch SAXParseException itself.
	 */
	public static Document loadDocumentFromFile(File file) throws FileNotFoundException, SAXParseException
    {
    	Document doc = null;
    	DocumentBuilder docBuilder = null;
        try
        {
            docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            doc = docBuilder.parse(file);
        }
        catch (Throwable t)
        {
            // rethrow checked exceptions; the two declared are the ones callers report
            throw sneakyThrow(t);
        }
        return doc;
        
    }

    /**
     * Lookup only: passes create=false, so the result is null when no element matches.
     */
    public static Element findElement(Node primaryElement, String string, int nID) {
        Element element = findOrCreateElement(primaryElement, string, nID, false);
        return element;
    }

	/**
	 * Returns -1 when the attribute is missing (getAttribute gives "", which fails to parse), when
	 * it is not a number, or when element is null.
	 */
	public static int getIntAttribute(Element element, String name) {
		try{
			int radix = 10;
			// "0x" found anywhere selects hex, and the first two characters are then cut off:
			// "0x1F" gives 31, "12" gives 12.
			if(element.getAttribute(name).indexOf("0x") != -1)radix = 16;
			return Integer.valueOf(element.getAttribute(name).substring(radix == 16 ? 2 : 0), radix);
		}catch(Exception e){}
		return -1;
	}
	

	/**
	 * Accepts "0x" prefixed hex, "h" suffixed hex or plain decimal, case-insensitively: "0x10"
	 * gives 16, "1Fh" becomes "1fh" and gives 31, "42" gives 42. Returns -1 for a missing
	 * attribute or an unparsable value.
	 */
	public static int getHexOrSuffixIntAttribute(Element element, String name) {
		try	{
			if (element == null || name == null || !element.hasAttribute(name)) return -1;
			String attrStr = element.getAttribute(name).toLowerCase();
			int val = 0;
			if (attrStr.startsWith("0x")) {
				val = Integer.parseInt(attrStr.substring(2), 16);}
			else if (attrStr.endsWith("h"))
				val = Integer.parseInt(attrStr.substring(0, attrStr.length()-1),16);
			else
				val = Integer.parseInt(attrStr, 10);
			return val;
		}
		catch (NumberFormatException e)	{
			return -1;
		}
	}
	
	/**
	 * Boolean.valueOf is true only for "true" in any case; a missing attribute reads as "" and
	 * gives false.
	 */
	public static boolean getBooleanAttribute(Element element, String name){
		try{
			return Boolean.valueOf(element.getAttribute(name));
		}catch(Exception e){}
		return false;
	}
	
	public static Document loadDocumentFromAssets(Context c, String assetName)
	throws IOException, ParserConfigurationException, SAXException
	{
		// The buffer is sized by available() and filled by one read call. The bytes become a
		// String in the platform default charset before parsing.
		InputStream is = c.getAssets().open(assetName);
		
		//get the size of the file
		int size = is.available();
		byte[] buffer = new byte[size];
		
		//read the assets file into the buffer
		is.read(buffer);
		
		String file_str =  new String(buffer);
		
		Document xmlDoc = parseDocument(file_str);
		
		return xmlDoc;
	}
	
	public static Document parseDocument(String doc_string)
			throws IOException, ParserConfigurationException, SAXException
	{
		// getBytes uses the platform default charset.
		return parseDocumentBytes(doc_string.getBytes());
	}

    public static Document parseDocumentBytes(byte[] doc_bytes)
            throws IOException, ParserConfigurationException, SAXException
    {
        Document xmlDoc = null;

		//copy the string into the document builder
		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		
		ByteArrayInputStream isr = new ByteArrayInputStream(doc_bytes);
		
		// Because the parser gets a Reader, it takes the characters InputStreamReader decodes with
		// the default charset and does not use the encoding named in the XML declaration.
		xmlDoc = db.parse(new InputSource(new InputStreamReader(isr)));

        return xmlDoc;
    }

    /**
     * Returns the first element named string whose "id" equals nID, or the first with that name at
     * all when nID is -1. When nothing matches and create is true, it appends a new one; otherwise
     * it returns null.
     */
    public static Element findOrCreateElement(Node primaryElement,    String string,    int nID,    boolean create)
    {
      Element            returnElement = null;
      Element          currentElement = null;
      // getElementsByTagName searches descendants at any depth in document order, not only direct
      // children. primaryElement must be an Element for this cast.
      NodeList currentNodes = ((Element)primaryElement).getElementsByTagName(string);

      for ( int loop = 0; loop < currentNodes.getLength(); loop++ )
      {
        currentElement = (Element) currentNodes.item( loop );

        // Each element visited before a match must carry a numeric "id"; a missing one reads as
        // "", and Integer.valueOf then throws NumberFormatException out of this method.
        if ((nID == -1) || (Integer.valueOf(currentElement.getAttribute("id")).intValue() == nID) )
        {
          returnElement = currentElement;
          break;
        }
      }

      if ((returnElement == null) && create)
        returnElement = appendElementWithId(primaryElement, string, nID);

      return( returnElement );
    }

    public static Element appendElement(Document Doc, Node primaryElement,    String string)
    {
      // Doc must own primaryElement; under the DOM standard, appendChild rejects a node created by
      // another document.
      Element element = Doc.createElement(string);              

      primaryElement.appendChild(element);

      return(element);
    }

    public static Element appendElementWithId(Node primaryElement, String string, int id){
      Element element = appendElement(primaryElement.getOwnerDocument(), primaryElement, string );

      // -1 means "no id", so no id attribute is written.
      if ( id != -1 )
        element.setAttribute( "id", String.valueOf(id) );

      return( element );
    }
    
    public static byte[] getBytesAttribute( Element elem, String attrName){
    	// Parsing is left entirely to DebugLog.parseBytes.
    	return DebugLog.parseBytes(elem.getAttribute(attrName));
    }
    
    // When nested, every value after the first is split into 7 bit groups instead of bytes.
    public static byte[] getEncodedBytesAttribute( Element elem, String attrName, boolean nested){
    	byte[] bytes = null;
    	try {
    		// Two passes over the comma separated tokens: the first counts the output bytes, the
    		// second fills an array of exactly that size in the same order.
    		String[] byteStrings = elem.getAttribute(attrName).split(",");

            // An empty or missing attribute yields null, not an empty array.
            if (elem.getAttribute(attrName).length() == 0 || byteStrings.length == 0) {
                return null;
            }

    		int subByteCount = 0;
            for(int c=0; c<byteStrings.length;c++){
            	byteStrings[c] = byteStrings[c].trim();
            	
            	// "-1" stands for a single 0xFF byte rather than a number to encode.
            	if(byteStrings[c].equals("-1")){
            		subByteCount++;
            		continue;
            	}

                int radix = 10;
            	if( byteStrings[c].indexOf("0x")!= -1 ){
            		byteStrings[c] = byteStrings[c].substring(2);
            		radix = 16;
            	}

                // Any other negative value has no leading zero bits, so it takes 8 bytes, or 10
                // groups of 7 bits when nested.
                long value = Long.parseLong(byteStrings[c], radix);
            	// Zero still takes one output byte, written as 0x00 in the second pass.
            	if(value == 0){
            		subByteCount++;
            		continue;
            	}

                // Values are stored big-endian in the fewest units: 300 has 9 bits, so it takes 2
                // bytes (0x01, 0x2C), or 2 groups of 7 bits when nested and not first (0x02,
                // 0x2C).
                int numLeadingZeroes = Long.numberOfLeadingZeros(value);
                if (nested && c != 0) {
                    int numBits = 64 - numLeadingZeroes;
                    int numBytes = numBits / 7;
                    if (numBits % 7 != 0) numBytes++;
                    subByteCount += numBytes;
                } else {
                    int numBits = 64 - numLeadingZeroes;
                    int numBytes = numBits / 8;
                    if (numBits % 8 != 0) numBytes++;
                    subByteCount += numBytes;
                }

            	if(radix == 16){
                    // The prefix is put back so the second pass can detect the radix again.
                    byteStrings[c] = "0x" + byteStrings[c];
            	}
            }
            // From here on, subByteCount is the write index.
            bytes = new byte[subByteCount];
            subByteCount = 0;
            for(int c=0; c<byteStrings.length;c++){
            	if(byteStrings[c].equals("-1")){
            		bytes[subByteCount] = (byte)0xFF;
            		subByteCount++;
            		continue;
            	}

                int radix = 10;
            	if( byteStrings[c].indexOf("0x")!= -1 ){
            		byteStrings[c] = byteStrings[c].substring(2);
            		radix = 16;
            	}

            	long value = Long.parseLong(byteStrings[c], radix);
            	
            	int numBytes = 1;
            	if(value != 0) {
                    int numBits = 64 - Long.numberOfLeadingZeros(value);
                    if (nested && c != 0) {
                        numBytes = numBits / 7;
                        if (numBits % 7 != 0) numBytes++;
                    } else {
                        numBytes = numBits / 8;
                        if (numBits % 8 != 0) numBytes++;
                    }
            	}
                for(int b=numBytes-1; b>=0;b--){
                    if (nested && c != 0) {
                        // Each group keeps only its low 7 bits and no continuation flag is set.
                        // Nested "0x90,300" gives 0x90, 0x02, 0x2C.
                        bytes[subByteCount] = (byte) (0x7F & (value >> (b * 7)));
                    } else {
                        bytes[subByteCount] = (byte) (0xFF & (value >> (b * 8)));
                    }
            		subByteCount++;
            	}
            }
        } catch (Exception e){
        	// A parse error happens in the first pass, before allocation, so the method then
        	// returns null.
        	e.printStackTrace();
        }
        return bytes;
    }


    
	/**
	 * Returns element when its mapping matches: for plain MIDI, a status byte equal to off and, if
	 * vel is not negative, a second byte equal to vel. For NRPN or RPN, it matches a parameter
	 * number equal to off. Otherwise it returns null, and any exception also gives null.
	 */
	public static Element matchMidiElement(Element element, boolean nrpn, int off, int vel){
		try{
			if ((!nrpn && element.getAttribute("midi").length() == 0)
					||  (nrpn  &&  element.getAttribute("nrpn").length() == 0
						&& element.getAttribute("rpn").length() == 0))
				return null;
				
			if(!nrpn){
				// "midi_in" is preferred; "midi" is used when that yields null, though only "midi"
				// is checked for presence above.
				byte[] status_data = getBytesAttribute(element, "midi_in");
				if(status_data == null)
					status_data = getBytesAttribute(element, "midi");

				int statusVal = status_data[0] & 0xFF;
				// Status is compared unsigned (0x90 gives 144). Velocity is compared as a signed
				// byte, so vel is cast the same way.
				if(statusVal == off && (vel < 0 || status_data[1] == (byte)vel))
					return element;

				return null;
			}

			// "nrpn" is used when present, otherwise "rpn". Its second field is the parameter
			// number, or the high part when there are four or more fields.
			String attrName = "nrpn";
			if(element.getAttribute("nrpn").length() == 0)
				attrName =  "rpn";
			String[] addremAr = element.getAttribute(attrName).split(",");

			int radix = 10;
			if( addremAr[1].indexOf("0x")!= -1 ) radix = 16;
			int midiVal = Integer.parseInt(addremAr[1].substring(radix == 16 ? 2 : 0), radix);
			// With at least four fields and a second field of at most 255, the second and third
			// fields form a 14-bit number: "x,0x01,0x02,y" gives (1 << 7) | 2 = 130.
			if(midiVal <= 255 && addremAr.length >= 4){
				radix = 10;
				if( addremAr[2].indexOf("0x")!= -1 ) radix = 16;
				// combine both values into one 14 bit number
				int combined = Integer.parseInt(addremAr[2].substring(radix == 16 ? 2 : 0), radix) | (midiVal << 7);
				if(combined != off)
					return null;
			} else {
				if(midiVal != off)
					return null;
			}
		}catch(Exception e){
			return null;
		}
		return element;
	}

	/**
	 * Reads attrName with the same hex, "h" suffix or decimal rules as getHexOrSuffixIntAttribute.
	 * Returns defaultVal when elem or attrName is null, when neither attribute exists, or when the
	 * value does not parse.
	 */
	public static int getIntAttributeWithFallback( Element elem, String attrName, String fallbackAttrName, int defaultVal ){
        try {
            if (elem == null || attrName == null) {
                return defaultVal;
            }
            if(!elem.hasAttribute(attrName)){
                if(fallbackAttrName != null && elem.hasAttribute(fallbackAttrName)){
                    String useVal = elem.getAttribute(fallbackAttrName);
                    // The element is changed: the fallback attribute is renamed to attrName, so
                    // later reads and saves see only the new name, even if the value then fails to
                    // parse.
                    elem.removeAttribute(fallbackAttrName);
                    elem.setAttribute(attrName, useVal);
                } else {
                    return defaultVal;
                }
            }
            // Same parse as getHexOrSuffixIntAttribute, but a failure gives defaultVal, not -1.
            String attrStr = elem.getAttribute(attrName).toLowerCase();
            int val = -1;
            if (attrStr.startsWith("0x"))
                val = Integer.parseInt(attrStr.substring(2), 16);
            else if (attrStr.endsWith("h"))
                val = Integer.parseInt(attrStr.substring(0, attrStr.length()-1),16);
            else
                val = Integer.parseInt(attrStr, 10);
            return val;
        } catch (NumberFormatException e) {
            return defaultVal;
        }
	}
	
	/**
	 * Takes the first parentTag element anywhere in the document and returns its childTag
	 * descendants at any depth. A missing parent ends in an exception that is caught, so the
	 * result is null.
	 */
	public static NodeList getChildElements(Document doc, String parentTag, String childTag){
		try{
			return ((Element)doc.getElementsByTagName(parentTag).item(0)).getElementsByTagName(childTag);
		}catch(Exception e){return null;}
	}
	
	public static void saveDocumentByName(Document doc, String fileName)
			throws IOException{
		// ".xml" is appended only when it appears nowhere in the name, ignoring case, so
		// "a.XML.bak" is kept as it is.
		if(fileName.toLowerCase().indexOf(".xml") < 0)
			fileName += ".xml";
		File f = new File(fileName).getAbsoluteFile();
		// Missing parent directories are created before the file itself.
		if(f.getParentFile() == null || !f.getParentFile().exists())
			f.getParentFile().mkdirs();
		f.createNewFile();
		saveDocumentToFile(doc, f);
	}

    public static void saveDocumentToFile(Document doc, File file) throws IOException
    {
        try {
            // Below SDK 8 the method returns without writing or throwing.
            if (Build.VERSION.SDK_INT < 8) {
                return;
            }
            DebugLog.log( 5, "Saving to " + file.getAbsolutePath() );

            // the javax.xml.transform classes are accessed by reflection
            Class domSrcCl = Class.forName("javax.xml.transform.dom.DOMSource");
            // The second public constructor is taken and called with the document; the same index
            // is used below for StreamResult with the file.
            Constructor domSrcConst = domSrcCl.getConstructors()[1];
            final Object domSource = domSrcConst.newInstance(doc);

            Class streamRsltCl = Class.forName("javax.xml.transform.stream.StreamResult");
            Constructor streamRsltConst = streamRsltCl.getConstructors()[1];
            final Object streamResult = streamRsltConst.newInstance(file);

            Class tFactCl = Class.forName("javax.xml.transform.TransformerFactory");
            Method[] methods = tFactCl.getDeclaredMethods();
            Method newTransformerMethod = null;
            Object factory = null;
            // Keeps the first no-argument newTransformer method and invokes the static no-argument
            // newInstance to get the factory. The loop stops once both are found in either order.
            for(int c=0; c<methods.length; c++){
                Method m = methods[c];
                if(m.getName().equals("newTransformer") && m.getParameterTypes().length == 0 && newTransformerMethod == null){
                    newTransformerMethod = m;
                    if(factory != null) break;
                }
                if(m.getName().equals("newInstance") && m.getParameterTypes().length == 0){
                    factory = m.invoke(null);
                    if(newTransformerMethod != null) break;
                }
            }
            final Object transformer = newTransformerMethod.invoke(factory);

            Class tfcl = Class.forName("javax.xml.transform.Transformer");
            Method[] t_methods = tfcl.getDeclaredMethods();
            for(int c=0; c<t_methods.length; c++){
                Method m = t_methods[c];
                // The first declared method named "transform" is invoked with the source and
                // result, which writes the serialized XML to the file.
                if(m.getName().equals("transform")){
                    m.invoke(transformer, domSource, streamResult);
                    break;
                }
            }
        } catch (Exception e) {
            DebugLog.log( -1, e.toString() );
            if (e.getCause() != null)
                DebugLog.log( -1, e.getCause().toString() );
            e.printStackTrace();
            // Every failure, reflective or not, is logged and then rethrown as an IOException that
            // carries the cause.
            throw new IOException(e);
        }
    }

    /**
     * Serializes doc to "temp/ctmp.xml" under the app's external files directory. It then copies
     * that file byte by byte into the target, dropping control characters and breaking the line
     * after each '>' with tab indentation, and finally deletes the temporary file. Returns without
     * writing below SDK 8.
     */
    public static void exportDocument(Context mContext, Document doc, String fileName)
            throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException {
		if (Build.VERSION.SDK_INT < 8)
            return;

        DebugLog.log( 2, "Exporting to " + fileName );
		// Serialize the document
        if(fileName.toLowerCase().indexOf(".xml") < 0)
			fileName += ".xml";

        Class domSrcCl = Class.forName("javax.xml.transform.dom.DOMSource");

        Constructor domSrcConst = domSrcCl.getConstructors()[1];
        final Object domSource = domSrcConst.newInstance(doc);

        // The temporary file is always this same path, so it is overwritten on each export.
        File f = new File(mContext.getExternalFilesDir(null), "temp/ctmp.xml").getAbsoluteFile();
        if(f.getParentFile() == null || !f.getParentFile().exists())
            f.getParentFile().mkdirs();
        f.createNewFile();

        Class streamRsltCl = Class.forName("javax.xml.transform.stream.StreamResult");
        Constructor streamRsltConst = streamRsltCl.getConstructors()[1];
        final Object streamResult = streamRsltConst.newInstance(f);

        Class tFactCl = Class.forName("javax.xml.transform.TransformerFactory");

        Method[] methods = tFactCl.getDeclaredMethods();
        Method newTransformerMethod = null;
        Object factory = null;
        for(int c=0; c<methods.length; c++){
            Method m = methods[c];
            if(m.getName().equals("newTransformer") && m.getParameterTypes().length == 0 && newTransformerMethod == null){
                newTransformerMethod = m;
                if(factory != null) break;
            }
            if(m.getName().equals("newInstance") && m.getParameterTypes().length == 0){
                factory = m.invoke(null);
                if(newTransformerMethod != null) break;
            }
        }

        final Object transformer = newTransformerMethod.invoke(factory);

        Class tfcl = Class.forName("javax.xml.transform.Transformer");
        Method[] t_methods = tfcl.getDeclaredMethods();
        for(int c=0; c<t_methods.length; c++){
            Method m = t_methods[c];
            if(m.getName().equals("transform")){
                m.invoke(transformer, domSource, streamResult);
                break;
            }
        }

        // Format the result
        FileInputStream xmlFileIS = new FileInputStream(f);
        File outFile;
        // A name containing '/' is used as a path, resolved against the working directory when
        // relative. Otherwise the file goes into the external files directory.
        if(fileName.indexOf("/") != -1)
            outFile = new File(fileName).getAbsoluteFile();
        else
            outFile = new File(mContext.getExternalFilesDir(null), fileName).getAbsoluteFile();
        if(outFile.getParentFile() == null || !outFile.getParentFile().exists())
            outFile.getParentFile().mkdirs();

        outFile.createNewFile();
        FileOutputStream xmlFileOS = new FileOutputStream(outFile);

        int b = 0;
        StringBuffer formatted = new StringBuffer();
        int quoteCount = 0;
        int tagDepth = 0;
        byte prevByte = 0;
        while (true) {
            if (b == -1)
                break;
            b = xmlFileIS.read();
            if (b < 0)
                break;
            byte byteRead = (byte) b;
            // Control characters are dropped, so old line breaks and tabs vanish. byteRead is
            // signed: the bytes 0x80 to 0xFF of non-ASCII text are negative and are kept.
            if (byteRead >= 0 && byteRead  < 32)
                continue;
            // Inside a double-quoted attribute value, '<' and '/' do not change the depth.
            if (byteRead == '\"') // toggle quotation marks depth
                quoteCount = quoteCount == 0 ? 1 : 0;
            // Net depth effects: an opening tag adds 1; a self-closing tag adds 1 and takes 1
            // back; a closing tag adds 1 for '<' and takes 2 for the '/' right after it. In
            // "<a><b/></a>", the depth is 1 after "<a>", 1 after "<b/>" and 0 after "</a>".
            if (byteRead == '<' && quoteCount == 0) {
                tagDepth++;
            } else if (byteRead == '/' && quoteCount == 0) {
                tagDepth--;
                if (prevByte == '<')
                    tagDepth--;
            }
            formatted.append(new Character((char) b));
            // After each '>', a line break is written and then one tab per current depth.
            if (byteRead == '>') {
                formatted.append(new Character('\n'));
                formatted.append(new Character('\r'));

                for (int i = 0; i < tagDepth; i++)
                    formatted.append(new Character('\t'));
            }
            prevByte = byteRead;
        }
        // Each char holds one byte of the file, which ISO-8859-1 writes back unchanged.
        xmlFileOS.write(formatted.toString().getBytes("ISO-8859-1"));
        xmlFileOS.close();
        xmlFileIS.close();
        // The temporary copy is removed only after both streams are closed.
        f.delete();
    }

    /**
     * T is inferred as RuntimeException at the call site, and the cast is erased, so the original
     * throwable, checked or not, is thrown unchanged without being declared. Declaring a
     * RuntimeException return lets callers write "throw sneakyThrow(t)" so the compiler sees that
     * control ends there.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
