<%-- served by the web.xml servlet "hidden" (a jsp-file) at /hidden --%>
hidden page at <%= request.getServletPath() %>
