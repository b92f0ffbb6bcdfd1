/*
 * Checks the entity bean settings held by a Finishup frame and the column table in tf, then writes
 * the bean's Java sources, a META-INF/ejb-jar.xml descriptor and a build.cmd script into one
 * output directory. validate reports the first problem in a Message dialog and returns false, and
 * it can create a missing directory after a yes/no prompt. generate copies the bean name, package
 * and directory into fields and settles the primary key class name before it calls any file
 * writer, because every writer reads those fields and walks tf.columns, skipping excluded columns.
 * Main.ejbVersion of at least 200 selects abstract accessors, and lower values select concrete
 * fields. generate ends the process once ENTER is read.
 */
package obvetor.ejbtools.EntityBeanWizard;

import obvetor.ejbtools.Message;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Vector;

public class Generator
	{
	/**
	 * Column table passed to the constructor; nColumns bounds every loop over columns.
	 */
	TableFrame tf;
	/**
	 * beanName, packageName, dir and pKeyClassName stay null until generate assigns them, so the
	 * generate* writers must only run after that.
	 */
	String beanName;
	String packageName;
	File dir;
	String pKeyClassName;
	
	public Generator(TableFrame tf)
		{
		this.tf = tf;
		}

/**
 * Runs its checks in order and stops at the first failure, showing one dialog for it; it reads
 * only from finishup and tf and leaves this object's fields unset.
 */
public boolean validate(Finishup finishup)
	{
	boolean foundPrimaryKey = false;
	
	// Any non-excluded primary-key column is enough, so the loop breaks at the first one; a key
	// marked only on excluded columns counts as missing.
	for (int i=0; i < tf.nColumns; i++)
		{
		TableColumn col = tf.columns[i];
		
		if (col.exclude())
			continue;
		
		if (col.isPrimaryKey())
			{
			foundPrimaryKey = true;
			break;
			}
		}
	
	if (!foundPrimaryKey)
		{
		(new Message (
			finishup, "Primary Key missing",
			"At least one property must be specified as a \"Primary Key\""
			)).setVisible(true);
			
		return false;
		}
	
	// The empty checks must come before checkValidName, which reads charAt(0) and would throw on
	// an empty string.
	if (!checkEmpty (finishup, finishup.getBeanName(), "Bean Name"))
		return false;
		
	if (!checkEmpty (finishup, finishup.getPackageName(), "Package Name"))
		return false;
		
	if (!checkEmpty (finishup, finishup.getDirectory(), "Directory"))
		return false;
		
	// Bean names allow no dots, while package names allow dot-separated parts, e.g. "com.shop"
	// passes as a package but not as a bean name.
	if (!checkValidName (finishup.getBeanName(), "Bean name", false))
		return false;
		
	if (!checkValidName (finishup.getPackageName(), "Package Name", 
			true))
		return false;
	
	if (finishup.getBeanName().equals (finishup.getPackageName()))
		{
		(new Message (finishup, "Matching name", 
			"Package name and bean names are the same; " +
			"will generate Java compilation errors")).setVisible(true);
		return false;
		}
		
	// Local variable that shadows the dir field; generate builds its own File from the same
	// directory text.
	File dir = new File (finishup.getDirectory());
		
	if (!dir.exists())
		{
		Message m = new Message (finishup, "Directory does not exist",
			"Directory \"" + dir.getAbsolutePath() + 
			"\" does not exist, create?");
		m.setYesNo ();
		m.setVisible (true);
		
		// Declining the prompt aborts validation without creating anything.
		if (!m.getOk())
			return false;
			
		// mkdirs also creates missing parent directories and returns false if any level cannot be
		// made.
		if (!dir.mkdirs())
			{
			(new Message (finishup, "Could not create directory",
				"Could not create directory \"" + 
				dir.getAbsolutePath() + "\"")).setVisible(true);
			return false;
			}
		}
		
	// Catches a path that exists but names a regular file, since exists() alone passed it.
	if (!dir.isDirectory())
		{
		(new Message (finishup,
			"Could not create directory", dir.getAbsolutePath() +
				" is not a directory")).setVisible(true);
		return false;
		}
	
	return true;
	}
	
/**
 * A null or zero-length value fails; a value of only spaces passes.
 */
boolean checkEmpty (Frame parent, String val, String desc)
	{
	if (val == null || val.equals (""))
		{
		(new Message (
			parent, "Missing parameter",
			"Please specify a " + desc
			)).setVisible(true);
			
		return false;
		}
		
	return true;
	}
	
/**
 * Accepts a Java identifier, or with subNameAllowed a dot-separated chain of them; val must be
 * non-empty, which validate ensures by calling checkEmpty first.
 */
boolean checkValidName (String val, String desc, boolean subNameAllowed)
	{
	if (!Character.isJavaIdentifierStart (val.charAt(0)))
		{
		(new Message (tf, "Invalid name",
			desc + " is not a valid Java identifier: \"" +
				val + "\"")).setVisible (true);
		return false;
		}
	
	// After a '.' (when allowed) the next character must start a new identifier
	boolean expectStart = true;
	
	// Traced on "com.shop": 'c' passes as a start, "om" as parts, '.' sets expectStart, 's' passes
	// as a start, and the loop ends with expectStart false. "com..shop" fails at the second dot,
	// because a dot cannot start an identifier.
	for (int i=0; i < val.length(); i++)
		{
		char c = val.charAt(i);
		
		if (expectStart)
			{
			expectStart = false;
			if (!Character.isJavaIdentifierStart(c))
				{
				(new Message (tf, "Invalid name",
					desc + " is not a valid Java identifier: \"" +
						val + "\"")).setVisible (true);
				return false;
				}
			continue;
			}
		
		// With subNameAllowed false a dot reaches the isJavaIdentifierPart test and fails there,
		// because '.' is not an identifier part.
		if (subNameAllowed && c == '.')
			{
			expectStart = true;
			continue;
			}
			
		if (Character.isJavaIdentifierPart (c))
			continue;
			
		(new Message (tf, "Invalid name",
			desc + " is not a valid Java identifier: \"" +
				val + "\"")).setVisible (true);
		return false;
		}
		

	// A trailing dot, as in "com.", leaves expectStart true and is rejected here.
	if (expectStart)
		{
		(new Message (tf, "Invalid name",
			desc + " is not a valid Java identifier: \"" +
				val + "\"")).setVisible (true);
		return false;
		}

	return true;
	}

/**
 * Changes only the first character, e.g. "price" becomes "Price"; an empty string throws
 * StringIndexOutOfBoundsException from charAt.
 */
String firstUpper (String s)
	{
	return Character.toUpperCase (s.charAt(0)) + s.substring (1);
	}
	
String firstLower (String s)
	{
	return Character.toLowerCase (s.charAt(0)) + s.substring (1);
	}
	
/**
 * Prints the typed parameter list for every non-excluded column, which create, ejbCreate and
 * ejbPostCreate share so their signatures match. The caller prints the opening and closing
 * parentheses. Traced with columns int id and String name: newline and indent plus tab, "int id,",
 * newline and indent plus tab, "String name", then a final newline and indent plus tab before the
 * caller's ")". A single column gives "int id " on one line, and zero columns print nothing.
 */
void generateArglist (PrintWriter out, String indent)
	{
	int nUsed = 0;
	for (int i=0; i < tf.nColumns; i++)
		if (!tf.columns[i].exclude())
			nUsed ++;
	
	int printed = 0;
		
	if (nUsed > 1)	
		{
		out.println();
		out.print (indent + "\t");
		}

	for (int i=0; i < tf.nColumns; i++)
		{
		TableColumn col = tf.columns[i];
		
		if (col.exclude())
			continue;
		
		out.print (col.propType.getSelectedItem());
		out.print (" ");
		String propertyName = firstLower (col.propertyName.getText());
		out.print (propertyName);
		
		// The comma goes after every parameter but the last, which is found by counting, because
		// excluded columns make the array index useless for that.
		if (printed < nUsed-1)
			out.print (",");
			
		printed ++;
			
		if (nUsed > 1)	
			{
			out.println();
			out.print (indent + "\t");
			}
		}
		
	// Pads a lone parameter so the output reads "( int id )".
	if (nUsed == 1)
		out.print (" ");
	}

	
/**
 * Writes the remote interface file, named after the bean itself; FileOutputStream replaces any
 * existing file of that name.
 */
File generateRemoteClass ()
	throws IOException
	{
	String javaName = beanName;
	
	File javaFile = new File (dir, javaName + ".java");
	
	PrintWriter out = new PrintWriter (new FileOutputStream (javaFile));
	
	out.println ("package " + packageName + ";");
	out.println ("// File generated by Acme Labs' Blazix entity bean wizard");
	out.println ("// " + new Date());
	out.println ();
	out.println ("// Remote interface for entity bean \"" + beanName + "\"");
	
	out.println ();
	out.println ();
	out.println ("import javax.ejb.*;");
	out.println ("import java.rmi.*;");
	out.println ();
	out.println ("public interface " + javaName + 
		" extends javax.ejb.EJBObject {");
	
	for (int i=0; i < tf.nColumns; i++)
		{
		TableColumn col = tf.columns[i];
		
		if (col.exclude())
			continue;
			
		out.print ("\t");
		
		String type = col.propType.getSelectedItem();
		out.print (type);
		out.print (" get");
		String propertyName = col.propertyName.getText();
		String propertyNameUp = firstUpper (propertyName);
		out.print (propertyNameUp);
		out.println ("() throws java.rmi.RemoteException;");
		
		// At ejbVersion 200 or more every property gets a setter; below that only columns whose
		// includeSetter box is checked get one. The parameter name is the property text exactly as
		// typed, not lowercased.
		if ((Main.ejbVersion >= 200) || col.includeSetter.getState())
			{
			out.print ("\t");
			out.print ("void set"); out.print (propertyNameUp);
			out.print ("( "); out.print (type);
			out.print (" "); out.print ( propertyName);
			out.println (" ) throws java.rmi.RemoteException;");
			}
		}
		
	out.println ("\t// TBD:  Add any additional remote method interfaces");			
	out.println ("\t//");			
	
	out.println();
	out.println ("}");
		
	out.close();
		
	return javaFile;
	}
	
/**
 * Writes the home interface: one create method built from the shared argument list,
 * findByPrimaryKey taking pKeyClassName, and one Collection finder for each finder entry on each
 * non-excluded column.
 */
File generateHomeClass ()
	throws IOException
	{
	String javaName = beanName + "Home";
	
	File javaFile = new File (dir, javaName + ".java");
	
	PrintWriter out = new PrintWriter (new FileOutputStream (javaFile));
	
	out.println ("package " + packageName + ";");
	out.println ("// File generated by Acme Labs' Blazix entity bean wizard");
	out.println ("// " + new Date());
	out.println ();
	out.println ("// Home interface for entity bean \"" + beanName + "\"");
	
	out.println ();
	out.println ();
	out.println ("import javax.ejb.*;");
	out.println ("import java.rmi.*;");
	out.println ("import java.util.*;");
	out.println ();
	out.println ("public interface " + javaName + 
		" extends javax.ejb.EJBHome {");
		
	out.print ("\t" + beanName + " create(");
	
	generateArglist (out, "\t\t");
	
	out.println ( ") throws javax.ejb.CreateException, java.rmi.RemoteException;");
	
		
	out.println ();
	out.print ("\t" + beanName + " findByPrimaryKey( ");
	out.print (pKeyClassName);
	out.println (" pkey ) throws javax.ejb.FinderException, java.rmi.RemoteException;");
	out.println ();

	// The explanatory comment block is printed at most once, and only if some column has finders.
	boolean printedHeader = false;
		
	for (int i=0; i < tf.nColumns; i++)
		{
		TableColumn col = tf.columns[i];
		
		if (col.exclude())
			continue;
			
		Vector finderList = col.finderList;
	
		if (finderList == null || finderList.size() == 0)
			continue;
			
		if (!printedHeader)
			{
			printedHeader = true;
			
			out.println();
			out.println ("// TBD:  Return type of finder methods");			
			out.println ("//       may be changed to retrieve only one bean");			
			out.println ("//       Add any additional necessary finder methods.");			
			out.println ("//");			
			out.println ();
			}
			
		// Each entry is appended to the capitalized property name, e.g. property "age" with entry
		// "Equals" gives findAgeEquals( int age ).
		for (int j=0; j < finderList.size(); j++)
			{
			String type = col.propType.getSelectedItem();
			String propertyName = col.propertyName.getText();
			
			out.print ("\tjava.util.Collection find");
			out.print (firstUpper (propertyName));
			out.print ((String) finderList.elementAt(j));
			out.print ("( ");
			
			// Only "Between" gets two parameters, suffixed 1 and 2, e.g. findAgeBetween( int age1,
			// int age2 ).
			if ("Between".equals (finderList.elementAt (j)))
				{
				out.print (type);
				out.print (" ");
				out.print (firstLower (propertyName));
				out.print ("1, ");
				out.print (type);
				out.print (" ");
				out.print (firstLower (propertyName));
				out.print ("2");
				}
			else
				{
				out.print (type);
				out.print (" ");
				out.print (firstLower (propertyName));
				}
			
			out.println (" ) throws javax.ejb.FinderException, java.rmi.RemoteException;");
			}
		}
	
	out.println ();
	out.println ("}");
			
	out.close();
		
	return javaFile;
	}
	
/**
 * Gives the initializer for a generated field of the named type; any type not listed, such as
 * String, gets null.
 */
String defaultValue (String type)
	{
	if (type.equals ("int") || type.equals ("byte"))
		return "0";
	else if (type.equals ("short"))
		return "(short) 0";
	else if (type.equals ("long"))
		return "0L";
	else if (type.equals ("float"))
		return "0.0F";
	else if (type.equals ("double"))
		return "0.0F";
	else if (type.equals ("char"))
		return "'\0'";
	else if (type.equals ("boolean"))
		return "false";
	else
		return "null";
	}
	
/**
 * Maps primitive type names to their wrapper classes, e.g. "int" gives java.lang.Integer, and
 * returns any other name unchanged. A class name is needed because the generated ejbCreate returns
 * null as this type, which would not compile with a primitive.
 */
String getPrimaryKeyClass (String type)
	{
	if (type.equals ("int"))
		return "java.lang.Integer";
	else if (type.equals ("short"))
		return "java.lang.Short";
	else if (type.equals ("byte"))
		return "java.lang.Byte";
	else if (type.equals ("long"))
		return "java.lang.Long";
	else if (type.equals ("float"))
		return "java.lang.Float";
	else if (type.equals ("double"))
		return "java.lang.Double";
	else if (type.equals ("char"))
		return "java.lang.Character";
	else if (type.equals ("boolean"))
		return "java.lang.Boolean";
	else
		return type;
	}

	
/**
 * Writes the bean implementation class, whose shape depends on Main.ejbVersion.
 */
File generateBeanClass ()
	throws IOException
	{
	String javaName = beanName + "Bean";
	
	File javaFile = new File (dir, javaName + ".java");
	
	PrintWriter out = new PrintWriter (new FileOutputStream (javaFile));
	
	out.println ("package " + packageName + ";");
	out.println ("// File generated by Acme Labs' Blazix entity bean wizard");
	out.println ("// " + new Date());
	out.println ();
	out.println ("// Bean class for entity bean \"" + beanName + "\"");
	
	out.println ();
	out.println ();
	out.println ("import javax.ejb.*;");
	out.println ("import javax.naming.*;");
	out.println ("import java.rmi.*;");
	out.println ();
	
	// At 200 or more the class is abstract, since its accessors are emitted without bodies.
	if (Main.ejbVersion >= 200)		
		out.println ("public abstract class " + javaName + 
			" implements javax.ejb.EntityBean {");
	else
		out.println ("public class " + javaName + 
			" implements javax.ejb.EntityBean {");
			
	out.println ();
	
	// Only below 200 does the bean hold a public field per property, initialized through
	// defaultValue.
	if (Main.ejbVersion < 200)
		{
		out.println ("\t//Instance member variables.");
		out.println ("\t//");
			
		for (int i=0; i < tf.nColumns; i++)
			{
			TableColumn col = tf.columns[i];
		
			if (col.exclude())
				continue;
				
			out.print ("\tpublic ");
		
			String type = col.propType.getSelectedItem();
			out.print (type);
			out.print (" "); out.print (firstLower (col.propertyName.getText()));
			out.print (" = ");
			out.print (defaultValue (type));
			out.println (";");
			}
		
		out.println ();
		}
		
	out.println ("\t// Entity context, can be used to obtain handles etc");
	out.println ("\t//");			
	out.println ();
	out.println ("\tjavax.ejb.EntityContext ejbEntityContext = null;");
	out.println ();
	out.println ("\t//Getter/setter methods");
	out.println ("\t//");			
	out.println ();
	
	for (int i=0; i < tf.nColumns; i++)
		{
		TableColumn col = tf.columns[i];
		
		if (col.exclude())
			continue;
			
		out.print ("\tpublic ");
		
		// At 200 or more the getter is abstract and ends with a semicolon; otherwise it gets a
		// body returning the field.
		if (Main.ejbVersion >= 200)
			out.print ("abstract ");
		
		String type = col.propType.getSelectedItem();
		out.print (type);
		out.print (" get");
		String propertyName = col.propertyName.getText();
		String propertyNameUp = firstUpper (propertyName);
		String propertyNameLow = firstLower (propertyName);
		out.print (propertyNameUp);
		out.print ("() throws java.rmi.RemoteException");
		
		if (Main.ejbVersion >= 200)
			out.println (";");
		else
			{
			out.println ();
			out.println ("\t{");
			out.println ("\t\treturn " + propertyNameLow + ";");
			out.println ("\t}");
			}
		
		out.println ();
		
		// Same setter rule as the remote interface, so bean and interface declare matching
		// setters.
		if ((Main.ejbVersion >= 200) || col.includeSetter.getState())
			{
			out.print ("\t");
			
			if (Main.ejbVersion >= 200)
				out.print ("public abstract void set");
			else
				out.print ("public void set");
			
			out.print (propertyNameUp);
			out.print ("( "); out.print (type);
			out.print (" "); out.print (propertyNameLow);
			out.print (" ) throws java.rmi.RemoteException");
			
			if (Main.ejbVersion >= 200)
				out.println (";");
			else
				{
				out.println ();
				out.println ("\t{");
				out.println ("\t\tthis." + propertyNameLow + " = " + propertyNameLow + ";");
				out.println ("\t}");
				}
			
			out.println ();
			}
		}
		
	out.println ("\t// TBD:  Add implementations for any additional remote method interfaces");			
	out.println ("\t//");			
	out.println ();
	
	out.println ("\t// The default ejbCreate method.");
	out.println ("\t//");			
	out.println ();
	// ejbCreate returns the primary key class name chosen in generate and shares its argument list
	// with the home's create.
	out.print ("\tpublic ");
	out.print (pKeyClassName);
	out.print (" ejbCreate( ");
	generateArglist (out, "\t\t");
	out.println (")");
	out.println ("\t\tthrows javax.ejb.CreateException, java.rmi.RemoteException");
	out.println ("\t{");
	
	for (int i=0; i < tf.nColumns; i++)
		{
		TableColumn col = tf.columns[i];
		
		if (col.exclude())
			continue;
			
		String propertyName = firstLower (col.propertyName.getText());
		
		// At 200 or more no fields exist, so values are stored through the abstract setters;
		// otherwise they are assigned to fields directly.
		if (Main.ejbVersion >= 200)
			{
			String propertyNameUp = firstUpper (col.propertyName.getText());
			out.println ("\t\tset" + propertyNameUp + "(" 
				+ propertyName + ");");
			}
		else
			out.println ("\t\tthis." + propertyName + " = " +
				propertyName + ";");
		}
		
	out.println ("\t\treturn null;");
	out.println ("\t}");
	out.println ();
	out.println ("\t// TBD:  If any other ejbCreate's are added manually to the home interface, define them.");
	out.println ("\t//");
	out.println ();
	
	out.println ("\t// Other methods required in an entity bean");
	out.println ("\t//");
	out.println ();
	out.println ("\tpublic void setEntityContext( javax.ejb.EntityContext ejbEntityContext )");
	out.println ("\t\tthrows RemoteException");			
	out.println ("\t{");
	out.println ("\t\tthis.ejbEntityContext = ejbEntityContext;");
	out.println ("\t}");
	out.println ();
	out.println ("\tpublic void unsetEntityContext()");
	out.println ("\t\tthrows RemoteException");			
	out.println ("\t{");
	out.println ("\t\tthis.ejbEntityContext = null;");
	out.println ("\t}");
	out.println ();
	// ejbPostCreate repeats the shared argument list so it matches create and ejbCreate.
	out.println ("\tpublic void ejbPostCreate(");
	generateArglist (out, "\t\t");
	out.println (")");
	out.println ("\t{");
	out.println ("\t// TBD:  Do any post-instance-creation processing here");			
	out.println ("\t}");
	out.println ();
	out.println ("\tpublic void ejbRemove()");
	out.println ("\t\tthrows java.rmi.RemoteException, javax.ejb.RemoveException");			
	out.println ("\t{");
	out.println ("\t// TBD:  Do any processing here when instance is being removed");			
	out.println ("\t}");
	out.println ();
	out.println ("\tpublic void ejbActivate()");
	out.println ("\t\tthrows java.rmi.RemoteException");			
	out.println ("\t{");
	out.println ("\t// TBD:  Do any processing here when instance is activated");			
	out.println ("\t}");
	out.println ();
	out.println ("\tpublic void ejbPassivate()");
	out.println ("\t\tthrows java.rmi.RemoteException");			
	out.println ("\t{");
	out.println ("\t// TBD:  Do any processing here when instance is being passivated");			
	out.println ("\t}");
	out.println ();
	out.println ("\tpublic void ejbLoad()");
	out.println ("\t\tthrows java.rmi.RemoteException");			
	out.println ("\t{");
	out.println ("\t// TBD:  Load any data needed by instance");
	out.println ("\t//       in addition to the container-managed data.");
	out.println ("\t}");
	out.println ();
		
	out.println ("\tpublic void ejbStore()");
	out.println ("\t\tthrows java.rmi.RemoteException");			
	out.println ("\t{");
	out.println ("\t// TBD:  Store any data used by instance");
	out.println ("\t//       in addition to the container-managed data.");
	out.println ("\t}");
		
	out.println ();
	out.println ("}");
		
	out.close();
		
	return javaFile;
	}

/**
 * Writes a serializable key class with a public field per non-excluded primary-key column and a
 * no-arg constructor; generate calls it only when more than one primary-key column exists.
 */
File generatePrimaryKeyClass ()
	throws IOException
	{
	String javaName = pKeyClassName;
	
	File javaFile = new File (dir, javaName + ".java");
	
	PrintWriter out = new PrintWriter (new FileOutputStream (javaFile));
	
	out.println ("package " + packageName + ";");
	out.println ("// File generated by Acme Labs' Blazix entity bean wizard");
	out.println ("// " + new Date());
	out.println ();
	out.println ("// Primary Key class for entity bean \"" + beanName + "\"");
	
	out.println ();
	out.println ();
	out.println ("public class " + javaName + 
		" implements java.io.Serializable {");
	out.println ();
	out.println ("\t// Key member fields.");
	out.println ("\t//");
		
	for (int i=0; i < tf.nColumns; i++)
		{
		TableColumn col = tf.columns[i];
		
		// Fields follow column order and use the lowercased-first property name, matching the
		// cmp-field names in the descriptor.
		if (col.exclude() || !col.isPrimaryKey())
			continue;
			
		out.print ("\tpublic ");
	
		String type = col.propType.getSelectedItem();
		out.print (type);
		out.print (" "); out.print (firstLower (col.propertyName.getText()));
		out.println (";");
		}

	out.println ();
	out.println ("\t// One public no-arg constructor is required.");
	out.println ("\t// As long as this constructor is present, other constructors");			
	out.println ("\t// may be added.");			
	out.println ("\t//");			
	out.println ();
	out.println ("public " + javaName + "() {}");
	out.println ();
	out.println ("}");
		
	out.close();
		
	return javaFile;
	}
	
/**
 * Returns the class name for the first non-excluded primary-key column, or null when there is
 * none, a case validate rejects.
 */
String findPrimaryKeyClassName ()
	{
	for (int i=0; i < tf.nColumns; i++)
		{
		TableColumn col = tf.columns[i];

		if (col.exclude() || !col.isPrimaryKey())
			continue;
			
		return getPrimaryKeyClass (col.propType.getSelectedItem());
		}

	return null;
	}
	
/**
 * Writes META-INF/ejb-jar.xml beneath the output directory, naming home, remote and bean classes
 * as package plus bean name with the suffixes "Home", none and "Bean", as the other writers use.
 */
File generateEjbJar ()
	throws IOException
	{
	// The mkdirs result is ignored; a failure surfaces as an IOException from FileOutputStream,
	// which generate catches.
	File dir = new File (this.dir, "META-INF");
	dir.mkdirs();
	
	File xmlFile = new File (dir, "ejb-jar.xml");
	
	PrintWriter out = new PrintWriter (new FileOutputStream (xmlFile));
	
	out.println ("<?xml version=\"1.0\"?>");
		
	// The DOCTYPE is the 2.0 one at ejbVersion 200 or more and the 1.1 one otherwise; a
	// cmp-version element is added only in the first case.
	if (Main.ejbVersion >= 200)
		{
		out.println ("<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/j2ee/dtds/ejb-jar_2_0.dtd\">");
		}
	else
		{
		out.println ("<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN\" \"http://java.sun.com/j2ee/dtds/ejb-jar_1_1.dtd\">");
		}
		
	out.println ("<ejb-jar>");
	out.println ("<description>"); 
	out.println ("ejb-jar.xml file for entity bean " + beanName);
	out.println ("Framework automatically generated by Blizzard, Acme Labs' Blazix EJB Wizard");
	out.println ("</description>");
	out.println ("<enterprise-beans>");
	out.println ("<entity>");
	out.println ("<description>"); 
	out.println ("Entity bean " + beanName);
	out.println ("</description>");
	out.print ("<ejb-name>");
	 out.print (beanName);
	out.println ("</ejb-name>");
	out.print ("<home>");
	 out.print (packageName);
	 out.print (".");
	 out.print (beanName);
	 out.print ("Home");
	out.println ("</home>");
	out.print ("<remote>");
	 out.print (packageName);
	 out.print (".");
	 out.print (beanName);
	out.println ("</remote>");
	out.print ("<ejb-class>");
	 out.print (packageName);
	 out.print (".");
	 out.print (beanName);
	 out.print ("Bean");
	out.println ("</ejb-class>");
		
	out.println ("<persistence-type>Container</persistence-type>");
	out.print ("<prim-key-class>");
	
	// A composite key class is generated inside the bean's package, so only then is its name
	// qualified; a single-key class name is used as returned by getPrimaryKeyClass, e.g.
	// java.lang.Integer.
	if (tf.getPrimaryKeyCount() > 1)
		{
		out.print (packageName);
		out.print (".");
		}
	
	out.print (pKeyClassName);
	out.println ("</prim-key-class>");
	out.println ("<reentrant>True</reentrant>");
	
	if (Main.ejbVersion >= 200)
		out.println ("<cmp-version>2.x</cmp-version>");
	
	// Every non-excluded column becomes a container-managed field, primary key or not.
	for (int i=0; i < tf.nColumns; i++)
		{
		TableColumn col = tf.columns[i];

		if (col.exclude())
			continue;
			
		out.print ("<cmp-field><field-name>");
		 out.print (firstLower (col.propertyName.getText()));
		out.println ("</field-name></cmp-field>");
		}	
	
	// primkey-field names the single key property; with a composite key it is left out, and the
	// break keeps the element from repeating.
	if (tf.getPrimaryKeyCount() == 1)
		{
		for (int i=0; i < tf.nColumns; i++)
			{
			TableColumn col = tf.columns[i];

			if (col.exclude() || !col.isPrimaryKey())
				continue;
				
			out.print ("<primkey-field>");
			 out.print (firstLower (col.propertyName.getText()));
			out.println ("</primkey-field>");
			break;
			}	
		}	
		
	out.println ("</entity>");
	out.println ("</enterprise-beans>");
	out.println ("</ejb-jar>");
	
	out.close();
	
	return xmlFile;
	}
	
/**
 * Writes three command lines: javac over the given sources into the output directory, jar over the
 * descriptor and the expected class files, and blxejbc from the bean jar to a second jar. Null
 * array entries are skipped, which covers the key class when no composite key exists.
 */
File generateBldCmd (File javaFiles[])
	throws IOException
	{
	File cmdFile = new File (dir, "build.cmd");
	
	PrintWriter out = new PrintWriter (new FileOutputStream (cmdFile));
	out.print ("javac -d \"");
	out.print (dir.getAbsolutePath());
	out.print ("\"");
	for (int i=0; i < javaFiles.length; i++)
		{
		if (javaFiles[i] == null)
			continue;
			
		out.print (" \""); out.print (javaFiles[i].getAbsolutePath());
		out.print ("\"");
		}
	out.println ();
	
	// Class files sit under the package path inside the output directory, e.g. package "com.shop"
	// gives the prefix "com/shop/".
	String packagePrefix = packageName.replace ('.', '/') + "/";
	
	out.print ("jar -cvf "); out.print (beanName); out.print (".jar ");
	out.print ("-C \""); out.print (dir.getAbsolutePath()); out.print ("\"");
	out.print ( " META-INF/ejb-jar.xml " );
	
	for (int i=0; i < javaFiles.length; i++)
		{
		if (javaFiles[i] == null)
			continue;
			
		String fileName = javaFiles[i].getName();
		
		// The suffix test ignores case, so ".JAVA" names also pass.
		if (!fileName.toLowerCase().endsWith (".java"))
			continue;
			
		// Swap the "java" extension for "class", keeping the dot
		out.print (" -C \""); out.print (dir.getAbsolutePath()); out.print ("\"");
		out.print (" \"");
		 out.print (packagePrefix);
		 // e.g. "ShopHome.java" with prefix "com/shop/" yields "com/shop/ShopHome.class"; dropping
		 // four characters keeps the dot.
		 out.print (fileName.substring (0, 
			fileName.length() - 4) + "class");
		   
		out.print ("\"");
		}
	out.println ();
	
	out.print ("blxejbc "); out.print (beanName); out.print (".jar ");
	out.print (beanName); out.println ("Ejb.jar");
	out.close();
	
	return cmdFile;
	}
	

/**
 * Sets the shared fields, writes every file, prints their paths, then waits for a line on standard
 * input and exits; it performs none of validate's checks itself.
 */
public void generate (Finishup finishup)
	{
	beanName = finishup.getBeanName ();
	packageName = finishup.getPackageName ();
	dir = new File (finishup.getDirectory());
	
	// pKeyClassName must be set before any writer runs. A composite key takes the class name typed
	// in finishup, and a single key uses its column's wrapper or type name.
	if (tf.getPrimaryKeyCount() > 1)
		pKeyClassName = finishup.pKeyClass.getText();
	else
		pKeyClassName = findPrimaryKeyClassName();
	
	try
		{
		File pKeyClass = null;
			
		// The key class file exists only for composite keys, so pKeyClass otherwise stays null and
		// the build script skips it.
		if (tf.getPrimaryKeyCount() > 1)
			pKeyClass = generatePrimaryKeyClass ();
			
		File remote = generateRemoteClass();
		File bean = generateBeanClass ();
		File home = generateHomeClass ();
		File xml = generateEjbJar ();
		// Array order fixes the order of sources on the javac line and of class entries on the jar
		// line.
		File bldCmd = generateBldCmd (new File[]{
			home, remote, bean, pKeyClass } );
			
		System.out.println ("The following entity bean source files have been created:");
		System.out.println ("\tRemote Interface: " + remote.getAbsolutePath());
		System.out.println ("\tHome Interface: " + home.getAbsolutePath());
		System.out.println ("\tBean Class: " + bean.getAbsolutePath());
		
		if (pKeyClass != null)
			System.out.println ("\tPrimary Key Class: " + pKeyClass.getAbsolutePath());
			
		System.out.println ("The ejb-jar file has been created in:");
		System.out.println ("\t" + xml.getAbsolutePath());
		System.out.println ("The commands to build and compile the entity bean are in:");
		System.out.println ("\t" + bldCmd.getAbsolutePath());
		System.out.println ("[Press ENTER to continue]");
		}
	catch (Exception ex)
		{
		ex.printStackTrace();
		}
		
	try
		{
		BufferedReader in = new BufferedReader (new InputStreamReader (System.in));
		in.readLine();
		}
	catch (Exception ignored)
		{
		}
	
	// Ends the whole JVM with status 1 on success and failure alike, so nothing after generate
	// runs.
	System.exit (1);
	}



}
