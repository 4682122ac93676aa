// Stand-in for the WeChat SDK's WXWebpageObject, written from the app's callers: a shared web link.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;
}
