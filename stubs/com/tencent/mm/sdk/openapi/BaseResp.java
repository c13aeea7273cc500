// Stand-in for the WeChat SDK's response base type.
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
}
