/*
 * Returns analytics for a single template as a list of JSON nodes through a JAX-RS GET endpoint at
 * /template/detail. The constructor takes the template DAO from the shared factory once. Each
 * request requires only template_id, and the time arguments go to the DAO as given, possibly null.
 */
package com.adobe.pms.service.template;

import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.TemplateDao;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

//Service to provide analytics for a specific template

@Path("/template")
@Api(value = "template", description = "service for template")
public class TemplateServiceImpl implements TemplateService
{

    /**
     * Assigned once in the constructor and shared by all requests on this instance.
     */
    TemplateDao templateDao;

	public TemplateServiceImpl() {	
		// Uses the factory's "template" key; a DAO of another type makes this cast throw.
		templateDao = (TemplateDao)DaoFactory.getDao("template");
	}
	
	@Override
    @Path("/detail")
    @GET
    @ApiOperation(value = "detail", notes = "get detail for template")
    @Produces(MediaType.APPLICATION_JSON)
    public List<JsonNode> getTemplateDetails(@QueryParam("template_id") String templateId, @QueryParam("min_time") String minTime,
                                                    @QueryParam("max_time") String maxTime, @QueryParam("time_stamp") String timeStamp) throws PMTGenericException{
    	
    	//template id must be set
        if(templateId == null){
        	// Only the id is checked, so a request with template_id alone and no time range still
        	// reaches the DAO.
        	throw new PMTGenericException(Messages.getString("TemplateServiceImpl.0")); //$NON-NLS-1$
        }

        //get template analytics
        List<JsonNode> result = templateDao.getTemplateAnalytics(templateId, minTime, maxTime, timeStamp);
        
        // Whatever list the DAO produces is returned as is, with no filtering or null check here.
        return result;
    }

   

}
