<%@ page isELIgnored="true" %>
<%@ taglib uri="http://www.drabevex.cz/tags/db-el" prefix="db" %>
<%@ taglib uri="http://www.drabevex.cz/tags/table-el" prefix="t" %>
<db:connection>
<t:table id="${param.tid}" className="grid" csv="true">
<t:init><t:selection>s();</t:selection><t:action>a();</t:action></t:init>
<t:heading title="By {ordering}" descAlt="down" ascAlt="up" ascImg="/ic/a.png" sortMulti="true">
<t:hrow><t:hcol field="name" orderBy="${param.seed}" desc="true">Name</t:hcol><t:nop/><t:hcol field="qty,id" colspan="2">Qty</t:hcol></t:hrow>
</t:heading>
<db:query limit="${2}">select id, name, qty from test_item order by id</db:query>
<db:result>
<t:row id="${rs.row}"><t:col><%= ((java.sql.ResultSet) pageContext.getAttribute("rs")).getString("name") %></t:col><t:nop/><t:col colspan="2" className="${param.tid}c"><%= ((java.sql.ResultSet) pageContext.getAttribute("rs")).getString("qty") %></t:col></t:row>
</db:result>
</t:table>
<t:backward tableId="${param.tid}">prev</t:backward><t:forward tableId="${param.tid}" className="next">next</t:forward>
</db:connection>
csv<%= session.getAttribute(request.getParameter("tid")) %>
