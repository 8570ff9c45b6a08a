/*
 * Turns each UserStoreServiceException thrown by a resource into a 500 JSON response carrying the
 * exception message. When the cause is a ScriptException, the body also reports the script's line
 * and column.
 */
package com.adobe.amp.services.admin;

import com.adobe.amp.spi.userstore.exceptions.UserStoreServiceException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.script.ScriptException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class UserStoreServiceExceptionMapper implements ExceptionMapper<UserStoreServiceException> {

    @Override
    public Response toResponse(UserStoreServiceException e) {
        // The subclass is chosen only for a ScriptException cause; any other cause, or none, gives
        // a plain ErrorMessage.
        ErrorMessage errorMessage = (e.getCause() instanceof ScriptException)?
                new ScriptErrorMessage((ScriptException)e.getCause()) : new ErrorMessage();
        errorMessage.status = 500;
        errorMessage.errorMessage = e.getMessage();
        return Response.status(500).entity(errorMessage).type(MediaType.APPLICATION_JSON).build();
    }

    public static class ScriptErrorMessage extends ErrorMessage {
        /**
         * The exception itself is kept out of the JSON; only the line and column getters are
         * serialized.
         */
        @JsonIgnore
        private ScriptException e;

        public ScriptErrorMessage(ScriptException e) {
            this.e = e;
        }

        public int getLineNumber() {
            return e.getLineNumber();
        }

        public int getColumnNumber() {
            return e.getColumnNumber();
        }
    }
}
