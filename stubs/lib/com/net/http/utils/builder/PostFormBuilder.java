// Stand-in for the POST form builder of the com.net.http.utils HTTP helper library (not on Maven
// Central): a url-encoded form, or a multipart form once a file is added.
package com.net.http.utils.builder;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostFormBuilder extends HttpRequestBuilder<PostFormBuilder> {
    private Map<String, String> params;
    private final List<String[]> fileNames = new ArrayList<>();
    private final List<File> files = new ArrayList<>();

    public PostFormBuilder params(Map<String, String> params) {
        this.params = copy(this.params, params);
        return this;
    }

    public PostFormBuilder addParams(String key, String value) {
        this.params = copy(this.params, null);
        this.params.put(key, value);
        return this;
    }

    public PostFormBuilder addFile(String name, String fileName, File file) {
        fileNames.add(new String[]{name, fileName});
        files.add(file);
        return this;
    }

    @Override
    protected void fillMethod(Request.Builder builder) {
        RequestBody body;
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    form.add(entry.getKey(), entry.getValue());
                }
            }
            body = form.build();
        } else {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    multipart.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }
            for (int i = 0; i < files.size(); i++) {
                String fileName = fileNames.get(i)[1];
                String type = URLConnection.guessContentTypeFromName(fileName);
                MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
                multipart.addFormDataPart(fileNames.get(i)[0], fileName, RequestBody.create(mediaType, files.get(i)));
            }
            body = multipart.build();
        }
        builder.post(body);
    }
}
