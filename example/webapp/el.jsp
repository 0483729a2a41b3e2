<%@ page contentType="text/html; charset=UTF-8" isELIgnored="true" %>
<%@ taglib uri="http://www.drabevex.cz/tags/db-el" prefix="tagDbExt" %>
<html>
<head><title>Items (el tags)</title></head>
<body>
<h1>Items (el tags)</h1>
<tagDbExt:connection pool="${applicationScope.pool}">
  <tagDbExt:query>select name from example_item order by id</tagDbExt:query>
  <ul>
  <tagDbExt:result>
    <li>item<tagDbExt:forFirst> (first)</tagDbExt:forFirst><tagDbExt:forLast> (last)</tagDbExt:forLast></li>
  </tagDbExt:result>
  </ul>
  <tagDbExt:noData><p>No items.</p></tagDbExt:noData>
</tagDbExt:connection>
</body>
</html>
