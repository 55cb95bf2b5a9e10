/*
 * Wraps a single list of MacBean entries, with no paging fields.
 */
package com.soltera.marshmallow.bean.effectpackge.maclist;

import java.util.ArrayList;

/**
 * @desc mac绑定列表
 **/
public class TotalMacBean {

	public ArrayList<MacBean> macBeanList;
}
