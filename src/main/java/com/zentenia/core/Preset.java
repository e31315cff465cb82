package com.zentenia.core;

/**
 * The filters a service adds to the processing, applied in order.
 */
public class Preset {

	private Filter[] filters;

	public void setFilters(Filter[] filters) {
		this.filters = filters;
	}

	public Filter[] getFilters() {
		return filters;
	}
}
