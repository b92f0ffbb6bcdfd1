<%@ taglib prefix="t" uri="/blx.tld" %>
<html><body>
<t:xltFile file="/msgs.txt">
<h1><t:xlt ref="title">Welcome to <i>our</i> shop</t:xlt></h1>
<p><t:xlt ref="intro">Prices are <b>low</b> and
<a href="shop/cart.jsp">the cart</a> is open.</t:xlt></p>
</t:xltFile>
</body></html>
