package obvetor.jsp.tagext;

import obvetor.server.JspBaseClass;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 
 * Sets bean properties from the request parameters.
 * 
 * It can set all properties in the bean, and a "checkbox" list can be passed so that unchecked
 * checkbox properties, missing from the request, are reset (set to false for booleans).
 * 
 * The value of a property is set only if a request parameter with the same name exists, otherwise the property is left untouched.
 * 
 * If the parameter value is "" the property is reset to an empty value.
 * 
 */

/**
 * Set Property in Bean tag
 */
public class SetProp extends TagSupport {

	String bean = null;
	String prop = null;
	String onError = null;
	java.lang.reflect.Method error = null;
	String checkBoxes = null;	// optional list of checkbox names separated by commas, that are reset if not passed in the request
	boolean stringNull = false;	// optional, if true empty string params sets the property to null
	
	static Class[] errorArgs =  { String.class, String.class, Exception.class } ;
	static Class[] valueOfArgs =  { String.class } ;
	
	public Locale locale = Locale.getDefault();
	static int[] dateFormatTypes = { DateFormat.FULL, DateFormat.LONG, DateFormat.MEDIUM, DateFormat.SHORT } ;
	
	int emptyIntVal = 0;	// the value for int, long and short properties if the string is "", usually 0, but can be something like -1
	
	public void setName(String s) { bean = s; }
	public String getName() { return bean; }
	public void setProperty(String s) { prop = s; }
	public String getProperty() { return prop; }

	public void setLocale(Locale l) { locale = l; }

	public void setOnError(String s) { onError = s; }
	public String getOnError() { return onError; }

	public void setStringNull(String s) { stringNull = (s != null) && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("on") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("1")); }
	public String getStringNull() { return stringNull ? "true" : "false"; }
	
	public void setCheckbox(String s) { checkBoxes = s.toLowerCase(); }
	public String getCheckbox() { return checkBoxes; }
	
	public void setEmptyInt(String s) { emptyIntVal = Integer.parseInt(s); }
	public String getEmptyInt() { return String.valueOf(emptyIntVal); }

	void setParams(Object o, String prop) throws JspTagException {

		ServletRequest req = pageContext.getRequest();
		String key, name, s;
		Method[] ms = o.getClass().getMethods();

		for(int i = 0; i < ms.length; ++i) {

			// consider only public methods called setName, where Name is not null and not empty
			// and one single parameter

			Method m = ms[i];

			if(!m.getDeclaringClass().equals(Object.class)) {

				if(Modifier.isPublic(m.getModifiers())) {

					String set = m.getName();
					if(set.length() > 3 && set.startsWith("set")) {

						Class[] cs = m.getParameterTypes();
						if(cs.length == 1) {
							
							name = new StringBuffer().append(Character.toLowerCase(set.charAt(3))).append(set.substring(4)).toString();
							if(prop.equals("*") || name.equalsIgnoreCase(prop)) {	// if prop is *, all params are set, otherwise the param name must be prop (ignoring case)
								
								if((s = req.getParameter(name)) == null) {				// if the request param exists, s its value
									key = name.toLowerCase();
									if(checkBoxes != null &&		// verify whether this param is a checkbox name with missing value in request
										((checkBoxes.equals(key) || checkBoxes.startsWith(new StringBuffer().append(key).append(",").toString()) || checkBoxes.endsWith(new StringBuffer().append(",").append(key).toString()) || checkBoxes.indexOf(new StringBuffer().append(",").append(key).append(",").toString()) != -1)))
										s = "";			// then reset the property (FALSE for booleans)
								}
								
								if(s != null) {
									if(s.equals("")) {
										resetParameter(name, m, o, cs[0]);
									} else {
										setParameter(req, name, m, o, cs[0], s);
									}
									if(!prop.equals("*"))
										return;
									// otherwise continue for all other properties
								}
							}
						}
					}
				}
			}
		}
	}

	// try to parse a date in the request locale, given any date or time format

	Date parseDate(String dateString) {

		for(int f = 0; f <= dateFormatTypes.length; ++f) {
			for(int g = 0; g <= dateFormatTypes.length; ++g) {
				DateFormat df = null;
				if(f < dateFormatTypes.length) {
					if(g < dateFormatTypes.length)
						df = DateFormat.getDateTimeInstance(dateFormatTypes[f], dateFormatTypes[g], locale);
					else
						df = DateFormat.getDateInstance(dateFormatTypes[f], locale);
				} else if(g < dateFormatTypes.length) {
					df = DateFormat.getTimeInstance(dateFormatTypes[g], locale);
				} else {
					continue;
				} 
				try {
					Date d = df.parse(dateString);
					if(d != null)
						return d;
				} catch(ParseException pe) {
				}
			}
		}
		return null;
	}

	void setParameter(ServletRequest req, String name, Method m, Object o, Class pc, String s) throws JspTagException {

		try {
			
			Object p = null;
			
			// now set the proper value, switching by parameter type
			
			if(pc.equals(Integer.class) || pc.equals(Integer.TYPE)) {				
				p = Integer.valueOf(s);
			} else if(pc.equals(Long.class) || pc.equals(Long.TYPE)) {
				p = Long.valueOf(s);
			} else if(pc.equals(Short.class) || pc.equals(Short.TYPE)) {
				p = Short.valueOf(s);
			} else if(pc.equals(Boolean.class) || pc.equals(Boolean.TYPE)) {
				if(s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on") || s.equalsIgnoreCase("1")) {
					p = Boolean.TRUE;
				} else if(s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("off") || s.equalsIgnoreCase("0")) {
					p = Boolean.FALSE;
				} else {
					throw new JspTagException(new StringBuffer().append("Invalid boolean value ").append(s).toString());
				}
			} else if(pc.equals(Byte.class) || pc.equals(Byte.TYPE)) {
				p = Byte.valueOf(s);
			} else if(pc.equals(Character.class) || pc.equals(Character.TYPE)) {
				p = new Character(s.charAt(0));
			} else if(pc.equals(Float.class) || pc.equals(Float.TYPE)) {
				p = Float.valueOf(s);
			} else if(pc.equals(Double.class) || pc.equals(Double.TYPE)) {
				p = Double.valueOf(s);
			} else if(pc.equals(String.class)) {
				p = s;
			} else if(pc.equals(BigDecimal.class)) {
				p = new BigDecimal(s);
			} else if(pc.equals(BigInteger.class)) {
				p = BigInteger.valueOf(Long.parseLong(s));
			} else if(pc.equals(Object.class)) {
				p = s;
			} else if(pc.equals(Date.class)) {
				if((p = parseDate(s)) == null)
					throw new JspTagException(new StringBuffer().append("Unknown Date Format: ").append(s).toString());
			} else if(pc.equals(Time.class)) {
				p = Time.valueOf(s);
			} else if(pc.equals(Timestamp.class)) {
				p = Timestamp.valueOf(s);
			} else if(pc.isArray() && pc.getComponentType().equals(String.class)) {
				p = req.getParameterValues(name);
			} else {	// catch-all to invoke pc.valueOf(String)
				try {
					Method mx = pc.getMethod("valueOf", valueOfArgs);
					if(!Modifier.isStatic(mx.getModifiers()))
						throw new JspTagException(new StringBuffer().append("Error calling ").append(m.getName()).append(": class \"").append(pc.getName()).append("\" does not have a static \"valueOf\" method").toString());
					p = mx.invoke(pc, s);
				} catch(NoSuchMethodException nsme) {
					throw new JspTagException(new StringBuffer().append("Error calling ").append(m.getName()).append(": class \"").append(pc.getName()).append("\" does not have a \"valueOf\" method").toString());
				}
			} 
			m.invoke(o, p);
			
		} catch(Exception e) {		// if param conversion fails, rethrow it or pass it to the onError method
			if(error == null) {
				if(e instanceof RuntimeException) {
					throw (RuntimeException) e;
				}
				if(e instanceof JspTagException) {
					throw (JspTagException) e;
				} else {
					throw new JspTagException(new StringBuffer().append("Exception: ").append(e.toString()).toString());
				}
			}

			try {
				error.invoke(pageContext.getPage(), new Object[] { name, s, e } );
			} catch(Exception ee) {
				throw new JspTagException(new StringBuffer().append("Error invoking ").append(onError).append(": ").append(ee.toString()).toString());
			}
		}		
	}
	
	void resetParameter(String name, Method m, Object o, Class pc) {

		try {
			
			Object p;
			
			// now set the proper value, switching by parameter type
			
			if(pc.equals(Integer.TYPE))			// int
				p = new Integer(emptyIntVal);
			else if(pc.equals(Long.TYPE))		// long
				p = new Long(emptyIntVal);
			else if(pc.equals(Short.TYPE))		// short
				p = new Short((short) emptyIntVal);
			else if(pc.equals(Boolean.TYPE))	// boolean
				p = Boolean.FALSE;
			else if(pc.equals(Byte.TYPE))		// byte
				p = new Byte((byte) 0);
			else if(pc.equals(Character.TYPE))	// char
				p = new Character((char) 0);
			else if(pc.equals(Float.TYPE))		// float
				p = new Float(0.0);				
			else if(pc.equals(Double.TYPE))		// double
				p = new Double(0.0);
			else if(pc.equals(String.class)) {
				p = stringNull ? null : "";
			} else {
				p = null;						// any other type is set to null
			}
			m.invoke(o, p);
			
		} catch(Exception e) {		// if the reset fails, rethrow it or pass it to the onError method
			if(error == null) {
				if(e instanceof RuntimeException) {
					throw (RuntimeException) e;
				}
				throw new Error(new StringBuffer().append("Exception: ").append(e.toString()).toString());
			}

			try {
				error.invoke(pageContext.getPage(), new Object[] { name, "", e } );
			} catch(Exception ee) {
				throw new Error(new StringBuffer().append("Error invoking ").append(onError).append(": ").append(ee.toString()).toString());
			}
		}		
	}
	
	public int doStartTag() throws JspTagException {

		if(!(pageContext.getPage() instanceof JspBaseClass))
			return SKIP_BODY;

		// find the bean
		Object o = pageContext.findAttribute(bean);
		if(o == null)
			throw new JspTagException(new StringBuffer().append("Bean \"").append(bean).append("\" not found in page").toString());

		// check for onError definition
		if(onError != null) {

			int x = onError.lastIndexOf('.');
			if(x == -1) {
				try {
					Class pc = pageContext.getPage().getClass();
					error = pc.getMethod(onError, errorArgs);
				} catch(Exception e) {
					throw new JspTagException(new StringBuffer().append("Method \"").append(onError).append("(String,String,Exception)\" not found in JSP page").toString());
				}
			} else {
				try {
					Class c = Class.forName(onError.substring(0, x));
					error = c.getMethod(onError.substring(x + 1), errorArgs);
					int mod = error.getModifiers();
					if(!Modifier.isPublic(mod) || !Modifier.isStatic(mod)) {
						throw new JspTagException(new StringBuffer().append("Method \"").append(onError).append("\" must be declared \"public static\" (if not defined in the JSP page itself)").toString());        			
					}
				} catch(ClassNotFoundException e) {
					throw new JspTagException(e.toString());
				} catch(Exception e) {
					throw new JspTagException(new StringBuffer().append("Could not access method \"").append(onError).append("(String,String,Exception)\": ").append(e.toString()).toString());
				}
			}
		}		

		// get the request locale for date formatting and parsing

		locale = pageContext.getRequest().getLocale();

		setParams(o, prop);

		return SKIP_BODY;
	}

}
