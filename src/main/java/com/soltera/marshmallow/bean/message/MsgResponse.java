/*
 * Parses a message-list JSON string by hand into a TotalMsgBean: paging fields first, then each
 * list entry into a MessageBean. Errors are swallowed at three levels, so a bean comes back even
 * for bad input, but its fields may be null.
 */
package com.soltera.marshmallow.bean.message;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgResponse {

	public static TotalMsgBean getMsgData(String response) {
		TotalMsgBean totalMsg = new TotalMsgBean();
		try {
			JSONObject obj = new JSONObject(response);
			totalMsg.pageNum = obj.getInt("pageNum");
			totalMsg.currentPage = obj.getInt("currentPage");

			ArrayList<MessageBean> listDatas = new ArrayList<MessageBean>();
			JSONArray list = obj.getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				MessageBean msgBean = new MessageBean();
				JSONObject jsonObj = list.getJSONObject(i);
				msgBean.id = jsonObj.getString("id");
				msgBean.sendId = jsonObj.getString("send_id");

				String send_name = null;
				try {
					send_name = jsonObj.getString("send_name");
				} catch (Exception e) {
				}
				// A missing send_name throws and leaves it null; null, empty or the literal text
				// "null" falls back to send_username, which must exist or parsing stops.
				if (TextUtils.isEmpty(send_name) || "null".equals(send_name)) {
					msgBean.sendUsername = jsonObj.getString("send_username");
				} else {
					msgBean.sendUsername = jsonObj.getString("send_name");
				}

				msgBean.type = jsonObj.getString("type");
				msgBean.merchantId = jsonObj.getString("merchant_id");
				msgBean.time = jsonObj.getString("time");
				msgBean.readed = jsonObj.getString("readed");
				// content中有title与content
				try {
					String content = jsonObj.getString("content");
					JSONObject objContent;
					// content holds a nested JSON string; if it fails to parse, backslashes are
					// stripped and it is parsed again.
					try {
						objContent = new JSONObject(content);
					} catch (Exception e) {
						// 不是JSON时，去掉反斜杠后再转成JSON
						objContent = new JSONObject(content.replace("\\", ""));
					}
					msgBean.title = objContent.getString("title");
					msgBean.content = objContent.getString("content");
				} catch (Exception e) {
				}

				// Added even if title and content failed to parse, which leaves both null.
				listDatas.add(msgBean);
			}
			// Set only after the loop ends, so any failed entry leaves listDatas null even though
			// pageNum may be set.
			totalMsg.listDatas = listDatas;
		} catch (Exception e) {
			
		}
		return totalMsg;
	}
}
