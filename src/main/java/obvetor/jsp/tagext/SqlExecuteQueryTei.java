/*
 * Declares a java.sql.ResultSet scripting variable for the query tag, named by its resultSet
 * attribute and visible from the tag's start.
 */
package obvetor.jsp.tagext;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class SqlExecuteQueryTei extends TagExtraInfo {

    public VariableInfo[] getVariableInfo(TagData data) {

		// Without this attribute there is no variable name, so page translation stops with an
		// Error.
		String r = data.getAttributeString("resultSet");
		if(r == null)
			throw new Error("Missing \"resultSet\" attribute (bad tld)");

		return new VariableInfo[] { new VariableInfo(r, "java.sql.ResultSet", true, VariableInfo.AT_BEGIN) };
	}
	
    public boolean isValid(TagData data) {
		return true;
	}

}
