<%@ page isELIgnored="true" %>
<%@ taglib uri="http://www.drabevex.cz/tags/props-el" prefix="p" %>
<p:attribute id="color" param="color" default="${'blue'}" root="${'el'}" user="${param.user}" scope="request"/>
<p:arrayAttribute id="sizes" param="size" root="${'el'}" user="${'ann'}" scope="request"/>
color[<%= request.getAttribute("color") %>] sizes[<%= request.getAttribute("sizes") %>]
