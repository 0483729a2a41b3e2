<%@ taglib uri="http://www.drabevex.cz/tags/functions" prefix="fn" %>
<% pageContext.setAttribute("l", java.util.Arrays.asList("a", "b", "c"));
   pageContext.setAttribute("sub", java.util.Arrays.asList("a", "c"));
   pageContext.setAttribute("m", java.util.Collections.singletonMap("k", "v")); %>
[${fn:size(l)}|${fn:size(none)}|${fn:contains(l, 'b')}|${fn:contains(none, 'b')}|${fn:containsAll(l, sub)}|${fn:containsAll(sub, l)}|${fn:containsKey(m, 'k')}|${fn:containsKey(none, 'k')}|${fn:containsValue(m, 'v')}|${fn:containsValue(m, none)}|${fn:indexOf(l, 'c')}|${fn:indexOf(l, none)}|${fn:subList(l, 1, 3)}|${fn:subList(none, 0, 1)}]
