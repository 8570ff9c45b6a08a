package com.adobe.amp.spi.policies;

/**
 * Where a call is in the gateway: the request or the response flow, and the filter it is in.
 */
public class FlowState {

	public enum Flow {
		REQUEST, RESPONSE
	}

	public enum State {
		SERVICERESOLVER, CORSFILTER, SECURITYFILTER, THROTTLINGFILTER, COMPRESSIONFILTER, SERVICEDISPATCHER
	}

	private Flow flow;
	private State state;

	public FlowState(Flow flow, State state) {
		this.flow = flow;
		this.state = state;
	}

	public Flow getFlow() {
		return flow;
	}

	public void setFlow(Flow flow) {
		this.flow = flow;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}
}
