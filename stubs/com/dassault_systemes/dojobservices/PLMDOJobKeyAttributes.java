/* Stand-in for the host platform's PLMDOJobKeyAttributes: the values of one derived-format job. */
package com.dassault_systemes.dojobservices;

public class PLMDOJobKeyAttributes {
	String target;
	String source;
	String modelType;
	String modelIdentifier;
	String jobTitle;
	PLMDOJobParameters parameters = new PLMDOJobParameters();

	public void setTarget(String target) {
		this.target = target;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setModelType(String modelType) {
		this.modelType = modelType;
	}

	public void setModelIdentifier(String modelIdentifier) {
		this.modelIdentifier = modelIdentifier;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public void setPLMDOJobParameters(PLMDOJobParameters parameters) {
		this.parameters = parameters;
	}
}
