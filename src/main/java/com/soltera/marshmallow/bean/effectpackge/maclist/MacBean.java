package com.soltera.marshmallow.bean.effectpackge.maclist;

/**
 * @desc mac绑定列表数据
 **/
public class MacBean {
	public String identify;// mac
	public int isDefault; // 绑定sn 0-不是  1-是
	public boolean isOpenExpend;// 是否展开
	public String remarks; // mac  备注
	/**
	 * Here 0 means online, the reverse of isDefault, where 1 means yes.
	 */
	public int status;    // mac是否在线状态 0-在线 1-不在线
}
