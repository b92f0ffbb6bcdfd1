account of <%= request.getRemoteUser() %> (<%= request.getAuthType() %>), buyer: <%= request.isUserInRole("buyer") %>, nobody: <%= request.isUserInRole("nobody") %>
