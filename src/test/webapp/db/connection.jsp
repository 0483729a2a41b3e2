<%@ page import="com.javaexchange.dbConnectionBroker.DbConnectionBroker" %>
<%@ taglib uri="http://www.drabevex.cz/tags/db" prefix="db" %>
<% if (request.getParameter("fail") != null) { %><db:connection><% if (true) throw new IllegalStateException("fail"); %></db:connection><% } %>
<db:connection>[app pool:${not empty db}:${not empty st}]</db:connection>
<% pageContext.setAttribute("pool", new DbConnectionBroker("jdbc:mariadb://127.0.0.1:1/none", "none", "none", 1)); %>
<db:connection>[page pool]</db:connection>
<db:connection pool="${applicationScope.pool}" conn="c" stmt="s">[tag pool:${not empty c}:${not empty s}]</db:connection>
<% pageContext.removeAttribute("pool", PageContext.PAGE_SCOPE); Object pool = application.getAttribute("pool"); application.removeAttribute("pool"); %>
<db:connection>[no pool]</db:connection>
<% application.setAttribute("pool", pool); %>
