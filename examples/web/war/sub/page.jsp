<%-- a page in a subdirectory; the dispatcher path is relative to it --%>
page in sub, then: <% request.getRequestDispatcher("part.jsp").include(request, response); %>
