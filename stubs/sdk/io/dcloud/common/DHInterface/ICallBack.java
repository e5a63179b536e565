// Stand-in for the DCloud uni-app SDK type io.dcloud.common.DHInterface.ICallBack (the SDK is not served by any
// registry): the callback its calls report through; code 1 = success, -1 = failure.
package io.dcloud.common.DHInterface;

public interface ICallBack {
    Object onCallBack(int code, Object pArgs);
}
