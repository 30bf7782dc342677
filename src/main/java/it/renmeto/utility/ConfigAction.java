/*
 * Binds one configuration key to either a field or a one-argument method, and turns a text value
 * into a call on a target object. apply picks the path: a method gets its argument converted by
 * applyMethod, a List field gets the raw text appended, and any other field is converted and set
 * by applyProperty. Conversion takes the first matching branch among String, boolean, long, int,
 * double and Date. getTypeDescription walks the same order to label the expected value for the
 * help text that toString builds.
 */
package it.renmeto.utility;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

class ConfigAction {	
	
	/**
	 * Each constructor sets exactly one of method and field, and apply tests method first.
	 */
	public Method method;
	public Field field;
	
	/**
	 * Empty by default, which makes toString leave out the help suffix.
	 */
	public String sHelp = "";
	
	/**
	 * applyMethod and applyProperty try these three patterns from the longest to the shortest.
	 */
	private DateFormat formatter_date = new SimpleDateFormat("yyyy-MM-dd");
	private DateFormat formatter_time = new SimpleDateFormat("HH:mm:ss");
	private DateFormat formatter_time_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public ConfigAction(Field f) {
		field=f;
		method=null;		
	}
	
	public ConfigAction(Field f, String help) {
		field=f;
		sHelp=help;
		method=null;
	}
	
	public ConfigAction(Method m) throws IllegalAccessException {
		method=m;
		field=null;
		// Rejecting other arities lets applyMethod and getTypeDescription read
		// getParameterTypes()[0] without a length check; Configuration.addKey catches this
		// exception and marks itself invalid.
		if (method.getParameterTypes().length!=1)
			throw new IllegalAccessException("Method used for actions must accept exactly one parameter");
	}

	public ConfigAction(Method m, String help) throws IllegalAccessException {
		this(m);
		sHelp=help;
	}
	
	public void apply(String line, Object target) throws NoSuchFieldException, SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ParseException {
		if (method!=null)
			applyMethod(line,target);
		else if (List.class.isAssignableFrom(field.getType()))
			applyPropArray(line,target);
		else
			applyProperty(line,target);
	}
	
	private void applyMethod(String line, Object o) throws NoSuchFieldException, SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ParseException {
		Class<?> requestedParameters[] = method.getParameterTypes();		
		// Each branch tests whether the parameter type accepts the given class, so a parameter
		// declared as Object or CharSequence also lands here and gets the raw text; the next
		// branches match only primitive boolean, long, int and double, not their wrapper classes.
		if (requestedParameters[0].isAssignableFrom(String.class)) {
			method.invoke(o,line);
			return;
		} else if (requestedParameters[0].isAssignableFrom(boolean.class)) {
			// Only T, True, ON and 1, in any case, give true; any other text, including an empty
			// value, gives false without an error.
			boolean bparameter =
				line.equalsIgnoreCase("T") || 
				line.equalsIgnoreCase("True") || 
				line.equalsIgnoreCase("ON") || 
				line.equalsIgnoreCase("1");
			method.invoke(o,bparameter);
			return;
		} else if (requestedParameters[0].isAssignableFrom(long.class)) {
			// Text such as "12a" or an empty value makes the parse throw NumberFormatException,
			// which goes to the caller.
			long lparameter = Long.parseLong(line);
			method.invoke(o,lparameter);
			return;
		} else if (requestedParameters[0].isAssignableFrom(int.class)) {
			int iparameter = Integer.parseInt(line);
			method.invoke(o,iparameter);
			return;
		} else if (requestedParameters[0].isAssignableFrom(double.class)) {
			double lparameter = Double.parseDouble(line);
			method.invoke(o,lparameter);
			return;
		} else if (requestedParameters[0].isAssignableFrom(Date.class)) {
			Date dparameter;
			try {
				// For example "08:30:00" fails here at the ':' after the year field, then is
				// accepted by the time-only pattern.
				dparameter = formatter_time_date.parse(line);
				method.invoke(o,dparameter);
				return;
			} catch(ParseException e) {
				// Exception: go on				
			}
			
			try {
				dparameter = formatter_time.parse(line);
				method.invoke(o,dparameter);
				return;
			} catch(ParseException e) {
				// Exception: go on				
			}
			
			// A ParseException from this last attempt is not caught, so text that matches none of
			// the three patterns reaches the caller.
			dparameter = formatter_date.parse(line);
			method.invoke(o,dparameter);
			return;
		}
		throw new IllegalAccessException("Unrecognized type for configurable method parameter");
	}
	
	private void applyProperty(String line, Object o) throws NoSuchFieldException, SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ParseException {
		// Mirrors applyMethod branch for branch, but writes the converted value with Field.set
		// instead of invoking a method.
		if (field.getType().isAssignableFrom(String.class)) {
			field.set(o,line);
			return;
		} else if (field.getType().isAssignableFrom(boolean.class)) {
			boolean bparameter =
				line.equalsIgnoreCase("T") || 
				line.equalsIgnoreCase("True") || 
				line.equalsIgnoreCase("ON") || 
				line.equalsIgnoreCase("1");
			field.set(o,bparameter);
			return;
		} else if (field.getType().isAssignableFrom(long.class)) {
			long lparameter = Long.parseLong(line);
			field.set(o,lparameter);
			return;
		} else if (field.getType().isAssignableFrom(int.class)) {
			int iparameter = Integer.parseInt(line);
			field.set(o,iparameter);
			return;
		} else if (field.getType().isAssignableFrom(double.class)) {
			double lparameter = Double.parseDouble(line);
			field.set(o,lparameter);
			return;
		} else if (field.getType().isAssignableFrom(Date.class)) {
			Date dparameter;
			try {
				dparameter = formatter_time_date.parse(line);
				field.set(o,dparameter);
				return;
			} catch(ParseException e) {
				// Exception: go on				
			}
			
			try {
				dparameter = formatter_time.parse(line);
				field.set(o,dparameter);
				return;
			} catch(ParseException e) {
				// Exception: go on				
			}
			
			dparameter = formatter_date.parse(line);
			field.set(o,dparameter);
			return;
		}
		throw new IllegalAccessException("Unrecognized type for configurable property");
	}	

	/**
	 * Appends the raw text to the list already held by the field, so repeated lines for one key
	 * add up in order; a null field value makes this call throw.
	 */
	private void applyPropArray(String line, Object o) throws NoSuchFieldException, SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ParseException {
		((List<String>) field.get(o)).add(line);
	}	
	
	@Override
	public String toString() {
		String clClass = getTypeDescription();
		// An int field with help "port" gives "{int}", two tabs, then ";port".
		if (sHelp.length()>0)
			clClass+="\t\t;"+sHelp;
		return clClass;
	}	
	
	public String getHelpString() {
		return sHelp;
	}
	
	/**
	 * Uses the same branch order as apply, so the label matches the conversion actually used;
	 * double types are shown as {float}.
	 */
	public String getTypeDescription() {
		String clClass;
		if (method!=null) {
			Class<?> requestedParameters[] = method.getParameterTypes();		
			if (requestedParameters[0].isAssignableFrom(String.class))
				clClass="{string}";
			else if (requestedParameters[0].isAssignableFrom(boolean.class))
				clClass="{boolean}";
			else if (requestedParameters[0].isAssignableFrom(long.class))
				clClass="{long}";
			else if (requestedParameters[0].isAssignableFrom(int.class))
				clClass="{int}";
			else if (requestedParameters[0].isAssignableFrom(double.class))
				clClass="{float}";
			else if (requestedParameters[0].isAssignableFrom(Date.class))
				clClass="{date}";
			else
				clClass="{unknown}";
		} else if (List.class.isAssignableFrom(field.getType()))
			clClass="{one or more strings}";
		else if (field.getType().isAssignableFrom(String.class))
			clClass="{string}";
		else if (field.getType().isAssignableFrom(boolean.class))
			clClass="{boolean}";
		else if (field.getType().isAssignableFrom(long.class))
			clClass="{long}";
		else if (field.getType().isAssignableFrom(int.class))
			clClass="{int}";
		else if (field.getType().isAssignableFrom(double.class))
			clClass="{float}";
		else if (field.getType().isAssignableFrom(Date.class))
			clClass="{date}";
		else
			clClass="{unknown}";
		return clClass;
	}		
	
}
