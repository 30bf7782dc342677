/*
 * Holds a sorted registry from configuration keys to ConfigAction entries, and applies "key=value"
 * text to a target object through them. Keys are registered with addKey; apply then splits each
 * line, looks up the action and lets it convert and store the value. Any failed registration or
 * application clears the validity flag, and nothing sets it back to true.
 */
package it.renmeto.utility;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

public class Configuration {
    
    /**
     * TreeMap keeps keys in natural string order, so toString lists them alphabetically;
     * registering a key again replaces its action.
     */
    private Map<String, ConfigAction> mActions;
    private boolean bValid=true;

    public Configuration() {mActions= new TreeMap<String, ConfigAction>();}
    
    public void addKey(String key, Field field) {
    	mActions.put(key, new ConfigAction(field));
    }

    public void addKey(String key, Field field, String help) {
    	mActions.put(key, new ConfigAction(field,help));
    }

    public void addKey(String key, Method method) {
    	try {
			// A method that does not take exactly one parameter is not registered; the error is
			// printed and the configuration is marked invalid.
			mActions.put(key, new ConfigAction(method));
		} catch (IllegalAccessException e) {
			bValid=false;
			System.out.println("ConfigAction error while setting the key "+key+": "+"\n"+
					e.toString());
		}
    }

    public void addKey(String key, Method method, String help) {
    	try {
			mActions.put(key, new ConfigAction(method, help));
		} catch (IllegalAccessException e) {
			bValid=false;
			System.out.println("ConfigAction error while setting the key "+key+": "+"\n"+
					e.toString());
		}
    }
    
    public boolean isValid() {
    	return bValid;
    }
    
    @Override
    public String toString() {
    	String clResult="";
    	for (String s:mActions.keySet()) {
    		clResult+=s+"="+mActions.get(s).toString()+"\n";
    	}
    	return clResult;
    }
    
    public void apply(Object target, String cmdLine) throws ConfigError {
    	// Limit 2 keeps later '=' in the value, so "url=a=b" gives key url and value "a=b". A line
    	// with no '=' yields one part and is applied with an empty value.
    	String[] parts = cmdLine.split("=",2);
    	try {
    		apply(target, parts[0], parts[1]);
    	} catch(ArrayIndexOutOfBoundsException e) {
    		apply(target, parts[0], "");
    	}
    }
    
    public void apply(Object target, String key, String parameter) throws ConfigError {
    	
    	ConfigAction action = mActions.get(key);
    	if (action!=null)
    		try {
				action.apply(parameter,target);
			} catch (Throwable e) {
				bValid=false;
				throw new ConfigError(e.toString());
			}
    	else {
    		bValid=false;
    		// Unknown keys carry warn gravity, so the line loop prints them and goes on.
    		throw new ConfigError(ConfigError.warn,"Unrecognized key \""+key+"\"");
    	}
    }

    /*
     * Each line has the form "key=value", where key is registered
     * as either a setter method or a field.
     * Unrecognized keys are only reported as warnings.
     */
	public void apply(Object target, String lines[]) throws ConfigError {
		for (int i=0; i<lines.length; i++)
			try {
				apply(target, lines[i]);
			} catch(ConfigError e) {				
				if (e.gravity==ConfigError.warn)
					System.err.print("Warning in configuration: "+e.toString()+"\n");
				else
					throw e;
			}
	}

}
