// Stand-in for the app runtime's interface.
package io.dcloud.uniapp.interfaces;

public interface ICallBack {
    Object onCallBack(int code, Object value);
}
