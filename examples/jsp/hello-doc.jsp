<?xml version="1.0"?>
<jsp:root xmlns:jsp="http://java.sun.com/JSP/Page" xmlns:blx="urn:jsptld:/blx.tld" version="1.2">
  <jsp:directive.page import="java.util.*"/>
  <jsp:useBean id="now" class="java.util.Date"/>
  <jsp:scriptlet>int n = 3;</jsp:scriptlet>
  <html><body>
    <p>n is <jsp:expression>n</jsp:expression> at <jsp:expression>now</jsp:expression></p>
    <blx:sqlConnection jndiName="shop"><jsp:text><![CDATA[<b>inside</b>]]></jsp:text></blx:sqlConnection>
  </body></html>
</jsp:root>
