/*
 * Holds a list of strings for indexad and a single userinfobg string.
 */
package com.soltera.marshmallow.bean.mainpic;

import java.util.ArrayList;

public class MainCourselPicBean {
	public ArrayList<String> indexad;
	public String userinfobg;
}
