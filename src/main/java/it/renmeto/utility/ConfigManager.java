/*
 * Static front end that keeps one configuration source and forwards section and key lookups to the
 * loader chosen at init. init must run first: it records the source type and, for INI files or
 * properties, loads them and sets the initialized flag that the getters check. Lookups clean up
 * the section name with trim, then pass it to the loader for the current type. The XML and
 * database types throw both at init and at lookup.
 */
package it.renmeto.utility;

import java.util.Iterator;
import java.util.Properties;

public class ConfigManager {
	
	public static final int INI_FILE=0;
	public static final int XML_FILE=1;
	public static final int DB_TABLE=2;
	public static final int PROPS=3;
	
	private ConfigManager() {
	}
					
	private static int type;
	private static boolean initialized=false;

	public static void init(int type, String source) throws Exception {
		// The type is stored before the switch, so a failing or unsupported init still changes it
		// while initialized keeps its earlier value.
		ConfigManager.type=type;
		switch (type) {
			case INI_FILE:
				INILoader.initialize(source);
				initialized=true;
				break;
			case XML_FILE:
				throw new Exception("Not yet implemented! Sorry :-)");
			case DB_TABLE:
				throw new Exception("Not yet implemented! Sorry :-)");
			case PROPS: {
				PropertyLoader.initialize(source);
				initialized=true;
				break;
			}
			default:
				throw new Exception("This type of configuration is not supported!");
		}
	}

	public static void init(Properties props) throws Exception  {
		ConfigManager.type=PROPS;
		PropertyLoader.initialize(props);
		initialized=true;
	}
	
	public static String getStringProperty(String sezione, String variabile) throws Exception  {
		String retVal=null;

        // A section written as "[db]" is looked up as "db".
        sezione=trim(sezione);
        
		if (!initialized) 
			throw new Exception("Not yet initialized");

		switch (type) {
			case INI_FILE:
				try {
					retVal=INILoader.getStringProperty(sezione, variabile);
					if (retVal!=null)
						retVal=retVal.trim();
				} catch (Exception e) {
				}
				return retVal;
			case XML_FILE:
				throw new Exception("Not yet implemented! Sorry :-)");
			case DB_TABLE:
				throw new Exception("Not yet implemented! Sorry :-)");
			case PROPS: {
				try {
					retVal=PropertyLoader.getStringProperty(sezione, variabile);
					if (retVal!=null)
						retVal=retVal.trim();
				} catch (Exception e) {
				}
				return retVal;
			}
			default:
				throw new Exception("This type of configuration is not supported!");			
		}
	}

	public static String[] getStringProperties(String sezione, String variabile) throws Exception {

        sezione=trim(sezione);

		if (!initialized) throw new Exception("Not yet initialized");
		switch (type) {
			case INI_FILE:
				return INILoader.getStringProperties(sezione, variabile);
				
			case XML_FILE:
				throw new Exception("Not yet implemented! Sorry :-)");
							
			case DB_TABLE:
				throw new Exception("Not yet implemented! Sorry :-)");
				
			case PROPS:
				return PropertyLoader.getStringProperties(sezione, variabile);

			default:
				throw new Exception("This type of configuration is not supported!");
		}
	}
	
	public static boolean getBooleanProperty(String sezione, String variabile) throws Exception  {
		
		String retVal=getStringProperty(sezione, variabile);
		
		if (retVal==null)
			return false;
		
		// True values are ON, TRUE, YES, Y and T in any case; a missing key or any other text
		// gives false.
		retVal=retVal.trim().toUpperCase();
		
		return
			retVal.equalsIgnoreCase("ON") || 
			retVal.equalsIgnoreCase("TRUE") || 
			retVal.equalsIgnoreCase("YES") || 
			retVal.equalsIgnoreCase("Y") || 
			retVal.equalsIgnoreCase("T");
	}
	
    /**
     * Removes surrounding whitespace, then one pair of enclosing brackets: " [main] " becomes
     * "main".
     */
    public static String trim(String value) {
        value=value.trim();
        if (value.startsWith("[") && value.endsWith("]"))
            value=value.substring(1,value.length()-1);
        return value;
    }
	
    public static Iterator<String> getSectionProperties(String value) {
    	// Does not check initialized; for types other than INI file or properties it returns null.
    	switch(type) {
 			case INI_FILE:
				return INILoader.getSectionProperties(trim(value));			
 			case PROPS:
				return PropertyLoader.getSectionProperties(trim(value));			
			default:
				return null;
    	}
    }
}
