<%@ page session="false" contentType="text/xml; charset=UTF-8" pageEncoding="UTF-8" import="com.alnolio.common.uds.AICommUds" %><%
	AICommUds uds = new AICommUds(request, pageContext);
	uds.setUdsData(request.getParameter("callType") == null ? "" : request.getParameter("callType"));
	out.print(uds.getUdsXml());
%>
