<%@ taglib uri="http://www.drabevex.cz/tags/cookie" prefix="c" %>
<c:attribute id="color" param="color" default="blue" scope="request"/>
<c:arrayAttribute id="sizes" param="size" scope="nowhere"/>
<c:attribute param="color"/>
color[${requestScope.color}] sizes[${pageScope.sizes}]
