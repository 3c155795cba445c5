/*
 * Static string helpers that turn a few textual date layouts into a Date, look up the masking
 * replacement for a value, and read component and subcomponent names from an XML string. The date
 * parser splits its input into month, day, year and optional hour, minute and second fields, then
 * sets them on a Calendar. The other two methods read the MaskStrings list with the Global masking
 * flag, and a DOM parse.
 */
package oracle.rat.tfa.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.singletons.MaskStrings;
import oracle.rat.tfa.type.MaskString;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class StringUtil
{

  private static StringUtil instance;

  

  private StringUtil()
  {
  }

  public StringUtil getInstance()
  {
    if (instance == null)
      instance = new StringUtil();

    return instance;
  }
  
  /**
   * With no format, the layout is inferred from the separators in str.
   */
  public static Date getDateFromString(String str)
  {
    return getDateFromString(str,null);
  }

  /**
   * With format "YYYY-MM-DD HH:MI:SS.S", fields are cut at fixed positions. With no format, the
   * separators decide: dots first, then slashes with a colon time after a space, then slashes
   * alone. Fields are read as month, day, year, hour, minute, second. EmptyStackException signals
   * a missing month, day or year, or an unrecognised layout. Non-numeric fields make
   * Integer.parseInt throw NumberFormatException.
   */
  public static Date getDateFromString(String str, String format)
  {
    String[] specs = null;
    if(null!=format)
    {
      if(format.equals("YYYY-MM-DD HH:MI:SS.S"))
      {
        specs = new String[6];
        // Positions 5–6 hold the month, 8–9 the day, 0–3 the year, and 11–12, 14–15 and 17–18 the
        // time, so str needs at least 19 characters.
        specs[0] = str.substring(5,7);
        specs[1] = str.substring(8,10);
        specs[2] = str.substring(0,4);
        specs[3] = str.substring(11,13);
        specs[4] = str.substring(14,16);
        specs[5] = str.substring(17,19);
      }
      for(int i = 0 ; i < 6 ; i++)
      {
        Output.printTrace(i + "=" + specs[i], 3);
      }
    }
    else
    {
      if(str.contains("."))
      {
        // Checked first, so any dot decides the layout even when slashes or colons are also
        // present.
        specs = str.split("\\.");
      }
      else if (str.contains("/") && str.contains(":"))
      {
        // Only the first two space-separated parts are used. Without a space, date and time cannot
        // be separated and the call throws.
        String[] parts = str.split(" ");
        if(parts.length > 1)
        {
          String[] datePart = parts[0].trim().split("/");
          String[] timePart = parts[1].trim().split(":");
          // Date fields come first and time fields follow, so three date parts and three time
          // parts fill six slots.
          specs = new String[datePart.length + timePart.length];
          for(int i = 0; i < datePart.length ; i++)
          {
            specs[i] = datePart[i].trim();
          }
          for(int i = 0; i < timePart.length ; i++)
          {
            specs[i + datePart.length] = timePart[i].trim();
          }
        }
        else
        {
          throw new java.util.EmptyStackException();
        }
      }
      else if (str.contains("/"))
      {
        specs = str.split("/");
      }
      else
      {
        throw new java.util.EmptyStackException();
      }
    }
    
    int month;
    int day;
    int year;
    int h = 0, mi = 0, s = 0;
    
    
    Calendar cal = Calendar.getInstance();
    // An input such as "." splits into an empty array and reaches the NO MONTH FOUND branch.
    if(specs.length > 0){
      List<String> monthList = Arrays.asList("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec");
      // Three-letter English month abbreviations match case-sensitively and give 0–11 directly.
      // Numeric months are 1-based, so they are shifted down by one to Calendar's 0-based months.
      if(monthList.contains(specs[0]))
      {
        month = monthList.indexOf(specs[0]);
      }
      else
      {
        month = Integer.parseInt(specs[0]) - 1;
      }
      Output.printTrace("Setting Month to " + month, 3);
  
      if(specs.length > 1){
        day = Integer.parseInt(specs[1]);
        Output.printTrace("Setting Day to " + specs[1], 3);
      
        if(specs.length > 2){
          // Values of 30 and above are kept unchanged.
          year = Integer.parseInt(specs[2]);
              if (year < 30)
                { year = 2000 + year; } // two digit years below 30 are taken as 20xx
          if (specs.length > 3 && specs[3] != null)
          {
            Output.printTrace("Setting Hour to " + specs[3],
                                3);
            h = Integer.parseInt(specs[3]);
          }
          if (specs.length > 4 && specs[4] != null)
          {
            Output.printTrace("Setting Minute to " + specs[4],
                                3);
            mi = Integer.parseInt(specs[4]);
          }
          if (specs.length > 5 && specs[5] != null)
          {
            Output.printTrace("Setting Second to " + specs[5],
                                3);
            s = Integer.parseInt(specs[5]);
          }        
          // Calendar.getInstance starts from the current time, and only the six fields set here
          // replace it.
          cal.set(Calendar.MONTH, month);
          cal.set(Calendar.DAY_OF_MONTH, day);
          cal.set(Calendar.YEAR, year);
          cal.set(Calendar.HOUR_OF_DAY, h);
          cal.set(Calendar.MINUTE, mi);
          cal.set(Calendar.SECOND, s);
          
          Output.printTrace("Date after conversion - " + cal.getTime(),
                                3);
        
          return cal.getTime();
  
        }else{
          Output.printTrace("NO YEAR FOUND***",3);
          throw new java.util.EmptyStackException();
        }
  
      }else{
        Output.print("NO DAY FOUND***");
        throw new java.util.EmptyStackException();
      }
      
    }else{
      Output.print("NO MONTH FOUND***");
      throw new java.util.EmptyStackException();
    }

  }

  /**
   * Returns original unless masking is on and a mask entry's original matches it ignoring case;
   * the first such entry wins. A null or empty mask list leaves the value unchanged.
   */
  public static String getReplacementFor(String original)
  {
    String replacement;
    replacement = original;
    MaskStrings mask = MaskStrings.getInstance();
    // If masking is on and mask strings exist, return the replacement string
    if(Global.maskingOn )
    {
      Vector strings = mask.getMaskStrings();
      if(strings != null)
      {
        Iterator iterator = strings.iterator();
        do
        {
          if(!iterator.hasNext())
            break;
          MaskString maskString = (MaskString)iterator.next();
          if(original.equalsIgnoreCase(maskString.getOriginal()))
          {
            replacement = maskString.getReplacement();
            break;
          }
        } while(true);
      }
    }
    return replacement;
  }
  
  /**
   * Parsing the xmlString to get the list of components along with their subcomponents.
   */
  public static List<ComponentEntity> parseXmlString(String xmlString)
  {
    List<ComponentEntity> componentList = new ArrayList<ComponentEntity>();
    try
    {
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      dbFactory.setValidating(false);
      // Any DOCTYPE declaration makes parse throw, and the catch below then returns the still
      // empty list.
      dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document doc = dBuilder.parse(new InputSource(new StringReader(xmlString)));
      doc.getDocumentElement().normalize();
      // Matches component elements at any depth. The sub-components and subcomponent tags are
      // different names and are not picked up here.
      NodeList nList = doc.getElementsByTagName("component");
      Output.print("Length: "+nList.getLength());
      for (int i = 0; i < nList.getLength(); i++)
      {
        ComponentEntity component = new ComponentEntity();
        Node nNode = nList.item(i);
        if (nNode.getNodeType() == Node.ELEMENT_NODE)
        {
          Element eElement = (Element) nNode;
          Element name = (Element)eElement.getElementsByTagName("name").item(0);
          // The name is the first child node of the first name element. A component without one
          // makes this throw, which ends the whole parse.
          component.setComponent(name.getChildNodes().item(0).getNodeValue());
          NodeList subCompList = eElement.getElementsByTagName("sub-components");
          if(subCompList != null)
          {
            Element subComps = (Element)subCompList.item(0);
            if(subComps != null)
            {
              NodeList subComp = subComps.getElementsByTagName("subcomponent");
              if(subComp != null)
              {
                for(int j = 0; j< subComp.getLength();j++)
                {
                  Element subCom = (Element) subComp.item(j);
                  // Each subcomponent adds its name attribute and the value of its first child
                  // node.
                  component.addSubComponent(subCom.getAttribute("name"), subCom.getChildNodes().item(0).getNodeValue());
                }
              }
            }
          }
        }
        componentList.add(component);
      }
      
    }
    catch(Exception e)
    {
      // Any exception stops the loop, so components parsed before it stay in the returned list.
      Output.print("Exception in parsing xmlsttring: "+e.getMessage());
    }
    return componentList;
  }
  
}
