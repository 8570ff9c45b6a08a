package com.adobe.amp.filter;

import com.adobe.amp.exception.GrootException;
import com.adobe.amp.spi.api.APIContext;
import com.adobe.amp.spi.policies.FlowState;

/**
 * A filter with a request step and a response step. pre runs in the REQUEST flow; when it
 * returns true the next filter (if any) runs and then post, in the RESPONSE flow. A pre that
 * returns false has answered the call itself, and neither the next filter nor post runs.
 */
public abstract class AbstractAPIFilter implements APIFilter {

	protected APIFilter next;

	public AbstractAPIFilter(APIFilter next) {
		this.next = next;
	}

	@Override
	public void invoke(APIContext context) throws GrootException {
		context.setCurrentFilter(getClass());
		boolean proceed = pre(context);
		if (proceed && next != null) {
			next.invoke(context);
		}
		context.getFlowState().setFlow(FlowState.Flow.RESPONSE);
		if (proceed) {
			context.setCurrentFilter(getClass());
			post(context);
		}
	}

	public abstract boolean pre(APIContext context);

	public abstract void post(APIContext context);
}
