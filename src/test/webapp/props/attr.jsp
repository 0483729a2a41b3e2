<%@ taglib uri="http://www.drabevex.cz/tags/props" prefix="p" %>
<p:attribute id="color" param="color" default="blue" root="plain" user="Ann" scope="request"/>
<p:arrayAttribute id="sizes" param="size" root="plain" user="Ann" scope="request"/>
color[${requestScope.color}] sizes[${requestScope.sizes}]
