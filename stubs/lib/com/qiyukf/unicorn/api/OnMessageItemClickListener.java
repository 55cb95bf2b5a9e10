// Stand-in for the Qiyu customer-service chat SDK (com.qiyukf.unicorn.api, not on Maven Central):
// a link tapped in a chat message.
package com.qiyukf.unicorn.api;

import android.content.Context;

public interface OnMessageItemClickListener {

    void onURLClicked(Context context, String url);
}
