/*
 * Configuration payload: a list string, an interval, the iset value, a Domain holding three
 * service addresses and an UpdateAndroid update descriptor.
 */
package com.soltera.marshmallow.bean.config;

public class ConfigBean {
	public String blist;
	public Domain domain;
	public String interval;
	public int iset;
	public UpdateAndroid update_android;


	/**
	 * Inner, non-static class, so creating one outside ConfigBean needs an enclosing ConfigBean
	 * instance.
	 */
	public class Domain {
		public String ad;
		public String cloudbilling;
		public String upservice;
	}


	public class UpdateAndroid {
		public String status;
		public String url;
		public String version;
		public int version_code;
	}
}
