<%@ page isELIgnored="true" %>
<%@ taglib uri="http://www.drabevex.cz/tags/cookie-el" prefix="c" %>
<c:attribute id="color" param="${'col'}${'or'}" scope="request"/>
<c:attribute id="shade" param="shade" default="${'grey'}"/>
<c:arrayAttribute id="sizes" param="${'size'}" scope="session"/>
color[<%= request.getAttribute("color") %>] shade[<%= pageContext.getAttribute("shade") %>] sizes[<%= session.getAttribute("sizes") %>]
