<%@ page import="examples.lib.Greeting" %>
<%@ taglib uri="/ShopTags" prefix="shop" %>
<html><body>
<h1><%= Greeting.greet(application.getInitParameter("shopName")) %></h1>
<p>Apples: <shop:price amount="3"/></p>
<p>Version <%@ include file="version.txt" %></p>
<p><a href="catalog/fruit/apples">catalog</a>, <a href="startup">startup</a>, <a href="hidden">hidden</a>,
<a href="boom">boom</a>, <a href="sub/page.jsp">sub/page.jsp</a>, <a href="secure/account.jsp">account</a></p>
</body></html>
