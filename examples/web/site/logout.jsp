<%@ include file="top.html" %>
<% session.invalidate(); %>
<p>The session has ended.</p>
</body></html>
