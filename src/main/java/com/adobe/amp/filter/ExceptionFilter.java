/*
 * Wraps the rest of the filter chain and turns anything thrown below it into an error response
 * instead of letting it propagate. Each failure is logged, converted into a GrootException
 * carrying a status code, and rendered in a format chosen by matching the Accept header against
 * five supported media types. The status, a wildcard CORS origin header, the content type and a
 * UTF-8 payload are set on the APIResponse, which GrootServlet writes out afterwards.
 */
package com.adobe.amp.filter;

import com.adobe.amp.exception.GrootException;
import com.adobe.amp.spi.api.APIContext;
import com.adobe.amp.spi.api.APIResponse;
import com.adobe.amp.spi.api.ContentType;
import com.adobe.amp.spi.policies.PolicyException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExceptionFilter implements APIFilter {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * HTML fragments used only by the TEXT_HTML branch of generatePayload.
     */
    private String HEADER2 = "<h2>";
    private String HEADER2_CLOSE = "</h2>";
    private String BREAK = "<br>";
    private APIFilter next;
    /**
     * Candidate types handed to ContentType.getBestContentType.
     */
    private static List<ContentType> mediaTypes = new ArrayList<>();
    static {
        mediaTypes.add(ContentType.JSON);
        mediaTypes.add(ContentType.APPLICATION_XML);
        mediaTypes.add(ContentType.TEXT_HTML);
        mediaTypes.add(ContentType.TEXT_XML);
        mediaTypes.add(ContentType.TEXT_PLAIN);
    }

    public ExceptionFilter(APIFilter next) {
        this.next = next;
    }

    @Override
    public void invoke(APIContext context) throws GrootException {
        try {
            next.invoke(context);
        } catch (GrootException e) {
            LOGGER.error(Messages.getString("Exception_excep_message"), e);
            handleException(context, e);
        } catch (PolicyException e) {
            LOGGER.error(Messages.getString("Exception_excep_message"), e);
            // The policy's own status code is kept.
            GrootException grootException = new GrootException(e.getStatusCode(), e);
            handleException(context, grootException);
        } catch (Throwable e) {
            LOGGER.error(Messages.getString("Exception_excep_message"), e);
            GrootException grootException = new GrootException(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
            handleException(context, grootException);
        }
    }

    private void handleException(APIContext context, GrootException e) {
        APIResponse response = context.getResponse();
        response.setStatus(e.getStatusCode());
        // The wildcard origin lets cross-origin browser clients read error bodies.
        response.setHeader("Access-Control-Allow-Origin", "*");
        String acceptHeader = context.getRequest().getHeader("Accept");
        // A missing or empty Accept header is treated as a request for JSON.
        if (acceptHeader == null || acceptHeader.isEmpty()) {
            acceptHeader = "application/json";
        }
        ContentType bestMatch = ContentType.getBestContentType(acceptHeader, mediaTypes);
        response.setContentType(bestMatch);

        try {
            // If building or setting the payload fails, the failure is only logged, and the status
            // and headers already set stay in place.
            response.setStringPayload(generatePayload(e, bestMatch), StandardCharsets.UTF_8.toString());
        } catch (Exception ex) {
            LOGGER.error(ex);
        }
    }

    private String generatePayload(GrootException e, ContentType bestMatch) {
        if (ContentType.JSON.equals(bestMatch)) {
            return getJsonPayload(getMessage(e), e.getStatusCode());
        } else if (ContentType.APPLICATION_XML.equals(bestMatch) || ContentType.TEXT_XML.equals(bestMatch)) {
            return getXMLPayload(getMessage(e), e.getStatusCode());
        } else if (ContentType.TEXT_HTML.equals(bestMatch)) {
            StringBuilder html = new StringBuilder();
            // The message and detail are HTML-escaped, and the detail follows a <br> only when
            // present.
            html.append(HEADER2);
            html.append(StringEscapeUtils.escapeHtml(getMessage(e)));
            html.append(HEADER2_CLOSE);
            if (e.getDetail() != null)
                html.append(BREAK + StringEscapeUtils.escapeHtml(String.valueOf(e.getDetail())));
            return html.toString();
        } else if (ContentType.TEXT_PLAIN.equals(bestMatch)) {
            // Example: status 404, message "Not found" and detail "x" give "404 : Not found : x".
            return e.getStatusCode()
                    + " : " + getMessage(e) + ((e.getDetail() != null) ? (" : " + e.getDetail()) : "");

        } else {
            // Any other match falls back to JSON.
            return getJsonPayload(getMessage(e), e.getStatusCode());
        }
    }

    private String getMessage(GrootException e) {
        // The cause's message is preferred, so the wrappers built in invoke report the original
        // text. A null message is escaped to null, and StringBuilder then appends the text "null".
        if (e.getCause() != null) {
            return e.getCause().getMessage();
        }
        return e.getMessage();
    }

    private String getJsonPayload(String payload, int statusCode) {
        StringBuilder contentBuilder = new StringBuilder();
        contentBuilder.append("{\"error\":");
        contentBuilder.append("{");
        contentBuilder.append("\"message\":");
        contentBuilder.append("\"");
        // Escaping keeps quotes and backslashes in the message from ending the JSON string.
        contentBuilder.append(StringEscapeUtils.escapeJava(formatMessage(payload)));
        contentBuilder.append("\"");
        contentBuilder.append(",");
        contentBuilder.append("\"statuscode\":");
        contentBuilder.append(statusCode);
        contentBuilder.append("}}");

        return contentBuilder.toString();
    }

    private String getXMLPayload(String payload, int statusCode) {
        StringBuilder contentBuilder = new StringBuilder();
        contentBuilder.append("<error><message>" + StringEscapeUtils.escapeXml(formatMessage(payload)));
        contentBuilder.append("</message>");
        contentBuilder.append("<statuscode>" + statusCode + "</statuscode>");
        contentBuilder.append("</error>");

        return contentBuilder.toString();
    }

    private String formatMessage(String message) {
        if (message != null && !message.isEmpty()) {
            // Strips double quotes from both ends only: "\"bad input\"" becomes bad input. Null
            // and empty strings are returned unchanged.
            message = StringUtils.strip(message, "\"");
        }
        return message;
    }
}
