<%@ page isELIgnored="true" %>
<%@ taglib uri="http://www.drabevex.cz/tags/db-el" prefix="db" %>
<db:connection pool="${applicationScope.pool}">
<db:query>select id, name from test_item order by id</db:query>
<db:result>[row]</db:result>
</db:connection>
