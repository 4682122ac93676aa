package com.torvator.offlinegambling.model.bean;

import com.torvator.offlinegambling.net.Response;

/**
 * 上传头像的返回结果, 头像地址在 url 中(不在 record 中)
 */
public class UploadAvatarBean extends Response<Object> {
    private String url;

    public String getUrl() {
        return url;
    }
}
