<%@ taglib prefix="blx" uri="/blx.tld" %>
<html><body>
<blx:xltFile file="/msgs.txt">
<h1><blx:xlt ref="cart">Your cart</blx:xlt></h1>
<p><blx:xlt ref="empty">The cart is <em>empty</em>.</blx:xlt></p>
</blx:xltFile>
</body></html>
