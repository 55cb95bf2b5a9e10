/*
 * Message page result; the boxed Integers stay null when parsing fails before they are read.
 */
package com.soltera.marshmallow.bean.message;

import java.util.ArrayList;

public class TotalMsgBean {
	public Integer pageNum;
	public Integer currentPage;
	public ArrayList<MessageBean> listDatas;
}
