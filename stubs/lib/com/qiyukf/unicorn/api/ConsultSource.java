// Stand-in for the Qiyu customer-service chat SDK (com.qiyukf.unicorn.api, not on Maven Central):
// where a chat request comes from (page address, page title, free text).
package com.qiyukf.unicorn.api;

public class ConsultSource {
    public String uri;
    public String title;
    public String custom;

    public ConsultSource(String uri, String title, String custom) {
        this.uri = uri;
        this.title = title;
        this.custom = custom;
    }
}
